/*
 * Abstract handler base that adds nothing to common.HighlightText.
 */
package app.bridge.core;

public abstract class BaseHandler extends common.HighlightText {
}

/*
 * A subclass of Markwon's HeadingSpan that only forwards the theme and heading level to the parent
 * constructor.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.spans.HeadingSpan;

public final class ListItemTwo extends HeadingSpan {
    public ListItemTwo(MarkwonTheme theme, int level) {
        super(theme, level);
    }
}

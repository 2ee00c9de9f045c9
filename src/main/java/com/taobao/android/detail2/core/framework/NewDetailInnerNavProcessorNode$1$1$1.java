/*
 * ArrayList<String> subtype; declares nothing and overrides nothing.
 */
package com.taobao.android.detail2.core.framework;

import java.util.ArrayList;

class NewDetailInnerNavProcessorNode$1$1$1
        extends ArrayList<String> {
}

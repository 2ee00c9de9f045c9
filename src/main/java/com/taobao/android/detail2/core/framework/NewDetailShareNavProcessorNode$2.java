/*
 * ArrayList<Object> subtype with an empty body and no overrides.
 */
package com.taobao.android.detail2.core.framework;

import java.util.ArrayList;

class NewDetailShareNavProcessorNode$2
        extends ArrayList<Object> {
}

/*
 * Memberless subtype of ArrayList holding String elements, nothing more.
 */
package com.taobao.android.detail.wrapper.nav;

import java.util.ArrayList;

class DetailNavProcessorNode$1$3$1
        extends ArrayList<String> {
}

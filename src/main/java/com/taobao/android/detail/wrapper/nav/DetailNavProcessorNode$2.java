/*
 * Object list subtype of ArrayList with no state or methods.
 */
package com.taobao.android.detail.wrapper.nav;

import java.util.ArrayList;

class DetailNavProcessorNode$2
        extends ArrayList<Object> {
}

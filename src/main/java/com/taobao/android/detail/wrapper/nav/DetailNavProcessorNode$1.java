/*
 * NavNode list subtype of ArrayList that adds no members.
 */
package com.taobao.android.detail.wrapper.nav;

import nav.NavNode;

import java.util.ArrayList;

class DetailNavProcessorNode$1
        extends ArrayList<NavNode> {
}

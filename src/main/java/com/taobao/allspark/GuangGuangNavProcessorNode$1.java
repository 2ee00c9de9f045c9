/*
 * ArrayList subtype holding NavNode elements; declares no members of its own.
 */
package com.taobao.allspark;

import nav.NavNode;

import java.util.ArrayList;

class GuangGuangNavProcessorNode$1
        extends ArrayList<NavNode> {
}

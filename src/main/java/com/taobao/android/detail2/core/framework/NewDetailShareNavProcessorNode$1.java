/*
 * Empty ArrayList<NavNode> subtype; all behaviour is inherited from ArrayList.
 */
package com.taobao.android.detail2.core.framework;

import nav.NavNode;

import java.util.ArrayList;

class NewDetailShareNavProcessorNode$1
        extends ArrayList<NavNode> {
}

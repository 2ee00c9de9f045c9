/*
 * ArrayList<Object> subtype with no added fields or methods.
 */
package com.taobao.allspark;

import java.util.ArrayList;

class GuangGuangNavProcessorNode$2
        extends ArrayList<Object> {
}

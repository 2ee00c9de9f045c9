/*
 * Plain ArrayList<String> subtype declaring no fields or methods.
 */
package com.taobao.allspark;

import java.util.ArrayList;

class GuangGuangNavProcessorNode$1$3$1
        extends ArrayList<String> {
}

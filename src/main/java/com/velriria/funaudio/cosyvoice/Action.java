/*
 * Single-method callback with no arguments or result, run through execute.
 */
package com.velriria.funaudio.cosyvoice;

public interface Action {
    void execute();
}

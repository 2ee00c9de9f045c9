/*
 * Update requirement levels, declared in the order NONE, RECOMMEND, then FORCE.
 */
package com.velriria.funaudio.cosyvoice.update;

public enum UpdateType {
    NONE,
    RECOMMEND,
    FORCE;

}

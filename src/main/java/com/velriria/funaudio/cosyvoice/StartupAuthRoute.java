/*
 * Startup route choices: wait, log in, continue, or fail.
 */
package com.velriria.funaudio.cosyvoice;

public enum StartupAuthRoute {
    WAIT,
    LOGIN,
    CONTINUE,
    FAILED
}

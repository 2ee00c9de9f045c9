// Stand-in for the TLog SDK's LogLevel: only the constants this app uses.
package com.taobao.tao.log;

public enum LogLevel {
    E
}

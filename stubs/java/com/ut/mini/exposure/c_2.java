// Stand-in for the UT analytics SDK's obfuscated exposure holder c_2, which the app uses as a
// three-slot holder (GlobalVoiceRecordingStartActivity's views): only the members it calls.
package com.ut.mini.exposure;

public final class c_2 {
    public Object a;
    public Object b;
    public Object c;

    public c_2(int kind) {
    }
}

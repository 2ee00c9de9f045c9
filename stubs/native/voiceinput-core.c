/* Stand-in for the app's native library voiceinput-core so System.loadLibrary succeeds; Robolectric shadows supply the methods. */

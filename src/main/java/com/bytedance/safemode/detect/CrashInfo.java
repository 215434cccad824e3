/*
 * A plain record of one crash, in the shape CrashDetectManager saves and reads back.
 */
package com.bytedance.safemode.detect;

public class CrashInfo {
    public static final int TYPE_JAVA = 1;
    public static final int TYPE_NATIVE = 2;
    public static final int TYPE_ANR = 3;

    /**
     * One of the types above, or what an external crash reporter passes.
     */
    public int crashType;
    /**
     * Null when read back from a record that has no dump.
     */
    public String crashDump;

    public CrashInfo(int crashType, String crashDump) {
        this.crashType = crashType;
        this.crashDump = crashDump;
    }
}

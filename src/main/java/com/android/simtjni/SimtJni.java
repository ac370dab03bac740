/*
 * Declares three static native methods that take byte arrays and a size and return an int.
 */
package com.android.simtjni;

public class SimtJni {

    public static native int read(byte[] in, byte[] out, int size);

    public static native int write(byte[] in, byte[] out, int size);

    public static native int checkUserInfo(byte[] user, int size);
}

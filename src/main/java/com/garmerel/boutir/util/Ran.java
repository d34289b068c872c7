package com.garmerel.boutir.util;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

/**
 * Random values for ids and names.
 */
public final class Ran {

    private static final Random RANDOM = new SecureRandom();

    /**
     * Generated ids stay below 0x01000000, so they never collide with the resource ids aapt
     * assigns (0x7f......), and they are always positive as View ids must be.
     */
    private static final int MAX_ID = 0x00FFFFFF;

    private Ran() {
    }

    /**
     * A random positive int from 1 to 0x00FFFFFF, used for View ids, request codes and task ids.
     */
    public static int ranInt() {
        return RANDOM.nextInt(MAX_ID) + 1;
    }

    /**
     * A random 32-character lowercase hex string, safe as a file name or file prefix.
     */
    public static String ranStr() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A new random device identifier in the 36-character UUID form. Callers store it, so a device
     * keeps the first one generated.
     */
    public static String genDeviceID() {
        return UUID.randomUUID().toString();
    }
}

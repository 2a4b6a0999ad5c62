package com.mirevio.bullseye;

import java.util.UUID;

public class GameRandom {
    /**
     * These default seeds are used only until seed is called.
     */
    static int x = 123456789,  y = 362436069, z = 521288629, w = 88675123;
    
    public static void seed(String uuidString)
    {
        UUID uuid = UUID.fromString(uuidString);
        // The 128-bit UUID is split into four 32-bit words; a UUID string yields the same state on
        // every device.
        x = (int)(uuid.getLeastSignificantBits() >> 32);
        y = (int)(uuid.getLeastSignificantBits() & 0xFFFFFFFF);
        z = (int)(uuid.getMostSignificantBits() >> 32);
        w = (int)(uuid.getMostSignificantBits() & 0xFFFFFFFF);
    }
    // Xorshift generator: the same seed gives the same sequence on every device
    public static int gameRandom()
    {
        int t = x ^ (x << 11);
        x = y;
        y = z;
        z = w;
        w = w ^ (w >> 19) ^ (t ^ (t >> 8));
        // Signed shifts are used, yet the sign bit always cancels, so the result is never negative;
        // some callers still mask it with 0xFFFFFFFFL.
        return w;
    }
    
}

package com.tapjoy.cgr;

import java.util.Random;

public class Utils
{
    private static final Random smRandom = new Random();

    /**
     * Never negative, so callers can take % of it as an index.
     */
    public static int getRandom()
    {
        return smRandom.nextInt() & 0x7FFFFFFF;
    }
}

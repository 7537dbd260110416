package com.tapjoy.cgr;

/**
 * The game's tuning values.
 */
public class Tuner
{
    /**
     * Chunks of gold the backpack holds, per backpack type (GameEngine.smBackpackType).
     */
    public static final int[] MAX_GOLD_CHUNK_IN_BAG = { 5, 8, 12 };

    /**
     * Dig times in ms, whole 400 ms dig loops. Indexes 4 to 10 dig gold veins 31 to 37, 11 and 12
     * diamonds 39 and 40 (12 also artefacts), 13 to 15 hard rock 41 to 43, 16 rock; 0 to 3 are
     * not read.
     */
    public static final int[] TURNS_TIME = { 0, 0, 0, 0, 400, 400, 800, 800, 800, 1200, 1200, 800, 1200, 800, 800, 800, 1600 };

    /**
     * Rising vein sizes: a vein of gold g is type 31 + the first i with g <= GOLD_IN_A_VEIN[i].
     */
    public static final int[] GOLD_IN_A_VEIN = { 10, 20, 30, 40, 60, 80, 100 };
}

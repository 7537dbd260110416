package com.tapjoy.cgr;

/**
 * The size of the game canvas, given by GameEngine when it starts.
 */
public class Toolkit
{
    private static int smScreenWidth;
    private static int smScreenHeight;

    public static void setScreenSize( int pWidth, int pHeight )
    {
        smScreenWidth = pWidth;
        smScreenHeight = pHeight;
    }

    public static int getScreenWidth()
    {
        return smScreenWidth;
    }

    public static int getScreenHeight()
    {
        return smScreenHeight;
    }
}

package com.tapjoy.cgr;

import javax.microedition.lcdui.Image;

/**
 * One kind of map cell: its logic type and its art.
 */
public class Tile
{
    private int mType;
    private Image mImage;

    public Tile( int pType, Image pImage )
    {
        mType = pType;
        mImage = pImage;
    }

    public int getType()
    {
        return mType;
    }

    public Image getImage()
    {
        return mImage;
    }
}

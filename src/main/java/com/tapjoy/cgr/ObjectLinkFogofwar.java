package com.tapjoy.cgr;

/**
 * A room of the mine, a rectangle of tiles that the fog of war reveals whole.
 */
public class ObjectLinkFogofwar
{
    int mTileX;
    int mTileY;
    int mWidth;
    int mHeight;

    public ObjectLinkFogofwar( int pTileX, int pTileY, int pWidth, int pHeight )
    {
        mTileX = pTileX;
        mTileY = pTileY;
        mWidth = pWidth;
        mHeight = pHeight;
    }
}

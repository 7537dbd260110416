/*
 * Holds the given tile sets and hands each out by its index; an index out of range throws.
 */
package com.tapjoy.cgr;

public class TileManager
{
    private TileSet[] mTileSets;

    public TileManager( TileSet[] pTileSets )
    {
        mTileSets = pTileSets;
    }

    public int getNumberOfTileSets()
    {
        return mTileSets.length;
    }

    public TileSet getTileSet( int pIndex )
    {
        return mTileSets[pIndex];
    }
}

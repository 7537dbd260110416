/*
 * Wraps a Tile array, giving its size and each tile by index; out of range throws.
 */
package com.tapjoy.cgr;

public class TileSet
{
    private Tile[] mTiles;

    public TileSet( Tile[] pTiles )
    {
        mTiles = pTiles;
    }

    public int size()
    {
        return mTiles.length;
    }

    public Tile getTile( int pIndex )
    {
        return mTiles[pIndex];
    }
}

package com.tapjoy.cgr;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The mine's state per tile index: the gold in a vein and the item lying there.
 */
public class Items
{
    private static final int GOLD_IN_A_CHUNK = 10;
    /**
     * The gold sense feels veins up to this many tiles away.
     */
    private static final int INTUITION_RANGE = 4;

    private static Items smInstance;

    private int[] mGold;
    private int[] mItems;
    private Hashtable mItemSprites = new Hashtable();

    public static Items getInstance()
    {
        if ( smInstance == null )
            smInstance = new Items();
        return smInstance;
    }

    /**
     * The level's gold per vein and item resource id per tile (0 for none).
     */
    public void setLevel( int[] pGold, int[] pItems )
    {
        mGold = pGold;
        mItems = pItems;
    }

    public int getGold( int idx )
    {
        return mGold[idx];
    }

    public void addMoneyToGoldVein( int idx, int pAmount )
    {
        mGold[idx] += pAmount;
    }

    /**
     * A blast: the vein loses half.
     */
    public void reduceMoneyFromGoldVein( int idx )
    {
        mGold[idx] -= mGold[idx] / 2;
    }

    /**
     * Takes up to pAmount from the vein and returns what was taken.
     */
    public int removeMoneyForGoldVein( int idx, int pAmount )
    {
        int taken = Math.min( pAmount, mGold[idx] );
        mGold[idx] -= taken;
        return taken;
    }

    /**
     * A dig takes one chunk's worth, wherever the miner digs it from.
     */
    public int removeMoneyForGoldVein( int idx, int pPlayerIndex, int pDirection )
    {
        return removeMoneyForGoldVein( idx, GOLD_IN_A_CHUNK );
    }

    /**
     * The gold sense: the gold of the veins near the tile, each weighted by its nearness.
     */
    public int getWomanIntuition( int pTileX, int pTileY, int pLevelWidth, int pLevelHeight )
    {
        int sense = 0;
        for ( int y = Math.max( 0, pTileY - INTUITION_RANGE ) ; y <= Math.min( pLevelHeight - 1, pTileY + INTUITION_RANGE ) ; y++ )
        {
            for ( int x = Math.max( 0, pTileX - INTUITION_RANGE ) ; x <= Math.min( pLevelWidth - 1, pTileX + INTUITION_RANGE ) ; x++ )
            {
                int nearness = INTUITION_RANGE + 1 - Math.abs( x - pTileX ) - Math.abs( y - pTileY );
                if ( nearness > 0 )
                    sense += mGold[y * pLevelWidth + x] * nearness;
            }
        }
        return sense;
    }

    public void drawItem( Graphics g, int idx, int pX, int pY )
    {
        if ( mItems[idx] == 0 )
            return;

        Integer key = new Integer( mItems[idx] );
        SpriteObject sprite = (SpriteObject) mItemSprites.get( key );
        if ( sprite == null )
        {
            sprite = ResourceManager.getAnimation( mItems[idx] );
            mItemSprites.put( key, sprite );
        }
        sprite.draw( g, pX, pY );
    }
}

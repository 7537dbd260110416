package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;

/**
 * The mine's creatures. Sleeping ones lie in rock until the miner digs them out; awake ones walk
 * their tunnel back and forth, a tile at a time, and turn at what they cannot walk.
 */
public class Creatures
{
    public static final int RES_SLEEPING = 1245184;
    public static final int RES_AWAKE = 1245185;
    private static final int TIME_TO_WALK_ONE_TILE = 800;

    private ScrollingMap mScrollingMap;
    private int[] mTileX;
    private int[] mTileY;
    /**
     * 0 while asleep, else the walking direction along x (1 or -1).
     */
    private int[] mDirection;
    private boolean[] mAlive;
    private int mWalkTimer;
    private SpriteObject mSleeping;
    private SpriteObject mAwake;

    /**
     * pCreatures holds a tile x, a tile y and 1 if awake, else 0, for each creature.
     */
    public Creatures( ScrollingMap pScrollingMap, int[] pCreatures )
    {
        mScrollingMap = pScrollingMap;
        int count = pCreatures.length / 3;
        mTileX = new int[count];
        mTileY = new int[count];
        mDirection = new int[count];
        mAlive = new boolean[count];
        for ( int i = 0 ; i < count ; i++ )
        {
            mTileX[i] = pCreatures[i * 3];
            mTileY[i] = pCreatures[i * 3 + 1];
            mDirection[i] = pCreatures[i * 3 + 2];
            mAlive[i] = true;
        }
        mSleeping = ResourceManager.getAnimation( RES_SLEEPING );
        mAwake = ResourceManager.getAnimation( RES_AWAKE );
    }

    public boolean isSleepingCreatureInTile( int x, int y )
    {
        int i = getCreatureInTile( x, y );
        return i >= 0 && mDirection[i] == 0;
    }

    public boolean isCreatureInTile( int x, int y )
    {
        return getCreatureInTile( x, y ) >= 0;
    }

    /**
     * True when an awake creature is walking into the tile.
     */
    public boolean isCreatureGoingInTile( int x, int y )
    {
        for ( int i = mAlive.length - 1 ; i >= 0 ; i-- )
        {
            if ( mAlive[i] && mDirection[i] != 0 && mTileX[i] + mDirection[i] == x && mTileY[i] == y )
                return true;
        }
        return false;
    }

    public void killCreatureInTile( int x, int y )
    {
        int i = getCreatureInTile( x, y );
        if ( i >= 0 )
            mAlive[i] = false;
    }

    /**
     * The miner digging from pPlayerTileX kills the creature where it lies.
     */
    public void killCreatureInTile( int x, int y, int pPlayerTileX )
    {
        killCreatureInTile( x, y );
    }

    public void logicUpdate( int pDeltaTime )
    {
        mSleeping.logicUpdate( pDeltaTime );
        mAwake.logicUpdate( pDeltaTime );
        mWalkTimer += pDeltaTime;
        for ( ; mWalkTimer >= TIME_TO_WALK_ONE_TILE ; mWalkTimer -= TIME_TO_WALK_ONE_TILE )
        {
            for ( int i = mAlive.length - 1 ; i >= 0 ; i-- )
            {
                if ( !mAlive[i] || mDirection[i] == 0 )
                    continue;

                int nextX = mTileX[i] + mDirection[i];
                if ( nextX < 0 || nextX >= mScrollingMap.getLevelWidth() || mScrollingMap.isSolidTile( nextX, mTileY[i] ) )
                    mDirection[i] = -mDirection[i];
                else
                    mTileX[i] = nextX;
            }
        }
    }

    /**
     * Only creatures on tiles the miner has seen are drawn.
     */
    public void draw( Graphics g, int pOffsetX, int pOffsetY )
    {
        for ( int i = mAlive.length - 1 ; i >= 0 ; i-- )
        {
            if ( mAlive[i] && mScrollingMap.isVisibleTile( mTileX[i] + mTileY[i] * mScrollingMap.getLevelWidth() ) )
            {
                SpriteObject sprite = mDirection[i] == 0 ? mSleeping : mAwake;
                sprite.draw( g, mTileX[i] * ScrollingMap.TILE_WIDTH - pOffsetX, mTileY[i] * ScrollingMap.TILE_HEIGHT - pOffsetY );
            }
        }
    }

    private int getCreatureInTile( int x, int y )
    {
        for ( int i = mAlive.length - 1 ; i >= 0 ; i-- )
        {
            if ( mAlive[i] && mTileX[i] == x && mTileY[i] == y )
                return i;
        }
        return -1;
    }
}

package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;

/**
 * What the miner has seen of the mine. The surface rows are always seen; a tile below is seen
 * once the miner has stood on or opened a tile next to it. Tiles just revealed fade their fog out
 * with a glitter.
 */
public class FogOfWar
{
    private static final int FADE_TIME = 600;
    private static final int EDGE_SIZE = 4;
    private static final int EDGE_COLOUR = 0x202020;

    private ScrollingMap mScrollingMap;
    private ObjectLinkFogofwar[] mLinks;
    private int mOffsetX;
    private boolean[] mRevealed;
    /**
     * Time left of the fade of a tile just revealed, 0 when none.
     */
    private int[] mFadeTimer;
    private SpriteObject mGlitter;

    /**
     * The links are rooms, shifted pOffsetX columns, that are revealed whole once one of their
     * tiles is.
     */
    public void create( ScrollingMap pScrollingMap, ObjectLinkFogofwar[] pLinks, int pPlayerIndex, int pOffsetX )
    {
        mScrollingMap = pScrollingMap;
        mLinks = pLinks;
        mOffsetX = pOffsetX;
        mRevealed = new boolean[pScrollingMap.getLevelMapLength()];
        mFadeTimer = new int[mRevealed.length];
        for ( int i = pScrollingMap.getLevelWidth() * ScrollingMap.BACKGROUND_HEIGHT - 1 ; i >= 0 ; i-- )
        {
            mRevealed[i] = true;
        }
        revealTile( pPlayerIndex );
        updateFogShape( pPlayerIndex, pScrollingMap );
        // The mine starts seen as it is, with no fading.
        mFadeTimer = new int[mRevealed.length];
        mGlitter = ResourceManager.getAnimation( 786449 );
    }

    public boolean isTileRevealed( int idx )
    {
        return idx >= 0 && idx < mRevealed.length && mRevealed[idx];
    }

    public boolean canWeSeeThisTile( int idx )
    {
        return isTileRevealed( idx );
    }

    /**
     * Hidden with all its neighbours: nothing of its art shows.
     */
    public boolean isTileFullyHidden( int idx )
    {
        int width = mScrollingMap.getLevelWidth();
        return !isTileRevealed( idx ) && !isTileRevealed( idx - 1 ) && !isTileRevealed( idx + 1 ) &&
                !isTileRevealed( idx - width ) && !isTileRevealed( idx + width );
    }

    public void revealTile( int idx )
    {
        if ( idx < 0 || idx >= mRevealed.length || mRevealed[idx] )
            return;

        mRevealed[idx] = true;
        mFadeTimer[idx] = FADE_TIME;
        ScrollingMap.mReDrawMap = true;

        int width = mScrollingMap.getLevelWidth();
        int x = idx % width - mOffsetX;
        int y = idx / width;
        for ( int i = mLinks.length - 1 ; i >= 0 ; i-- )
        {
            ObjectLinkFogofwar link = mLinks[i];
            if ( x >= link.mTileX && x < link.mTileX + link.mWidth && y >= link.mTileY && y < link.mTileY + link.mHeight )
            {
                for ( int j = link.mTileY ; j < link.mTileY + link.mHeight ; j++ )
                {
                    for ( int k = link.mTileX ; k < link.mTileX + link.mWidth ; k++ )
                    {
                        revealTile( j * width + k + mOffsetX );
                    }
                }
            }
        }
    }

    public void hideTile( int idx )
    {
        if ( idx < 0 || idx >= mRevealed.length )
            return;

        mRevealed[idx] = false;
        mFadeTimer[idx] = 0;
        ScrollingMap.mReDrawMap = true;
    }

    /**
     * After a tile changed: a seen tile that is open reveals its four neighbours. The edges around
     * it are drawn anew with the map.
     */
    public void updateFogShape( int idx, ScrollingMap pScrollingMap )
    {
        if ( isTileRevealed( idx ) && !pScrollingMap.isSolidTile( idx ) )
        {
            int width = pScrollingMap.getLevelWidth();
            if ( idx % width > 0 )
                revealTile( idx - 1 );
            if ( idx % width < width - 1 )
                revealTile( idx + 1 );
            revealTile( idx - width );
            revealTile( idx + width );
        }
        ScrollingMap.mReDrawMap = true;
    }

    /**
     * The miner forgets every tile below the surface but the one at idx and what it opens onto.
     */
    public void memoryLapse( int idx )
    {
        for ( int i = mRevealed.length - 1 ; i >= mScrollingMap.getLevelWidth() * ScrollingMap.BACKGROUND_HEIGHT ; i-- )
        {
            hideTile( i );
        }
        revealTile( idx );
        updateFogShape( idx, mScrollingMap );
    }

    /**
     * Into the back buffer: black over a hidden tile, a dark edge on each side of a seen tile that
     * borders a hidden one.
     */
    public void drawFogTile( Graphics g, int idx, int pX, int pY )
    {
        int width = mScrollingMap.getLevelWidth();
        int size = ScrollingMap.TILE_WIDTH;
        if ( !isTileRevealed( idx ) )
        {
            g.setColor( 0 );
            g.fillRect( pX, pY, size, size );
            return;
        }

        g.setColor( EDGE_COLOUR );
        if ( !isTileRevealed( idx - width ) )
            g.fillRect( pX, pY, size, EDGE_SIZE );
        if ( !isTileRevealed( idx + width ) )
            g.fillRect( pX, pY + size - EDGE_SIZE, size, EDGE_SIZE );
        if ( !isTileRevealed( idx - 1 ) )
            g.fillRect( pX, pY, EDGE_SIZE, size );
        if ( !isTileRevealed( idx + 1 ) )
            g.fillRect( pX + size - EDGE_SIZE, pY, EDGE_SIZE, size );
    }

    /**
     * The fog of each tile just revealed shrinks away, on the screen at the map's scroll.
     */
    public void disappearingFogDraw( Graphics g, int pX, int pY )
    {
        g.setColor( 0 );
        for ( int idx = mFadeTimer.length - 1 ; idx >= 0 ; idx-- )
        {
            if ( mFadeTimer[idx] > 0 )
            {
                int size = ScrollingMap.TILE_WIDTH * mFadeTimer[idx] / FADE_TIME;
                g.fillRect( pX + getScreenX( idx ) - size / 2, pY + getScreenY( idx ) - size / 2, size, size );
            }
        }
    }

    public void drawGlitterings( Graphics g )
    {
        for ( int idx = mFadeTimer.length - 1 ; idx >= 0 ; idx-- )
        {
            if ( mFadeTimer[idx] > 0 )
                mGlitter.draw( g, getScreenX( idx ), getScreenY( idx ), FADE_TIME - mFadeTimer[idx] );
        }
    }

    public void logicUpdate( int pDeltaTime )
    {
        for ( int idx = mFadeTimer.length - 1 ; idx >= 0 ; idx-- )
        {
            mFadeTimer[idx] = Math.max( 0, mFadeTimer[idx] - pDeltaTime );
        }
    }

    /**
     * The centre of the tile on the screen.
     */
    private int getScreenX( int idx )
    {
        return ( idx % mScrollingMap.getLevelWidth() ) * ScrollingMap.TILE_WIDTH + ScrollingMap.TILE_WIDTH / 2 - mScrollingMap.getScrollingOffsetX();
    }

    private int getScreenY( int idx )
    {
        return ( idx / mScrollingMap.getLevelWidth() ) * ScrollingMap.TILE_HEIGHT + ScrollingMap.TILE_HEIGHT / 2 - mScrollingMap.getScrollingOffsetY();
    }
}

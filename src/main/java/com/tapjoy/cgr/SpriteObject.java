package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of DavinciUtilities.loadAnimation: frames of equal time drawn around the
 * animation's anchor, with its collision boxes.
 */
public class SpriteObject
{
    private int[][] mAnimation;
    private int mLoops;
    private int mElapsedTime;
    private boolean mFinished;

    public SpriteObject( int[][] pAnimation, boolean pLoop )
    {
        mAnimation = pAnimation;
        mLoops = pLoop ? -1 : 1;
    }

    /**
     * Plays pLoops loops from pStartFrame, -1 for ever. Without pRestart a sprite still playing
     * keeps its place in the current loop.
     */
    public void setAnimation( int pStartFrame, int pLoops, boolean pRestart )
    {
        if ( pRestart || mFinished )
            mElapsedTime = pStartFrame * getFrameTime();
        else
            mElapsedTime %= getAnimationLength();
        mLoops = pLoops;
        mFinished = false;
    }

    /**
     * A finite animation finishes at the end of its last loop, where the frame index drops back to
     * 0 as at the end of every loop, and stays there: Players digs the last crack on that drop.
     */
    public void logicUpdate( int pDeltaTime )
    {
        if ( mFinished )
            return;

        mElapsedTime += pDeltaTime;
        if ( mLoops < 0 )
        {
            mElapsedTime %= getAnimationLength();
        }
        else if ( mElapsedTime >= mLoops * getAnimationLength() )
        {
            mElapsedTime = mLoops * getAnimationLength();
            mFinished = true;
        }
    }

    public boolean isFinishedAnimation()
    {
        return mFinished;
    }

    public int getCurrentFrameIndex()
    {
        return getFrameAt( mElapsedTime );
    }

    public void setAnimationFrame( int pFrame )
    {
        mElapsedTime = pFrame * getFrameTime();
    }

    public int getFrameCount()
    {
        return mAnimation[0][5];
    }

    /**
     * One loop, in ms; never 0.
     */
    public int getAnimationLength()
    {
        return getFrameCount() * getFrameTime();
    }

    public void setElapsedTime( int pTime )
    {
        mElapsedTime = pTime;
    }

    public boolean doWeGoToNextFrameIfWeAddTime( int pDeltaTime )
    {
        return ( mElapsedTime + pDeltaTime ) / getFrameTime() != mElapsedTime / getFrameTime();
    }

    public void draw( Graphics g, int pX, int pY )
    {
        drawFrame( g, pX, pY, getCurrentFrameIndex() );
    }

    /**
     * Draws the frame shown at pElapsedTime, leaving the play state untouched.
     */
    public void draw( Graphics g, int pX, int pY, int pElapsedTime )
    {
        drawFrame( g, pX, pY, getFrameAt( pElapsedTime ) );
    }

    public int getWidth()
    {
        return mAnimation[0][1];
    }

    public int getHeight()
    {
        return mAnimation[0][2];
    }

    public int[] getCollisionBox( int pIndex )
    {
        return pIndex + 1 < mAnimation.length ? mAnimation[pIndex + 1] : null;
    }

    public int getCollisionBoxValue( int pIndex, int pValue )
    {
        return mAnimation[pIndex + 1][pValue];
    }

    private int getFrameTime()
    {
        return mAnimation[0][6];
    }

    private int getFrameAt( int pElapsedTime )
    {
        return ( pElapsedTime / getFrameTime() ) % getFrameCount();
    }

    /**
     * Each frame is a flat colour, a little lighter than the one before.
     */
    private void drawFrame( Graphics g, int pX, int pY, int pFrame )
    {
        int[] header = mAnimation[0];
        g.setColor( header[0] + pFrame * 0x101010 );
        g.fillRect( pX - header[3], pY - header[4], header[1], header[2] );
    }
}

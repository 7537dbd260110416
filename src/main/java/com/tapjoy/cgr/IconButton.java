/*
 * Keeps a touch button's pressed and fired state between pointer events and the game loop. A press
 * or drag shows the pressed icon while the pointer is on the button, and a release on it sets a
 * flag. The next logicUpdate returns the event once and clears that flag.
 */
package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;

/**
 * A button drawn with a normal and a pressed icon; it fires when the pointer is released on it.
 */
public class IconButton implements IButton
{
    private int mX;
    private int mY;
    private int mEvent;
    private int mMarginX;
    private int mMarginY;
    private SpriteObject[] mIcons;
    private boolean mPressed;
    private boolean mFired;

    public IconButton( int pX, int pY, int[] pResIds, int pEvent, int pMarginX, int pMarginY )
    {
        mX = pX;
        mY = pY;
        mEvent = pEvent;
        mMarginX = pMarginX;
        mMarginY = pMarginY;
        mIcons = new SpriteObject[pResIds.length];
        for ( int i = pResIds.length - 1 ; i >= 0 ; i-- )
        {
            mIcons[i] = ResourceManager.getAnimation( pResIds[i] );
        }
    }

    public void setPosition( int pX, int pY )
    {
        mX = pX;
        mY = pY;
    }

    public void doDraw( Graphics g )
    {
        // mPressed picks icon 1, so a button that can be pressed needs at least two resource ids.
        mIcons[mPressed ? 1 : 0].draw( g, mX, mY );
    }

    public int getWidth()
    {
        return mIcons[0].getWidth();
    }

    public int getHeight()
    {
        return mIcons[0].getHeight();
    }

    public boolean pointerEventOccurred( int pX, int pY, int pPointerType )
    {
        // The margins widen the touch area around the icon.
        boolean onButton = pX >= mX - mMarginX && pX < mX + getWidth() + mMarginX &&
                pY >= mY - mMarginY && pY < mY + getHeight() + mMarginY;

        if ( pPointerType == POINTER_RELEASED )
        {
            // A release off the button also clears a fired flag that logicUpdate has not yet read.
            mFired = onButton;
            mPressed = false;
        }
        else
        {
            mPressed = onButton;
        }
        return onButton;
    }

    public int[] logicUpdate( int pDeltaTime )
    {
        if ( mFired )
        {
            mFired = false;
            // A new one-element array each time the button fires, holding the event given at
            // construction.
            return new int[] { mEvent };
        }
        return null;
    }
}

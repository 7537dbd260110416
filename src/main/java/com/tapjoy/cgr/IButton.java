package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;

public interface IButton
{
    int POINTER_PRESSED = 0;
    int POINTER_RELEASED = 1;
    int POINTER_DRAGGED = 2;

    void setPosition( int pX, int pY );

    void doDraw( Graphics g );

    int getWidth();

    int getHeight();

    /**
     * True when the pointer is on the button.
     */
    boolean pointerEventOccurred( int pX, int pY, int pPointerType );

    /**
     * The button's event once after it fired, else null.
     */
    int[] logicUpdate( int pDeltaTime );
}

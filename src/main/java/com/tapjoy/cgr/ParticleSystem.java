package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived effects. Types 0 to 3 rock debris and 5 grass bits (a and b their x and y speed in
 * px/s, under gravity), 4 gold dust, 9 and 10 blasts, 12 a +value rising, 15 a gold nugget flying
 * from the map to the HUD backpack (a and b its end, in screen coordinates). Positions are map
 * pixels but for the nugget's end.
 */
public class ParticleSystem
{
    public static final int RES_PARTICLE = 1179648;
    private static final int MAX_PARTICLES = 64;
    private static final int GRAVITY = 600;
    private static final int TYPE_GRASS = 5;
    public static final int TYPE_MONEY = 12;
    public static final int TYPE_GOLD_NUGGET = 15;
    /**
     * Each type's own life, in ms.
     */
    private static final int[] LIFE = { 700, 700, 700, 700, 400, 600, 0, 0, 0, 400, 400, 0, 1000, 0, 0, 700 };

    private Players mPlayer;
    private ScrollingMap mScrollingMap;
    private int mCount;
    private int[] mType = new int[MAX_PARTICLES];
    private int[] mX = new int[MAX_PARTICLES];
    private int[] mY = new int[MAX_PARTICLES];
    private int[] mA = new int[MAX_PARTICLES];
    private int[] mB = new int[MAX_PARTICLES];
    private int[] mLife = new int[MAX_PARTICLES];
    private int[] mAge = new int[MAX_PARTICLES];
    private SpriteObject[] mSprites = new SpriteObject[MAX_PARTICLES];

    /**
     * The miner takes the chunks that nuggets bring; the map's scroll places the nugget's start on
     * the screen.
     */
    public ParticleSystem( Players pPlayer, ScrollingMap pScrollingMap )
    {
        mPlayer = pPlayer;
        mScrollingMap = pScrollingMap;
    }

    /**
     * pLife is Integer.MIN_VALUE for the type's own life, Integer.MAX_VALUE for one play of its
     * animation. A full system drops the new particle.
     */
    public void add( int pType, int pX, int pY, int pA, int pLife, int pB )
    {
        if ( mCount == MAX_PARTICLES )
            return;

        SpriteObject sprite = ResourceManager.getAnimation( RES_PARTICLE + pType );
        if ( pLife == Integer.MIN_VALUE )
            pLife = LIFE[pType];
        else if ( pLife == Integer.MAX_VALUE )
            pLife = sprite.getAnimationLength();

        if ( pType == TYPE_GOLD_NUGGET )
        {
            // The nugget flies on the screen, from where its tile is shown now.
            pX -= mScrollingMap.getScrollingOffsetX();
            pY -= mScrollingMap.getScrollingOffsetY();
        }

        mType[mCount] = pType;
        mX[mCount] = pX;
        mY[mCount] = pY;
        mA[mCount] = pA;
        mB[mCount] = pB;
        mLife[mCount] = pLife;
        mAge[mCount] = 0;
        mSprites[mCount] = sprite;
        mCount++;
    }

    /**
     * Type 12 shows +pValue rising.
     */
    public void add( int pType, int pX, int pY, int pValue )
    {
        add( pType, pX, pY, pValue, Integer.MIN_VALUE, 0 );
    }

    public void addRocks( int pX, int pY )
    {
        addBurst( Utils.getRandom() % 4, pX, pY );
    }

    public void addGrassParticles( int pX, int pY )
    {
        addBurst( TYPE_GRASS, pX, pY );
    }

    /**
     * Six particles thrown up and sideways; rocks take the four debris types in turn.
     */
    private void addBurst( int pType, int pX, int pY )
    {
        for ( int i = 0 ; i < 6 ; i++ )
        {
            add( pType == TYPE_GRASS ? pType : ( pType + i ) % 4, pX, pY, Utils.getRandom() % 200 - 100, Integer.MIN_VALUE, -100 - Utils.getRandom() % 200 );
        }
    }

    /**
     * A nugget that lands puts one chunk in the miner's bag while
     * GameEngine.mAddMoneyInBackPackWhenParticleDies is set.
     */
    public void logicUpdate( int pDeltaTime )
    {
        for ( int i = mCount - 1 ; i >= 0 ; i-- )
        {
            mAge[i] += pDeltaTime;
            mSprites[i].logicUpdate( pDeltaTime );
            if ( mAge[i] >= mLife[i] )
            {
                if ( mType[i] == TYPE_GOLD_NUGGET && GameEngine.mAddMoneyInBackPackWhenParticleDies )
                    mPlayer.addGoldInGoldBag();

                mCount--;
                mType[i] = mType[mCount];
                mX[i] = mX[mCount];
                mY[i] = mY[mCount];
                mA[i] = mA[mCount];
                mB[i] = mB[mCount];
                mLife[i] = mLife[mCount];
                mAge[i] = mAge[mCount];
                mSprites[i] = mSprites[mCount];
                mSprites[mCount] = null;
            }
        }
    }

    public void draw( Graphics g, int pOffsetX, int pOffsetY )
    {
        for ( int i = mCount - 1 ; i >= 0 ; i-- )
        {
            int age = mAge[i];
            int x = mX[i] - pOffsetX;
            int y = mY[i] - pOffsetY;
            switch ( mType[i] )
            {
                case TYPE_GOLD_NUGGET:
                    x = mX[i] + ( mA[i] - mX[i] ) * age / mLife[i];
                    y = mY[i] + ( mB[i] - mY[i] ) * age / mLife[i];
                    break;
                case TYPE_MONEY:
                    g.setColor( 0xFFE040 );
                    g.drawString( "+" + mA[i], x, y - age * 30 / 1000, Graphics.BOTTOM | Graphics.HCENTER );
                    continue;
                case 4:
                case 9:
                case 10:
                    break;
                default:
                    x += mA[i] * age / 1000;
                    y += mB[i] * age / 1000 + GRAVITY * age / 1000 * age / 2000;
                    break;
            }
            mSprites[i].draw( g, x, y );
        }
    }
}

/*
 * Controls one digging player on a ScrollingMap tile grid. move() turns a direction into a walk, a
 * dig, a refusal or an action code, and logicUpdate() then advances the chosen state once per
 * update. Walking interpolates the pixel position from the step origin to the destination over
 * TIME_TO_MOVE_ONE_TILE, with ice and gas changing the pace. Digging cracks the target tile on
 * animation loops through updateDig and spawns particles, money and gold-bag changes. doDraw()
 * renders the sprite picked by setCurrentSpriteIndex plus the shop button, the can't-dig cross and
 * the gold-sense bar. Arrival, full bag, added seconds and digging cost are one-shot results that
 * their getter clears on reading.
 */
package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;

/**
 * mState is the current state, and setState picks its sprite and restarts mStateTimer; mNextState
 * is applied by logicUpdate once the current sprite finishes, which chains TURNING into a walk or
 * dig and STOPPING into IDLE.
 */
public class Players {

    /**
     * Negative action codes, distinct from 0, -1 and the 4..16 codes returned by
     * getActionFromTileType.
     */
    public static final int ACTION_FORCE_WALK_TO_LOOSE_A_TURN = -3;
    public static final int ACTION_GOLD_BAG_FULL = -2;
    public static final int ACTION_DONT_COUNT_TURNS = -4;

    /**
     * Continue the sprite indices after 15, so RES_IDS and mSprites stay indexable by every
     * ANIMATION_* value.
     */
    public static final int ANIMATION_HURT_LEFT = 16;
    public static final int ANIMATION_HURT_RIGHT = 17;
    public static final int ANIMATION_HAPPY_LEFT = 18;
    public static final int ANIMATION_HAPPY_RIGHT = 19;

    public static final int ANIMATION_IDLE_LEFT = 0;
    public static final int ANIMATION_IDLE_RIGHT = 1;
    public static final int ANIMATION_WALK_LEFT = 2;
    public static final int ANIMATION_WALK_RIGHT = 3;
    public static final int ANIMATION_CLIMB_UP = 4;
    public static final int ANIMATION_CLIMB_DOWN = 5;
    public static final int ANIMATION_DIG_LEFT = 6;
    public static final int ANIMATION_DIG_RIGHT = 7;
    public static final int ANIMATION_TURN_LEFT = 8;
    public static final int ANIMATION_TURN_RIGHT = 9;
    public static final int ANIMATION_STOP_LEFT = 10;
    public static final int ANIMATION_STOP_RIGHT = 11;
    public static final int ANIMATION_DIG_UP = 12;
    public static final int ANIMATION_DIG_DOWN = 13;
    public static final int ANIMATION_SLIDE_LEFT = 14;
    public static final int ANIMATION_SLIDE_RIGHT = 15;

    /**
     * Used as the empty value of mNextState, meaning no queued state.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_DIG = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_TURNING = 4;
    public static final int STATE_EXPLODED = 5;
    public static final int STATE_HURT = 6;
    public static final int STATE_HAPPY = 7;

    // animation resource ids, indexed by the ANIMATION_* constants
    public static final int[] RES_IDS = {655400, 655401, 655402, 655403, 655404, 655405, 655406, 655407, 655408, 655409,
            655410, 655411, 655412, 655413, 655414, 655415, 655416, 655417, 655418, 655419
    };
    public static final int EVENT_BUTTON_SHOP_CLICKED = 101;
    /**
     * Length of one walking step in deltaTime units; ice shortens it and gas lengthens it in
     * logicUpdate.
     */
    private static final int TIME_TO_MOVE_ONE_TILE = 500;
    //objects for animation
    private static final int DIG_DOWN_ANM_INDEX = 13;
    private static final int DIG_UP_ANM_INDEX = 12;
    private static final int DIG_RIGHT_ANM_INDEX = 7;
    private static final int DIG_LEFT_ANM_INDEX = 6;
    /**
     * Largest pixel lift applied to the sprite while on grass.
     */
    private static final int GRASS_OFFSET_Y = 10;
    /**
     * Static, so shared by all instances; shifts the horizontal target of gold nugget particles
     * from the screen centre.
     */
    public static int mBackPackOffsetX = 0;
    private static final int GOLD_SENSE_TIME_BEFORE_STARTING = 150;
    /**
     * Scratch arrays for hurt(), static and allocated on first use.
     */
    private static int[] newx;
    private static int[] newy;
    private boolean mIsQuickGame;
    private boolean mCanStillCancelDigging;
    /**
     * Raised while updateDig waits for a new loop, so the crack and debris work runs once when the
     * loop arrives.
     */
    private boolean mNeedToDigForThisAnimation;
    SpriteObject[] mSprites;
    /**
     * Index into mSprites of the sprite drawn and updated now.
     */
    private int mCurrentSpriteIndex = 0;
    private int mDiggingTileX;
    private int mDiggingTileY;
    private int mDiggingDirection;
    private int mPosX;
    private int mPosY;
    /**
     * Pixel position where the current step began; walking interpolates from here.
     */
    private int mOriginalPosX;
    private int mOriginalPosY;
    private int mDestX;
    private int mDestY;
    /**
     * Time spent in the current state; drives walk interpolation and the gold-sense delay.
     */
    private int mStateTimer;
    /**
     * Raised on each tile reached, read and cleared by arrivedAtDestination.
     */
    private boolean mArrivedAtDestination;
    private boolean mVisible;
    /**
     * Returned and reset to -1 by each logicUpdate.
     */
    private int mEvent;
    private int mState;
    private ScrollingMap mScrollingMap;
    // Backpack/gold chunk related elements
    private boolean mBackPackFull = false;
    /**
     * Gold chunks in the bag, bounded by Tuner.MAX_GOLD_CHUNK_IN_BAG for the current backpack
     * type.
     */
    private int mNumberGoldInBag;
    private int mDiamondsMoneyCollected;
    /**
     * Whether the dig target held gold when the dig began.
     */
    private boolean mTileBeingDiggedHadGold;
    /**
     * State to enter when the current sprite finishes, STATE_NONE when nothing is queued.
     */
    private int mNextState;
    /**
     * Pixels the sprite is drawn higher, ramped between 0 and GRASS_OFFSET_Y while walking.
     */
    private int mGrassTileOffsetY;
    private boolean mLookingRight;
    private boolean mShowCrossSimple;
    /**
     * -1 hides the cross; otherwise the tile column where it is drawn.
     */
    private int mCrossTileX;
    private int mCrossTileY;
    private SpriteObject mCrossCantDig;
    private SpriteObject mCrossCantDigExceptExplosive;
    private IButton mShopButton;
    /**
     * Cached pixel x of the shop button, -1 until computed for the current visit.
     */
    private int mShopArrowPositionX;
    private SpriteObject mShopButtonAppear;
    private SpriteObject mShopButtonDisappear;
    private boolean mShopButtonShow;
    /**
     * Set by showHappy; the next completed step ends in STATE_HAPPY instead of stopping.
     */
    private boolean mShowHappyWhenStops;
    private SpriteObject mGoldSenseLeftAppear;
    private SpriteObject mGoldSenseLeftDisappear;
    private SpriteObject mGoldSenseAppear;
    private SpriteObject mGoldSenseDisappear;
    private SpriteObject mGoldSenseRightAppear;
    private SpriteObject mGoldSenseRightDisappear;
    /**
     * Set on the first updateDig of a dig, cleared by cancel, hurt or tryToKeepDigging.
     */
    private boolean mBeingDigging;
    /**
     * Dig countdown, rounded to whole animation loops; -1 when unused.
     */
    private int mTimeToShowCurrentAnimation;
    /**
     * Cracks still needed before the target tile is fully dug.
     */
    private int mNumberOfCracksLeft;
    /**
     * Held negated until the final crack, positive while readable, Integer.MIN_VALUE or -1 when
     * there is nothing to report.
     */
    private int mDiggingCost;
    /**
     * One-shot flag read by needToAddSeconds.
     */
    private boolean mAddSeconds;
    private boolean mGoldBagHasJustBeenTotallyFilled;
    private boolean mShowGoldSense;
    /**
     * Gold-sense strength; the bar is drawn only when it is above 0.
     */
    private int mGoldSenseValue;
    /**
     * Whether the bar was drawn in this idle spell, deciding if leaving IDLE plays a fade.
     */
    private boolean mGoldSenseHasBeenDrawn;
    /**
     * Armed on entering DIG and on each animation wrap; updateDig consumes it.
     */
    private boolean mCanDigTheTile;
    public boolean mPlayHammering = false;
    /**
     * Time built up toward the next hammer sound.
     */
    private int mPlayHammeringTimer = 0;

    /**
     * Loads sprites, builds the shop button, then resets. pIsQuickGame makes gold veins set
     * mAddSeconds instead of sending nuggets to the bag.
     */
    public Players( ScrollingMap pScrollingMap, boolean pIsQuickGame )
    {
        mScrollingMap = pScrollingMap;
        mIsQuickGame = pIsQuickGame;

        // Must precede reset, whose setState(STATE_IDLE) rewinds the gold-sense sprites.
        loadResources();

        int[] shopicon = {983063, 983064};
        // Parked at -100,-100 until doDraw positions it.
        mShopButton = new IconButton( -100, -100, shopicon, Players.EVENT_BUTTON_SHOP_CLICKED, 0, 0 );
        reset();
    }

    /**
     * Puts the player in IDLE facing right with an empty bag, no cross, no shop button and no
     * pending cost or event.
     */
    private void reset()
    {
        mLookingRight = true;
        mShopArrowPositionX = -1;
        mShopButtonShow = false;

        mShowHappyWhenStops = false;
        mBackPackFull = false;
        mTimeToShowCurrentAnimation = -1;

        mCurrentSpriteIndex = 0;

        setState( STATE_IDLE );
        mStateTimer = 0;
        setVisible( true );

        mArrivedAtDestination = false;
        mNumberGoldInBag = 0;
        mDiamondsMoneyCollected = 0;
        mNextState = STATE_NONE;

        mGrassTileOffsetY = 0;

        mBeingDigging = false;
        mEvent = -1;

        mDiggingCost = -1;
        mCrossTileX = -1;

        mAddSeconds = false;
        mGoldBagHasJustBeenTotallyFilled = false;

    }

    private void loadResources()
    {
        mSprites = new SpriteObject[RES_IDS.length];

        for ( int i = RES_IDS.length - 1 ; i >= 0 ; i-- )
        {
            mSprites[i] = ResourceManager.getAnimation( RES_IDS[i] );
        }

        mCrossCantDig = ResourceManager.getAnimation( 655421 );
        mCrossCantDigExceptExplosive = ResourceManager.getAnimation( 655422 );
        mGoldSenseLeftAppear = ResourceManager.getAnimation( 655423 );
        mGoldSenseLeftDisappear = ResourceManager.getAnimation( 655424 );

        mGoldSenseAppear = ResourceManager.getAnimation( 655426 );
        mGoldSenseDisappear = ResourceManager.getAnimation( 655425 );

        mGoldSenseRightAppear = ResourceManager.getAnimation( 655427 );
        mGoldSenseRightDisappear = ResourceManager.getAnimation( 655428 );

        mShopButtonAppear = ResourceManager.getAnimation( 983068 );
        // Rewound now so the first shop visit plays the appear animation from the start.
        mShopButtonAppear.setAnimation( 0, 1, true );

        mShopButtonDisappear = ResourceManager.getAnimation( 983067 );

    }

    /**
     * Draws only when visible: the shop button layer, the player sprite lifted by the grass
     * offset, the cross and then the gold-sense bar.
     */
    public void doDraw( Graphics g, int offsetx, int offsety )
    {
        if ( mVisible )
        {
            // Shop handling runs only in these states; in other states the button flags keep their
            // values and nothing of it is drawn.
            if ( mState == STATE_IDLE || mState == STATE_STOPPING || mState == STATE_WALK || mState == STATE_HAPPY || mState == STATE_TURNING )
            {
                int tiletype = getTileTypeWereStandingOn();
                // Standing on one of these tile types shows the shop button.
                if ( tiletype == 12 || tiletype == 13 || tiletype == 14 || tiletype == 26 || tiletype == 27 || tiletype == 28 )
                {
                    // The button x is computed once per visit and cached until the player leaves
                    // and the fade completes.
                    if ( mShopArrowPositionX == -1 )
                    {
                        int x = getTileX();
                        // Scans left from the player's column to the first tile of type 13 or 26.
                        while ( mScrollingMap.getTileType( x, getTileY() ) != 13 && mScrollingMap.getTileType( x, getTileY() ) != 26 )
                        {
                            x--;
                        }
                        // From that column x, types 26–28 place the button at x*W + W and types
                        // 12–14 at x*W + 1.5W; with W 40 and x 5 that is 240 or 260.
                        if ( tiletype == 26 || tiletype == 27 || tiletype == 28 )
                            mShopArrowPositionX = x * ScrollingMap.TILE_WIDTH + ScrollingMap.TILE_WIDTH * 2 - ScrollingMap.TILE_WIDTH;
                        else
                            mShopArrowPositionX = x * ScrollingMap.TILE_WIDTH + ScrollingMap.TILE_WIDTH * 2 - ScrollingMap.TILE_WIDTH / 2;
                    }

                    // Two rows above the player's row, in screen coordinates.
                    mShopButton.setPosition( mShopArrowPositionX - offsetx, ( getTileY() - 2 ) * ScrollingMap.TILE_HEIGHT - offsety );
                    // The appear animation plays first, offset by half the button size, and the
                    // clickable button is drawn once it finishes.
                    if ( mShopButtonAppear.isFinishedAnimation() )
                    {
                        mShopButton.doDraw( g );
                    }
                    else
                    {
                        int x = mShopArrowPositionX - offsetx + ( mShopButton.getWidth() >> 1 );
                        int y = ( getTileY() - 2 ) * ScrollingMap.TILE_HEIGHT - offsety + ( mShopButton.getHeight() >> 1 );
                        mShopButtonAppear.draw( g, x, y );
                    }
                    // Rewinding the disappear animation every frame on the shop tile makes it
                    // start fresh when the player leaves.
                    mShopButtonDisappear.setAnimation( 0, 1, true );
                    mShopButtonShow = true;
                }
                else if ( mShopButtonShow && !mShopButtonDisappear.isFinishedAnimation() )
                {
                    // After leaving, the disappear animation plays at the cached spot until it
                    // finishes.
                    int x = mShopArrowPositionX - offsetx + ( mShopButton.getWidth() >> 1 );
                    int y = ( getTileY() - 2 ) * ScrollingMap.TILE_HEIGHT - offsety + ( mShopButton.getHeight() >> 1 );
                    mShopButtonDisappear.draw( g, x, y );
                }
                else
                {
                    // Then the appear animation is rewound and the cache cleared for the next
                    // visit; pointer input stops reaching the button.
                    mShopButtonAppear.setAnimation( 0, 1, true );
                    mShopButtonShow = false;
                    mShopArrowPositionX = -1;
                }
            }

            // Same ice test as logicUpdate, so the slide sprite is chosen before drawing as well.
            if ( mState == STATE_WALK )
            {
                int tilex = mPosX / mScrollingMap.getTileWidth();
                int tiley = mPosY / mScrollingMap.getTileHeight();

                // tile type 54 is ice
                boolean isIce = ( mScrollingMap.getTileType( tilex, tiley + 1 ) == 54 );

                if ( mPosY == mDestY && isIce )
                {
                    if ( mLookingRight )
                    {
                        mCurrentSpriteIndex = ANIMATION_SLIDE_RIGHT;
                    }
                    else
                    {
                        mCurrentSpriteIndex = ANIMATION_SLIDE_LEFT;
                    }
                }
            }
            // The sprite is drawn mGrassTileOffsetY pixels higher on screen.
            mSprites[mCurrentSpriteIndex].draw( g, mPosX - offsetx, mPosY - offsety - mGrassTileOffsetY );

            // logicUpdate sets mCrossTileX back to -1 when the cross animation ends.
            if ( mCrossTileX != -1 )
            {
                if ( mShowCrossSimple )
                {
                    mCrossCantDig.draw( g, mCrossTileX * ScrollingMap.TILE_WIDTH - offsetx, mCrossTileY * ScrollingMap.TILE_HEIGHT - offsety );
                }
                else
                {
                    mCrossCantDigExceptExplosive.draw( g, mCrossTileX * ScrollingMap.TILE_WIDTH - offsetx, mCrossTileY * ScrollingMap.TILE_HEIGHT - offsety );
                }
            }

            drawGoldSense( g, offsetx, offsety );
        }
    }

    /**
     * Input reaches the shop button only while it is shown.
     */
    public boolean pointerEventOccurred( int x, int y, int pointerType )
    {
        if ( mShopButtonShow )
            return mShopButton.pointerEventOccurred( x, y, pointerType );
        return false;
    }

    /**
     * Advances one update and returns the pending event (-1 when none) or
     * EVENT_BUTTON_SHOP_CLICKED. It runs the sprite, shop button, cross, dig, queued state, walk,
     * happy and dig timeout, and gold sense in that order.
     */
    public int logicUpdate( int deltaTime, ParticleSystem particles, Creatures monster )
    {
        // The frame index is compared before and after the update; a drop means the animation
        // wrapped into a new loop, which arms mCanDigTheTile.
        int index = mSprites[mCurrentSpriteIndex].getCurrentFrameIndex();
        mSprites[mCurrentSpriteIndex].logicUpdate( deltaTime );

        if ( index > mSprites[mCurrentSpriteIndex].getCurrentFrameIndex() )
            mCanDigTheTile = true;

        if ( mShopButtonShow )
        {
            int[] res = mShopButton.logicUpdate( deltaTime );
            // A shop click returns at once, so this update skips digging, walking, the gold sense
            // and the pending event.
            if ( res != null && res[0] == Players.EVENT_BUTTON_SHOP_CLICKED )
            {
                return Players.EVENT_BUTTON_SHOP_CLICKED;
            }
            // Both shop animations advance only while the button is shown.
            mShopButtonAppear.logicUpdate( deltaTime );
            mShopButtonDisappear.logicUpdate( deltaTime );
        }

        if ( mCrossTileX != -1 )
        {
            if ( mShowCrossSimple )
            {
                mCrossCantDig.logicUpdate( deltaTime );
                if ( mCrossCantDig.isFinishedAnimation() )
                {
                    mCrossTileX = -1;
                }
            }
            else
            {
                mCrossCantDigExceptExplosive.logicUpdate( deltaTime );
                if ( mCrossCantDigExceptExplosive.isFinishedAnimation() )
                {
                    mCrossTileX = -1;
                }
            }
        }

        updateDig( deltaTime, particles, monster );

        // Queued states, such as IDLE after STOPPING or the target state after TURNING, begin when
        // the current sprite finishes.
        if ( mSprites[mCurrentSpriteIndex].isFinishedAnimation() && mNextState != STATE_NONE )
            setStateAndNextState( mNextState, STATE_NONE );

        mStateTimer += deltaTime;

        if ( mState == STATE_WALK )
        {
            int tilex = mPosX / mScrollingMap.getTileWidth();
            int tiley = mPosY / mScrollingMap.getTileHeight();
            int posX = mPosX;

            boolean isIce = ( mScrollingMap.getTileType( tilex, tiley + 1 ) == 54 );
            if ( mPosY == mDestY && isIce )
            {
                // On ice the timer gets deltaTime a second time, so a step takes half as long.
                mStateTimer += deltaTime;
                if ( mLookingRight )
                {
                    mCurrentSpriteIndex = ANIMATION_SLIDE_RIGHT;
                }
                else
                {
                    mCurrentSpriteIndex = ANIMATION_SLIDE_LEFT;
                }
            }

            // On gas half of deltaTime is taken back, so a step takes about twice as long; ice and
            // gas together net about 1.5 deltaTime per update.
            if ( LavaIceGas.getInstance().isGas( mScrollingMap.getLevelWidth() * tiley + tilex ) )
            {
                mStateTimer -= deltaTime / 2;
            }

            // Linear interpolation from the step origin, multiplied before dividing to keep
            // integer precision: origin x 100, destination 140 and timer 250 give 100 -
            // (-40)*250/500 = 120. A timer past 500 overshoots until the snap below.
            mPosX = mOriginalPosX - ( mOriginalPosX - mDestX ) * mStateTimer / TIME_TO_MOVE_ONE_TILE;
            mPosY = mOriginalPosY - ( mOriginalPosY - mDestY ) * mStateTimer / TIME_TO_MOVE_ONE_TILE;

            // The grass offset grows one pixel per walking update up to GRASS_OFFSET_Y while the
            // destination is grass, and shrinks back to 0 otherwise.
            if ( mScrollingMap.isGrass( getDestinationTileIndex() ) )
                mGrassTileOffsetY = Math.min( GRASS_OFFSET_Y, mGrassTileOffsetY + 1 );
            else
                mGrassTileOffsetY = Math.max( 0, mGrassTileOffsetY - 1 );

            // Arrival snaps to the exact destination. posX holds x from before this update, so
            // comparing it with the snapped x gives the horizontal direction; equal values mean a
            // vertical step.
            if ( mStateTimer >= TIME_TO_MOVE_ONE_TILE )
            {
                mPosX = mDestX;
                mPosY = mDestY;
                // The column beyond, computed from the tile column read before this update.
                int testTileX;
                if ( posX > mPosX )
                    testTileX = tilex - 1;
                else
                    testTileX = tilex + 1;
                // A horizontal arrival on ice keeps STATE_WALK and starts another one-tile step
                // the same way when the tile beyond is not solid; mArrivedAtDestination is still
                // raised for each tile crossed.
                if ( posX != mPosX && isIce && !mScrollingMap.isSolidTile( testTileX, tiley ) )
                {
                    // keep sliding on the ice in the same direction
                    mArrivedAtDestination = true;
                    if ( posX > mPosX )
                    {
                        mStateTimer = 0;
                        setDestination( mPosX - ScrollingMap.TILE_WIDTH, mPosY );
                    }
                    else
                    {
                        mStateTimer = 0;
                        setDestination( mPosX + ScrollingMap.TILE_WIDTH, mPosY );
                    }
                }
                else
                {
                    // A showHappy request becomes the happy state at the end of the step;
                    // otherwise the player stops and then idles.
                    if ( mShowHappyWhenStops )
                    {
                        mShowHappyWhenStops = false;
                        setState( STATE_HAPPY );
                    }
                    else
                    {
                        setStateAndNextState( STATE_STOPPING, STATE_IDLE );
                    }

                    mArrivedAtDestination = true;
                    // Positions from getPosYFromTileY end one pixel above the next row, so this
                    // branch follows normal steps. It rewrites only origin and destination, and
                    // the position stays put while the state is not WALK.
                    if ( mPosY % ScrollingMap.TILE_HEIGHT != 0 )
                    {
                        setDestination( mPosX, ( mPosY / ScrollingMap.TILE_HEIGHT ) * ScrollingMap.TILE_HEIGHT );
                    }
                }
            }
        }

        if ( mState == STATE_IDLE )
        {
            getTileTypeWereStandingOn();
        }
        else if ( mState == STATE_HAPPY )
        {
            // Happy lasts one play of its sprite, then the player idles.
            if ( mSprites[mCurrentSpriteIndex].isFinishedAnimation() )
            {
                setState( STATE_IDLE );
            }
        }

        // The countdown runs while non-negative; when it reaches zero or below and the current
        // sprite has finished, the player goes to STOPPING and then IDLE.
        if ( mTimeToShowCurrentAnimation >= 0 )
        {
            mTimeToShowCurrentAnimation -= deltaTime;
            if ( mSprites[mCurrentSpriteIndex].isFinishedAnimation() && mTimeToShowCurrentAnimation <= 0 )
            {
                setStateAndNextState( STATE_STOPPING, STATE_IDLE );
            }
        }

        updateGoldSense( deltaTime );

        // The event is read and cleared so that it is reported once.
        int ev = mEvent;
        mEvent = -1;
        return ev;
    }

    /**
     * Runs a dig across animation loops. The first update records whether the tile has gold, and
     * each new loop may apply a crack. The final crack settles rewards, kills a sleeping creature
     * or throws rocks, and may trigger the happy state.
     */
    private void updateDig( int deltaTime, ParticleSystem particles, Creatures monster )
    {
        if ( getState() == STATE_DIG )
        {
            if ( !mBeingDigging )
            {
                // Recorded once per dig for doWeHaveToStopDiggingBecauseWeGotAllTheGold.
                if ( Items.getInstance().getGold( mDiggingTileX + mDiggingTileY * mScrollingMap.getLevelWidth() ) > 0 )
                    mTileBeingDiggedHadGold = true;
                else
                    mTileBeingDiggedHadGold = false;
                mBeingDigging = true;
            }

            // The hammer sound plays each time more than 640 has built up while a dig sprite is
            // shown.
            if ( mCurrentSpriteIndex == ANIMATION_DIG_UP || mCurrentSpriteIndex == ANIMATION_DIG_RIGHT || mCurrentSpriteIndex == ANIMATION_DIG_DOWN || mCurrentSpriteIndex == ANIMATION_DIG_LEFT )
            {
                mPlayHammeringTimer += deltaTime;
                if ( mPlayHammeringTimer > 640 )
                {
                    Game.playFX( 11 );
                    mPlayHammeringTimer = 0;
                }
            }

            // Work waits for a new loop and for a frame carrying collision box 0. While waiting,
            // mNeedToDigForThisAnimation is raised, so the next qualifying update does the crack
            // and debris work once.
            if ( !mCanDigTheTile || mSprites[mCurrentSpriteIndex].getCollisionBox( 0 ) == null )
            {
                mNeedToDigForThisAnimation = true;
                return;
            }
            mCanDigTheTile = false;

            // Whole animation loops left in the dig countdown.
            int numberTimeToPlayAnimationLeft = mTimeToShowCurrentAnimation / mSprites[mCurrentSpriteIndex].getAnimationLength();

            // With L loops and C cracks left, a crack fires on the last loop (L 0) whenever C is
            // at least 1; otherwise it needs C above 1 and L/2 below C. For example, C 4 with L 9
            // gives 4, so no crack, and L 7 gives 3, so a crack; a single crack waits for the
            // final loop.
            boolean timeToCrack = false;
            if ( numberTimeToPlayAnimationLeft < 1 )
            {
                if ( mNumberOfCracksLeft >= 1 )
                {
                    timeToCrack = true;
                }
            }
            else
            {
                if ( mNumberOfCracksLeft > 1 )
                {
                    if ( numberTimeToPlayAnimationLeft / 2 < mNumberOfCracksLeft )
                        timeToCrack = true;
                }
            }

            // Row-major index of the target; its type is read before any crack in this update
            // changes the tile.
            int diggingIndex = mDiggingTileX + mDiggingTileY * mScrollingMap.getLevelWidth();
            int tileType = mScrollingMap.getTileType( diggingIndex );

            int indexLeft;
            int indexRight;
            int beyondIndex = diggingIndex;

            // beyondIndex is the tile one step beyond the dug tile in the dig direction;
            // directions 0 and 2 move a whole row up or down.
            if ( mDiggingDirection == GameEngine.DIRECTION_RIGHT )
                beyondIndex++;
            else if ( mDiggingDirection == GameEngine.DIRECTION_LEFT )
                beyondIndex--;

            else if ( mDiggingDirection == 0 )
                beyondIndex -= mScrollingMap.getLevelWidth();
            else if ( mDiggingDirection == 2 )
                beyondIndex += mScrollingMap.getLevelWidth();

            // indexLeft and indexRight are the neighbours of beyondIndex across the dig direction:
            // the rows above and below for sideways digging, the columns left and right for
            // vertical digging.
            if ( mDiggingDirection == GameEngine.DIRECTION_RIGHT || mDiggingDirection == GameEngine.DIRECTION_LEFT )
            {
                indexLeft = beyondIndex - mScrollingMap.getLevelWidth();
                indexRight = beyondIndex + mScrollingMap.getLevelWidth();
            }
            else
            {
                indexLeft = beyondIndex - 1;
                indexRight = beyondIndex + 1;
            }

            // Neighbour visibility is read before this update's cracks are applied.
            boolean tileBeyondVisible = mScrollingMap.isVisibleTile( beyondIndex );
            boolean tileLeftVisible = mScrollingMap.isVisibleTile( indexLeft );
            boolean tileRightVisible = mScrollingMap.isVisibleTile( indexRight );

            if ( timeToCrack && mNeedToDigForThisAnimation )
            {
                // The final crack settles the tile's reward.
                if ( mNumberOfCracksLeft == 1 )
                {
                    // time to dig the tile -> display particle for items and money!
                    mCanStillCancelDigging = false;
                    // setDiggingCost stores the cost negated; making it positive lets
                    // getDiggingCost report it once.
                    if ( mDiggingCost < 0 )
                        mDiggingCost = -mDiggingCost;
                    if ( mScrollingMap.isThereGold( diggingIndex ) )
                    {
                        mCanStillCancelDigging = true;
                        Items.getInstance().removeMoneyForGoldVein( diggingIndex, getTileIndex(), mDiggingDirection );
                        if ( mIsQuickGame )
                        {
                            mAddSeconds = true;
                        }
                        else
                        {
                            GameEngine.mAddMoneyInBackPackWhenParticleDies = true;

                            // The nugget joins the bag only when its particle dies, so a bag one
                            // short of the limit counts as filled now; a limit of 5 with 4 chunks
                            // sets both flags.
                            if ( getNumberOfChunksInBag() == Tuner.MAX_GOLD_CHUNK_IN_BAG[GameEngine.smBackpackType] - 1 )
                            {
                                // The Money particle system will fill the bag. Telling the gui
                                mGoldBagHasJustBeenTotallyFilled = true;
                                mBackPackFull = true;
                            }

                            int startX = mDiggingTileX * ScrollingMap.TILE_WIDTH + ScrollingMap.TILE_WIDTH / 2;
                            int startY = mDiggingTileY * ScrollingMap.TILE_HEIGHT + ScrollingMap.TILE_HEIGHT / 2;

                            // The particle target is the horizontal screen centre shifted by
                            // mBackPackOffsetX, half the HUD backpack height above the screen
                            // bottom.
                            int endX = Toolkit.getScreenWidth() / 2 + mBackPackOffsetX;
                            int endY = Toolkit.getScreenHeight() - ( GameEngine.mHudBackpack.getHeight() >> 1 );

                            particles.add( ParticleSystem.TYPE_GOLD_NUGGET, startX, startY, endX, Integer.MIN_VALUE, endY );
                        }
                    }
                    else if ( tileType == 39 )
                    {
                        mCanStillCancelDigging = true;
                        // Tile types 39 and 40 pay 1000 and 2000 respectively, shown as a money
                        // particle and added to the diamond total.
                        particles.add( ParticleSystem.TYPE_MONEY, getX(), getY() - getHeight() / 2, 1000 );
                        mDiamondsMoneyCollected += 1000;
                    }
                    else if ( tileType == 40 )
                    {
                        mCanStillCancelDigging = true;
                        particles.add( ParticleSystem.TYPE_MONEY, getX(), getY() - getHeight() / 2, 2000 );
                        mDiamondsMoneyCollected += 2000;
                    }
                }

                mNumberOfCracksLeft--;
                mScrollingMap.digThisTile( mDiggingTileX, mDiggingTileY, particles );
                // With no loops left every remaining crack is applied now: 3 cracks left means
                // this one plus two in the loop, leaving 0 for the finishing step below.
                if ( numberTimeToPlayAnimationLeft == 0 )
                {
                    //Dig all the cracks left
                    while ( mNumberOfCracksLeft > 0 )
                    {
                        mNumberOfCracksLeft--;
                        mScrollingMap.digThisTile( mDiggingTileX, mDiggingTileY, particles );
                    }
                }
            }

            if ( mNeedToDigForThisAnimation )
            {
                // Debris starts at the player position offset by values 2 and 3 of collision box 0
                // of the current frame.
                int rockX = mPosX + mSprites[mCurrentSpriteIndex].getCollisionBoxValue( 0, 2 );
                int rockY = mPosY + mSprites[mCurrentSpriteIndex].getCollisionBoxValue( 0, 3 );

                // Gold tiles throw a gold particle on each processed loop.
                if ( mScrollingMap.isThereGold( diggingIndex ) )
                    particles.add( 4, rockX, rockY, 0, Integer.MAX_VALUE, 0 );

                if ( mNumberOfCracksLeft == 0 )
                {
                    if ( !mScrollingMap.isThereGold( diggingIndex ) && tileType != 39 && tileType == 40 )
                    {
                        mCanStillCancelDigging = false;
                    }
                    // When several cracks are applied at once the count skips the value 1 tested
                    // above, so the cost is made positive here too. A cost already read is
                    // Integer.MIN_VALUE, and negating that overflows back to itself, so it stays
                    // unreadable.
                    if ( mDiggingCost < 0 )
                        mDiggingCost = -mDiggingCost;
                    boolean addRocks = true;

                    // A sleeping creature in the dug tile is killed instead of rocks being thrown,
                    // and 500 is shown as money and added to GameEngine.mMoneyToReach.
                    if ( monster.isSleepingCreatureInTile( mDiggingTileX, mDiggingTileY ) )
                    {
                        addRocks = false;
                        monster.killCreatureInTile( mDiggingTileX, mDiggingTileY, getTileX() );
                        particles.add( ParticleSystem.TYPE_MONEY, getX(), getY() - getHeight() / 2, 500 );
                        GameEngine.mMoneyToReach += 500;
                    }

                    if ( addRocks )
                    {
                        // Other types throw three debris particles with a random type and
                        // horizontal speed, the speed negated when digging right; type 43 adds
                        // three more.
                        if ( tileType != 30 && tileType != 57 )
                        {
                            int velx = Utils.getRandom() % 80 + 20;
                            if ( mDiggingDirection == GameEngine.DIRECTION_RIGHT )
                                velx = -velx;
                            particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -200 );
                            particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -100 );
                            particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -50 );
                            if ( tileType == 43 )
                            {
                                particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -250 );
                                particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -150 );
                                particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -75 );
                            }
                        }
                        else
                        {
                            // Types 30 and 57 use addRocks at the tile centre instead.
                            int x = mDiggingTileX * ScrollingMap.TILE_WIDTH + ScrollingMap.TILE_WIDTH / 2;
                            int y = mDiggingTileY * ScrollingMap.TILE_HEIGHT;
                            y += ScrollingMap.TILE_HEIGHT / 2;
                            particles.addRocks( x, y );
                        }
                    }

                    // The player turns happy when the dug tile is now not solid and any of the
                    // beyond, left or right neighbours was hidden and is of type 36 or 37.
                    if ( !mScrollingMap.isSolidTile( diggingIndex ) &&
                            ( !tileBeyondVisible && ( mScrollingMap.getTileType( beyondIndex ) == 36 || mScrollingMap.getTileType( beyondIndex ) == 37 ) ||
                                    !tileLeftVisible && ( mScrollingMap.getTileType( indexLeft ) == 36 || mScrollingMap.getTileType( indexLeft ) == 37 ) ||
                                    !tileRightVisible && ( mScrollingMap.getTileType( indexRight ) == 36 || mScrollingMap.getTileType( indexRight ) == 37 ) ) )

                    {
                        setState( STATE_HAPPY );
                    }
                }
                else
                {
                    // While cracks remain, each processed loop throws three debris particles.
                    int velx = Utils.getRandom() % 80 + 20;
                    if ( mDiggingDirection == GameEngine.DIRECTION_RIGHT )
                        velx = -velx;
                    particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -200 );
                    particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -100 );
                    particles.add( Utils.getRandom() % 4, rockX, rockY, velx, Integer.MIN_VALUE, -50 );
                }
            }

            // Cleared so that the next loop must wait again.
            mNeedToDigForThisAnimation = false;
        }
        else
        {
            // Outside digging the timer is preset to 640, so the first dig update with a positive
            // deltaTime exceeds it and plays the sound at once.
            mPlayHammeringTimer = 640;
        }
    }

    /**
     * Picks mCurrentSpriteIndex from mState, mLookingRight and the movement or dig direction,
     * rewinding one-shot animations; states without a case keep the current sprite.
     */
    private void setCurrentSpriteIndex()
    {
        switch ( mState )
        {
            case STATE_IDLE:
            {
                if ( mLookingRight )
                    mCurrentSpriteIndex = ANIMATION_IDLE_RIGHT;
                else
                    mCurrentSpriteIndex = ANIMATION_IDLE_LEFT;
                break;
            }
            case STATE_DIG:
            {
                if ( mDiggingDirection == 0 )
                    mCurrentSpriteIndex = DIG_UP_ANM_INDEX;
                else if ( mDiggingDirection == 2 )
                    mCurrentSpriteIndex = DIG_DOWN_ANM_INDEX;
                else
                {
                    if ( mLookingRight )
                        mCurrentSpriteIndex = DIG_RIGHT_ANM_INDEX;
                    else
                        mCurrentSpriteIndex = DIG_LEFT_ANM_INDEX;
                }

                // Dig time is rounded down to whole loops: 1000 with a 300-long animation gives 3
                // plays and a time of 900; less than one loop gives 0 plays and 0 time.
                int numberTimesToPlay = mTimeToShowCurrentAnimation / mSprites[mCurrentSpriteIndex].getAnimationLength();
                mSprites[mCurrentSpriteIndex].setAnimation( 0, numberTimesToPlay, false );
                mTimeToShowCurrentAnimation = numberTimesToPlay * mSprites[mCurrentSpriteIndex].getAnimationLength();
                break;
            }
            case STATE_STOPPING:
            {
                if ( mLookingRight )
                    mCurrentSpriteIndex = ANIMATION_STOP_RIGHT;
                else
                    mCurrentSpriteIndex = ANIMATION_STOP_LEFT;
                mSprites[mCurrentSpriteIndex].setAnimation( 0, 1, true );
                break;
            }
            case STATE_WALK:
            {
                // Facing follows horizontal travel only; a vertical step keeps the last facing and
                // picks a climb sprite, and a destination equal to the position leaves the index
                // unchanged.
                if ( mDestX > mPosX )
                {
                    mLookingRight = true;
                    mCurrentSpriteIndex = ANIMATION_WALK_RIGHT;
                }
                else if ( mDestX < mPosX )
                {
                    mLookingRight = false;
                    mCurrentSpriteIndex = ANIMATION_WALK_LEFT;
                }
                else if ( mDestY > mPosY )
                    mCurrentSpriteIndex = ANIMATION_CLIMB_DOWN;
                else if ( mDestY < mPosY )
                    mCurrentSpriteIndex = ANIMATION_CLIMB_UP;
                break;
            }
            case STATE_TURNING:
            {
                if ( mLookingRight )
                    mCurrentSpriteIndex = ANIMATION_TURN_RIGHT;
                else
                    mCurrentSpriteIndex = ANIMATION_TURN_LEFT;
                mSprites[mCurrentSpriteIndex].setAnimation( 0, 1, true );
                break;
            }
            case STATE_HAPPY:
            {
                if ( mLookingRight )
                    mCurrentSpriteIndex = ANIMATION_HAPPY_RIGHT;
                else
                    mCurrentSpriteIndex = ANIMATION_HAPPY_LEFT;
                mSprites[mCurrentSpriteIndex].setAnimation( 0, 1, true );
                break;
            }
        }
    }

    /**
     * Shows a cross on a tile and rewinds both cross sprites; simple picks mCrossCantDig over
     * mCrossCantDigExceptExplosive.
     */
    public void showCross( int x, int y, boolean simple )
    {
        mCrossTileX = x;
        mCrossTileY = y;
        mShowCrossSimple = simple;

        mCrossCantDigExceptExplosive.setAnimation( 0, 1, true );
        mCrossCantDig.setAnimation( 0, 1, true );
    }

    /**
     * Returns -1 when nothing happens, otherwise the result of the four-argument move. States
     * other than DIG, IDLE, STOPPING and WALK ignore input.
     */
    public int move( int direction, Creatures monster )
    {
        Debugger.verbose( "mState " + mState + " mCanStillCancelDigging " + mCanStillCancelDigging );
        int res = -1;
        if ( mState == STATE_DIG )
        {
            // While digging, no direction (-1) or the opposite of the dig direction cancels the
            // dig and goes idle; any other input is ignored.
            if ( direction == -1 ||
                    ( mDiggingDirection == GameEngine.DIRECTION_RIGHT && direction == GameEngine.DIRECTION_LEFT ) ||
                    ( mDiggingDirection == GameEngine.DIRECTION_LEFT && direction == GameEngine.DIRECTION_RIGHT ) ||
                    ( mDiggingDirection == 0 && direction == 2 ) ||
                    ( mDiggingDirection == 2 && direction == 0 ) )
            {
                mBeingDigging = false;
                setState( STATE_IDLE );
            }
        }
        else if ( mState == STATE_IDLE || mState == STATE_STOPPING || mState == STATE_WALK )
        {
            // Hidden players don't move, and vertical input is refused while the slide sprite is
            // shown.
            if ( mVisible && !( isSlidingOnIce() && ( direction == 2 || direction == 0 ) ) )
            {
                int newPosX = mPosX;
                int newPosY = mPosY;

                // Direction 0 is one row up and 2 one row down, by the map's tile size.
                if ( direction == GameEngine.DIRECTION_RIGHT )
                {
                    newPosX += mScrollingMap.getTileWidth();
                }
                else if ( direction == GameEngine.DIRECTION_LEFT )
                {
                    newPosX -= mScrollingMap.getTileWidth();
                }
                else if ( direction == 0 )
                {
                    newPosY -= mScrollingMap.getTileHeight();
                    // Upward moves are refused while the current row is above BACKGROUND_HEIGHT.
                    if ( areWeAboveTheGround() )
                    {
                        return -1;
                    }
                }
                else if ( direction == 2 )
                {
                    newPosY += mScrollingMap.getTileHeight();
                }

                res = move( direction, newPosX, newPosY, monster );
            }
        }

        return res;
    }

    /**
     * Maps the target pixel to a tile and acts on its type. Returns -1 on refusal or outside the
     * map, 0 for a plain walk or a creature attack, ACTION_* codes for gas and a full bag, or
     * getActionFromTileType's code for a started dig.
     */
    public int move( int direction, int newPosX, int newPosY, Creatures monster )
    {
        int tilex = newPosX / mScrollingMap.getTileWidth();
        int tiley = newPosY / mScrollingMap.getTileHeight();
        // newPosX is tested directly because integer division truncates toward zero: x -10 with a
        // tile width of 40 gives tile 0, which would pass tilex < 0.
        if ( newPosX < 0 || tilex < 0 || tilex >= mScrollingMap.getLevelWidth() ||
                tiley < 0 || tiley >= mScrollingMap.getLevelHeight() )
        {
            return -1;
        }
        else if ( monster.isSleepingCreatureInTile( tilex, tiley ) )
        {
            // A sleeping creature is attacked by digging its tile with type 30's timing, whatever
            // the tile holds.
            dig( tilex, tiley, 30, direction );
            return 0;
        }

        int tiletype = mScrollingMap.getTileType( tilex, tiley );

        switch ( tiletype )
        {
            // walkable tiles
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
            case 51:
            {
                // Walk directions are stored here too, and getDirection reports them.
                mDiggingDirection = direction;
                // The destination must come before the state: the WALK sprite choice compares the
                // destination with the position, and setState zeroes the step timer.
                setDestination( newPosX, newPosY );
                setStateAndChangeDirection( STATE_WALK, direction );

                // Walking into gas returns ACTION_FORCE_WALK_TO_LOOSE_A_TURN instead of 0.
                if ( LavaIceGas.getInstance().isGas( mScrollingMap.getLevelWidth() * tiley + tilex ) )
                    return Players.ACTION_FORCE_WALK_TO_LOOSE_A_TURN;
                else
                    return 0;
            }
            // rock-like tiles, cannot be dug upwards
            case 30:
            case 41:
            case 42:
            case 43:
            case 53:
            case 54:
            case 57:
            case 58:
            {
                // Upward digging of these tiles falls through to break and returns -1.
                if ( direction == GameEngine.DIRECTION_LEFT || direction == GameEngine.DIRECTION_RIGHT || direction == 2 )
                {
                    mPlayHammering = false;
                    boolean isTypeIce = ( tiletype == 54 );

                    // Types 30, 57 and 54 need four cracks; the others need one.
                    if ( tiletype == 30 || tiletype == 57 || isTypeIce )
                        mNumberOfCracksLeft = 4;
                    else
                        mNumberOfCracksLeft = 1;

                    dig( tilex, tiley, tiletype, direction );
                    return getActionFromTileType( tiletype );
                }
                break;
            }
            // tiles that fill the gold bag
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            {
                // The full flag, set by a filling vein before its nugget lands, or a count at the
                // limit refuses the dig.
                if ( mBackPackFull )
                {
                    return Players.ACTION_GOLD_BAG_FULL;
                }
                else if ( !isSpaceInGoldBag() )
                {
                    return Players.ACTION_GOLD_BAG_FULL;
                }
                else if ( direction == 2 && mScrollingMap.isGrass( tilex, tiley - 1 ) )
                {
                    // When moving down, tiley - 1 is the player's own row, so digging down from a
                    // grass tile is refused.
                    return -1;
                }

                mNumberOfCracksLeft = 1;

                dig( tilex, tiley, tiletype, direction );
                Game.playFX( 10 );
                return getActionFromTileType( tiletype );
            }

            case 39:
            case 40:
            {
                Game.playFX( 10 );
                mNumberOfCracksLeft = 1;
                dig( tilex, tiley, tiletype, direction );
                return getActionFromTileType( tiletype );
            }

            case 48:
            case 49:
            case 50:
            {
                if ( tiletype == 48 )
                {
                    Game.playFX( 15 );
                }
                // Types 48–50 take one crack; only 48 plays its sound first.
                mNumberOfCracksLeft = 1;
                dig( tilex, tiley, tiletype, direction );
                return getActionFromTileType( tiletype );
            }
            case 44:
            {
                // Types 44 and 56 are never dug: the matching cross is shown on the target and the
                // move is refused.
                showCross( tilex, tiley, true );
                return -1;
            }
            case 56:
            {
                showCross( tilex, tiley, false );
                return -1;
            }
        }

        // Any unlisted type, and rock types dug upward, end here.
        return -1;
    }

    /**
     * Last walk or dig direction.
     */
    public int getDirection()
    {
        return mDiggingDirection;
    }

    /**
     * Action code for a dug tile type, -1 for unlisted types. For most types it equals the
     * Tuner.TURNS_TIME index used by setTimeToSeeAnimation (31 gives 4 in both), but 38, 48–50, 53
     * and 58 differ.
     */
    private int getActionFromTileType( int tileType )
    {
        int result = -1;

        switch ( tileType )
        {
            case 30:
            case 54:
            case 57:
                result = 16;
                break;

            case 31:
                result = 4;
                break;

            case 32:
                result = 5;
                break;

            case 33:
                result = 6;
                break;

            case 34:
                result = 7;
                break;

            case 35:
            case 38:
                result = 8;
                break;

            case 36:
                result = 9;
                break;

            case 37:
                result = 10;
                break;

            case 39:
            case 48:
            case 49:
            case 50:
                result = 11;
                break;

            case 40:
                result = 12;
                break;

            case 41:
            case 58:
                result = 13;
                break;

            case 42:
            case 53:
                result = 14;
                break;

            case 43:
                result = 15;
                break;
        }

        return result;
    }

    /**
     * Records the dig target and faces left only for a leftward dig, so up and down digs face
     * right; always returns true.
     */
    private boolean dig( int tilex, int tiley, int tiletype, int direction )
    {
        if ( direction == GameEngine.DIRECTION_LEFT )
        {
            mLookingRight = false;
        }
        else
        {
            mLookingRight = true;
        }

        mDiggingTileX = tilex;
        mDiggingTileY = tiley;
        mDiggingDirection = direction;

        // Time and target are set before the state because setState(STATE_DIG) sizes the animation
        // from the countdown and picks the sprite from mDiggingDirection. If a turn comes first,
        // logicUpdate already counts the time down during it.
        setTimeToSeeAnimation( tiletype );
        setStateAndChangeDirection( STATE_DIG, direction );

        return true;
    }

    /**
     * Inserts TURNING, queued to pState, when a horizontal direction opposes the facing; vertical
     * directions never turn.
     */
    private void setStateAndChangeDirection( int pState, int direction )
    {
        if ( ( direction == GameEngine.DIRECTION_LEFT && mLookingRight ) ||
                ( direction == GameEngine.DIRECTION_RIGHT && !mLookingRight ) )
        {
            setStateAndNextState( STATE_TURNING, pState );
        }
        else
        {
            setState( pState );
        }
    }

    /**
     * Tile under the position point, -1 outside the map; positions sit on a tile's bottom pixel
     * row, so this is the tile occupied.
     */
    public int getTileTypeWereStandingOn()
    {
        int tilex = mPosX / mScrollingMap.getTileWidth();
        int tiley = mPosY / mScrollingMap.getTileHeight();
        if ( tilex < 0 || tilex >= mScrollingMap.getLevelWidth() ||
                tiley < 0 || tiley >= mScrollingMap.getLevelHeight() )
        {
            return -1;
        }
        else
        {
            return mScrollingMap.getTileType( tilex, tiley );
        }
    }

    /**
     * The row below the player, -1 when it falls outside the map, including from the bottom row.
     */
    public int getTileTypeWereStandingBelow()
    {
        int tilex = mPosX / mScrollingMap.getTileWidth();
        int tiley = mPosY / mScrollingMap.getTileHeight();
        tiley++;
        if ( tilex < 0 || tilex >= mScrollingMap.getLevelWidth() ||
                tiley < 0 || tiley >= mScrollingMap.getLevelHeight() )
        {
            return -1;
        }
        else
        {
            return mScrollingMap.getTileType( tilex, tiley );
        }
    }

    /**
     * Row-major index of the destination tile: x + y * level width.
     */
    public int getDestinationTileIndex()
    {
        return ( mDestX / ScrollingMap.TILE_WIDTH ) + ( mDestY / ScrollingMap.TILE_HEIGHT ) * mScrollingMap.getLevelWidth();
    }

    /**
     * The tile where the current step began.
     */
    public int getOriginTileX()
    {
        return mOriginalPosX / ScrollingMap.TILE_WIDTH;
    }

    public int getOriginTileY()
    {
        return mOriginalPosY / ScrollingMap.TILE_HEIGHT;
    }

    /**
     * One-shot: true once per raised arrival flag.
     */
    public boolean arrivedAtDestination()
    {
        if ( mArrivedAtDestination )
        {
            mArrivedAtDestination = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Loads the dig countdown from Tuner.TURNS_TIME by tile type.
     */
    public void setTimeToSeeAnimation( int tileType )
    {
        if ( tileType == 30 || tileType == 57 )
        {
            mTimeToShowCurrentAnimation = Tuner.TURNS_TIME[16];
        }
        else if ( tileType >= 41 && tileType <= 43 )
        {
            // 41..43 read indices 13..15; 42 reads 14.
            mTimeToShowCurrentAnimation = Tuner.TURNS_TIME[13 + tileType - 41];
        }
        else if ( tileType >= 31 && tileType <= 37 )
        {
            // 31..37 read indices 4..10.
            mTimeToShowCurrentAnimation = Tuner.TURNS_TIME[4 + ( tileType - 31 )];
        }
        else if ( tileType >= 39 && tileType <= 40 )
        {
            mTimeToShowCurrentAnimation = Tuner.TURNS_TIME[11 + ( tileType - 39 )];
        }
        else if ( tileType == 48 || tileType == 49 || tileType == 50 )
        {
            mTimeToShowCurrentAnimation = Tuner.TURNS_TIME[12];
        }
        else
        {
            // Index 16 for every other type, including 38, 53, 54 and 58.
            mTimeToShowCurrentAnimation = Tuner.TURNS_TIME[16];
        }
    }

    public void setVisible( boolean show )
    {
        mVisible = show;
    }

    /**
     * Entering IDLE recomputes the gold sense; leaving IDLE starts its fade. An IDLE to IDLE call
     * runs both: the start clears mGoldSenseHasBeenDrawn, so the stop then zeroes the value and
     * the bar stays hidden until the next entry.
     */
    public void setState( int state )
    {
        if ( state == STATE_IDLE )
        {
            startGoldSense();
        }
        else if ( state == STATE_DIG )
        {
            Debugger.verbose( "== TRUE" );
            // Arming mCanDigTheTile lets the first loop of a new dig be processed without waiting
            // for a frame wrap.
            mCanStillCancelDigging = true;
            mCanDigTheTile = true;
        }

        if ( mState == STATE_IDLE )
        {
            stopGoldSense();
        }

        // The state is stored before the sprite is picked, since setCurrentSpriteIndex reads
        // mState.
        mState = state;
        setCurrentSpriteIndex();
        mStateTimer = 0;
    }

    /**
     * Pushes the player from the origin tile of its last step into the first neighbour, tried
     * left, right, up then down, that is not solid and has no creature in or entering it. Returns
     * false, leaving the state untouched, when none qualifies.
     */
    public boolean hurt( Creatures monster )
    {
        int tx = mOriginalPosX / ScrollingMap.TILE_WIDTH;
        int ty = mOriginalPosY / ScrollingMap.TILE_HEIGHT;

        if ( newx == null )
            newx = new int[4];

        if ( newy == null )
            newy = new int[4];

        newx[0] = getPosXFromTileX( tx - 1 );
        newx[1] = getPosXFromTileX( tx + 1 );
        newx[2] = mOriginalPosX;
        newx[3] = mOriginalPosX;

        newy[0] = mOriginalPosY;
        newy[1] = mOriginalPosY;
        newy[2] = getPosYFromTileY( ty - 1 );
        newy[3] = getPosYFromTileY( ty + 1 );

        boolean found = false;
        int i = 0;
        int newXTile = 0;
        int newYTile = 0;
        for ( ; i < 4 ; i++ )
        {
            newXTile = newx[i] / ScrollingMap.TILE_WIDTH;
            newYTile = newy[i] / ScrollingMap.TILE_HEIGHT;
            if (
                    !mScrollingMap.isSolidTile( newXTile, newYTile ) &&
                            !monster.isCreatureInTile( newXTile, newYTile ) &&
                            !monster.isCreatureGoingInTile( newXTile, newYTile ) )
            {
                found = true;
                break;
            }
        }

        if ( !found )
        {
            return false;
        }
        else
        {
            // setState(STATE_WALK) runs first and its sprite is then replaced:
            // ANIMATION_HURT_RIGHT when the left tile (i 0) was chosen, ANIMATION_HURT_LEFT
            // otherwise.
            setState( STATE_WALK );
            mBeingDigging = false;
            if ( i == 0 )
                mCurrentSpriteIndex = Players.ANIMATION_HURT_RIGHT;
            else
                mCurrentSpriteIndex = Players.ANIMATION_HURT_LEFT;
            int destx = getPosXFromTileX( newXTile );
            int desty = getPosYFromTileY( newYTile );
            setDestination( destx, desty );
            return true;
        }
    }

    /**
     * True while a hurt sprite is shown, until another sprite is chosen.
     */
    public boolean isHurt()
    {
        return mCurrentSpriteIndex == Players.ANIMATION_HURT_RIGHT || mCurrentSpriteIndex == Players.ANIMATION_HURT_LEFT;
    }

    /**
     * Queues nextState; logicUpdate applies it once the current sprite finishes.
     */
    public void setStateAndNextState( int state, int nextState )
    {
        mNextState = nextState;
        setState( state );
    }

    /**
     * Sets the pixel position only; origin and destination keep their values.
     */
    public void setPosition( int x, int y )
    {
        mPosX = x;
        mPosY = y;
    }

    public int getX()
    {
        return mPosX;
    }

    public int getY()
    {
        return mPosY;
    }

    public int getHeight()
    {
        return mSprites[mCurrentSpriteIndex].getHeight();
    }

    public int getWidth()
    {
        return mSprites[mCurrentSpriteIndex].getWidth();
    }

    public int getTileX()
    {
        return mPosX / mScrollingMap.getTileWidth();
    }

    public int getTileY()
    {
        return mPosY / mScrollingMap.getTileHeight();
    }

    public int getTileIndex()
    {
        return getTileX() + getTileY() * mScrollingMap.getLevelWidth();
    }

    public int getDiggingTileIndex()
    {
        return mDiggingTileX + mDiggingTileY * mScrollingMap.getLevelWidth();
    }

    public int getState()
    {
        return mState;
    }

    /**
     * Snaps to the tile's standard position and cancels any step; on grass the full offset applies
     * at once instead of ramping.
     */
    public void setInTile( int x, int y )
    {
        mPosX = getPosXFromTileX( x );
        mPosY = getPosYFromTileY( y );

        if ( mScrollingMap.isGrass( getTileIndex() ) )
            mGrassTileOffsetY = GRASS_OFFSET_Y;

        noDestination();
    }

    /**
     * Horizontal centre of the tile; with a width of 40, tile 3 gives 140.
     */
    public int getPosXFromTileX( int tilex )
    {
        int halfTile = ScrollingMap.TILE_WIDTH >> 1;
        return tilex * ScrollingMap.TILE_WIDTH + halfTile;
    }

    /**
     * Bottom pixel row of the tile; with a height of 40, tile 3 gives 159, which divides back to
     * 3.
     */
    public int getPosYFromTileY( int tiley )
    {
        return ( tiley + 1 ) * ScrollingMap.TILE_HEIGHT - 1;
    }

    public boolean areWeAboveTheGround()
    {
        return getTileY() < ScrollingMap.BACKGROUND_HEIGHT;
    }

    /**
     * Starts a step from the current position; logicUpdate interpolates from this origin using
     * mStateTimer, which setState or the ice branch zero.
     */
    public void setDestination( int posX, int posY )
    {
        mOriginalPosX = mPosX;
        mOriginalPosY = mPosY;
        mDestX = posX;
        mDestY = posY;
    }

    /**
     * Collapses origin and destination onto the position so interpolation yields no motion.
     */
    public void noDestination()
    {
        mDestX = mPosX;
        mOriginalPosX = mDestX;
        mDestY = mPosY;
        mOriginalPosY = mDestY;
    }

    public int getNumberOfChunksInBag()
    {
        return mNumberGoldInBag;
    }

    /**
     * Clears the bag and the full flag.
     */
    public void emptyGoldBag()
    {
        mNumberGoldInBag = 0;
        mBackPackFull = false;

        Game.playFX( 13 );
    }

    /**
     * Adds a chunk only below the limit, so a full bag ignores the call; filling the last slot
     * raises the one-shot flag.
     */
    public void addGoldInGoldBag()
    {
        if ( isSpaceInGoldBag() )
        {
            mNumberGoldInBag++;
            // Advances the HUD backpack frame with wrap-around: with 4 frames, frame 3 goes to 0.
            GameEngine.mHudBackpackGold.setAnimationFrame( ( GameEngine.mHudBackpackGold.getCurrentFrameIndex() + 1 ) % GameEngine.mHudBackpackGold.getFrameCount() );

            if ( !isSpaceInGoldBag() )
            {
                // The Money particle system will fill the bag. Telling the gui
                mGoldBagHasJustBeenTotallyFilled = true;
            }
        }
    }

    /**
     * Clamps at zero, so 2 chunks minus 5 leaves 0; also clears the full flag.
     */
    public void removeGoldFromGoldBag( int num )
    {
        mBackPackFull = false;
        mNumberGoldInBag -= num;

        if ( mNumberGoldInBag < 0 )
            mNumberGoldInBag = 0;
    }

    /**
     * The limit comes from Tuner by the current backpack type.
     */
    public boolean isSpaceInGoldBag()
    {
        return getNumberOfChunksInBag() < Tuner.MAX_GOLD_CHUNK_IN_BAG[GameEngine.smBackpackType];
    }

    /**
     * One-shot: reading clears the flag.
     */
    public boolean hasGoldBagBeenJustTotallyFilled()
    {
        boolean res = mGoldBagHasJustBeenTotallyFilled;
        mGoldBagHasJustBeenTotallyFilled = false;
        return res;
    }

    public int getMoneyFromDiamonds()
    {
        return mDiamondsMoneyCollected;
    }

    public void resetMoneyFromDiamond()
    {
        mDiamondsMoneyCollected = 0;
    }

    public void showHappy()
    {
        mShowHappyWhenStops = true;
    }

    /**
     * One-shot: reading clears the flag.
     */
    public boolean needToAddSeconds()
    {
        boolean res = mAddSeconds;
        mAddSeconds = false;
        return res;
    }

    /**
     * Levels 2 and above enable the gold-sense bar; lower levels hide it.
     */
    public void setGoldSenseLevel( int lvl )
    {
        if ( lvl >= 2 )
            mShowGoldSense = true;
        else
            mShowGoldSense = false;
    }

    /**
     * The value is the Items intuition around the player's tile minus 5, so a result of 0 or below
     * shows nothing; the appear sprites are rewound.
     */
    private void startGoldSense()
    {
        mGoldSenseValue = Items.getInstance().getWomanIntuition( getTileX(), getTileY(), mScrollingMap.getLevelWidth(), mScrollingMap.getLevelHeight() ) - 5;

        mGoldSenseLeftAppear.setAnimation( 0, 1, true );
        mGoldSenseAppear.setAnimation( 0, 1, true );
        mGoldSenseRightAppear.setAnimation( 0, 1, true );
        mGoldSenseHasBeenDrawn = false;
    }

    /**
     * The fade plays only if the bar had been drawn; otherwise the value is zeroed, so
     * drawGoldSense's fade branch draws nothing.
     */
    private void stopGoldSense()
    {
        if ( mGoldSenseHasBeenDrawn )
        {
            mGoldSenseLeftDisappear.setAnimation( 0, 1, true );
            mGoldSenseDisappear.setAnimation( 0, 1, true );
            mGoldSenseRightDisappear.setAnimation( 0, 1, true );
        }
        else
        {
            mGoldSenseValue = 0;
        }
    }

    private void drawGoldSense( Graphics g, int offsetx, int offsety )
    {
        if ( mShowGoldSense && mGoldSenseValue > 0 )
        {
            if ( getState() == STATE_IDLE )
            {
                // The bar appears only after the player has idled GOLD_SENSE_TIME_BEFORE_STARTING.
                if ( mStateTimer >= GOLD_SENSE_TIME_BEFORE_STARTING )
                {
                    mGoldSenseHasBeenDrawn = true;
                    // Bar width is value/5 capped at a tile width: a value of 100 gives 20.
                    int width = Math.min( mGoldSenseValue / 5, ScrollingMap.TILE_WIDTH );
                    int middleWidth = mGoldSenseAppear.getWidth();
                    int x = mPosX - offsetx - ( width >> 1 );
                    int y = mPosY - offsety;
                    mGoldSenseLeftAppear.draw( g, x, y );
                    int xx = x;
                    // Middle pieces are laid while a whole piece fits, and the right cap sits
                    // where they stop: width 20 with pieces of 8 draws at x and x+8, and the cap
                    // at x+16.
                    while ( xx + middleWidth < x + width )
                    {
                        mGoldSenseAppear.draw( g, xx, y );
                        xx += middleWidth;
                    }
                    mGoldSenseRightAppear.draw( g, xx, y );
                }
            }
            else
            {
                // Outside IDLE the fade sprites are drawn until the left one finishes, at the
                // width from the last value.
                if ( !mGoldSenseLeftDisappear.isFinishedAnimation() )
                {
                    int width = Math.min( mGoldSenseValue / 5, ScrollingMap.TILE_WIDTH );
                    int middleWidth = mGoldSenseAppear.getWidth();
                    int x = mPosX - offsetx - ( width >> 1 );
                    int y = mPosY - offsety;
                    mGoldSenseLeftDisappear.draw( g, x, y );
                    int xx = x;
                    while ( xx + middleWidth < x + width )
                    {
                        mGoldSenseDisappear.draw( g, xx, y );
                        xx += middleWidth;
                    }
                    mGoldSenseRightDisappear.draw( g, xx, y );
                }
            }
        }
    }

    /**
     * Appear sprites advance in IDLE only after the delay; fade sprites advance until the left
     * fade finishes.
     */
    private void updateGoldSense( int deltaTime )
    {
        if ( getState() == STATE_IDLE )
        {
            if ( mStateTimer > GOLD_SENSE_TIME_BEFORE_STARTING )
            {
                mGoldSenseLeftAppear.logicUpdate( deltaTime );
                mGoldSenseAppear.logicUpdate( deltaTime );
                mGoldSenseRightAppear.logicUpdate( deltaTime );
            }
        }
        else
        {
            if ( !mGoldSenseLeftDisappear.isFinishedAnimation() )
            {
                mGoldSenseLeftDisappear.logicUpdate( deltaTime );
                mGoldSenseDisappear.logicUpdate( deltaTime );
                mGoldSenseRightDisappear.logicUpdate( deltaTime );
            }
        }
    }

    /**
     * Returns the cost once after the final crack made it positive, else -1. Reading stores
     * Integer.MIN_VALUE, which stays negative even when negated again, so later reads give -1
     * until setDiggingCost is called.
     */
    public int getDiggingCost()
    {
        int res = -1;
        if ( mDiggingCost < 0 )
            res = -1;
        else
        {
            res = mDiggingCost;
            mDiggingCost = Integer.MIN_VALUE;
        }

        return res;
    }

    /**
     * Stored negated so it is held back until the dig's final crack; a cost of 0 is readable at
     * once.
     */
    public void setDiggingCost( int cost )
    {
        mDiggingCost = -cost;
    }

    /**
     * Reports once that a dig ended without a cancel: true when no longer digging while
     * mBeingDigging is still set. A cancel in move or a hurt clears that flag first.
     */
    public boolean tryToKeepDigging()
    {
        boolean res = false;

        if ( getState() != STATE_DIG && mBeingDigging )
        {
            res = true;
            mBeingDigging = false;
        }

        return res;
    }

    public boolean isDiggingTileSolid()
    {
        return mScrollingMap.isSolidTile( mDiggingTileX, mDiggingTileY );
    }

    /**
     * mTileBeingDiggedHadGold is set on the first updateDig of a dig, and the target's type must
     * now read 30.
     */
    public boolean doWeHaveToStopDiggingBecauseWeGotAllTheGold()
    {
        // only when there was gold before starting to dig
        return mTileBeingDiggedHadGold && mScrollingMap.getTileType( mDiggingTileX, mDiggingTileY ) == 30;
    }

    /**
     * Based on the sprite, which logicUpdate and doDraw switch to a slide while walking along a
     * row over ice.
     */
    public boolean isSlidingOnIce()
    {
        return mCurrentSpriteIndex == Players.ANIMATION_SLIDE_LEFT || mCurrentSpriteIndex == Players.ANIMATION_SLIDE_RIGHT;
    }
}

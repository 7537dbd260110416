/*
 * Builds the whole level from a text resource at construction, then drives it from its own thread,
 * which calls step with the measured milliseconds since the last turn and sleeps 50 ms between
 * turns. Step, paint and every key and pointer handler are synchronized on the engine, so input
 * and drawing never land halfway through a step. Each step updates the map, then the miner, then
 * fog and depth when he reaches a tile, then the creatures and the contact check, then the
 * particles, and last the camera, so paint draws the positions that step just settled.
 */
package com.tapjoy.cgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and loop: loads the level, steps the map, the miner, the creatures and the
 * particles, follows the miner with the camera and hands him the keys and the pointer.
 */
public class GameEngine extends Canvas implements Runnable
{
    /**
     * Directions are numbered clockwise from up, 0 up, 1 right, 2 down and 3 left, as keyPressed
     * assigns them; only right and left have names.
     */
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_LEFT = 3;
    public static final int RES_HUD_BACKPACK = 983069;
    public static final int RES_HUD_BACKPACK_GOLD = 983070;
    /**
     * The leading slash makes getResourceAsStream look from the root of the classpath.
     */
    private static final String LEVEL = "/level.txt";
    /**
     * This is the sleep between turns, not the step length: step gets the real elapsed time, which
     * is about this plus the time the step itself took.
     */
    private static final int STEP_TIME = 50;
    /**
     * Placeholder art: a flat colour per tile type, 0 to 58.
     */
    private static final int[] TILE_COLOURS = {
            0x3A2A1A, 0x3A2A1A, 0x3A2A1A, 0x3A2A1A, 0x8A6A30, 0x8A6A30, 0x8A6A30, 0xE0C060, 0x3A2A1A, 0x3A2A1A,
            0x30A030, 0x30A030, 0xB05030, 0xB05030, 0xB05030, 0x30A030, 0x30A030, 0x5080C0, 0x5080C0, 0x30A030,
            0x30A030, 0x30A030, 0x30A030, 0x201810, 0x80C040, 0x80C040, 0x905070, 0x905070, 0x905070, 0x707070,
            0x7A5A3A, 0xC0A040, 0xC8A840, 0xD0B040, 0xD8B840, 0xE0C040, 0xE8C840, 0xF0D040, 0xF0D040, 0x60E0F0,
            0x80F0FF, 0x606060, 0x505050, 0x404040, 0x101010, 0, 0, 0, 0xA040C0, 0xA040C0,
            0xA040C0, 0xE04010, 0xE04010, 0x802010, 0xA0D0F0, 0xA0D0F0, 0x181818, 0x7A5A3A, 0x802010 };

    public static boolean mAddMoneyInBackPackWhenParticleDies;
    /**
     * DavinciUtilities reads this as an index into Tuner.MAX_GOLD_CHUNK_IN_BAG when the backpack
     * gold animation is built, which the constructor does once, so it must hold the wanted type
     * before then.
     */
    public static int smBackpackType;
    public static SpriteObject mHudBackpack;
    public static SpriteObject mHudBackpackGold;
    public static int mMoneyToReach;
    /**
     * Set only after the level and both HUD sprites have loaded.
     */
    public static boolean smLoadingOver;

    /**
     * All four are created by loadLevel; step and paint use them without null checks, which holds
     * because the constructor throws if loading fails.
     */
    ScrollingMap mScrollingMap;
    Players mPlayer;
    Creatures mCreatures;
    ParticleSystem mParticles;
    /**
     * The running loop keeps going only while this still names its thread, so stop ends it by
     * clearing the field and start can then make a new one.
     */
    private Thread mThread;
    /**
     * The direction of the key held down, -1 for none.
     */
    private int mHeldDirection = -1;
    /**
     * The level text and nextToken's read position in it, used only while loadLevel runs.
     */
    private String mLevel;
    private int mLevelPosition;

    public GameEngine() throws IOException
    {
        // Full screen is set first, so getWidth and getHeight below give the whole screen to the
        // Toolkit and to the back buffer.
        setFullScreenMode( true );
        Toolkit.setScreenSize( getWidth(), getHeight() );
        loadLevel();
        mHudBackpack = ResourceManager.getAnimation( RES_HUD_BACKPACK );
        mHudBackpackGold = ResourceManager.getAnimation( RES_HUD_BACKPACK_GOLD );
        smLoadingOver = true;
    }

    /**
     * The level file: its size, background index, the miner's start tile, the background then
     * the foreground type of each cell (-- for none), then records of gold, gas, creatures, rooms
     * and items, each at a tile x and y.
     */
    private void loadLevel() throws IOException
    {
        InputStream in = getClass().getResourceAsStream( LEVEL );
        // Startup turns this IOException into a MIDletStateChangeException.
        if ( in == null )
            throw new IOException( LEVEL + " not found" );
        StringBuffer text = new StringBuffer();
        byte[] buffer = new byte[1024];
        // InputStream.read on a non-empty buffer returns -1 only at the end of the stream, so the
        // loop stops there.
        for ( int read = in.read( buffer ) ; read > 0 ; read = in.read( buffer ) )
        {
            text.append( new String( buffer, 0, read ) );
        }
        in.close();
        mLevel = text.toString();
        mLevelPosition = 0;

        // Each header group starts with a label word, skipped unread, then its numbers: the size
        // gives width then height, then comes the background index, then the miner's start tile.
        nextToken();
        int width = nextInt();
        int height = nextInt();
        nextToken();
        int backgroundIndex = nextInt();
        nextToken();
        int playerX = nextInt();
        int playerY = nextInt();

        // One tile per type, each a tile-sized image filled with that type's colour; the type is
        // the index into TILE_COLOURS, so a level's type numbers must lie in 0 to 58.
        Tile[] tiles = new Tile[TILE_COLOURS.length];
        for ( int type = tiles.length - 1 ; type >= 0 ; type-- )
        {
            Image image = Image.createImage( ScrollingMap.TILE_WIDTH, ScrollingMap.TILE_HEIGHT );
            Graphics g = image.getGraphics();
            g.setColor( TILE_COLOURS[type] );
            g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
            tiles[type] = new Tile( type, image );
        }
        // Each layer is width * height cells in row order, background first, and each section
        // again starts with a label word.
        Tile[] background = readTiles( tiles, width * height );
        Tile[] foreground = readTiles( tiles, width * height );

        int[] gold = new int[width * height];
        int[] items = new int[width * height];
        boolean[] gas = new boolean[width * height];
        Vector creatures = new Vector();
        Vector rooms = new Vector();
        // Records run until nextToken returns null at the end of the text; every record starts
        // with its name, x and y, and any further numbers are read inside its branch.
        for ( String record = nextToken() ; record != null ; record = nextToken() )
        {
            int x = nextInt();
            int y = nextInt();
            // Example: the line gold 3 5 120 stores 120 in cell 5 * width + 3, the same indexing
            // as the tile layers.
            if ( record.equals( "gold" ) )
                gold[y * width + x] = nextInt();
            else if ( record.equals( "gas" ) )
                gas[y * width + x] = true;
            else if ( record.equals( "item" ) )
                items[y * width + x] = nextInt();
            else if ( record.equals( "creature" ) )
            {
                // Creatures are stored flat as x, y, then the awake flag, three ints each, the
                // layout that Creatures reads with length / 3.
                creatures.addElement( new Integer( x ) );
                creatures.addElement( new Integer( y ) );
                creatures.addElement( new Integer( nextInt() ) );
            }
            else if ( record.equals( "room" ) )
                rooms.addElement( new ObjectLinkFogofwar( x, y, nextInt(), nextInt() ) );
            else
                throw new IOException( LEVEL + ": unknown record " + record );
        }

        Items.getInstance().setLevel( gold, items );
        LavaIceGas.getInstance().setGas( gas );

        mScrollingMap = new ScrollingMap( backgroundIndex );
        mScrollingMap.setMapSize( width, height );
        mScrollingMap.setTileManager( new TileManager( new TileSet[] { new TileSet( tiles ) } ) );
        mScrollingMap.setTilesBackground( background );
        mScrollingMap.setTilesForeground( foreground );
        mScrollingMap.setupBackBuffer( getWidth(), getHeight() );

        // The miner must be placed before endCreation, because his tile index is passed to it; an
        // empty room list gives a zero-length array.
        mPlayer = new Players( mScrollingMap, false );
        mPlayer.setInTile( playerX, playerY );

        ObjectLinkFogofwar[] links = new ObjectLinkFogofwar[rooms.size()];
        rooms.copyInto( links );
        mScrollingMap.endCreation( links, mPlayer.getTileIndex(), 0 );
        mScrollingMap.setEffectGlittering( 0 );

        // Unboxed from the Vector in the same order, so each creature's three ints stay together.
        int[] creatureData = new int[creatures.size()];
        for ( int i = creatureData.length - 1 ; i >= 0 ; i-- )
        {
            creatureData[i] = ( (Integer) creatures.elementAt( i ) ).intValue();
        }
        mCreatures = new Creatures( mScrollingMap, creatureData );
        mParticles = new ParticleSystem( mPlayer, mScrollingMap );
        // Sets the camera before the first frame, so the first paint is already centred on the
        // miner.
        followPlayer();
    }

    private Tile[] readTiles( Tile[] pTiles, int pCount )
    {
        // Skips the section's label word.
        nextToken();
        Tile[] cells = new Tile[pCount];
        for ( int i = 0 ; i < pCount ; i++ )
        {
            // A -- cell comes back as -1 and stays null, an empty cell; any type above 58 throws
            // ArrayIndexOutOfBoundsException here.
            int type = nextInt();
            if ( type >= 0 )
                cells[i] = pTiles[type];
        }
        return cells;
    }

    /**
     * The next word of the level, past blanks and # comments; null at its end.
     */
    private String nextToken()
    {
        int length = mLevel.length();
        // Skips every character at or below space, which covers spaces, tabs and line ends, and a
        // # comment up to its line end; the newline itself is then skipped as a blank on the next
        // turn.
        while ( mLevelPosition < length && ( mLevel.charAt( mLevelPosition ) <= ' ' || mLevel.charAt( mLevelPosition ) == '#' ) )
        {
            if ( mLevel.charAt( mLevelPosition ) == '#' )
            {
                while ( mLevelPosition < length && mLevel.charAt( mLevelPosition ) != '\n' )
                    mLevelPosition++;
            }
            else
            {
                mLevelPosition++;
            }
        }
        int start = mLevelPosition;
        // A word is any run of characters above space, so a # inside a word is part of it.
        while ( mLevelPosition < length && mLevel.charAt( mLevelPosition ) > ' ' )
            mLevelPosition++;
        // When only blanks or comments remain, start equals length and null marks the end.
        return start < length ? mLevel.substring( start, mLevelPosition ) : null;
    }

    private int nextInt()
    {
        String token = nextToken();
        // A missing number at the end of the text gives a null token, and parseInt then throws
        // NumberFormatException, not IOException.
        return "--".equals( token ) ? -1 : Integer.parseInt( token );
    }

    public void start()
    {
        // A second start while the loop runs does nothing.
        if ( mThread == null )
        {
            mThread = new Thread( this );
            mThread.start();
        }
    }

    public void stop()
    {
        // The thread is not interrupted; it sees the change at its next check, after the current
        // sleep, and exits.
        mThread = null;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while ( mThread == Thread.currentThread() )
        {
            long now = System.currentTimeMillis();
            step( (int) ( now - last ) );
            last = now;
            // repaint only queues a paint, which then waits for the engine lock if a step is
            // running.
            repaint();
            try
            {
                Thread.sleep( STEP_TIME );
            }
            catch ( InterruptedException e )
            {
                // After an interrupt the loop is over, but mThread still names this thread, so
                // start makes no new one until stop has run.
                return;
            }
        }
    }

    /**
     * One step of the game, pDeltaTime ms after the last.
     */
    synchronized void step( int pDeltaTime )
    {
        // When the miner's update reports the shop click, his bag is emptied and the HUD gold goes
        // back to frame 0.
        mScrollingMap.logicUpdate( pDeltaTime, mParticles, mCreatures );
        if ( mPlayer.logicUpdate( pDeltaTime, mParticles, mCreatures ) == Players.EVENT_BUTTON_SHOP_CLICKED )
        {
            mPlayer.emptyGoldBag();
            mHudBackpackGold.setAnimationFrame( 0 );
        }
        // Fog and mine depth are updated only when the miner reaches a tile, not on every step.
        if ( mPlayer.arrivedAtDestination() )
        {
            mScrollingMap.updateFogOfWar( mPlayer.getTileIndex() );
            mScrollingMap.setMineDepth( mPlayer.getTileY() );
        }
        // A dig that ended with the key still down goes on while the tile stands.
        if ( mPlayer.tryToKeepDigging() && mHeldDirection != -1 && mPlayer.isDiggingTileSolid() &&
                !mPlayer.doWeHaveToStopDiggingBecauseWeGotAllTheGold() )
        {
            // The move uses the last direction pressed and not yet released.
            mPlayer.move( mHeldDirection, mCreatures );
        }
        // Creatures move after the miner, and the contact check uses both new positions; the
        // isHurt test keeps a miner who is already hurt from being hurt again on each step.
        mCreatures.logicUpdate( pDeltaTime );
        if ( !mPlayer.isHurt() && mCreatures.isCreatureInTile( mPlayer.getTileX(), mPlayer.getTileY() ) )
            mPlayer.hurt( mCreatures );
        mParticles.logicUpdate( pDeltaTime );
        // The camera follows last, so paint draws this step's positions.
        followPlayer();
    }

    /**
     * The camera centres the miner, kept on the map sideways.
     */
    private void followPlayer()
    {
        // Example: with a 240-pixel screen, an 800-pixel map and the miner at x 700, 700 - 120 =
        // 580 is clamped to 800 - 240 = 560; a map narrower than the screen gives 0, and y has no
        // clamp, so it can go negative.
        int x = Math.max( 0, Math.min( mPlayer.getX() - getWidth() / 2, mScrollingMap.getWidthInPixels() - getWidth() ) );
        mScrollingMap.setScrollingOffsets( x, mPlayer.getY() - getHeight() / 2 );
    }

    protected synchronized void paint( Graphics g )
    {
        // Read once, so creatures, the miner and particles all draw with the scroll the map holds.
        int offsetX = mScrollingMap.getScrollingOffsetX();
        int offsetY = mScrollingMap.getScrollingOffsetY();
        mScrollingMap.drawMap( g, 0, 0 );
        mCreatures.draw( g, offsetX, offsetY );
        mPlayer.doDraw( g, offsetX, offsetY );
        mParticles.draw( g, offsetX, offsetY );

        // The backpack sits at the bottom edge, shifted sideways by the miner's backpack offset,
        // its centre half its height above the edge; the gold is drawn over it at the same point.
        int x = getWidth() / 2 + Players.mBackPackOffsetX;
        int y = getHeight() - ( mHudBackpack.getHeight() >> 1 );
        mHudBackpack.draw( g, x, y );
        mHudBackpackGold.draw( g, x, y );
    }

    protected synchronized void keyPressed( int pKeyCode )
    {
        int direction = -1;
        // Keys with no direction action, FIRE among them, leave direction at -1 and are ignored.
        switch ( getGameAction( pKeyCode ) )
        {
            case UP:
                direction = 0;
                break;
            case RIGHT:
                direction = DIRECTION_RIGHT;
                break;
            case DOWN:
                direction = 2;
                break;
            case LEFT:
                direction = DIRECTION_LEFT;
                break;
        }
        if ( direction != -1 )
        {
            // Remembered so that step can keep a dig going while the key is held.
            mHeldDirection = direction;
            mPlayer.move( direction, mCreatures );
        }
    }

    /**
     * Releasing the key cancels a dig.
     */
    protected synchronized void keyReleased( int pKeyCode )
    {
        // Any key release clears the held direction, even a key that gave no direction.
        mHeldDirection = -1;
        // A move with -1 is how a dig in progress is stopped.
        if ( mPlayer.getState() == Players.STATE_DIG )
            mPlayer.move( -1, mCreatures );
    }

    protected synchronized void pointerPressed( int pX, int pY )
    {
        // Pointer events go straight to the miner, tagged with the IButton kind.
        mPlayer.pointerEventOccurred( pX, pY, IButton.POINTER_PRESSED );
    }

    protected synchronized void pointerReleased( int pX, int pY )
    {
        mPlayer.pointerEventOccurred( pX, pY, IButton.POINTER_RELEASED );
    }

    protected synchronized void pointerDragged( int pX, int pY )
    {
        mPlayer.pointerEventOccurred( pX, pY, IButton.POINTER_DRAGGED );
    }
}

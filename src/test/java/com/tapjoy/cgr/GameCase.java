/*
 * Base for the game tests: a static block brings up MicroEmulator's device once per JVM, and each
 * test then gets a fresh GameEngine with its parts kept in fields. Time moves either through step,
 * which runs the whole engine loop, or through updatePlayer, which runs only the miner and the
 * particles. The drawing helpers return pixels as 0xRRGGBB ints, so tests compare them with plain
 * colour constants.
 */
package com.tapjoy.cgr;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Brings MicroEmulator's device up in-process and loads the game's level as GameEngine does.
 */
public abstract class GameCase
{
    /**
     * Milliseconds per tick in step and updatePlayer; a time that is not a multiple is rounded up,
     * so step(75) runs two ticks, 100 ms.
     */
    static final int STEP = 50;

    /**
     * Runs when the class loads, so the device is set before any test builds an Image or a
     * GameEngine.
     */
    static
    {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext()
        {
            private final DeviceDisplay mDeviceDisplay = new J2SEDeviceDisplay( this );
            private final FontManager mFontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return mDeviceDisplay; }
            public FontManager getDeviceFontManager() { return mFontManager; }
            // Resources are read from the test classpath through this class.
            public InputStream getResourceAsStream( String pName ) { return GameCase.class.getResourceAsStream( pName ); }
            // Platform requests are refused.
            public boolean platformRequest( String pUrl ) { return false; }
        };
        try
        {
            DeviceFactory.setDevice( DeviceImpl.create( context, GameCase.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class ) );
        }
        catch ( java.io.IOException e )
        {
            // A device that fails to load makes this class fail to initialise, and so every test
            // of a subclass.
            throw new ExceptionInInitializerError( e );
        }
    }

    GameEngine mEngine;
    ScrollingMap mMap;
    Players mPlayer;
    Creatures mCreatures;
    ParticleSystem mParticles;

    /**
     * A new engine for each test; the fields only alias its parts. Static engine fields, such as
     * the money to reach or the HUD backpack, are not reset here.
     */
    @Before
    public void loadLevel() throws Exception
    {
        mEngine = new GameEngine();
        mMap = mEngine.mScrollingMap;
        mPlayer = mEngine.mPlayer;
        mCreatures = mEngine.mCreatures;
        mParticles = mEngine.mParticles;
    }

    /**
     * Row-major tile index: (12, 8) on a map w tiles wide is 8 * w + 12.
     */
    int index( int pX, int pY )
    {
        return pY * mMap.getLevelWidth() + pX;
    }

    int type( int pX, int pY )
    {
        return mMap.getTileType( pX, pY );
    }

    /**
     * Places the miner as if he had just walked there: he saw the tile, and the engine opens the
     * fog on arrival.
     */
    void placeAt( int pX, int pY )
    {
        mPlayer.setInTile( pX, pY );
        mMap.revealFogOfWarArea( pX, pY, 1, 1 );
        mMap.updateFogOfWar( mPlayer.getTileIndex() );
    }

    void step( int pTime )
    {
        for ( int time = 0 ; time < pTime ; time += STEP )
            mEngine.step( STEP );
    }

    /**
     * The player's own update alone, so that what the engine would read stays for the test.
     */
    void updatePlayer( int pTime )
    {
        for ( int time = 0 ; time < pTime ; time += STEP )
        {
            mPlayer.logicUpdate( STEP, mParticles, mCreatures );
            // Particles run too, so gold nuggets still land and reach the bag.
            mParticles.logicUpdate( STEP );
        }
    }

    void press( int pGameAction )
    {
        mEngine.keyPressed( mEngine.getKeyCode( pGameAction ) );
    }

    void release( int pGameAction )
    {
        mEngine.keyReleased( mEngine.getKeyCode( pGameAction ) );
    }

    /**
     * A frame of the game as the phone shows it.
     */
    int[] paint()
    {
        Image image = Image.createImage( mEngine.getWidth(), mEngine.getHeight() );
        mEngine.paint( image.getGraphics() );
        return pixels( image );
    }

    static int[] pixels( Image pImage )
    {
        // Mutable images start white, so pixels the painting leaves untouched read 0xFFFFFF.
        int[] rgb = new int[pImage.getWidth() * pImage.getHeight()];
        pImage.getRGB( rgb, 0, pImage.getWidth(), 0, 0, pImage.getWidth(), pImage.getHeight() );
        // getRGB gives ARGB; dropping the alpha byte makes the values match 0xRRGGBB constants.
        for ( int i = rgb.length - 1 ; i >= 0 ; i-- )
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /**
     * The colour of the frame at map pixel (x, y) in the last paint.
     */
    int pixelAtMap( int[] pFrame, int pX, int pY )
    {
        // Subtracting the scroll offsets turns the map pixel into a screen pixel, read row by row
        // over the engine's width; a point off the screen gives a wrong index or throws.
        return pFrame[( pY - mMap.getScrollingOffsetY() ) * mEngine.getWidth() + pX - mMap.getScrollingOffsetX()];
    }
}

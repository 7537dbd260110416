package com.tapjoy.cgr;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * The MIDlet: shows the game's canvas and runs its loop while the application is active.
 */
public class Game extends MIDlet
{
    /**
     * MicroEmulator plays tones through a Java Sound line; with none it prints an error for each
     * tone, so the game stays silent.
     */
    private static final boolean SOUND = AudioSystem.isLineSupported( new Line.Info( SourceDataLine.class ) );
    private static final int FX_DURATION = 120;
    private static final int FX_VOLUME = 60;

    private GameEngine mGameEngine;

    protected void startApp() throws MIDletStateChangeException
    {
        if ( mGameEngine == null )
        {
            try
            {
                mGameEngine = new GameEngine();
            }
            catch ( IOException e )
            {
                throw new MIDletStateChangeException( e.getMessage() );
            }
        }
        Display.getDisplay( this ).setCurrent( mGameEngine );
        mGameEngine.start();
    }

    protected void pauseApp()
    {
        mGameEngine.stop();
    }

    protected void destroyApp( boolean unconditional )
    {
        if ( mGameEngine != null )
            mGameEngine.stop();
    }

    /**
     * The sounds are missing: each effect id plays a placeholder tone of its own pitch.
     */
    public static void playFX( int pId )
    {
        if ( !SOUND )
            return;

        try
        {
            Manager.playTone( ToneControl.C4 + pId, FX_DURATION, FX_VOLUME );
        }
        catch ( MediaException e )
        {
            Debugger.verbose( "playFX " + pId + ": " + e.getMessage() );
        }
    }
}

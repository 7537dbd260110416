/*
 * Runs the game end to end: MicroEmulator's headless launcher starts the MIDlet with an in-memory
 * record store and the system class loader. The test polls the display for the engine, lets its
 * own loop run for a second, then checks one painted frame.
 */
package com.tapjoy.cgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest
{
    /**
     * The MIDlet started by MicroEmulator with no window shows the engine, whose loop runs
     * and whose first frame has the sky, the mine's fog and the miner.
     */
    @Test
    public void gameStartsHeadlessAndPaints() throws Exception
    {
        Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", Game.class.getName() } );
        GameEngine engine = null;
        // Polls every 50 ms, at most 100 times, about 5 s, until the engine is the screen being
        // shown.
        for ( int wait = 0 ; engine == null && wait < 100 ; wait++ )
        {
            Thread.sleep( 50 );
            engine = (GameEngine) Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent();
        }
        try
        {
            assertTrue( GameEngine.smLoadingOver );
            // One second of real time for the engine's own loop, which the creature check relies
            // on.
            Thread.sleep( 1000 );
            assertFalse( "the loop walks the awake creature on", engine.mCreatures.isCreatureInTile( 10, 11 ) );

            Image image = Image.createImage( engine.getWidth(), engine.getHeight() );
            engine.paint( image.getGraphics() );
            int[] frame = GameCase.pixels( image );
            assertEquals( "sky", 0x5080C0, frame[0] );
            // A pixel 40 rows above the bottom, near the left edge, must be black fog.
            assertEquals( "fog over the mine", 0, frame[( engine.getHeight() - 40 ) * engine.getWidth() + 4] );
            // Screen offset of the point 20 px above the miner's position: his map pixels less the
            // scroll, row by row.
            int feet = ( engine.mPlayer.getY() - engine.mScrollingMap.getScrollingOffsetY() - 20 ) * engine.getWidth() + engine.mPlayer.getX() - engine.mScrollingMap.getScrollingOffsetX();
            assertTrue( "miner", frame[feet] != 0x5080C0 && frame[feet] != 0x30A030 );
        }
        finally
        {
            // Stops the engine's loop so that it does not outlive the test.
            engine.stop();
        }
    }
}

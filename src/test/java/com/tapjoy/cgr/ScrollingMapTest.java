/*
 * Checks the mine map against the level held by the shared fixture's map, engine, player, particle
 * and creature objects. Each test either places the miner, advances game time and paints a frame,
 * then reads pixels back in map coordinates, or asks the map about tiles and fog directly. The
 * tests address tiles as 40-pixel squares, so a point such as column * 40 + 20 is the centre of
 * that column's tile. Painting always follows stepping so the back buffer shows the latest state,
 * and some tests clear the static redraw flag so that a partial repaint can be seen.
 */
package com.tapjoy.cgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The mine map's jobs, on the level as GameEngine loads it.
 */
public class ScrollingMapTest extends GameCase
{
    /**
     * Colour the test art gives plain rock, expected at the centre of any revealed, undug rock
     * tile.
     */
    private static final int ROCK = 0x7A5A3A;

    @Test
    public void firstFrameShowsSkyGrassShopAndTheFoggedMine()
    {
        placeAt( 6, 3 );
        step( 700 );
        int[] frame = paint();
        // The y coordinate is the current vertical offset, so this reads the topmost visible row
        // of pixels.
        assertEquals( "sky", 0x5080C0, pixelAtMap( frame, 4 * 40 + 20, mMap.getScrollingOffsetY() ) );
        assertEquals( "grass", 0x30A030, pixelAtMap( frame, 4 * 40 + 20, 3 * 40 + 5 ) );
        // x = 7 * 40 + 30 falls inside column 7 on row 3, so any colour except grass shows the
        // shop is drawn there.
        assertTrue( "the shop over its three tiles", pixelAtMap( frame, 7 * 40 + 30, 3 * 40 + 5 ) != 0x30A030 );
        assertEquals( "rock under the miner", ROCK, pixelAtMap( frame, 6 * 40 + 20, 4 * 40 + 20 ) );
        // Column 4 on row 4 has not been revealed, so fog paints it black (0).
        assertEquals( "fog", 0, pixelAtMap( frame, 4 * 40 + 20, 4 * 40 + 20 ) );

        // The vertical offset is clamped to 0 .. heightInPixels - screenHeight, so -50 reads back
        // as 0 and 100000 reads back as the maximum.
        mMap.setScrollingOffsets( 40, -50 );
        assertEquals( 0, mMap.getScrollingOffsetY() );
        mMap.setScrollingOffsets( 40, 100000 );
        assertEquals( mMap.getHeightInPixels() - mEngine.getHeight(), mMap.getScrollingOffsetY() );
        assertEquals( "x is not kept", 40, mMap.getScrollingOffsetX() );
    }

    @Test
    public void scrollingRepaintsOnlyWhatEntersTheBackBuffer()
    {
        // Revealing every row from 4 down means tiles that scroll in are painted as rock rather
        // than fog.
        mMap.revealFogOfWarArea( 0, 4, 20, 12 );
        step( 700 );
        // The first paint fills the buffer at column 5; moving to column 8 then scrolls the view
        // by several columns.
        mPlayer.setInTile( 5, 9 );
        step( STEP );
        paint();
        mPlayer.setInTile( 8, 9 );
        step( STEP );
        assertFalse( "no full redraw", ScrollingMap.mReDrawMap );
        int[] frame = paint();
        assertEquals( "column 10 came in", ROCK, pixelAtMap( frame, 10 * 40 + 20, 10 * 40 + 20 ) );
        assertEquals( ROCK, pixelAtMap( frame, 6 * 40 + 20, 10 * 40 + 20 ) );

        // Asking again for a buffer of the same size keeps the existing one and leaves the flag
        // unset.
        mMap.setupBackBuffer( mEngine.getWidth(), mEngine.getHeight() );
        assertFalse( "same size, same buffer", ScrollingMap.mReDrawMap );
        mMap.freeBackBuffer();
        mMap.setupBackBuffer( mEngine.getWidth(), mEngine.getHeight() );
        assertTrue( "a new buffer is painted whole", ScrollingMap.mReDrawMap );
    }

    @Test
    public void lightsOnRowFourAndGlittersOnGold()
    {
        placeAt( 9, 3 );
        step( 700 );
        int[] frame = paint();
        // Near the top edge of the row 4 ladder tile a light is drawn, so the pixel differs from
        // the plain ladder colour seen at its centre.
        assertTrue( "light", pixelAtMap( frame, 9 * 40 + 20, 4 * 40 + 2 ) != 0x8A6A30 );
        assertEquals( "ladder", 0x8A6A30, pixelAtMap( frame, 9 * 40 + 20, 4 * 40 + 20 ) );

        // The gold tile at (11, 8) is revealed so that its art can be painted.
        mPlayer.setInTile( 11, 7 );
        mMap.revealFogOfWarArea( 10, 7, 3, 3 );
        step( 700 );
        boolean glitter = false;
        // Game time is polled in 100 ms steps for up to 6000 ms, and the loop stops as soon as any
        // pixel of tile (11, 8) differs from plain gold 0xC0A040.
        for ( int time = 0 ; time < 6000 && !glitter ; time += 100 )
        {
            step( 100 );
            frame = paint();
            for ( int y = 8 * 40 ; y < 9 * 40 ; y++ )
                for ( int x = 11 * 40 ; x < 12 * 40 ; x++ )
                    glitter |= pixelAtMap( frame, x, y ) != 0xC0A040;
        }
        assertTrue( glitter );
    }

    @Test
    public void animatedTilesAnimateInTheBuffer()
    {
        placeAt( 5, 7 );
        step( 700 );
        // The lamp tile at (6, 7) changes colour between frames.
        int lamp = pixelAtMap( paint(), 6 * 40 + 20, 7 * 40 + 20 );
        step( 200 );
        // After 200 ms the pixel has moved by 0x101010; Math.abs accepts the change in either
        // direction.
        assertEquals( 0x101010, Math.abs( pixelAtMap( paint(), 6 * 40 + 20, 7 * 40 + 20 ) - lamp ) );

        // Each animated tile reports the index of its animation, and a tile with no animation,
        // such as (5, 9), reports -1.
        assertEquals( 0, mMap.getAnimatedTileIndex( index( 14, 11 ) ) );
        assertEquals( 3, mMap.getAnimatedTileIndex( index( 13, 7 ) ) );
        assertEquals( 4, mMap.getAnimatedTileIndex( index( 3, 12 ) ) );
        assertEquals( 5, mMap.getAnimatedTileIndex( index( 6, 7 ) ) );
        assertEquals( 6, mMap.getAnimatedTileIndex( index( 1, 11 ) ) );
        assertEquals( 10, mMap.getAnimatedTileIndex( index( 10, 12 ) ) );
        assertEquals( 11, mMap.getAnimatedTileIndex( index( 9, 12 ) ) );
        assertEquals( -1, mMap.getAnimatedTileIndex( index( 5, 9 ) ) );
    }

    @Test
    public void fogOfWarRevealsAndHidesAreas()
    {
        assertTrue( "the surface", mMap.isVisibleTile( index( 15, 0 ) ) );
        assertTrue( "what the miner's tile opens onto", mMap.isVisibleTile( index( 2, 4 ) ) );
        assertFalse( mMap.isVisibleTile( index( 3, 4 ) ) );
        // A 2 x 2 reveal from (3, 4) covers columns 3 and 4 on rows 4 and 5.
        mMap.revealFogOfWarArea( 3, 4, 2, 2 );
        assertTrue( mMap.isVisibleTile( index( 4, 5 ) ) );
        // A hide of width 1 touches only column 3, so (4, 5) stays visible.
        mMap.hideFogOfWarArea( 3, 4, 1, 2 );
        assertFalse( mMap.isVisibleTile( index( 3, 5 ) ) );
        assertTrue( mMap.isVisibleTile( index( 4, 5 ) ) );

        // Pressing DOWN from (9, 3) sends the miner down the ladder, and one second lets him reach
        // row 5.
        placeAt( 9, 3 );
        press( Canvas.DOWN );
        release( Canvas.DOWN );
        step( 1000 );
        assertTrue( "the engine opens the fog on arrival", mMap.isVisibleTile( index( 9, 5 ) ) );
    }

    @Test
    public void linkedRoomOpensWhole()
    {
        // Opening a single tile of the linked room at (15, 11) also opens (14, 11) and (16, 11),
        // but not (13, 11), which lies outside the room.
        mMap.revealFogOfWarArea( 15, 11, 1, 1 );
        assertTrue( mMap.isVisibleTile( index( 14, 11 ) ) );
        assertTrue( mMap.isVisibleTile( index( 16, 11 ) ) );
        assertFalse( mMap.isVisibleTile( index( 13, 11 ) ) );
    }

    @Test
    public void memoryLapseForgetsAllButWhereTheMinerIs()
    {
        mMap.revealFogOfWarArea( 0, 4, 20, 12 );
        // After the whole mine is revealed, a lapse at (5, 7) keeps the miner's tile and (5, 8)
        // below it, hides the rest underground, and leaves surface row 3 visible.
        mMap.memoryLapse( index( 5, 7 ) );
        assertTrue( mMap.isVisibleTile( index( 5, 7 ) ) );
        assertTrue( mMap.isVisibleTile( index( 5, 8 ) ) );
        assertFalse( mMap.isVisibleTile( index( 5, 9 ) ) );
        assertFalse( mMap.isVisibleTile( index( 12, 12 ) ) );
        assertTrue( mMap.isVisibleTile( index( 12, 3 ) ) );

        // The 3 x 3 hide from (4, 6) covers columns 4 to 6 and rows 6 to 8, so only (5, 7) is
        // reopened, and (5, 8) stays hidden when it is updated.
        mMap.hideFogOfWarArea( 4, 6, 3, 3 );
        mMap.revealFogOfWarArea( 5, 7, 1, 1 );
        mMap.updateFogOfWar( index( 5, 7 ) );
        assertTrue( mMap.isVisibleTile( index( 6, 7 ) ) );
        mMap.updateFogOfWar( index( 5, 8 ) );
        assertFalse( "a seen tile opens the fog only when it is open", mMap.isVisibleTile( index( 5, 9 ) ) );
    }

    @Test
    public void dynamiteBlastsDownKillingCreatures()
    {
        // Direction 2 with power 3 clears the three tiles below (4, 7), rows 8 to 10, kills the
        // creature on row 8 and leaves column 3 solid.
        mMap.dynamiteExplode( 4, 7, 2, 3, mParticles, mCreatures );
        step( 700 );
        assertFalse( "the sleeping creature", mCreatures.isCreatureInTile( 4, 8 ) );
        assertFalse( mMap.isSolidTile( 4, 8 ) );
        assertFalse( mMap.isSolidTile( 4, 9 ) );
        assertFalse( mMap.isSolidTile( 4, 10 ) );
        assertTrue( mMap.isSolidTile( 3, 9 ) );

        // A blast at the grass tile (3, 3) turns it into type 23.
        mMap.dynamiteExplode( 3, 3, 2, 2, mParticles, mCreatures );
        step( 500 );
        assertEquals( "the grass is blown", 23, type( 3, 3 ) );
    }

    @Test
    public void dynamiteSplitsBetweenOpenSides()
    {
        // From (4, 11) leftward with power 6, the blast burns the gas at (1, 11) to type 9, also
        // clears (7, 11) on the right, and leaves the type 44 tile at column 0 unchanged.
        mMap.dynamiteExplode( 4, 11, GameEngine.DIRECTION_LEFT, 6, mParticles, mCreatures );
        step( 700 );
        assertEquals( "the gas pocket blown", 9, type( 1, 11 ) );
        assertFalse( mMap.isSolidTile( 7, 11 ) );
        assertEquals( 44, type( 0, 11 ) );

        // The left branch from (2, 9) ends at the type 44 tile in column 0, and the power that
        // remains carries right, clearing (5, 9) and stopping before (6, 9).
        mMap.dynamiteExplode( 2, 9, GameEngine.DIRECTION_LEFT, 6, mParticles, mCreatures );
        step( 700 );
        assertEquals( 44, type( 0, 9 ) );
        assertFalse( "the right branch goes on once the left one stops", mMap.isSolidTile( 5, 9 ) );
        assertEquals( 30, type( 6, 9 ) );
    }

    @Test
    public void dynamiteGoesWhereItsSideTilesLetIt()
    {
        // The result is the share of the power that goes left; at (10, 7) both sides are open, so
        // a power of 4 splits into 2.
        assertEquals( "solid on the right", 0, mMap.getLeftPowerOfHorizontalExplosion( 12, 7, 4 ) );
        assertEquals( "solid on the left", 4, mMap.getLeftPowerOfHorizontalExplosion( 4, 7, 4 ) );
        assertEquals( "unbreakable on the right", 4, mMap.getLeftPowerOfHorizontalExplosion( 14, 7, 4 ) );
        assertEquals( 2, mMap.getLeftPowerOfHorizontalExplosion( 10, 7, 4 ) );

        // At (12, 7) the left share is 0, so the blast turns right and is stopped by lava, which
        // leaves (13, 7) as type 51 and its neighbours as type 1.
        mMap.dynamiteExplode( 12, 7, GameEngine.DIRECTION_LEFT, 2, mParticles, mCreatures );
        step( 500 );
        assertEquals( "turned right and stopped by the lava", 51, type( 13, 7 ) );
        assertEquals( 1, type( 11, 7 ) );
        assertEquals( 1, type( 14, 7 ) );

        // From (13, 7) with power 3, (14, 7) is cleared to type 9, the unbreakable (15, 7) keeps
        // type 44, and (16, 7) is never reached.
        mMap.dynamiteExplode( 13, 7, GameEngine.DIRECTION_RIGHT, 3, mParticles, mCreatures );
        step( 700 );
        assertEquals( 9, type( 14, 7 ) );
        assertEquals( "stopped by the unbreakable tile", 44, type( 15, 7 ) );
        assertEquals( 30, type( 16, 7 ) );
    }

    @Test
    public void dynamitePushesAVeinsGoldAndBurnsGas()
    {
        // Blowing the 30-gold vein at (12, 8) adds half of it, 15, to (11, 8), so 25 reads back
        // there.
        mMap.dynamiteExplode( 12, 7, 2, 2, mParticles, mCreatures );
        step( 500 );
        assertEquals( "half of 30 pushed to the vein beside", 25, Items.getInstance().getGold( index( 11, 8 ) ) );
        assertEquals( 33, type( 11, 8 ) );
        assertFalse( mMap.isSolidTile( 12, 8 ) );

        mMap.dynamiteExplode( 11, 7, GameEngine.DIRECTION_RIGHT, 2, mParticles, mCreatures );
        step( 500 );
        assertFalse( "the gas burnt", LavaIceGas.getInstance().isGas( index( 12, 7 ) ) );

        // The 100 gold in the vein at (2, 7) is halved to 50 and split into 25 above and 25 below;
        // (2, 8) becomes gold type 33.
        mMap.dynamiteExplode( 4, 7, GameEngine.DIRECTION_LEFT, 2, mParticles, mCreatures );
        step( 500 );
        assertEquals( "100 halved, then shared above and below", 25, Items.getInstance().getGold( index( 2, 6 ) ) );
        assertEquals( 25, Items.getInstance().getGold( index( 2, 8 ) ) );
        assertEquals( 33, type( 2, 8 ) );
    }

    @Test
    public void prospectorPicksAHiddenGoldTileNearTheMiner()
    {
        // With true, the search gives the hidden gold tile chosen near (12, 7), here (12, 12);
        // once the whole map is revealed no hidden gold remains, so it gives -1.
        int tile = mMap.getProspectorMapTile( true, 12, 7 );
        assertEquals( index( 12, 12 ), tile );
        assertTrue( mMap.getProspectorMapTile( false, 12, 7 ) >= 0 );
        mMap.revealFogOfWarArea( 0, 0, 20, 16 );
        assertEquals( -1, mMap.getProspectorMapTile( false, 12, 7 ) );
    }

    @Test
    public void tileQuestionsAnswerFromTheLevel()
    {
        assertEquals( 33, mMap.getTileType( index( 12, 8 ) ) );
        assertEquals( 30, mMap.getBackgroundTileType( index( 12, 8 ) ) );
        assertTrue( mMap.isSolidTile( index( 12, 8 ) ) );
        // A column past the level's right edge answers not solid.
        assertFalse( mMap.isSolidTile( 20, 8 ) );
        assertTrue( mMap.isSolidTileOrTopLadder( index( 5, 8 ) ) );
        assertFalse( mMap.isSolidTileOrTopLadder( index( 9, 5 ) ) );
        assertTrue( mMap.isGrass( 4, 3 ) );
        assertFalse( mMap.isGrass( index( 9, 3 ) ) );
        assertTrue( mMap.isGround( index( 9, 3 ) ) );
        assertTrue( mMap.isLadder( index( 9, 5 ) ) );
        // An index of -1 answers false instead of failing.
        assertFalse( mMap.isLadder( -1 ) );
        assertTrue( mMap.isTunnel( index( 6, 7 ) ) );
        assertTrue( mMap.isTunnelOneTileHeight( index( 7, 7 ) ) );
        // The map length is one past the last index and answers false.
        assertFalse( mMap.isTunnelOneTileHeight( mMap.getLevelMapLength() ) );
        assertTrue( mMap.isUnderGround( 5, 9 ) );
        assertFalse( mMap.isUnderGround( 5, 3 ) );
        assertTrue( mMap.isWalkable( index( 12, 7 ) ) );
        assertFalse( mMap.isWalkable( index( 13, 8 ) ) );
        assertTrue( mMap.isShopTile( mMap.getTileType( index( 15, 11 ) ) ) );
        assertTrue( mMap.isInsideShopTile( 16, 11 ) );
        assertFalse( mMap.isInsideShopTile( 6, 3 ) );
        assertTrue( mMap.isTileTypeAround( index( 12, 7 ), 33 ) );
        assertTrue( mMap.isThereGold( index( 2, 7 ) ) );
        assertFalse( mMap.isThereGold( index( 13, 8 ) ) );
        assertTrue( mMap.isExplosableTile( index( 9, 9 ), true ) );
        mMap.revealFogOfWarArea( 15, 7, 1, 1 );
        assertFalse( "seen and unbreakable", mMap.isExplosableTile( index( 15, 7 ), true ) );
        // Larger sums map to richer gold tile types, 1000 to 37 and 1 to 31, while 0 maps to
        // SET_TO_NULL, meaning no gold.
        assertEquals( 37, mMap.getGoldTileTypeFromMoney( 1000 ) );
        assertEquals( 31, mMap.getGoldTileTypeFromMoney( 1 ) );
        assertEquals( ScrollingMap.SET_TO_NULL, mMap.getGoldTileTypeFromMoney( 0 ) );
        // Only straight, unblocked runs count: row 7 from column 8 to 4 is open, but from 2 to 5
        // it is blocked.
        assertTrue( mMap.isThereADirectWayFromTo( 8, 7, 4, 7 ) );
        assertFalse( mMap.isThereADirectWayFromTo( 2, 7, 5, 7 ) );
        assertFalse( "no diagonal", mMap.isThereADirectWayFromTo( 5, 8, 4, 7 ) );

        // Screen point (50, 50) plus offsets (200, 160) gives map pixel (250, 210), and dividing
        // by 40 gives column 6, row 5.
        mMap.setScrollingOffsets( 200, 160 );
        assertEquals( index( 6, 5 ), mMap.getClickedTileIndex( 50, 50 ) );
        assertEquals( mMap.getTileType( index( 6, 5 ) ), mMap.getClickedTileType( 50, 50 ) );
    }

    @Test
    public void mineDepthKeepsTheDeepestRowReached()
    {
        placeAt( 9, 3 );
        press( Canvas.DOWN );
        release( Canvas.DOWN );
        step( 1000 );
        // Arriving on the ladder at row 5 gives a depth of 1.
        assertEquals( 1, mMap.getMineDepth() );
        mMap.setMineDepth( 10 );
        // A later, shallower value does not lower the depth: after 10 and then 5 it reads 7.
        mMap.setMineDepth( 5 );
        assertEquals( 7, mMap.getMineDepth() );
    }

    @Test
    public void rawTileMapStoresAndPaintsTiles()
    {
        step( STEP );
        paint();
        // Revealing the tile through the fog object alone, with the flag cleared, leaves the
        // buffered pixel black until redrawTile repaints it.
        mMap.getFogOfWar().revealTile( index( 1, 5 ) );
        ScrollingMap.mReDrawMap = false;
        step( 700 );
        assertEquals( "not painted yet", 0, pixelAtMap( paint(), 60, 220 ) );
        mMap.redrawTile( 1, 5 );
        assertEquals( ROCK, pixelAtMap( paint(), 60, 220 ) );

        // The level is replaced by a 20 x 16 grid of zero tiles and a 400 x 200 tile image.
        mMap.setMap( 20, 16, new byte[20 * 16], Image.createImage( 400, 200 ) );
        mMap.setTile( 3, 5, (byte) 7 );
        // Column 30 lies outside the 20-column grid.
        mMap.setTile( 30, 5, (byte) 9 );
        ScrollingMap.mReDrawMap = false;
        // Pixel (140, 220) is the centre of tile (3, 5), which now shows the art of tile 7.
        assertEquals( "the cell's own art", ROCK, pixelAtMap( paint(), 140, 220 ) );
        assertEquals( 7, mMap.getTile( 3, 5 ) );
        assertEquals( 0, mMap.getTile( 4, 5 ) );
        mMap.setTileAnim( (byte) 7, new byte[] { 7, 8 }, new int[] { 100, 100 } );
    }
}

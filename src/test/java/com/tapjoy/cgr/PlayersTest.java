/*
 * Plays the miner on the game's level through GameEngine's keys, pointer and loop. It checks his
 * state, the tiles he changes, the fog, his bag and what he draws. Each test starts on a fresh
 * engine from GameCase. step rounds times up to 50 ms ticks; updatePlayer is used where a value
 * the engine would read must be left for the test. Tiles are 40 px, as the 40 x 40 images drawn at
 * tile x * 40 show, and drawing tests compare pixels with the white of a new image.
 */
package com.tapjoy.cgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The miner's jobs, played on the game's level through GameEngine's keys, pointer and loop.
 */
public class PlayersTest extends GameCase
{
    /**
     * The bottom row of the miner's sprite, drawn with his feet 5 px above this image's bottom.
     */
    private int drawnFeetRow()
    {
        int[] column = drawAroundPlayer();
        int row = 79;
        // Scans column 40 upward from the bottom, past the white background; the first coloured
        // pixel is his lowest drawn row.
        while ( row > 0 && column[row * 80 + 40] == 0xFFFFFF )
            row--;
        return row;
    }

    /**
     * The miner's own drawing, in an 80 x 80 image with his feet at (40, 75).
     */
    private int[] drawAroundPlayer()
    {
        Image image = Image.createImage( 80, 80 );
        // Shifting the drawing by his position less (40, 75) puts his map position at (40, 75) in
        // the image.
        mPlayer.doDraw( image.getGraphics(), mPlayer.getX() - 40, mPlayer.getY() - 75 );
        return pixels( image );
    }

    @Test
    public void arrowKeysWalkTheSurfaceAndTheLadder()
    {
        // A tap rather than a hold: a single tile right, to (3, 3).
        press( Canvas.RIGHT );
        release( Canvas.RIGHT );
        step( 1000 );
        assertEquals( 3, mPlayer.getTileX() );
        assertEquals( 3, mPlayer.getTileY() );

        // From (9, 3), down and up move him between rows 3 and 4 on the ladder.
        placeAt( 9, 3 );
        press( Canvas.DOWN );
        step( 1000 );
        assertEquals( 4, mPlayer.getTileY() );
        press( Canvas.UP );
        step( 1000 );
        assertEquals( 3, mPlayer.getTileY() );
    }

    @Test
    public void walkIsRefusedOffTheMapAndUpFromTheSurface()
    {
        placeAt( 0, 3 );
        // At column 0, left would leave the map, and 0, which is up, would leave the surface; both
        // give -1 and he stays idle.
        assertEquals( -1, mPlayer.move( GameEngine.DIRECTION_LEFT, mCreatures ) );
        assertEquals( -1, mPlayer.move( 0, mCreatures ) );
        assertEquals( Players.STATE_IDLE, mPlayer.getState() );
    }

    @Test
    public void minerSinksIntoGrassAndRisesOutOfIt()
    {
        placeAt( 8, 3 );
        // 65 is 10 px above the row 75 of a miner who has not sunk.
        assertEquals( "placed on grass, fully in it", 65, drawnFeetRow() );
        mPlayer.move( GameEngine.DIRECTION_RIGHT, mCreatures );
        step( 1000 );
        assertEquals( "out of it on the hole", 75, drawnFeetRow() );
    }

    @Test
    public void holdingDownDigsRockCrackByCrackAndOpensTheFog()
    {
        placeAt( 5, 7 );
        press( Canvas.DOWN );
        step( 200 );
        assertEquals( Players.STATE_DIG, mPlayer.getState() );
        // After 200 ms the dig is under way, the tile below is still 57 and the fog still hides
        // row 9.
        assertEquals( 57, type( 5, 8 ) );
        assertFalse( mMap.isVisibleTile( index( 5, 9 ) ) );
        step( 2000 );
        release( Canvas.DOWN );
        // With the key held for 2.2 s in all, the dig goes through and the shaft opens the fog a
        // tile further down.
        assertEquals( "a shaft with the ladder's foot", 6, type( 5, 8 ) );
        assertTrue( mMap.isVisibleTile( index( 5, 9 ) ) );
    }

    @Test
    public void shaftDugFromTheSurfaceBlowsAHoleInTheGrass()
    {
        press( Canvas.DOWN );
        step( 2000 );
        // With no placeAt he digs from where the level starts him; the grass over the shaft
        // becomes the hole 23, and its neighbours become the grass ends.
        assertEquals( 23, type( 2, 3 ) );
        assertEquals( "grass right end", 20, type( 1, 3 ) );
        assertEquals( "grass left end", 19, type( 3, 3 ) );
        assertEquals( "a ladder under the hole", 4, type( 2, 4 ) );
    }

    @Test
    public void heldKeyDigsHardRockDownToNothing()
    {
        placeAt( 8, 7 );
        press( Canvas.DOWN );
        step( 1000 );
        // While the key stays held, the hard rock steps down from 42 to 41 and is then dug away.
        assertEquals( 42, type( 8, 8 ) );
        step( 900 );
        assertEquals( 41, type( 8, 8 ) );
        step( 2500 );
        assertFalse( "the rock under it dug too", mMap.isSolidTile( 8, 8 ) );

        // Released so that the next dig is started by move alone.
        release( Canvas.DOWN );
        placeAt( 10, 7 );
        mPlayer.move( 2, mCreatures );
        step( 1700 );
        assertEquals( "hardened lava cools to 58", 58, type( 10, 8 ) );
    }

    @Test
    public void digIsCancelledByReleaseOrByTheOppositeKey()
    {
        placeAt( 5, 7 );
        press( Canvas.DOWN );
        step( 200 );
        // A release inside the first dig loop stops the dig before any crack: the tile is still 57
        // two seconds later.
        release( Canvas.DOWN );
        assertEquals( Players.STATE_IDLE, mPlayer.getState() );
        step( 2000 );
        assertEquals( 57, type( 5, 8 ) );

        placeAt( 4, 7 );
        mPlayer.move( GameEngine.DIRECTION_LEFT, mCreatures );
        step( 200 );
        // Up during a sideways dig is refused and the dig goes on; only right, the opposite of
        // left, stops it.
        assertEquals( -1, mPlayer.move( 0, mCreatures ) );
        assertEquals( "up is not the opposite of left", Players.STATE_DIG, mPlayer.getState() );
        mPlayer.move( GameEngine.DIRECTION_RIGHT, mCreatures );
        assertEquals( Players.STATE_IDLE, mPlayer.getState() );
    }

    @Test
    public void diggingUpIntoRockIsRefused()
    {
        placeAt( 4, 7 );
        // Up from (4, 7) meets rock and is refused with -1 instead of starting a dig.
        assertEquals( -1, mPlayer.move( 0, mCreatures ) );
        assertEquals( Players.STATE_IDLE, mPlayer.getState() );
    }

    @Test
    public void goldDugFliesToTheBackpackUntilTheVeinIsEmpty()
    {
        placeAt( 12, 7 );
        press( Canvas.DOWN );
        // After 900 ms one chunk of 10 has left the vein: 30 less 10 is 20, and 20 <=
        // GOLD_IN_A_VEIN[1] gives type 31 + 1 = 32.
        step( 900 );
        assertEquals( "the vein shrinks", 32, type( 12, 8 ) );
        assertEquals( 20, Items.getInstance().getGold( index( 12, 8 ) ) );
        // Two more chunks empty the 30-gold vein; once three nuggets have landed, the bag and the
        // HUD backpack frame both read 3 and the dig is over.
        step( 3000 );
        assertEquals( 3, mPlayer.getNumberOfChunksInBag() );
        assertEquals( 3, GameEngine.mHudBackpackGold.getCurrentFrameIndex() );
        assertEquals( "the rock stays", 30, type( 12, 8 ) );
        assertTrue( mPlayer.getState() != Players.STATE_DIG );
    }

    @Test
    public void fullBagRefusesGoldAndIsMarkedFullOneChunkEarly()
    {
        // Fills the bag to one below its capacity, which the later asserts of 4 and 5 take to be
        // 5.
        for ( int i = 1 ; i < Tuner.MAX_GOLD_CHUNK_IN_BAG[GameEngine.smBackpackType] ; i++ )
            mPlayer.addGoldInGoldBag();
        placeAt( 12, 7 );
        mPlayer.move( 2, mCreatures );
        step( 900 );
        // The fifth chunk counts only when its nugget lands, yet the bag already reports itself
        // full and refuses another dig.
        assertEquals( "the last chunk is still flying", 4, mPlayer.getNumberOfChunksInBag() );
        assertTrue( mPlayer.hasGoldBagBeenJustTotallyFilled() );
        assertEquals( Players.ACTION_GOLD_BAG_FULL, mPlayer.move( 2, mCreatures ) );
        step( 1000 );
        assertEquals( 5, mPlayer.getNumberOfChunksInBag() );
        mPlayer.removeGoldFromGoldBag( 1 );
        placeAt( 11, 7 );
        // After one chunk is removed, the dig of (11, 8) gives 4 instead of ACTION_GOLD_BAG_FULL.
        assertEquals( "emptied a little, the bag takes gold again", 4, mPlayer.move( 2, mCreatures ) );
    }

    @Test
    public void quickGameGoldAddsSecondsInstead()
    {
        // A quick-game miner built outside the engine; updatePlayer drives this one because it
        // reads the reassigned field.
        mPlayer = new Players( mMap, true );
        mPlayer.setInTile( 11, 7 );
        mPlayer.move( 2, mCreatures );
        updatePlayer( 1500 );
        // Gold from the dig turns into seconds: the flag reads true once and is then cleared, and
        // the bag stays empty.
        assertTrue( mPlayer.needToAddSeconds() );
        assertFalse( mPlayer.needToAddSeconds() );
        assertEquals( 0, mPlayer.getNumberOfChunksInBag() );
    }

    @Test
    public void diamondsAreCountedOnce()
    {
        placeAt( 14, 7 );
        assertEquals( 12, mPlayer.move( 2, mCreatures ) );
        // The diamond at (14, 8) pays 2000 and drops from 40 to 39; the money is kept until it is
        // reset.
        step( 1500 );
        assertEquals( 2000, mPlayer.getMoneyFromDiamonds() );
        assertEquals( "a 2000 diamond leaves a 1000 one", 39, type( 14, 8 ) );
        mPlayer.resetMoneyFromDiamond();
        assertEquals( 0, mPlayer.getMoneyFromDiamonds() );
    }

    @Test
    public void artefactDugReportsItsEventOnce()
    {
        placeAt( 9, 11 );
        assertEquals( 11, mPlayer.move( 2, mCreatures ) );
        step( 1500 );
        assertEquals( 30, type( 9, 12 ) );
        // The artefact's event 7 is queued once: a second read gives -1.
        assertEquals( 7, mMap.getNextDiggedTileEvent() );
        assertEquals( -1, mMap.getNextDiggedTileEvent() );
    }

    @Test
    public void unbreakableTilesShowACrossForAMoment()
    {
        placeAt( 14, 7 );
        press( Canvas.RIGHT );
        // Tile 44 on the right cannot be dug: the key leaves him idle, and only a cross is drawn
        // at the tile's centre, gone 500 ms later.
        assertEquals( Players.STATE_IDLE, mPlayer.getState() );
        assertEquals( 44, type( 15, 7 ) );
        Image image = Image.createImage( 40, 40 );
        mPlayer.doDraw( image.getGraphics(), 15 * 40, 7 * 40 );
        assertTrue( "cross on the tile", pixels( image )[20 * 40 + 20] != 0xFFFFFF );
        step( 500 );
        image = Image.createImage( 40, 40 );
        mPlayer.doDraw( image.getGraphics(), 15 * 40, 7 * 40 );
        assertEquals( "gone", 0xFFFFFF, pixels( image )[20 * 40 + 20] );

        placeAt( 5, 7 );
        // Up into 56 is refused with -1, and its explosive-only cross is drawn on that tile.
        assertEquals( -1, mPlayer.move( 0, mCreatures ) );
        assertEquals( 56, type( 5, 6 ) );
        image = Image.createImage( 40, 40 );
        mPlayer.doDraw( image.getGraphics(), 5 * 40, 6 * 40 );
        assertTrue( "explosive-only cross", pixels( image )[20 * 40 + 20] != 0xFFFFFF );
    }

    @Test
    public void iceFloorSlidesTheMinerToTheWall()
    {
        placeAt( 2, 11 );
        // One tap right on the ice floor carries him past a single tile, to the wall at column 6.
        press( Canvas.RIGHT );
        release( Canvas.RIGHT );
        step( 700 );
        assertTrue( mPlayer.isSlidingOnIce() );
        assertEquals( "no up or down while sliding", -1, mPlayer.move( 2, mCreatures ) );
        step( 2000 );
        assertEquals( 6, mPlayer.getTileX() );

        mPlayer.move( 2, mCreatures );
        step( 1000 );
        assertEquals( "four cracks take four dig loops", Players.STATE_DIG, mPlayer.getState() );
        assertFalse( mMap.isSolidTile( 6, 12 ) );
    }

    @Test
    public void walkingIntoGasCostsATurnAndTime()
    {
        placeAt( 11, 7 );
        // Gas on (12, 7) makes the walk cost a turn; at half speed it is still going at 600 ms and
        // is done by 1000 ms.
        assertEquals( Players.ACTION_FORCE_WALK_TO_LOOSE_A_TURN, mPlayer.move( GameEngine.DIRECTION_RIGHT, mCreatures ) );
        step( 600 );
        assertEquals( "a plain walk is over by now", Players.STATE_WALK, mPlayer.getState() );
        step( 400 );
        assertEquals( 12, mPlayer.getTileX() );
        // Walking back to (11, 7) gives 0, the plain walk result.
        assertEquals( 0, mPlayer.move( GameEngine.DIRECTION_LEFT, mCreatures ) );
    }

    @Test
    public void sleepingCreatureDugOutDiesAndPays()
    {
        // mMoneyToReach is static, so the check compares it with its value before the dig instead
        // of a fixed number.
        int money = GameEngine.mMoneyToReach;
        placeAt( 4, 7 );
        assertEquals( 0, mPlayer.move( 2, mCreatures ) );
        step( 1800 );
        assertFalse( mCreatures.isCreatureInTile( 4, 8 ) );
        assertEquals( money + 500, GameEngine.mMoneyToReach );
    }

    @Test
    public void awakeCreatureHurtsTheMinerWhoFlees()
    {
        placeAt( 12, 11 );
        // The awake creature hurts him within 1.7 s; 600 ms later he has fled one tile left.
        step( 1700 );
        assertTrue( mPlayer.isHurt() );
        step( 600 );
        assertEquals( "fled to the free tile on the left", 11, mPlayer.getTileX() );
    }

    @Test
    public void hurtMinerWithNoFreeTileStays()
    {
        placeAt( 2, 9 );
        // Boxed in at (2, 9), hurt returns false and leaves him unhurt and in place.
        assertFalse( mPlayer.hurt( mCreatures ) );
        assertFalse( mPlayer.isHurt() );
        assertEquals( index( 2, 9 ), mPlayer.getTileIndex() );
    }

    @Test
    public void shopButtonEmptiesTheBag()
    {
        mPlayer.addGoldInGoldBag();
        mPlayer.addGoldInGoldBag();
        placeAt( 6, 3 );
        step( STEP );
        // Painted first, as the phone would show the button before it is touched.
        paint();
        // 10 px right of and below the map pixel (5 * 40 + 60, 40), turned into a screen point by
        // the scroll.
        int x = 5 * 40 + 60 - mMap.getScrollingOffsetX() + 10;
        int y = 40 - mMap.getScrollingOffsetY() + 10;
        mEngine.pointerPressed( x, y );
        mEngine.pointerReleased( x, y );
        step( STEP );
        assertEquals( 0, mPlayer.getNumberOfChunksInBag() );
        assertEquals( 0, GameEngine.mHudBackpackGold.getCurrentFrameIndex() );
    }

    @Test
    public void shopButtonFiresOnlyWhenReleasedOnIt()
    {
        mPlayer.addGoldInGoldBag();
        placeAt( 15, 11 );
        step( STEP );
        paint();
        int x = 14 * 40 + 40 - mMap.getScrollingOffsetX() + 10;
        int y = 9 * 40 - mMap.getScrollingOffsetY() + 10;
        mEngine.pointerPressed( x, y );
        // Dragged 30 px off the button before the release, so nothing is sold.
        mEngine.pointerDragged( x - 30, y );
        mEngine.pointerReleased( x - 30, y );
        step( STEP );
        assertEquals( 1, mPlayer.getNumberOfChunksInBag() );
        // A release on the button with no new press sells the chunk.
        mEngine.pointerReleased( x, y );
        step( STEP );
        assertEquals( "the underground shop's button", 0, mPlayer.getNumberOfChunksInBag() );

        mPlayer.addGoldInGoldBag();
        // Taking 5 from a bag of 1 leaves 0, not a negative count.
        mPlayer.removeGoldFromGoldBag( 5 );
        assertEquals( 0, mPlayer.getNumberOfChunksInBag() );
    }

    /**
     * The miner stops at the tile and stays idle a moment.
     */
    private void stopAt( int pX, int pY )
    {
        placeAt( pX, pY );
        mPlayer.setStateAndNextState( Players.STATE_STOPPING, Players.STATE_IDLE );
        // 650 ms, 13 ticks, for the stop to end in idle before the drawing is read.
        step( 650 );
    }

    @Test
    public void goldSenseShowsABarNearGold()
    {
        mPlayer.setGoldSenseLevel( 2 );
        stopAt( 12, 7 );
        // The bar is read at pixel (27, 32) of the 80 x 80 drawing.
        assertTrue( drawAroundPlayer()[32 * 80 + 27] != 0xFFFFFF );
    }

    @Test
    public void goldSenseNeedsLevelTwoAndGoldAboveItsThreshold()
    {
        mPlayer.setGoldSenseLevel( 1 );
        stopAt( 12, 7 );
        assertEquals( "level 1", 0xFFFFFF, drawAroundPlayer()[32 * 80 + 27] );

        mPlayer.setGoldSenseLevel( 2 );
        stopAt( 17, 9 );
        assertEquals( "no gold near", 0xFFFFFF, drawAroundPlayer()[32 * 80 + 27] );
    }

    @Test
    public void minerCheersWhenToldOrOnOpeningAWayToARichVein()
    {
        mPlayer.showHappy();
        mPlayer.move( GameEngine.DIRECTION_RIGHT, mCreatures );
        // Told to cheer, he is happy 550 ms after a step right; the next 500 ms let the cheer
        // pass.
        updatePlayer( 550 );
        assertEquals( Players.STATE_HAPPY, mPlayer.getState() );
        updatePlayer( 500 );

        placeAt( 4, 7 );
        assertFalse( mMap.isVisibleTile( index( 2, 7 ) ) );
        mPlayer.move( GameEngine.DIRECTION_LEFT, mCreatures );
        // Sampled at every tick, since the cheer can begin and end between two checks.
        boolean cheered = false;
        for ( int time = 0 ; time < 1200 ; time += STEP )
        {
            step( STEP );
            cheered |= mPlayer.getState() == Players.STATE_HAPPY;
        }
        assertTrue( cheered );
        assertEquals( 1, type( 3, 7 ) );
    }

    @Test
    public void digStateIsHandedToTheGameOnce()
    {
        placeAt( 12, 7 );
        mPlayer.setDiggingCost( 7 );
        mPlayer.move( 2, mCreatures );
        // The cost set before the dig is handed out only when the dig loop ends: -1 while it is
        // pending at 200 ms, then 7 at 1000 ms, then -1 after that read.
        updatePlayer( 200 );
        assertEquals( "pending", -1, mPlayer.getDiggingCost() );
        assertFalse( mPlayer.tryToKeepDigging() );
        updatePlayer( 800 );
        assertEquals( 7, mPlayer.getDiggingCost() );
        assertEquals( -1, mPlayer.getDiggingCost() );
        // tryToKeepDigging, like arrivedAtDestination below, is true once and false on the next
        // call.
        assertTrue( mPlayer.tryToKeepDigging() );
        assertFalse( mPlayer.tryToKeepDigging() );
        assertTrue( mPlayer.isDiggingTileSolid() );
        assertFalse( "gold is left", mPlayer.doWeHaveToStopDiggingBecauseWeGotAllTheGold() );

        placeAt( 11, 7 );
        mPlayer.move( 2, mCreatures );
        updatePlayer( 1000 );
        // The vein at (11, 8) is emptied by a single dig.
        assertTrue( "the vein is empty", mPlayer.doWeHaveToStopDiggingBecauseWeGotAllTheGold() );

        // 500 ms for the dig to end before the walk left.
        updatePlayer( 500 );
        mPlayer.move( GameEngine.DIRECTION_LEFT, mCreatures );
        updatePlayer( 1000 );
        assertTrue( mPlayer.arrivedAtDestination() );
        assertFalse( mPlayer.arrivedAtDestination() );
    }
}

/*
 * Keeps the tile map of a scrolling mine level and draws it through a wrap-around back buffer that
 * is one tile larger than the window on each axis, so scrolling usually repaints only the row or
 * column that comes into view. Each map cell has a background and a foreground Tile in two
 * parallel arrays indexed by y*width+x, and getTileType prefers the foreground. Digging, dynamite
 * and grass blasts rewrite those arrays through replaceTile, which raises mReDrawMap so the next
 * drawMap repaints the whole buffer. logicUpdate advances animations, glitter timers, sky drift
 * and the stepped dynamite blast, and it reads arrays created by setMapSize, endCreation and
 * setupBackBuffer, so those must run first.
 */
package com.tapjoy.cgr;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingMap 
{
    /**
     * When true, the constructor loads the shared animated tile sprites and logicUpdate refreshes
     * animated cells each frame; the draw paths call getAnimatedTileIndex and index mAnimatedTiles
     * either way.
     */
    private static final boolean USE_ANIMATED_TILES       = true;
	private static final boolean USE_BUGFIX               = false;
	/**
	 * Capacity of the per-animation slot arrays filled by setTileAnim; mNumAnimatedTiles counts
	 * slots from 0 up to this bound.
	 */
	public  static final int    MAX_ANIMATED_TILES        = 32;
	/**
	 * Tile size in pixels. Every pixel-to-tile conversion divides by these, and the back buffer is
	 * always a whole number of tiles.
	 */
	public  static final int    TILE_WIDTH                = 40;
	public  static final int    TILE_HEIGHT               = 40;
	
	/**
	 * Delay between blast steps, in the units of a_deltaTime; logicUpdate adds the frame time to
	 * mDynamiteTimer and advances the blast one cell each time the total reaches this value.
	 */
	private static final int DYNAMITE_TIME_BETWEEN_EXPLOSIONS = 200;
	
	/**
	 * Static, so all instances share them; freeBackBuffer sets both to null.
	 */
	private static Image[] mBackBuffers = null;
	private static int[]   mBackBufferOffsets = null;
	
	/**
	 * Sentinel for replaceTile's foreground argument meaning "clear the foreground cell".
	 * getGoldTileTypeFromMoney also returns it for an empty vein. Being negative, it cannot match
	 * a tile type found in the tile sets.
	 */
	public static final int SET_TO_NULL = -98;
	/**
	 * Sentinel meaning "leave this layer unchanged". replaceTile also sets an argument to this
	 * once a matching tile is found, which ends the search.
	 */
	public static final int DONT_REPLACE = -99;

	/**
	 * Indices into ANIMATED_TILES_RES and mAnimatedTiles. The draw code splits them at
	 * ANIMATED_TILES_INDEX_LAVA: indices below it replace the background layer and the rest
	 * replace the foreground, so the shop entries must stay at 0 to 2.
	 */
	private static final int ANIMATED_TILES_INDEX_UNDERGROUND_SHOP_LEFT = 0;
	private static final int ANIMATED_TILES_INDEX_UNDERGROUND_SHOP_MIDDLE = 1;
	private static final int ANIMATED_TILES_INDEX_UNDERGROUND_SHOP_RIGHT = 2;
	private static final int ANIMATED_TILES_INDEX_LAVA = 3;
	private static final int ANIMATED_TILES_INDEX_ICE = 4;
	private static final int ANIMATED_TILES_INDEX_LAMP = 5;
	private static final int ANIMATED_TILES_INDEX_GAS = 6;
	private static final int ANIMATED_TILES_INDEX_GAS_SPREAD = 7;
	private static final int ANIMATED_TILES_INDEX_LAVA_SPREAD = 8;
	private static final int ANIMATED_TILES_INDEX_LAVA_HARDEN = 9;
	private static final int ANIMATED_TILES_INDEX_ARTEFACT = 10;
	private static final int ANIMATED_TILES_INDEX_PANDORA = 11;
	private static final int ANIMATED_TILES_BACKGROUND_NUMBER = 3;
	private static final int ANIMATED_TILES_FOREGROUND_NUMBER = 10;

	/**
	 * Animation resources loaded by the constructor, one per index constant above and in the same
	 * order.
	 */
	private static final int [] ANIMATED_TILES_RES = {
        786456,
        786457,
        786460,
        720907,
        720914,
        786453,
        720902,
        720903,
        720904,
        720905,
        786446,
        786447, };
	
	public static final int BACKGROUND_SNOW = 2;
	/**
	 * Number of surface rows at the top of the map. Cells with index below width*BACKGROUND_HEIGHT
	 * are never painted into the back buffer; the sky layers are drawn there instead, the grass
	 * and shop row is row BACKGROUND_HEIGHT-1, and drawLightsOnTopRow lights row
	 * BACKGROUND_HEIGHT.
	 */
	public static final int BACKGROUND_HEIGHT = 4;
		
	/**
	 * Surface sprites, in the order of the GRASS_* constants. drawScrollingMap maps background
	 * type t to entry t-19, so types 19 to 24 pick these six sprites.
	 */
	private static final int [] SHOP_AND_GRASS_RES = {
        655391,
        655392,
        655393,
        655394,
        655395,
        655396, };

	/**
	 * Indices into mShopAndGrass; GRASS_SHOP is also drawn on its own for foreground type 13.
	 */
	private static final int GRASS_LEFT = 0;
	private static final int GRASS_RIGHT = 1;
	private static final int GRASS_MIDDLE = 2;
	private static final int GRASS_BASE01 = 3;
	private static final int GRASS_ENTRANCE = 4;
	private static final int GRASS_SHOP = 5;
	
	/**
	 * Static and public, so it is shared by every instance. When true, drawScrollingMap repaints
	 * the whole back buffer and clears it; when false it only paints rows and columns exposed by
	 * scrolling.
	 */
	public  static boolean mReDrawMap = true;
	/**
	 * Scroll position in pixels of the window's top-left corner. setScrollingOffsets clamps only
	 * Y, so X may be negative; getTopTileXToShow treats a negative X as 0.
	 */
	private int mScrollingOffsetX;
	private int mScrollingOffsetY;
	private int mMapWidth;
	private int mMapHeight;
	/**
	 * One byte per cell, read as unsigned by getTile and written by setTile.
	 */
	private byte mMap[];
	private Image mTiles;
	
	// Animated tiles
	private byte   mNumAnimatedTiles = 0;
	/**
	 * One entry per 40x40 tile in the tile image, holding a 1-based animation slot set by
	 * setTileAnim; 0 means the tile has no animation.
	 */
	private byte   mTileAnimation[];
	/**
	 * Per-slot frame lists, frame times, elapsed time and current frame, filled by setTileAnim.
	 */
	private byte   mTileFrames[][] = new byte [MAX_ANIMATED_TILES][];
	private int    mTileFrameTimes[][] = new int [MAX_ANIMATED_TILES][];
	private int    mTileAnimationTime[] = new int [MAX_ANIMATED_TILES];
	private byte   mTileCurrentFrame[] = new byte [MAX_ANIMATED_TILES];
	
	// Double buffering variables.
	private int mBackBufferWidth;
	private int mBackBufferHeight;
	
	private int mWindowWidth;
	private int mWindowHeight;
	
	/**
	 * Wrap-around image of the map area near the view: map cell (x, y) is always stored at buffer
	 * tile (x mod mBackBufferWidth, y mod mBackBufferHeight).
	 */
	private Image mBackBuffer;
	/**
	 * Map tile coordinates of the top-left cell currently held in the back buffer.
	 * drawScrollingMap compares them with the scroll position to find which cells to paint.
	 */
	private int   mMapXPos;
	private int   mMapYPos;
	
	/**
	 * Horizontal drift of the back sky layer, in fixed point with 14 fractional bits. logicUpdate
	 * advances it and wraps it by the layer width.
	 */
	private int mbackgroundBackScrollingFPX;

	private FogOfWar mFogOfWar = new FogOfWar();
	
	/**
	 * Per-cell tiles indexed by y*width+x. A null foreground means only the background shows; a
	 * null background means nothing is drawn for that layer. replaceTile edits these arrays in
	 * place.
	 */
	private Tile[] mLevelFactoryTilesBackground;
	private Tile[] mLevelFactoryTilesForeground;
	private TileManager mTileManager;
	
	private SpriteObject mBackgroundBack;
	private SpriteObject mBackgroundBackMiddle;
	private SpriteObject mBackgroundFront;
	/**
	 * Per-cell elapsed time of the cell's animated sprite, created in endCreation and kept within
	 * the sprite's animation length by updateTileAnimations.
	 */
	private int[] mAnimatedTilesTimer;
	
	/**
	 * One sprite per animation kind, shared by every cell of that kind. Each draw passes that
	 * cell's own timer, so cells of one kind animate independently.
	 */
	private SpriteObject[] mAnimatedTiles;
	private SpriteObject mGlitterGold;
	private SpriteObject mGlitterDiamond;
	private SpriteObject mGlitterIce;
	/**
	 * Packs type*10000 + offsetX*100 + offsetY. For example 2*10000 + 17*100 + 5 = 21705 is a
	 * diamond glitter at pixel (17, 5) inside its tile. Offsets stay below TILE_HEIGHT (40), which
	 * is below 100, so the fields never overlap.
	 */
	private int[] mEffectGlittersTypeAndPosition; // if value = -1 no glitter
	/**
	 * Each glitter starts at (random % 5000) - 2500. It is drawn only while the timer is 0 or
	 * more, so a negative start is a hidden wait before the next glitter.
	 */
	private int[] mEffectGlittersTimer; // negative values delay the next glitter
	private static final int EFFECT_TYPE_GOLD = 1;
	private static final int EFFECT_TYPE_DIAMOND = 2;
	private static final int EFFECT_TYPE_ICE = 3;
	
	private SpriteObject[] mShopAndGrass;
	private SpriteObject mTileTopLight;
	
	/**
	 * a_bgIndex picks one of the three entries in BACKGROUND_RES, BACKGROUND_MIDDLE and
	 * BACKGROUND_FRONT, so it must be 0, 1 or 2. Only sprites are loaded here; the map size, tile
	 * arrays, tile manager and back buffer are supplied later through their setters and
	 * endCreation.
	 */
	public ScrollingMap(int a_bgIndex)
	{
		mBackgroundBack = new SpriteObject(DavinciUtilities.loadAnimation(BACKGROUND_RES[a_bgIndex]), true);
		mBackgroundBackMiddle = new SpriteObject(DavinciUtilities.loadAnimation(BACKGROUND_MIDDLE[a_bgIndex]), true);
		mBackgroundFront = new SpriteObject(DavinciUtilities.loadAnimation(BACKGROUND_FRONT[a_bgIndex]), true);
		
		if (USE_ANIMATED_TILES) 
		{
		    mAnimatedTiles = new SpriteObject[ANIMATED_TILES_RES.length];
	        for (int i = ANIMATED_TILES_RES.length - 1; i >= 0; i--) 
	        {
	            mAnimatedTiles[i] = new SpriteObject(DavinciUtilities.loadAnimation(ANIMATED_TILES_RES[i]), true);
	            mAnimatedTiles[i].setAnimation(0, -1, false);
	        }
		}
		
		mGlitterDiamond = new SpriteObject(DavinciUtilities.loadAnimation(786448), false);
		mGlitterGold = new SpriteObject(DavinciUtilities.loadAnimation(786458), false);
		mGlitterIce = new SpriteObject(DavinciUtilities.loadAnimation(786449), false);
		
		mShopAndGrass = new SpriteObject[SHOP_AND_GRASS_RES.length];
		for (int i = SHOP_AND_GRASS_RES.length - 1; i >= 0; i--) 
		{
			mShopAndGrass[i] = ResourceManager.getAnimation(SHOP_AND_GRASS_RES[i]);
		}
		
		mTileTopLight = ResourceManager.getAnimation(917571);
	}
	
	/**
	 * Sky layer resources selected by the constructor's a_bgIndex. The three arrays are parallel,
	 * so an index must pick matching back, middle and front layers.
	 */
	private static final int [] BACKGROUND_RES = {
		720912,
		786469,
		786466 };
	
	private static final int [] BACKGROUND_MIDDLE = {
	    786445,
	    786470,
	    786471,
	    };
	
	private static final int [] BACKGROUND_FRONT = {
		720913,
		786468,
		786467, };
	
	/**
	 * Rebuilds the buffer only when the window size changes, so it can be called every frame.
	 */
	public void setupBackBuffer(int a_windowWidth, int a_windowHeight)
	{
		if (mWindowWidth != a_windowWidth || mWindowHeight != a_windowHeight) 
		{
			mWindowWidth = a_windowWidth;
			mWindowHeight = a_windowHeight;

			// Example: a 250x320 window gives sw = 6 with remainder 10, so sw becomes 7; sh = 8
			// with no remainder. The buffer is then 8x9 tiles, or 320x360 pixels.
			int sw = a_windowWidth/TILE_WIDTH;
			int sh = a_windowHeight/TILE_HEIGHT;
			int swf = a_windowWidth % TILE_WIDTH;
			int shf = a_windowHeight % TILE_HEIGHT;
			
			if (swf != 0)
				sw++;
			
			if (shf != 0)
				sh++;
			
			mBackBufferWidth = sw+1;
			mBackBufferHeight = sh+1;
			
			mBackBuffer = Image.createImage(mBackBufferWidth*TILE_WIDTH, mBackBufferHeight*TILE_HEIGHT);
			mBackBuffer.getGraphics().setClip(0,0,mBackBuffer.getWidth(), mBackBuffer.getHeight());
			// A new image starts blank, so every cell must be painted on the next draw.
			mReDrawMap = true;
		}
	}
	
	/**
	 * Zeroing the stored window size makes the next setupBackBuffer call with any nonzero size
	 * create a new buffer. mBackBuffer itself is kept until then.
	 */
	public void freeBackBuffer()
	{
		mWindowWidth = 0;
		mWindowHeight = 0;
		
		mBackBuffers = null;
		mBackBufferOffsets = null;
	}
	
	/**
	 * Stores the arrays by reference. The animation table gets one entry per tile in the tile
	 * image; a 400x80 image gives 10*2 = 20 entries. Animation slots restart from zero, so
	 * setTileAnim must be called again after this.
	 */
	public void setMap(int a_mapWidth, int a_mapHeight, byte[] a_map, Image a_tiles)
	{
		mMapWidth = a_mapWidth;
		mMapHeight = a_mapHeight;
		mMap = a_map;
		mTiles = a_tiles;
		mTileAnimation = new byte[(mTiles.getWidth()/TILE_WIDTH)*(mTiles.getHeight()/TILE_HEIGHT)];
		mNumAnimatedTiles = 0;
		mReDrawMap = true;
	}
	
	/**
	 * Unlike setMap, this only sets the size and forces a full repaint; the tile arrays come from
	 * setTilesBackground and setTilesForeground.
	 */
	public void setMapSize(int a_mapWidth, int a_mapHeight)
	{
		mMapWidth = a_mapWidth;
		mMapHeight = a_mapHeight;
		mReDrawMap = true;
		
		// The glitter arrays are created only on the first call, sized width*height at that
		// moment; later calls keep them.
		if (mEffectGlittersTimer == null) 
		{
			mEffectGlittersTimer = new int[mMapWidth*mMapHeight];
			mEffectGlittersTypeAndPosition = new int[mMapWidth*mMapHeight];
		}
	}
	
	public void setScrollingOffsets(int a_scrollingOffsetX, int a_scrollingOffsetY)
	{
		mScrollingOffsetX = a_scrollingOffsetX;
		mScrollingOffsetY = a_scrollingOffsetY;
		
		// Only the vertical offset is clamped to the map.
		if (mScrollingOffsetY < 0) 
		{
			mScrollingOffsetY = 0;
		} else if (mScrollingOffsetY + mWindowHeight > mMapHeight*TILE_HEIGHT) 
		{
			// Example: a 20-tile map is 800 pixels high, so with a 320-pixel window Y stops at
			// 480. If the map is shorter than the window, this branch gives a negative Y, which
			// getTopTileYToShow treats as 0.
			mScrollingOffsetY = mMapHeight*TILE_HEIGHT - mWindowHeight;
		}
	}
	
	public int getScrollingOffsetX()
	{
		return mScrollingOffsetX;
	}
	
	public int getScrollingOffsetY()
	{
		return mScrollingOffsetY;
	}
	
	public int getLevelWidth()
	{
		return mMapWidth;
	}
	
	public int getLevelHeight()
	{
		return mMapHeight;
	}
	
	public int getLevelMapLength()
	{
		return mMapWidth * mMapHeight;
	}
	
	/**
	 * Map column of the left edge of the view; an offset of 130 gives column 3, and a negative
	 * offset gives 0.
	 */
	public int getTopTileXToShow()
	{
		if (mScrollingOffsetX < 0)
			return 0;
		
		return mScrollingOffsetX/TILE_WIDTH;
	}
	
	public int getTopTileYToShow()
	{
		if (mScrollingOffsetY < 0)
			return 0;
		
		return mScrollingOffsetY/TILE_HEIGHT;
	}
	
	/**
	 * Writes the byte map, and repaints the cell at once only if it lies inside the area the back
	 * buffer currently holds; cells outside are painted when scrolling reaches them. Painting
	 * expects a non-null background Tile for the cell.
	 */
	public void setTile(int a_xPos, int a_yPos, byte a_tileIndex)
	{
		if(a_xPos < 0 || a_xPos >= mMapWidth || a_yPos < 0 || a_yPos >= mMapHeight)
			return;
		
		// Writing the same value again is skipped, so no needless repaint is made.
		if (getTile(a_xPos, a_yPos) == a_tileIndex)
		{
			return;
		}
		
		mMap[mMapWidth*a_yPos + a_xPos] = a_tileIndex;
		
		// The check uses mMapXPos and mMapYPos from the last draw, so it matches the buffer's
		// contents and not the newest scroll offsets.
		if (a_xPos < mMapXPos || a_xPos >= mMapXPos+mBackBufferWidth || a_yPos < mMapYPos || a_yPos >= mMapYPos+mBackBufferHeight)
			return;
				
		// Both tile arrays are indexed by map cell, so the cell's own art is painted.
		int tile = mMapWidth*a_yPos + a_xPos;
		
		// Example: with a buffer 7 tiles wide, map column 15 goes to buffer column 15 % 7 = 1,
		// which is pixel 40.
		int x = (a_xPos % mBackBufferWidth)*TILE_WIDTH;
		int y = (a_yPos % mBackBufferHeight)*TILE_HEIGHT;

		Graphics g = mBackBuffer.getGraphics();

	    g.drawImage(mLevelFactoryTilesBackground[tile].getImage(), x, y, Graphics.TOP | Graphics.LEFT);
	    if (mLevelFactoryTilesForeground[tile] != null) {
	        g.drawImage(mLevelFactoryTilesForeground[tile].getImage(), x, y, Graphics.TOP | Graphics.LEFT);
	    }
	}
	
	/**
	 * Redraws a single map tile into the back buffer.
	 * @param a_xPos
	 * @param a_yPos
	 */
	public void redrawTile(int a_xPos, int a_yPos){
	    // Does nothing until GameEngine.smLoadingOver is set, so cells can change during loading
	    // without painting a half-built map.
	    if (!GameEngine.smLoadingOver) {
	        return ;
	    }

		// Going out of limits?
		if (a_xPos < 0 || a_xPos >= mMapWidth || a_yPos < 0 || a_yPos >= mMapHeight){
			return;
		}
		
		// Out of backBuffer?
		if (a_xPos < mMapXPos || a_xPos >= mMapXPos+mBackBufferWidth || a_yPos < mMapYPos || a_yPos >= mMapYPos+mBackBufferHeight) {
			return;
		}
		
		/*
		 * The following blit restores the tile and repairs the fog of war.
		 */
		
		int x = (a_xPos % mBackBufferWidth)*TILE_WIDTH;
		int y = (a_yPos % mBackBufferHeight)*TILE_HEIGHT;

		Items items = Items.getInstance();
		
		int idx = (mMapWidth*a_yPos) + a_xPos;
		
		Graphics g = mBackBuffer.getGraphics();
		
		// Redraw only tiles below the surface rows.
		if (idx < mMapWidth * BACKGROUND_HEIGHT) {
			return;
		}

		// Fully hidden cells skip tiles and items, but the fog tile below is always drawn, so a
		// hidden cell shows only fog.
		if (!mFogOfWar.isTileFullyHidden(idx)) {
			int animatedTileIndex = getAnimatedTileIndex(idx);
			// Animated indices 0..2 replace the background layer and 3 and up replace the
			// foreground layer. The tile's own timer picks the frame.
			boolean isTileAnimatedBackground = (animatedTileIndex >= 0
			        && animatedTileIndex < ANIMATED_TILES_INDEX_LAVA);
			boolean isTileAnimatedForeground = (animatedTileIndex >= ANIMATED_TILES_INDEX_LAVA);
			
			// For an animated cell the shared sprite is drawn at that cell's own timer value
			// instead of the static background image.
			if (isTileAnimatedBackground) {
				mAnimatedTiles[animatedTileIndex].draw(g, x, y, mAnimatedTilesTimer[idx]);
			} else if (mLevelFactoryTilesBackground[idx] != null) {
				Image backgroundImage = mLevelFactoryTilesBackground[idx].getImage();
				g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
			if (isTileAnimatedForeground) {
				mAnimatedTiles[animatedTileIndex].draw(g, x, y, mAnimatedTilesTimer[idx]);
			} else if (mLevelFactoryTilesForeground[idx] != null) {
				Image foregroundImage = mLevelFactoryTilesForeground[idx].getImage();
				if (foregroundImage != null) {
					g.drawImage(foregroundImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			items.drawItem(g, idx, x, y);
		}
		// Fog is painted last so it covers tiles and items at cell (x, y).
		mFogOfWar.drawFogTile(g, idx, x, y);
	}	
	/**
	 * The & 0xFF reads the signed byte as 0 to 255; a stored -56 reads as 200. There is no range
	 * check, so x and y must lie on the map.
	 */
	public int getTile(int a_xPos, int a_yPos)
	{
		return (mMap[mMapWidth * a_yPos + a_xPos] & 0xFF);
	}
	
	/**
	 * The call order matters: sprites and timers advance first, then the dynamite step, which can
	 * change tiles and set mReDrawMap before the next drawMap.
	 */
	public void logicUpdate(int a_deltaTime, ParticleSystem particles, Creatures monsters)
	{
	    // Of the surface sprites, only the shop sprite is advanced; the other five are drawn
	    // without a logic update.
	    mShopAndGrass[GRASS_SHOP].logicUpdate(a_deltaTime);

		if (USE_ANIMATED_TILES)
		{
			updateTileAnimations(a_deltaTime);
		}
		
		updateEffectGlittering(a_deltaTime);

		mBackgroundBack.logicUpdate(a_deltaTime);
		mBackgroundBackMiddle.logicUpdate(a_deltaTime);
		mBackgroundFront.logicUpdate(a_deltaTime);
		mFogOfWar.logicUpdate(a_deltaTime);
				
		// Fixed point value with 14 fractional bits.
		mbackgroundBackScrollingFPX += ((a_deltaTime) * 100);

		// Example: a delta of 50 adds 5000, about 0.3 pixel. Once the whole-pixel part is above
		// the layer width, one layer width is taken off, so the drift stays in range while the
		// fraction is kept.
		while((mbackgroundBackScrollingFPX>>14) > mBackgroundBack.getWidth()) {
			mbackgroundBackScrollingFPX -= (mBackgroundBack.getWidth() << 14);
		}
		
		mTileTopLight.logicUpdate(a_deltaTime);
		
		// A blast keeps stepping while its power is above 1. Each step calls dynamiteExplode with
		// power 0, which lowers the power by one and moves each active arm one cell.
		if (mDynamitePower > 1) 
		{
			mDynamiteTimer += a_deltaTime;
			if (mDynamiteTimer >= DYNAMITE_TIME_BETWEEN_EXPLOSIONS) 
			{
				// The timer restarts at 0 rather than keeping the overshoot, so steps come no
				// faster than the set delay.
				mDynamiteTimer = 0;
				dynamiteExplode(0, 0, 0, 0, particles, monsters);
			}
		}
	}
	
	/**
	 * Layers are drawn in order: the buffered map and sky, then the fading fog, fog glitters and
	 * the lights on the first underground row.
	 */
	public void drawMap(Graphics a_g, int a_gX, int a_gY)
	{
		drawScrollingMap(a_g, a_gX, a_gY, mWindowWidth, mWindowHeight,mScrollingOffsetX, mScrollingOffsetY);
		mFogOfWar.disappearingFogDraw(a_g, a_gX, a_gY);	
		mFogOfWar.drawGlitterings(a_g);
		drawLightsOnTopRow(a_g);
	}
	
	/**
	 * Draws a light sprite on row BACKGROUND_HEIGHT over each visible, non-solid cell, such as an
	 * open tunnel entrance under the surface.
	 */
	public void drawLightsOnTopRow(Graphics a_g) 
	{
		// Once the view's top row is below BACKGROUND_HEIGHT, the lit row is off screen.
		if (getTopTileYToShow() > BACKGROUND_HEIGHT)
			return;
		
		int fromx = getTopTileXToShow();
		// One extra column covers a partly visible tile on the right, and the result is clamped to
		// the map width.
		int tox = Math.min(getLevelWidth(), fromx+Toolkit.getScreenWidth()/TILE_WIDTH + 1);
		
		int idx = getLevelWidth() * BACKGROUND_HEIGHT + fromx;
		for (int x = fromx; x < tox; x++, idx++) 
		{
			if (mFogOfWar.isTileFullyHidden(idx))
				continue;
			
			if (isSolidTile(idx))
			    continue;
			
			mTileTopLight.draw(a_g, (x*TILE_WIDTH) - mScrollingOffsetX, (BACKGROUND_HEIGHT*TILE_HEIGHT)-mScrollingOffsetY);
		}
	}
	
	/**
	 * Brings the back buffer up to date with the scroll position, blits it to the screen as four
	 * tiles of a wrapped image, then draws glitters and, when the surface is in view, the parallax
	 * sky, the shop and grass sprites and surface items.
	 */
	private void drawScrollingMap(Graphics a_g, int a_gX, int a_gY, int a_gWidth, int a_gHeight, int a_xPos, int a_yPos)
	{
		int mx, my, aw1, aw2, ah1, ah2, dx, dy;
		
		mx = a_xPos / TILE_WIDTH;
		my = a_yPos / TILE_HEIGHT;

		// Number of tile steps between the cell wanted at the top-left and the one the buffer now
		// holds there.
		dx = mx - mMapXPos;
		dy = my - mMapYPos;
		
		if (mReDrawMap == false) 
		{
			// Moves the buffer origin one tile per pass on each axis, diagonally when both differ,
			// and paints only the column or row now entering. Example: buffer width 7, origin
			// column 10 and target 12: the first pass paints map column 17 into buffer column 17 %
			// 7 = 3.
			while(dx != 0 || dy != 0) 
			{
				mx = mMapXPos;
				my = mMapYPos;
				
				if (dx > 0) 
				{
					mx++;
				} else if (dx < 0) 
				{
					mx--;
				}
				
				if (dy > 0) 
				{
					my++;
				} else if (dy < 0) 
				{
					my--;
				}
				
				int ax, ay, aw, ah, px, py;
				
				// Scrolling right: the new column is mMapXPos + mBackBufferWidth. Passing (mx - 1)
				// places it in the buffer column just freed by the old left column, since both are
				// equal modulo the buffer width.
				if (dx > 0) 
				{
					dx--;
					
					ax = mMapXPos + mBackBufferWidth;
					ay = my;
					aw = mx - mMapXPos;
					ah = mMapYPos + mBackBufferHeight - my;
					
					// drawTileArea only uses px / TILE_WIDTH modulo the buffer width, so px only
					// picks the buffer column where painting starts.
					px = ((mx-1) % mBackBufferWidth) * TILE_WIDTH;
					py = (my % mBackBufferHeight) * TILE_HEIGHT;
					drawTileArea(px, py, ax, ay, aw, ah);
				} else if (dx < 0) 
				{
					dx++;
					
					ax = mx;
					ay = my;
					aw = mMapXPos - mx;
					ah = mMapYPos + mBackBufferHeight - my;
					
					px = (mx % mBackBufferWidth) * TILE_WIDTH;
					py = (my % mBackBufferHeight) * TILE_HEIGHT;
					drawTileArea(px, py, ax, ay, aw, ah);
				}
				
				// Vertical steps paint a whole buffer-wide row starting at the already updated mx,
				// so a diagonal pass covers the corner cell too.
				if (dy > 0) 
				{
					dy--;
					
					ax = mx;
					ay = mMapYPos + mBackBufferHeight;
					aw = mBackBufferWidth;
					ah = my - mMapYPos;
					
					px = (mx % mBackBufferWidth) * TILE_WIDTH;
					py = ((my-1) % mBackBufferHeight) * TILE_HEIGHT;
					drawTileArea(px, py, ax, ay, aw, ah);
				} else if (dy < 0) 
				{
					dy++;
					
					ax = mx;
					ay = my;
					aw = mBackBufferWidth;
					ah = mMapYPos - my;
					
					px = (mx % mBackBufferWidth) * TILE_WIDTH;
					py = (my % mBackBufferHeight) * TILE_HEIGHT;
					drawTileArea(px, py, ax, ay, aw, ah);
				}
				
				mMapXPos = mx;
				mMapYPos = my;
			}
		} else 
		{
	        // A full repaint splits the buffer at the wrap point into four rectangles. Example:
	        // buffer width 7 and mx = 10 give aw2 = 3 and aw1 = 4, so map columns 10 to 13 land in
	        // buffer columns 3 to 6 and columns 14 to 16 in columns 0 to 2.
	        aw2 = mx % mBackBufferWidth;
	        ah2 = my % mBackBufferHeight;
	        aw1 = mBackBufferWidth - aw2;
	        ah1 = mBackBufferHeight - ah2;

	        // Only the tile position modulo the buffer size matters in drawTileArea. Subtracting
	        // aw2 tiles makes the wrapped part start at buffer column 0; here (10 - 3) % 7 = 0,
	        // which matches 14 % 7.
	        int px = mx * TILE_WIDTH;
	        int py = my * TILE_HEIGHT;
	    	drawTileArea(px, py, mx, my, aw1, ah1);
	    	drawTileArea(px, py - ah2 * TILE_HEIGHT, mx, my + ah1, aw1, ah2);
	    	drawTileArea(px - aw2 * TILE_WIDTH, py, mx + aw1, my, aw2, ah1);
	    	drawTileArea(px - aw2 * TILE_WIDTH, py - ah2 * TILE_HEIGHT, mx + aw1, my + ah1, aw2, ah2);
			
			mReDrawMap = false;
		}
		
		// Records the cell now at the buffer's top-left, which the next draw uses to find how far
		// the view moved.
		mMapXPos = mx;
		mMapYPos = my;
		
		// The buffer image is drawn four times in a 2x2 grid, shifted by the scroll position
		// modulo its pixel size, so the window is covered wherever the wrap seam falls.
		int bw = mBackBufferWidth * TILE_WIDTH;
		int bh = mBackBufferHeight * TILE_HEIGHT;
		
		// Example: bw = 280 and scroll X = 430 give bufferOffsetX = 150, so copies are drawn at x
		// = -150 and x = 130.
		int bufferOffsetX = a_xPos % bw;
		int bufferOffsetY = a_yPos % bh;
		
		int x1, y1, x2, y2;

		x1 = -bufferOffsetX;
		y1 = -bufferOffsetY;
		x2 = bw - bufferOffsetX;
		y2 = bh - bufferOffsetY;
		
		int scry = -mScrollingOffsetY;
		
		// While the surface rows are on screen, the clip starts lower so the unpainted surface
		// cells of the buffer are not shown there; the sky is drawn into that area afterwards.
		if (scry >= (-BACKGROUND_HEIGHT*getTileHeight())) {
			a_g.setClip(a_gX, a_gY + y1 + BACKGROUND_HEIGHT * getTileHeight(), a_gWidth, a_gHeight);
		} else {
			a_g.setClip(a_gX, a_gY, a_gWidth, a_gHeight);
		}
		
		Items items = Items.getInstance();
		
		a_g.drawImage(mBackBuffer, a_gX + x1, a_gY + y1, Graphics.TOP | Graphics.LEFT);
		a_g.drawImage(mBackBuffer, a_gX + x2, a_gY + y1, Graphics.TOP | Graphics.LEFT);
		a_g.drawImage(mBackBuffer, a_gX + x1, a_gY + y2, Graphics.TOP | Graphics.LEFT);
		a_g.drawImage(mBackBuffer, a_gX + x2, a_gY + y2, Graphics.TOP | Graphics.LEFT);

		// Glitters are drawn over the buffered map but under the sky and surface sprites.
		drawEffectGlittering(a_g);

		// The sky is clipped to the screen area above row BACKGROUND_HEIGHT, whose height scry +
		// BACKGROUND_HEIGHT*TILE_HEIGHT shrinks as the view scrolls down.
		if (scry>= (-BACKGROUND_HEIGHT*TILE_HEIGHT)) {
			a_g.setClip(a_gX, a_gY, a_gWidth, scry+BACKGROUND_HEIGHT*TILE_HEIGHT);
			// Parallax: the back and middle layers move at a quarter of the scroll speed and the
			// front layer at half. The back layer also drifts by mbackgroundBackScrollingFPX.
			int xpos = a_gX - mScrollingOffsetX/4;
			for (int bgX = xpos + (mbackgroundBackScrollingFPX>>14);
					bgX < Toolkit.getScreenWidth();
					bgX += mBackgroundBack.getWidth()) {
				// Layers sit at scry + 160 - scry/16 plus a_gY; with scroll Y 80 that is -80 + 160
				// + 5 = 85, so the sky moves up more slowly than the map.
				mBackgroundBack.draw(a_g, bgX, scry+BACKGROUND_HEIGHT*TILE_HEIGHT-scry/16+a_gY);
			}

			// Fills copies to the left of the drifted start, so drift never leaves a gap at the
			// left edge.
			for (int bgX = xpos + (mbackgroundBackScrollingFPX>>14);
					bgX > xpos;
					bgX -= mBackgroundBack.getWidth()) {
				mBackgroundBack.draw(a_g, bgX - mBackgroundBack.getWidth(), scry+BACKGROUND_HEIGHT*TILE_HEIGHT-scry/16+a_gY);
			}

			for (int bgX = xpos;
					bgX < Toolkit.getScreenWidth();
					bgX += mBackgroundBackMiddle.getWidth()) {
				mBackgroundBackMiddle.draw(a_g, bgX, scry+BACKGROUND_HEIGHT*TILE_HEIGHT-scry/16+a_gY);
			}
			
			xpos = a_gX - mScrollingOffsetX/2;
			for (int bgX = xpos;
					bgX < Toolkit.getScreenWidth();
					bgX += mBackgroundFront.getWidth())
				mBackgroundFront.draw(a_g, bgX, scry+BACKGROUND_HEIGHT*TILE_HEIGHT-scry/16+a_gY);
			
			// Range of visible columns, with one extra for a partly shown tile; the loops below
			// include tox itself.
			int fromx = (mScrollingOffsetX/TILE_WIDTH);
			int tox = fromx + (a_gWidth/TILE_WIDTH) + 1;

			{
				// Shop sprite pass on the grass row: each foreground tile of type 13 gets the
				// animated shop sprite. This pass scans from column 0 instead of fromx.
				int y = BACKGROUND_HEIGHT-1;
				int posy = scry+(y*TILE_HEIGHT);
				
				int posx = -mScrollingOffsetX;		
				for (int x = 0,
					idx = y*mMapWidth;
						x <= tox;
							x++, idx++, posx += TILE_WIDTH) 
				{
					Tile tile = mLevelFactoryTilesForeground[idx];
					if (tile != null) {
						if (tile.getType() == 13)
							mShopAndGrass[GRASS_SHOP].draw(a_g, a_gX + posx,  a_gY + posy);
					}
				}
			}
			
			// Grass pass on the same row, over the visible columns only, with surface items drawn
			// on top of each cell.
			int y = BACKGROUND_HEIGHT-1;
			int posy = scry+(y*TILE_HEIGHT);
			int posx = fromx * TILE_WIDTH - mScrollingOffsetX;
						
			for (int x = fromx,
				idx = y*mMapWidth + fromx;
					x <= tox;
						x++, idx++, posx += TILE_WIDTH) 
			{
				Tile tile = mLevelFactoryTilesBackground[idx];
				if (tile != null) {					
					// Background types 19 to 24 map to mShopAndGrass entries 0 to 5; type 21 gives
					// entry 2, GRASS_MIDDLE. Other types draw no surface sprite.
					int type = tile.getType() - 19;
					if (type >= 0 && type < mShopAndGrass.length)
						mShopAndGrass[type].draw(a_g, a_gX + posx, a_gY + posy);
				}
				
				items.drawItem(a_g, idx, a_gX + posx, a_gY + posy);
			}
			
			// Restores the full window clip that was narrowed for the sky.
			a_g.setClip(a_gX, a_gY, a_gWidth, a_gHeight);
		}
	}
	
	/**
	 * Paints a rectangle of map cells into the back buffer. a_xPos and a_yPos are pixel positions
	 * whose tile index, taken modulo the buffer size, gives the buffer cell of the first map cell.
	 * The map rectangle is clamped to the map, so callers may pass areas that run past an edge.
	 */
	private void drawTileArea(int a_xPos, int a_yPos, int a_mX, int a_mY, int a_mWidth, int a_mHeight)
	{
		int sx, idx;
		
		int startTileX = a_xPos / TILE_WIDTH;
		int sy = a_yPos / TILE_HEIGHT;
		
		// Clamping only moves the map start. The buffer start is not shifted with it, so it stays
		// right for the wrapped areas the callers pass.
		if (a_mX < 0) 
		{
			a_mX = 0;
		}
		
		if (a_mY < 0) 
		{
			a_mY = 0;
		}
		
		if (a_mX + a_mWidth > mMapWidth) 
		{
			a_mWidth = mMapWidth - a_mX;
		}
		
		if (a_mY + a_mHeight > mMapHeight) 
		{
			a_mHeight = mMapHeight - a_mY;
		}
		
		// Index of the first cell in the current map row; it grows by one map width per buffer
		// row.
		int mapBase = a_mX + (mMapWidth * a_mY);
		
		Items items = Items.getInstance();
		Graphics g = mBackBuffer.getGraphics();
		
		for(int j = 0; j < a_mHeight; j++,sy++,mapBase+=mMapWidth)
		{
	        sx = startTileX;
	        idx = mapBase;
			for(int k = 0; k < a_mWidth; k++,idx++,sx++)
			{
				// Wrapping with % lets a rectangle cross the buffer's right or bottom edge and
				// continue at column or row 0.
				int x = ((sx % mBackBufferWidth)*TILE_WIDTH);
				int y = ((sy % mBackBufferHeight)*TILE_HEIGHT);

				// Redraw only tiles below the surface rows.
				if (idx < mMapWidth * BACKGROUND_HEIGHT) {
					continue;
				}

				// Same per-cell order as redrawTile: animated or static background, animated or
				// static foreground, then items, all only for cells not fully hidden, and the fog
				// tile always last.
				if (!mFogOfWar.isTileFullyHidden(idx)) {
					int animatedTileIndex = getAnimatedTileIndex(idx);
					boolean isTileAnimatedBackground = (animatedTileIndex >= 0 && animatedTileIndex < ANIMATED_TILES_INDEX_LAVA);
					boolean isTileAnimatedForeground = (animatedTileIndex >= ANIMATED_TILES_INDEX_LAVA);
					
					if (isTileAnimatedBackground) {
						mAnimatedTiles[animatedTileIndex].draw(g, x, y, mAnimatedTilesTimer[idx]);
					} else if (mLevelFactoryTilesBackground[idx] != null) {
						Image backgroundImage = mLevelFactoryTilesBackground[idx].getImage();
						g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
					}
					if (isTileAnimatedForeground) {
						mAnimatedTiles[animatedTileIndex].draw(g, x, y, mAnimatedTilesTimer[idx]);
					} else if (mLevelFactoryTilesForeground[idx] != null) {
						Image foregroundImage = mLevelFactoryTilesForeground[idx].getImage();
						if (foregroundImage != null) {
							g.drawImage(foregroundImage, x, y, Graphics.TOP | Graphics.LEFT);
						}
					}
					
					items.drawItem(g, idx, x, y);
				}
				mFogOfWar.drawFogTile(g, idx, x, y);
			}
		}
	}

	/**
	 * Rescans every cell of the map and gives glittering types a fresh random timer and position,
	 * or -1 for cells that do not glitter. Calling it after a tile changes also stops the glitter
	 * of a cell that lost its gold or ice.
	 */
	public void setEffectGlittering(int index) 
	{
		for (int i = 0; i < mMapHeight*mMapWidth; i++) 
		{
			int tileType = getTileType(i);
			// Types 31 to 38 get the diamond glitter, 39 and 40 the gold glitter, and 54 and 55
			// the ice glitter.
			boolean isIce = (tileType == 54 || tileType == 55);
			
			int type = -1;
			if (tileType == 31 ||
					tileType == 32 ||
					tileType == 33 ||
					tileType == 34 ||
					tileType == 35 ||
					tileType == 38 ||
					tileType == 36 ||
					tileType == 37) {
				type = EFFECT_TYPE_DIAMOND;
			} else if (tileType == 39 || tileType == 40) {
				type = EFFECT_TYPE_GOLD;
			} else if (isIce) 
			{
				type = EFFECT_TYPE_ICE;
			}
			
			if (type > -1) 
			{
				mEffectGlittersTimer[i] = (Utils.getRandom()%5000)-2500;
				// Both offsets use TILE_HEIGHT, so on these square tiles each stays within 0 to 39
				// inside the cell, given a non-negative random value.
				mEffectGlittersTypeAndPosition[i] = (type * 10000) + ((Utils.getRandom()%TILE_HEIGHT)*100) + (Utils.getRandom()%TILE_HEIGHT);
			} else 
			{
				mEffectGlittersTypeAndPosition[i] = -1;
			}
		}
	}
	
	/**
	 * Advances every active glitter timer, including off-screen ones. When a timer runs past its
	 * sprite's animation length, the cell gets a new random wait and position but keeps its type.
	 */
	private void updateEffectGlittering(int a_deltaTime) 
	{
		int type;
		for (int i = 0; i < mEffectGlittersTimer.length; i++) 
		{
			if (mEffectGlittersTypeAndPosition[i] > -1)
			{
				mEffectGlittersTimer[i] += a_deltaTime;
				// A negative timer is still waiting: a timer of -300 with a delta of 50 becomes
				// -250 and stays hidden.
				if (mEffectGlittersTimer[i] > 0) 
				{
					type = mEffectGlittersTypeAndPosition[i]/10000;
					// The type is the packed value divided by 10000, so 21705 gives 2, which is
					// diamond.
					if ((type == EFFECT_TYPE_GOLD && mEffectGlittersTimer[i] > mGlitterGold.getAnimationLength())
							|| (type == EFFECT_TYPE_DIAMOND &&  mEffectGlittersTimer[i] > mGlitterDiamond.getAnimationLength())
							|| (type == EFFECT_TYPE_ICE &&  mEffectGlittersTimer[i] > mGlitterIce.getAnimationLength())) 
					{
						mEffectGlittersTimer[i] = (Utils.getRandom()%5000)-2500;
						mEffectGlittersTypeAndPosition[i] = (type * 10000) + ((Utils.getRandom()%TILE_HEIGHT)*100) + (Utils.getRandom()%TILE_HEIGHT);
					} 
				}
			}
		}
	}

	/**
	 * Draws the glitters of revealed cells in view. Each sprite is set to the cell's timer before
	 * drawing, since one sprite per type serves every cell.
	 */
	private void drawEffectGlittering(Graphics a_g) 
	{
		int fromx = getTopTileXToShow();
		int fromy = getTopTileYToShow();

		// Uses the full screen size rather than the window size, plus one tile, clamped to the
		// map.
		int tox = Math.min(getLevelWidth(), fromx + Toolkit.getScreenWidth()/getTileWidth() + 1);
		int toy = Math.min(getLevelHeight(), fromy + Toolkit.getScreenHeight()/getTileHeight() + 1);

		int tileX;
		int tileY;
		int tileType;
		int value;
		for (int y = fromy; y < toy; y++) 
		{
			for (int x = fromx; x < tox; x++) 
			{
				int index = (y*mMapWidth) + x;
				// A packed value above 0 means the cell glitters, and a timer of 0 or more means
				// its wait is over.
				if (isVisibleTile(index) && mEffectGlittersTypeAndPosition[index] > 0 && mEffectGlittersTimer[index] >= 0)
				{
					value = mEffectGlittersTypeAndPosition[index];
					
					// Unpacks by division and remainders: 21705 gives type 2, then 1705 gives x
					// offset 17, then y offset 5.
					tileType = value/10000;
					value -= tileType*10000;
					tileX = value/100;
					value -= tileX*100;
					tileY = value;
					
					if (tileType == EFFECT_TYPE_GOLD) 
					{
						mGlitterGold.setElapsedTime(mEffectGlittersTimer[index]);
						mGlitterGold.draw(a_g, ((x * TILE_WIDTH) - getScrollingOffsetX()) + tileX, ((y * TILE_HEIGHT) - getScrollingOffsetY()) + tileY);
					} else if (tileType == EFFECT_TYPE_DIAMOND) 
					{
						mGlitterDiamond.setElapsedTime(mEffectGlittersTimer[index]);
						mGlitterDiamond.draw(a_g, ((x * TILE_WIDTH) - getScrollingOffsetX()) + tileX, ((y * TILE_HEIGHT) - getScrollingOffsetY()) + tileY);
					} else if (tileType == EFFECT_TYPE_ICE) 
					{
						mGlitterIce.setElapsedTime(mEffectGlittersTimer[index]);
						mGlitterIce.draw(a_g, ((x * TILE_WIDTH) - getScrollingOffsetX()) + tileX, ((y * TILE_HEIGHT) - getScrollingOffsetY()) + tileY);
					}
				}
			}
		}
	}
	
	/**
	 * Registers a frame animation for one tile of the tile image in the next free slot. More than
	 * MAX_ANIMATED_TILES calls after setMap would run past the slot arrays.
	 */
	public void setTileAnim(byte a_tileIndex, byte[] a_tileFrames, int[] a_frameTimes)
	{
		// The slot is stored 1-based so that 0 in mTileAnimation can mean "not animated"; & 0xFF
		// reads the tile index as unsigned.
		mTileAnimation[a_tileIndex & 0xFF] = (byte)(mNumAnimatedTiles+1);
		
		mTileFrames[mNumAnimatedTiles] = a_tileFrames;
		mTileFrameTimes[mNumAnimatedTiles] = a_frameTimes;
		mTileCurrentFrame[mNumAnimatedTiles] = 0;
		mTileAnimationTime[mNumAnimatedTiles] = 0;
		
		mNumAnimatedTiles++;
	}

	/**
	 * Visits only the cells the back buffer holds, clamped to the map. For each animated cell it
	 * advances that cell's timer and repaints the cell into the buffer, so animation shows without
	 * a full repaint.
	 */
	public void updateTileAnimations(int a_deltaTime)
	{
		Items items = Items.getInstance();
		Graphics g = mBackBuffer.getGraphics();

		// Exclusive end of the scan, limited to the map so a buffer near the right or bottom edge
		// reads no cells past it.
		int mw = mMapXPos+mBackBufferWidth;
		int mh = mMapYPos+mBackBufferHeight;
		
		if (mw > mMapWidth) {
			mw = mMapWidth;
		}
		
		if (mh > mMapHeight) {
			mh = mMapHeight;
		}
		
		for(int tileY = mMapYPos; tileY < mh; tileY++)
		{
			int lineBase = tileY*mMapWidth;
			for(int tileX = mMapXPos; tileX < mw; tileX++)
			{
				int idx = lineBase + tileX;
				int animatedTileIndex = getAnimatedTileIndex(idx);
				if (animatedTileIndex >= 0)
				{
					// Loads the cell's own elapsed time into the shared sprite before the cell's
					// timer moves on.
					mAnimatedTiles[animatedTileIndex].setAnimationFrame(0);
					mAnimatedTiles[animatedTileIndex].logicUpdate(mAnimatedTilesTimer[idx]);
					// The timer wraps by the animation length; 900 plus 150 with a length of 1000
					// gives 50.
					mAnimatedTilesTimer[idx] = (mAnimatedTilesTimer[idx] + a_deltaTime) % mAnimatedTiles[animatedTileIndex].getAnimationLength();
					mAnimatedTiles[animatedTileIndex].doWeGoToNextFrameIfWeAddTime(a_deltaTime);
				} else 
				{
					continue;
				}
				
				int x = ((tileX % mBackBufferWidth)*TILE_WIDTH);
				int y = ((tileY % mBackBufferHeight)*TILE_HEIGHT);

				// The repaint follows the drawTileArea order, but it runs for surface rows too,
				// because this loop has no surface-row skip.
				if (!mFogOfWar.isTileFullyHidden(idx)) {
					boolean isTileAnimatedBackground = (animatedTileIndex < ANIMATED_TILES_INDEX_LAVA);
					boolean isTileAnimatedForeground =(animatedTileIndex >= ANIMATED_TILES_INDEX_LAVA );
					
					if (isTileAnimatedBackground) {
						mAnimatedTiles[animatedTileIndex].draw(g, x, y, mAnimatedTilesTimer[idx]);
					} else if (mLevelFactoryTilesBackground[idx] != null) {
						Image backgroundImage = mLevelFactoryTilesBackground[idx].getImage();
						g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
					}
					
					if (isTileAnimatedForeground) {
						mAnimatedTiles[animatedTileIndex].draw(g, x, y, mAnimatedTilesTimer[idx]);
					} else if (mLevelFactoryTilesForeground[idx] != null) {
						Image foregroundImage = mLevelFactoryTilesForeground[idx].getImage();
						if (foregroundImage != null) {
							g.drawImage(foregroundImage, x, y, Graphics.TOP | Graphics.LEFT);
						}
					}
					
					items.drawItem(g, idx, x, y);
				}

				mFogOfWar.drawFogTile(g, idx, x, y);
			}
		}
	}

	/**
	 * Maps a cell to its animated sprite index, or -1. The background is checked first, so shop
	 * interior types 26 to 28 win over any foreground.
	 */
	public int getAnimatedTileIndex(int index) 
	{
		if (index < 0) 
		{
			return -1;
		}
		
		// The comments on each branch name the shop part, matching the index constants.
		if (mLevelFactoryTilesBackground[index] != null) 
		{
			int tileLogic = mLevelFactoryTilesBackground[index].getType();
			if(tileLogic == 26) { // inside shop, left part
				return ANIMATED_TILES_INDEX_UNDERGROUND_SHOP_LEFT;
			} else if(tileLogic == 27) { // inside shop, middle part
				return ANIMATED_TILES_INDEX_UNDERGROUND_SHOP_MIDDLE;
			} else if(tileLogic == 28) { // inside shop, right part
				return ANIMATED_TILES_INDEX_UNDERGROUND_SHOP_RIGHT;
			}
		}
		
		// Foreground types map to the other animated kinds; any type not listed is static.
		if (mLevelFactoryTilesForeground[index] != null) 
		{
			int tileLogic = mLevelFactoryTilesForeground[index].getType();
			if(tileLogic == 54){
				return ANIMATED_TILES_INDEX_ICE;
			}else if(tileLogic == 51){
				return ANIMATED_TILES_INDEX_LAVA;
			}else if(tileLogic == 7){
				return ANIMATED_TILES_INDEX_LAMP;
			}else if(tileLogic == 24) {
				return ANIMATED_TILES_INDEX_GAS;
			}else if(tileLogic == 25) {
				return ANIMATED_TILES_INDEX_GAS_SPREAD;
			}else if(tileLogic == 52) {
				return ANIMATED_TILES_INDEX_LAVA_SPREAD;
			}else if(tileLogic == 53) {
				return ANIMATED_TILES_INDEX_LAVA_HARDEN;
			}else if(tileLogic == 49){
				return ANIMATED_TILES_INDEX_ARTEFACT;
			}else if(tileLogic == 48){
				return ANIMATED_TILES_INDEX_PANDORA;
			}
		}
		return -1;
	}
		
	public int getTileWidth()
	{
		return TILE_WIDTH;
	}
	
	public int getTileHeight()
	{
		return TILE_HEIGHT;
	}
	
	public int getWidthInPixels()
	{
		return mMapWidth * getTileWidth();
	}
	public int getHeightInPixels()
	{
		return mMapHeight * getTileHeight();
	}
	
	/**
	 * Stores the array by reference; replaceTile and the dig and blast code then change it in
	 * place.
	 */
	public void setTilesBackground(Tile[] a_tiles){
		mLevelFactoryTilesBackground=a_tiles;
	}	
	
	public void setTilesForeground(Tile[] a_tiles){
		mLevelFactoryTilesForeground=a_tiles;
	}	
	
	/**
	 * Finishes level setup. Order matters: tunnels and ladders are fixed first with hotUpdate off,
	 * then the fog is built from the final tiles, then per-cell timers are created and dynamite,
	 * event and depth state are reset.
	 */
	public void endCreation(ObjectLinkFogofwar[] a_infos, int a_playerIndex, int a_offsetX)
	{
		// Uses replaceTile with hotUpdate false, so the fog is not touched before mFogOfWar.create
		// builds it.
		checkLaddersAndTunnels();
		mFogOfWar.create(this, a_infos, a_playerIndex, a_offsetX);
		// Needed before the first logicUpdate, which indexes it for every animated cell.
		mAnimatedTilesTimer = new int[getLevelWidth() * getLevelHeight()];
		mDynamitePower = -1;
		mDiggedTileEvent = -1;
		mMineDepth = 0;
	}
	
	/**
	 * Hides a rectangle of cells given in tiles, skipping cells off the map; x = -2 with width 5
	 * hides columns 0 to 2. A full repaint follows so the fog shows.
	 */
	public void hideFogOfWarArea(int a_tileX, int a_tileY, int a_widthInTiles, int a_heightInTiles)
	{
		for (int yIndex = a_tileY; yIndex < a_tileY + a_heightInTiles; yIndex++) 
		{
			if (yIndex >= 0 && yIndex < getLevelHeight()) 
			{
				for (int xIndex = a_tileX; xIndex < a_tileX + a_widthInTiles; xIndex++) 
				{
					if (xIndex >= 0 && xIndex < getLevelWidth()) 
					{
						mFogOfWar.hideTile(getLevelWidth() * yIndex + xIndex);
					}
				}
			}
		}
		mReDrawMap = true;
	}
	
	public void revealFogOfWarArea(int a_tileX, int a_tileY, int a_widthInTiles, int a_heightInTiles)
	{
		for (int yIndex = a_tileY; yIndex < a_tileY + a_heightInTiles; yIndex++) 
		{
			if (yIndex >= 0 && yIndex < getLevelHeight()) 
			{
				for (int xIndex = a_tileX; xIndex < a_tileX + a_widthInTiles; xIndex++) 
				{
					if (xIndex >= 0 && xIndex < getLevelWidth()) 
					{
						mFogOfWar.revealTile(getLevelWidth() * yIndex + xIndex);
					}
				}
			}
		}
		mReDrawMap = true;
	}
    
    public void setTileManager(TileManager a_tileManager){
    	mTileManager=a_tileManager;
    }
    
	/**
	 * Same as the five-argument form with fog updates and dig events both on.
	 */
	public void replaceTile(int tileIndex, int newBackgroundTile, int newForegroundTile) {
		replaceTile(tileIndex, newBackgroundTile, newForegroundTile, true, true);
	}
	
    /**
     * Puts tiles of the given types into a cell's background and foreground. Types are looked up
     * in the tile manager's sets, and a layer whose type is not found stays as it was. A full
     * repaint is flagged even if nothing changes.
     */
    public void replaceTile(int tileIndex, int newBackgroundTile, int newForegroundTile, boolean hotUpdate, boolean addTileEvent) {
    	mReDrawMap = true;
    	
        // Clearing happens before the shop check below, so shop cells can still lose their
        // foreground. If addTileEvent is set, removing a type 48, 49 or 50 records event 7, 8 or 9
        // for getNextDiggedTileEvent.
        if (newForegroundTile == SET_TO_NULL) {
            if (addTileEvent && mLevelFactoryTilesForeground[tileIndex] != null) {
                if (mLevelFactoryTilesForeground[tileIndex].getType() == 48)
                    mDiggedTileEvent = 7;
                else if (mLevelFactoryTilesForeground[tileIndex].getType() == 49)
                    mDiggedTileEvent = 8;
                else if (mLevelFactoryTilesForeground[tileIndex].getType() == 50)
                    mDiggedTileEvent = 9;
            }

            mLevelFactoryTilesForeground[tileIndex] = null;
            newForegroundTile = DONT_REPLACE;
        }
        
        // Tiles inside a shop are never replaced.
    	if( mLevelFactoryTilesBackground[tileIndex] != null
    	        && ( mLevelFactoryTilesBackground[tileIndex].getType() == 26
    	        || mLevelFactoryTilesBackground[tileIndex].getType() == 27
                || mLevelFactoryTilesBackground[tileIndex].getType() == 28)) {
    		return;
    	}

    	// Sets and their tiles are searched from last to first. When several tiles share a type,
    	// the one found first in that reverse order is used.
    	for(int i = mTileManager.getNumberOfTileSets() - 1; i >= 0; i--) {
	    	TileSet set = mTileManager.getTileSet(i);
	    	
	    	for(int ii = set.size() - 1; ii >= 0; ii--) {
		    	Tile tile = set.getTile(ii);
		    	
		    	if(tile != null) {
		    		// A background match updates the fog shape when hotUpdate is set, since the
		    		// fog's outline depends on the cell's tile.
		    		if(newBackgroundTile != DONT_REPLACE && tile.getType() == newBackgroundTile){
		    			mLevelFactoryTilesBackground[tileIndex] = tile;
		    			
		    			if (hotUpdate) {
		    				mFogOfWar.updateFogShape(tileIndex, this);
		    			}
		    			
		    			newBackgroundTile = DONT_REPLACE;
		    		}

		    		// A foreground match also needs an image; the fog is updated only if the cell
		    		// can be seen.
		    		if(newForegroundTile != DONT_REPLACE && tile.getType() == newForegroundTile && tile.getImage() != null){
		    			mLevelFactoryTilesForeground[tileIndex] = tile;
		    			
		    			if (hotUpdate && mFogOfWar.canWeSeeThisTile(tileIndex)) {
		    				mFogOfWar.updateFogShape(tileIndex, this);
		    			}

		    			newForegroundTile = DONT_REPLACE;
	    			}
		    	}
	    	}
	    	
	    	// Stops once both layers have been placed or were not requested.
	    	if(newBackgroundTile == DONT_REPLACE && newForegroundTile == DONT_REPLACE) {
	    	    break;
	    	}
    	}
    }
    
	/**
	 * Splits a map index into x and y; index 65 on a 30-wide map is (5, 2).
	 */
	public boolean isSolidTile(int idx){
		int x = idx % getLevelWidth();
		int y = idx / getLevelWidth();
		
		return isSolidTile(x, y);
	}
	
	/**
	 * Types above 29 count as solid. Columns off the map and rows at or past the bottom count as
	 * open, so edge checks need no extra tests.
	 */
	public boolean isSolidTile(int x, int y){
		if(x<0||x>=getLevelWidth()||y>=getLevelHeight()){
			return false;
		}
		
		int tileLogic = getTileType(x, y);
		
		return (tileLogic > 29);
	}
	
	public boolean isSolidTileOrTopLadder(int idx){
		int x = idx % getLevelWidth();
		int y = idx / getLevelWidth();
		
		return isSolidTileOrTopLadder(x, y);
	}
	
	/**
	 * Same as isSolidTile, except type 5 also counts; type 5 is one of the types isLadder accepts.
	 */
	public boolean isSolidTileOrTopLadder(int x, int y){
		if(x<0||x>=getLevelWidth()||y>=getLevelHeight()){
			return false;
		}
		
		int tileLogic = getTileType(x, y);
		
		return (tileLogic == 5 || tileLogic > 29);
	}
	
	public boolean isInsideShopTile(int x, int y){
		int tileLogic = getTileType(x, y);
		
		return (tileLogic == 26 || tileLogic == 27 || tileLogic == 28);
	}

	/**
	 * Takes a tile type, not a position: types 12 to 14 and 26 to 28 count as shop tiles.
	 */
	public boolean isShopTile(int tileType){
		return (tileType == 12 || tileType == 13 || tileType == 14 || tileType == 26 || tileType == 27 || tileType == 28);
	}

    /**
     * Cells off the map are never tunnels, so neighbour tests at the edges need no extra checks.
     */
    public boolean isTunnelTile(int x, int y){
        if(x<0||x>=getLevelWidth()||y<0||y>=getLevelHeight()){
            return false;
        }
        
        
        int tileLogic = getTileType(x, y);
        
        // Types 0 to 9 and the shop interior types 26 to 28 count as tunnel.
        return (((tileLogic >= 0) && (tileLogic <= 9)) || (tileLogic == 26 || tileLogic == 27 || tileLogic == 28) );
    }

    /**
     * Checks if the foreground tile is a gold tile
     * @param idx
     * @return
     */
    public boolean isThereGold(int idx) {
        // A cell with no foreground holds no gold; otherwise types 31 to 38 count.
        if (mLevelFactoryTilesForeground[idx] == null)
            return false;
        return (mLevelFactoryTilesForeground[idx].getType() >= 31
                && mLevelFactoryTilesForeground[idx].getType() <= 38);
    }

    /**
     * Picks a hidden underground tile to reveal on the prospector map.
     * @param a_doWeNeedTheTileToBeGoldRelatesToRevealGold if true, a gold or diamond tile near the player is preferred
     * @param a_playerX player x tile position 
     * @param a_playerY player y tile position
     * @return the map index of the tile, -1 if none was found
     */
	public int getProspectorMapTile(boolean a_doWeNeedTheTileToBeGoldRelatesToRevealGold, int a_playerX, int a_playerY) {
	    // Chance to prefer a special tile (gold/diamond, lava or ice)
		int percentageChanceToShowSpecialVein = 42;
		// With randomizer from 0 to 99, 0 to 13 asks for gold, 14 to 27 for lava, 28 to 41 for
		// ice, and 42 or more for any hidden tile.
		int roomForChanceToChooseBetweenIceAndLava = 14;
		boolean showGoldVein = false; 
		boolean showLavaVein = false; 
		boolean showIceVein = false;
		int randomizer = Utils.getRandom()%100;
		// When gold is asked for, the roll is ignored and the search below is limited to 7 tiles
		// around the player on each axis.
		if (a_doWeNeedTheTileToBeGoldRelatesToRevealGold) {
			showGoldVein = true; 
		} else {
			if (randomizer < percentageChanceToShowSpecialVein) {
				if (randomizer < roomForChanceToChooseBetweenIceAndLava) {
					showGoldVein = true; 
				} else if (randomizer < roomForChanceToChooseBetweenIceAndLava * 2) {
					showLavaVein = true;
				} else {
					showIceVein = true;
				}
			}
		}
		
		// Collect every hidden underground tile that can be revealed
		int possibleIndexes[] = new int[mMapWidth * mMapHeight];
		int possibleIndexesAmount = 0;
		// Scans from the last index down, so the special tile returned is the one with the highest
		// index. If no special tile is found, any candidate may be picked.
		for (int i = possibleIndexes.length - 1; i >= 0; i--) 
		{
			int x = i % mMapWidth;
			int y = i / mMapWidth;
			// A candidate is underground, not yet revealed, in columns 2 to width-2, and above the
			// last two rows.
			if ((a_doWeNeedTheTileToBeGoldRelatesToRevealGold == false || (Math.abs(x - a_playerX) <= 7
			        && Math.abs(y - a_playerY) <= 7))
			        && isUnderGround(x, y) && mFogOfWar.isTileRevealed(i) == false
					&& x > 1 && x < mMapWidth - 1 && y < mMapHeight - 2) {
				
				int tileType = getTileType(i);
				if (showGoldVein)
				{
					if (tileType == 31
							|| tileType == 32
							|| tileType == 33
							|| tileType == 34
							|| tileType == 35
							|| tileType == 38
							|| tileType == 36
							|| tileType == 37
							|| tileType == 39
							|| tileType == 40) {
						return i;
					}
				} else if (showLavaVein) 
				{
					if (tileType == 51
							|| tileType == 53
							|| tileType == 58
							|| tileType == 52)
					{
						return i;
					}
				} else if (showIceVein) 
				{
					if (tileType == 54
							|| tileType == 55)
					{
						return i;
					}
				}
				
				// Every candidate is stored, so the random pick below can choose any of them,
				// special or not.
				possibleIndexes[possibleIndexesAmount] = i;
				possibleIndexesAmount++;
			}
		}
		
		if (possibleIndexesAmount > 0) 
		{
			// If gold was asked for and none is near, this still returns some hidden tile near the
			// player, or -1 if there is none.
			return possibleIndexes[Utils.getRandom()%possibleIndexesAmount];
		} else 
		{
			return -1;
		}
	}

    /**
     * Change the type of a tile when digged
     * @param tilex X of the digged tile
     * @param tiley Y of the digged tile
     */
    public void digThisTile(int tilex, int tiley, ParticleSystem a_particles) {

        // Expects the cell to be on the map; with no foreground, the background Tile must be
        // non-null.
        int idx = tilex + (tiley * mMapWidth);

        // Only the foreground is dug when the cell has one; the background changes only for cells
        // without a foreground.
        if (mLevelFactoryTilesForeground[idx] != null) {

            int tileType = mLevelFactoryTilesForeground[idx].getType();

            switch (tileType) {
                case 31:
                case 39:
                    // Types 31 and 39 are cleared directly without replaceTile, so no fog update
                    // or event happens; the full repaint flagged at the end still shows the
                    // change.
                    mLevelFactoryTilesForeground[idx] = null;
                break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    // Veins of types 32 to 38 take the type that matches the gold left in the
                    // cell, or are cleared when it is 0.
                    replaceTile(idx, DONT_REPLACE, getGoldTileTypeFromMoney(Items.getInstance().getGold(idx)));
                break;
                case 40:
                	replaceTile(idx, DONT_REPLACE, tileType - 1);
                break;
                case 41:
                    replaceTile(idx, DONT_REPLACE, SET_TO_NULL);
                    break;
                // Types 43, 42 and 41 each step down by one per dig, so a type 43 cell takes three
                // digs to clear.
                case 42:
                	replaceTile(idx, DONT_REPLACE, 41);
                    break;
                case 43:
                	replaceTile(idx, DONT_REPLACE, 42);
                    break;
                case 48:
                case 49:
                case 50:
                    replaceTile(idx, DONT_REPLACE, SET_TO_NULL);
                break;
                // Type 54 turns into open background 9 and may open the ground in the cell above.
                case 54:
                    replaceTile(idx, 9, SET_TO_NULL);
                    explodeGround(idx - mMapWidth, a_particles);
                break;
                default:
                break;
            }
            
            // Rescans the whole map, so the dug cell's glitter stops if its type changed.
            setEffectGlittering(idx);
        } else {
            // Background-only cells: 30 and 57 open into 9, and 53 steps to 58 and then to 30 on
            // later digs.
            int tileType = mLevelFactoryTilesBackground[idx].getType();

            switch (tileType) {
                case 30:
                case 57:
                	replaceTile(idx, 9, SET_TO_NULL);
                	explodeGround(idx - mMapWidth, a_particles);
                break;
                case 53:
                	replaceTile(idx, 58, SET_TO_NULL);
                break;
                case 58:
                	replaceTile(idx, 30, SET_TO_NULL);
                break;
                default:
                break;
            }
        }

		// Digging can create or cut tunnels, so ladders are refitted across the whole map.
		checkLaddersAndTunnels();
		mReDrawMap = true;
    }
    
    /**
     * Applies one blast step to a cell and returns whether the blast carries on to the next cell.
     * Any creature in the cell is killed first, whatever the tile.
     */
    private boolean explodeTile(int x, int y, int newForegroundTile, boolean explodeVertically, ParticleSystem a_particles,Creatures a_creatures) 
	{
    	int idx = x + mMapWidth * y;
    	boolean spreadToNextTile = false;
		a_creatures.killCreatureInTile(x, y);
    	
		// A vertical blast into grass opens a hole and stops there, while a horizontal blast
		// passes through grass untouched.
		if (isGrass(idx)) 
		{
			if (explodeVertically) 
			{
				explodeGround(idx, a_particles);
			} else 
			{
				spreadToNextTile = true;
			}
		} else if(getTileType(idx) == 23)
		{
			// Hole in the ground: the explosion stops here
		} else 
		{
			// Passes the blast to the lava, ice and gas handler before the tile itself changes.
			LavaIceGas.getInstance().explodeTile(idx);
			// A horizontal blast under grass also opens the ground above it.
			if (!explodeVertically && isGrass(idx - mMapWidth)) {
				explodeGround(idx - mMapWidth, a_particles);
			}

			if (mLevelFactoryTilesForeground[idx] != null)
			{
			    int foregroundTile = mLevelFactoryTilesForeground[idx].getType();
				// Grass, hole and other listed types stop the blast; 19 to 22 also open the ground
				// first.
				switch (foregroundTile)
				{
					case 19:
					case 20:
					case 21: 
					case 22:
						explodeGround(idx, a_particles);
						return false;
					case 23:
					case 29:
					case 44:
					case 51:
						return false;
		            case 32:
		            case 33:
		            case 34:
		            case 35:
		            case 36:
		            case 37:
		            case 38:
		            
					// A gold vein loses some money, and the rest moves to the side cells across
					// the blast path, if they are open background 30 with no foreground or with
					// gold.
					final Items items=Items.getInstance();
					items.reduceMoneyFromGoldVein(idx);
					
					int currentAmountInTheVein=items.getGold(idx);
					int ltile=-1;
					int rtile=-1;
					
					// For a vertical blast the neighbours are left and right; for a horizontal one
					// they are above and below, so the gold never moves along the blast path.
					if(explodeVertically){
						if(x>0){
							ltile = idx-1;
						}
						
						if(x<getLevelWidth()-1) {
							rtile = idx+1;
						}
					}else{
						if(y>0){
							ltile = idx - getLevelWidth();
						}
						
						if(y<getLevelHeight()-1) {
							rtile = idx + getLevelWidth();
						}
					}
						
					boolean updateltile=false;
					boolean updatertile=false;
					
					if(ltile != -1 && mLevelFactoryTilesBackground[ltile] != null && mLevelFactoryTilesBackground[ltile].getType() == 30
				    		&& (mLevelFactoryTilesForeground[ltile]==null||isThereGold(ltile))){
						updateltile=true;
					}
					
					if(rtile != -1 && mLevelFactoryTilesBackground[rtile] != null && mLevelFactoryTilesBackground[rtile].getType() == 30
				    		&& (mLevelFactoryTilesForeground[rtile]==null||isThereGold(rtile))){
						updatertile=true;
					}
					
					if(updateltile||updatertile){
						// With both neighbours, each gets half, rounded down (9 becomes 4 and 4).
						// A remainder of 1 goes whole to the second neighbour.
						if(updateltile&&updatertile){
							if(currentAmountInTheVein==1){
								updateltile=false;
							}else{
								currentAmountInTheVein/=2;
							}
						}
						
						if(updateltile){
							items.addMoneyToGoldVein(ltile,currentAmountInTheVein);
							int readjustedTile = getGoldTileTypeFromMoney(items.getGold(ltile));
							replaceTile(ltile, DONT_REPLACE, readjustedTile);
						}
						
						if(updatertile){
							items.addMoneyToGoldVein(rtile,currentAmountInTheVein);
							int readjustedTile = getGoldTileTypeFromMoney(items.getGold(rtile));
							replaceTile(rtile, DONT_REPLACE, readjustedTile);
						}
					}else{
						// With no neighbour to take it, the gold is not passed on.
						items.removeMoneyForGoldVein(idx, 9999);
					}
					// The vein cell then becomes open background 9 with no foreground.
					replaceTile(idx, 9, SET_TO_NULL);
					break;
					
					case 48:
					case 49:
					case 50:
						return false;
					case 54:
						replaceTile(idx, 9, SET_TO_NULL);
						break;
					// Any other foreground is removed, and the cell becomes open in the step
					// below.
					default :
					mLevelFactoryTilesForeground[idx] = null;
					break;
				}

				// Rescans glitters, since the foreground may have changed.
				setEffectGlittering(idx);
			}
				
			// Once the foreground is gone, the background becomes 9 and the foreground takes
			// newForegroundTile, and the blast goes on. On a vertical blast's first step that is
			// type 4; otherwise it is DONT_REPLACE.
			if (mLevelFactoryTilesForeground[idx]==null && mLevelFactoryTilesBackground[idx] != null)
			{
				replaceTile(idx, 9, newForegroundTile);
				spreadToNextTile = true;
			}
		}

		return spreadToNextTile;
	}
    
    /**
     * Cells not yet revealed always count as explosive, so the player cannot probe hidden cells
     * this way.
     */
    public boolean isExplosableTile(int idx, boolean isDynamiteExploding) 
    {
		if (!mFogOfWar.isTileRevealed(idx)) 
		{ // Tile is not visible = can explode it
			return true;
		}
		
		// Visible cells with foreground types 29, 44, 48, 49 or 50 resist blasts, and so do
		// visible cells with no tiles at all.
		if (mLevelFactoryTilesForeground[idx] != null) 
		{
			int foregroundType = mLevelFactoryTilesForeground[idx].getType();
			switch(foregroundType) 
			{
				case 44:				
				case 29:	
				case 48:	
				case 50:
				case 49: 
				return false;
			}
		} else if (mLevelFactoryTilesBackground[idx] == null) 
		{
			return false;
		}
		
		return true;
    }
    
	/**
	 * Runs a stepped blast along one direction. A call with power above 1 while no blast is
	 * running starts one at (a_tileX, a_tileY); logicUpdate then calls with power 0 for each step.
	 * A start call while a blast is running only advances that blast.
	 */
	public void dynamiteExplode(int a_tileX, int a_tileY, int a_direction, int a_power, ParticleSystem a_particles, Creatures a_monsters) 
	{
		boolean reinitExplosion = false;
		
		// A power-0 call with both arms finished sets power to 0, which stops logicUpdate from
		// stepping.
		if (a_power == 0 && mDynamiteX == -1 && mDynamiteXOtherDirection == -1) 
		{
			mDynamitePower = 0;
		} else 
		{
			// Starting: the creature at the origin dies, and only a leftward blast may split into
			// two arms.
			if (mDynamitePower <= 1) 
			{
				mDynamiteX = a_tileX;
				mDynamiteY = a_tileY;
				mDynamitePower = a_power;
				mDynamiteDirection = a_direction;
				a_monsters.killCreatureInTile(mDynamiteX, mDynamiteY);
				
				mDynamiteXOtherDirection = -1;
				// getLeftPowerOfHorizontalExplosion decides how much power goes left. With 0 the
				// blast turns right; with all of it the blast goes left only; otherwise the second
				// arm starts at the origin and moves the other way.
				if (a_direction == GameEngine.DIRECTION_LEFT)
				{
					int leftPower = getLeftPowerOfHorizontalExplosion(a_tileX, a_tileY, a_power);
					
					if (leftPower != a_power)
					{
						if (leftPower == 0) 
						{
							mDynamiteDirection = GameEngine.DIRECTION_RIGHT;
						} else
						{
							mDynamiteXOtherDirection = a_tileX;
							mDynamitePower = leftPower;
						}
					}
				}
				// The first step runs at once, and the timer restarts for the next one.
				reinitExplosion = true;
				mDynamiteTimer = 0;
			} else 
			{
				// Each later step costs one power; logicUpdate stops calling at 1.
				mDynamitePower--;
			}
			
			// Direction 0 moves up a row and 2 moves down; the right and left constants move along
			// the row.
			int xAdd = 0;
			int yAdd = 0;
			switch(mDynamiteDirection)
			{
				case 0: yAdd = -1; break;
				case GameEngine.DIRECTION_RIGHT: xAdd = 1; break;
				case 2: yAdd = 1; break;
				case GameEngine.DIRECTION_LEFT: xAdd = -1; break;
				default : break;
			}
	
			// Only the first step of a vertical blast opens the ground at the origin and lays type
			// 4 into the cell it clears; later steps leave the foreground alone.
			int newForegroundTile = DONT_REPLACE;
			if (reinitExplosion && yAdd != 0) 
			{
				newForegroundTile = 4;
				explodeGround(mMapWidth * a_tileY + a_tileX, a_particles);
			}
			
			// Stops once both arms are done or the next row would be past the bottom of the map.
			if ((mDynamiteX >= 0 || mDynamiteXOtherDirection >= 0) && mDynamiteY >= 0 && mDynamiteY + yAdd < getLevelHeight())
			{
				// The particle type alternates between 9 and 10 with the power's parity: power 6
				// gives 10 and power 5 gives 9.
				int explosionType = 9;
				if ((mDynamitePower & 0x01) == 0)
					explosionType = 10;
				
				if (mDynamiteX != -1) 
				{
					mDynamiteX += xAdd;
					mDynamiteY += yAdd;
					a_particles.add(explosionType, mDynamiteX*TILE_WIDTH+TILE_WIDTH/2, mDynamiteY*TILE_HEIGHT+TILE_HEIGHT/2, 0, Integer.MAX_VALUE, 0);
					if (explodeTile(mDynamiteX, mDynamiteY, newForegroundTile, yAdd != 0, a_particles, a_monsters)) 
					{
					    a_particles.addRocks(mDynamiteX*TILE_WIDTH+TILE_WIDTH/2, mDynamiteY*TILE_HEIGHT+TILE_HEIGHT/2);
					} else 
					{
						mDynamiteX = -1;
					}
				}
				
				// The second arm moves opposite to the first; the direction is always left here,
				// so it moves right, in the same row.
				if (mDynamiteXOtherDirection != -1) 
				{
					mDynamiteXOtherDirection -= xAdd;
					a_particles.add(explosionType, mDynamiteXOtherDirection*TILE_WIDTH+TILE_WIDTH/2, mDynamiteY*TILE_HEIGHT+TILE_HEIGHT/2, 0, Integer.MAX_VALUE, 0);
					if (explodeTile(mDynamiteXOtherDirection, mDynamiteY, newForegroundTile, yAdd != 0, a_particles, a_monsters)) 
					{
						a_particles.addRocks(mDynamiteXOtherDirection*TILE_WIDTH+TILE_WIDTH/2, mDynamiteY*TILE_HEIGHT+TILE_HEIGHT/2);
					} else 
					{
						mDynamiteXOtherDirection = -1;
					}
				}
			}
			// Ladders and tunnels are refitted after every step, since a step can open new tunnel
			// cells.
			checkLaddersAndTunnels();
		}
	}
	
	// When exploding down or explode up
	public int getLeftTileOfHorizontalExplosion(int a_x, int a_y, int a_power)
	{
		// Returns the leftmost column of a row blast of a_power at a_x. With solid rock only on
		// the left it reaches a_x - a_power, so x = 5 and power 4 give 1. With rock only on the
		// right it is a_x + 1. Otherwise half the power goes left: x = 5 and power 5 give 3.
		boolean isSolidTileLeft = (a_x > 0 && isSolidTile(a_x - 1, a_y));
		boolean isSolidTileRight = (a_x < getLevelWidth() - 1 && isSolidTile(a_x + 1, a_y));
		
		if (isSolidTileLeft && !isSolidTileRight)
			return Math.max(0, a_x - a_power);
		
		if (isSolidTileRight && !isSolidTileLeft) 
			return Math.min(getLevelWidth() - 1, a_x + 1);
		
		return Math.max(0, a_x - (a_power / 2));
	}
	
	/**
	 * Returns how much of a_power goes left; the rest goes right. Unbreakable types 44, 48, 49 and
	 * 50 are checked before solidity.
	 */
	public int getLeftPowerOfHorizontalExplosion(int a_x, int a_y, int a_power)
	{
		int leftTileType = getTileType(a_x - 1, a_y);
		int rightTileType = getTileType(a_x + 1, a_y);
		
		boolean isUnbreakableTileLeft = (leftTileType == 44 ||
				leftTileType == 50 ||
				leftTileType == 48 ||
				leftTileType == 49);
		
		boolean isUnbreakableTileRight = (rightTileType == 44 ||
				rightTileType == 50 ||
				rightTileType == 48 ||
				rightTileType == 49);
		
		boolean isSolidTileLeft = (a_x > 0 && isSolidTile(a_x - 1, a_y));
		boolean isSolidTileRight = (a_x < getLevelWidth() - 1 && isSolidTile(a_x + 1, a_y));
		
		// An unbreakable tile on one side only sends all power to the other side.
		if (isUnbreakableTileLeft && !isUnbreakableTileRight)
			return 0;
		
		if (!isUnbreakableTileLeft && isUnbreakableTileRight)
			return a_power;
		
		// With solid rock on one side only, all power goes into the rock and none to the open
		// side; no clear case splits the power, rounded down, so 5 gives 2 to the left.
		if (isSolidTileLeft && !isSolidTileRight) 
		{
			return a_power;
		}
		
		if (isSolidTileRight && !isSolidTileLeft) 
		{
			return 0;
		}
		
		return (a_power / 2);
	}
	
	/**
	 * Opens a ground cell (types 19 to 23) into a hole, background 23, and returns true. The grass
	 * on either side is then refitted: a left neighbour of 21 or 14 becomes 20 and 19 becomes 22;
	 * a right neighbour of 21 or 13 becomes 19 and 20 becomes 22. Other cells are left as they are
	 * and give false.
	 */
	private boolean explodeGround(int index, ParticleSystem a_particles)
	{
		boolean spread = false;
		if (isGround(index)) 
		{
			spread = true;
			
			int x = index%getLevelWidth();
			a_particles.addGrassParticles(x*TILE_WIDTH+TILE_WIDTH/2, (index/getLevelWidth())*TILE_HEIGHT+TILE_HEIGHT/2);
		    replaceTile(index, 23, DONT_REPLACE);
		    
		    int type;
		    if (x > 0) 
		    { // left tile is grass?
		    	type = getTileType(index-1);
		    	if (type == 21 || type == 14) 
		    	{
		    		replaceTile(index-1, 20, DONT_REPLACE);
		    	} else if (type == 19) 
		    	{
		    		replaceTile(index-1, 22, DONT_REPLACE);
		    	}
		    }
		    
		    if (x < getLevelWidth() - 1) 
		    { // right tile is grass?
		    	type = getTileType(index+1);
		    	if (type == 21 || type == 13) 
		    	{
		    		replaceTile(index+1, 19, DONT_REPLACE);
		    	} else if (type == 20) 
		    	{
		    		replaceTile(index+1, 22, DONT_REPLACE);
		    	}
		    }
		}
		
		return spread;
	}
	
    /**
     * Turns a screen point into map tile coordinates: gX 100 with scroll X 430 gives column 530 /
     * 40 = 13.
     */
    public int getClickedTileType(int gX, int gY) {
    	
    	return getTileType((gX + getScrollingOffsetX())/TILE_WIDTH, (gY + getScrollingOffsetY())/TILE_HEIGHT);
    }

    /**
     * Same conversion as getClickedTileType, flattened to a map index.
     */
    public int getClickedTileIndex(int gX, int gY) {
    	return (getScrollingOffsetX()+gX)/TILE_WIDTH + ((getScrollingOffsetY()+gY)/TILE_HEIGHT) * getLevelWidth();
    }

    /**
     * Flattens (x, y) to y*width + x; no range check is made here.
     */
    public int getTileType(int x, int y) {
    	return getTileType(mMapWidth * y + x);
    }

	/**
	 * The foreground type wins when the cell has one; -1 means the cell has neither layer.
	 */
	public int getTileType(int idx) {
		if(mLevelFactoryTilesForeground[idx] != null){
			return mLevelFactoryTilesForeground[idx].getType();
		}else if(mLevelFactoryTilesBackground[idx] != null){
			return mLevelFactoryTilesBackground[idx].getType();
		}else{
			return -1;
		}
	}

	/**
	 * Ignores the foreground, unlike getTileType; -1 when there is no background.
	 */
	public int getBackgroundTileType(int idx) {
		if(mLevelFactoryTilesBackground[idx] != null){
			return mLevelFactoryTilesBackground[idx].getType();
		}else{
			return -1;
		}
	}
	
	/**
	 * Types 19 to 23, the hole type included, so an already opened cell still counts as ground.
	 */
	public boolean isGround(int idx){
		int tileLogic = getTileType(idx);		
		return (tileLogic == 19 || tileLogic == 20
				|| tileLogic == 21 || tileLogic == 23
				|| tileLogic == 22);
	}
	
	public boolean isGrass(int x, int y) {
		return isGrass(getLevelWidth()*y+x);
	}
	
	/**
	 * Surface types 10 to 16 and 19 to 22; unlike isGround, the hole type 23 is not grass.
	 */
	public boolean isGrass(int idx) {
		int tileLogicType = getTileType(idx);
		
		return (tileLogicType == 19
				|| tileLogicType == 20
				|| tileLogicType == 21
				|| tileLogicType == 13
				|| tileLogicType == 14
				|| tileLogicType == 15
				|| tileLogicType == 16
				|| tileLogicType == 12
				|| tileLogicType == 11
				|| tileLogicType == 22
				|| tileLogicType == 10);
	}
	
	/**
	 * Compares the four direct neighbours by raw index, so the index must have a neighbour on
	 * every side.
	 */
	public boolean isTileTypeAround(int idx, int type){
		return (getTileType(idx-1) == type ||
			getTileType(idx+1)==type ||
				getTileType(idx-getLevelWidth())==type ||
					getTileType(getLevelWidth()+idx)==type);
	}
	
	/**
	 * Indices off the map are not ladders; types 4, 5 and 6 are.
	 */
	public boolean isLadder(int idx) {
		if (idx >= 0 && idx < getLevelHeight()*getLevelWidth()) 
		{
			int type = getTileType(idx);
			return (type == 4 || type == 5 || type == 6);
		}

		return false;
	}
	
	/**
	 * Goes through isTunnelTile, so indices off the map count as not tunnel.
	 */
	public boolean isTunnel(int idx) {
		return isTunnelTile(idx % getLevelWidth(), idx / getLevelWidth());
	}

	/**
	 * True for a tunnel with solid cells directly above and below it.
	 */
	public boolean isTunnelOneTileHeight(int index){
		if(index >= getLevelMapLength())
			return false;
		
		return (isTunnel(index) && isSolidTile(index - getLevelWidth())
				&& isSolidTile(getLevelWidth() + index));
	}

	/**
	 * Cells on the top row or left column, or off the map, count as not underground. Surface,
	 * grass, shop, hole and type 29 cells are excluded too.
	 */
	public boolean isUnderGround(int x, int y)
	{
	    if (x<=0 || x>=getLevelWidth() || y<=0 || y>=getLevelHeight() ) {
	        return false;
	    }

		int type = getTileType(x, y);
		return (type != 12
		        && type != 13
				&& type != 14
				&& type != 15
				&& type != 16
				&& type != 17
				&& type != 18
				&& type != 21
				&& type != 19
				&& type != 20
				&& type != 23
				&& type != 22
				&& type != 29);
	}

	/**
	 * Refits ladder and tunnel tiles from each tunnel cell's neighbours. hotUpdate is off, so the
	 * fog is left unchanged. Example: a cell with tunnels above and below but none beside gets
	 * background 8 and foreground 4; one with a tunnel beside too gets 6.
	 */
	public void checkLaddersAndTunnels() {
		int width = getLevelWidth();
		
		// Skips the top row and the left and right borders
		for (int y = 1; y < getLevelHeight(); y++) {
			// Starts each row at column 1; the inner loop stops before the last column, so both
			// side borders are skipped.
			int index = y * width + 1; // bypass left border index
			for (int x = 1; x < width - 1; x++) {

				if (isTunnel(index)) {
					boolean left = isTunnel(index - 1);
					boolean right = isTunnel(index + 1);
					boolean top = isTunnel(index - width);
					boolean bottom = isTunnel(index + width);
					
					// A tunnel above gives background 8; the foreground is 4 only with a tunnel
					// below and none beside, and 6 otherwise. A hole above gives 4, and a tunnel
					// only below gives background 1 with no foreground.
					if (top) {
						if (bottom) {
							if (left || right) {
								replaceTile(index, 8, 6,false,true);
							}else{
								replaceTile(index, 8, 4,false,true);
							}
						} else {
							replaceTile(index, 8, 6,false,true);
						}
					} else if (getTileType(index - width) == 23) { // hole in the ground above
						replaceTile(index, 8, 4,false,true);
					}else{
					    if ( bottom)
					        replaceTile(index, 1, SET_TO_NULL,false,true);
					}
				}
				index++; // next tile
			}
		}
	}
	
	/**
	 * Types up to 29 are walkable, and so is an empty cell, since -1 passes the test.
	 */
	public boolean isWalkable(int idx) {
		int type = getTileType(idx);
		return (type <= 29);
	}
	
	/**
	 * Picks the gold tile type for a money amount: the first threshold in Tuner.GOLD_IN_A_VEIN
	 * that is at or above the amount at position i gives type 31 + i, so an amount up to the first
	 * threshold gives 31.
	 */
	public int getGoldTileTypeFromMoney(int gold){
		
		if(gold!=0){
			for (int i = 0; i < Tuner.GOLD_IN_A_VEIN.length; i++) {
				if(gold<=Tuner.GOLD_IN_A_VEIN[i])
					return i+31;
			}
			// Amounts above every threshold use the last type; an amount of 0 gives SET_TO_NULL,
			// which clears the vein.
			return Tuner.GOLD_IN_A_VEIN.length + 31 - 1;
		}else{
			return SET_TO_NULL;
		}
	}

	public FogOfWar getFogOfWar(){
		return mFogOfWar;
	}

	/**
	 * Blast state for dynamiteExplode; an arm's column is -1 once that arm has stopped.
	 */
	private int mDynamiteX;
	private int mDynamiteY;
	private int mDynamiteXOtherDirection;
	/**
	 * -1 after endCreation. A blast steps while this is above 1.
	 */
	private int mDynamitePower;
	private int mDynamiteTimer;
	private int mDynamiteDirection;
	/**
	 * Deepest underground row reached, counted from 1 at row BACKGROUND_HEIGHT.
	 */
	private int mMineDepth;
	
	/**
	 * Single slot written by replaceTile and cleared when read; a newer event replaces one not yet
	 * read.
	 */
	private int mDiggedTileEvent;
	public int getMineDepth() { return mMineDepth;}
	/**
	 * Only grows: a player at row 4 gives depth 1, and moving back up keeps the largest value.
	 */
	public void setMineDepth(int playerTileY) {
		int currentMinePos = (playerTileY - BACKGROUND_HEIGHT) + 1;
		if (currentMinePos > mMineDepth)
			mMineDepth = currentMinePos;
	}

	public void memoryLapse(int x){
		mFogOfWar.memoryLapse(x);
	}
	public void updateFogOfWar(int x){
		mFogOfWar.updateFogShape(x,this);
	}

    /**
     * Get the last event made by removing a tile, and clear it
     * @return Integer of the event, -1 if none are left
     */
    public int getNextDiggedTileEvent() {
        // Reads and clears in one call, so each event is returned only once.
        int toReturn=mDiggedTileEvent;
        mDiggedTileEvent = -1;
        return toReturn;
    }

    /**
     * Checks if the player has seen this tile
     * @return true If the tile was seen
     */
    public boolean isVisibleTile(int a_tileIndex) {
        // Goes by the fog of war, so a cell stays visible once revealed.
        return mFogOfWar.isTileRevealed(a_tileIndex);
    }

    /**
     * Checks if there's a free way between the two points
     * @param goalx X
     * @param goaly Y
     * @param playerx X
     * @param playerY Y
     * @return False if there's a wall in between
     */
    public boolean isThereADirectWayFromTo(int goalx, int goaly, int playerx, int playerY) {
        // Works only along one row or column; any other pair gives false.
        boolean goalHigher = (goaly < playerY);
        boolean goalLeftOf = (goalx < playerx);
        boolean shareX = (goalx == playerx);
        boolean shareY = (goaly == playerY);

        // Checks cells from the smaller coordinate up to, but not including, the larger one. From
        // goal (3, 5) to player (7, 5), cells 3 to 6 are tested. The same point gives true with no
        // checks.
        if (shareY) {
            if (goalLeftOf) {
                for (int i = goalx; i < playerx; i++) {
                    if (isSolidTile(i, goaly))
                        return false;
                }
            } else {
                for (int i = playerx; i < goalx; i++) {
                    if (isSolidTile(i, goaly))
                        return false;
                }
            }
            return true;
        } else if (shareX) {
            if (goalHigher) {
                for (int i = goaly; i < playerY; i++) {
                    if (isSolidTile(goalx, i))
                        return false;
                }
            } else {
                for (int i = playerY; i < goaly; i++) {
                    if (isSolidTile(goalx, i))
                        return false;
                }
            }
        } else {
            // Points that share neither row nor column give no direct way, whatever lies between
            // them.
            return false;
        }
        return true;
    }
}

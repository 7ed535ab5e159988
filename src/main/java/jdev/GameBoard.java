/*
 * Runs one game board on a Java ME canvas: it loads stages through the GameScreen engine into a
 * packed per-cell grid, scrolls a camera viewport over it, steps the hero, bomb, sprites and
 * effects each tick, and draws the play view or the scripted intro and ending scenes. handleAction
 * is the per-tick entry point: a step byte packed into stats[1] decides whether the level is
 * announced or updated, and state[0] then picks the intro, play or ending update, the same choice
 * paint makes for drawing. The floor, wall and ceiling queries read tile types from the grid and
 * answer in pixels times 16, each with its own no-hit value. save and load exchange stats, state
 * and every sprite list with a record store in one fixed field order, while showMessage,
 * moveCamera and the inspect mode in updatePlay run their own blocking redraw loops.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameBoard {
	/**
	 * The engine supplies stage data such as animations and animationTimes, texts, the font,
	 * drawing calls and key input.
	 */
	protected GameScreen engine;

	/**
	 * Level indices below levelCount are playable and saved; loadLevel treats levelCount itself as
	 * the intro stage and levelCount + 1 as the ending stage, which skip the grid scan and are
	 * never written by save.
	 */
	public int levelCount = 1;
	private String storeName = "game";
	
	protected short[] imageIds;
	/**
	 * Entries read here: [1] to [4] are the bit shifts of grid fields 0 to 3, [6] and [8] are the
	 * cell width and height in pixels, and [10] and [11] are the cell sizes used for the visible
	 * range and for centering in tileToPixel.
	 */
	protected byte[] tileInfo;
	/**
	 * Field masks matching those shifts: field 0 is the tile type read by the probes and
	 * paintGrid, field 1 an overlay animation index, field 2 a spawn marker cleared during
	 * loading, and field 3 a hint passed to spawned sprites.
	 */
	protected int[] bitMasks;
	/**
	 * Pairs per tile value: for value v, tileFrames[2v - 2] is the frame drawn and tileFrames[2v -
	 * 1] holds flags whose top bit asks for a vertical offset; paintFloor reads entries 0 and 2
	 * directly.
	 */
	protected short[] tileFrames;
	/**
	 * layerTiles[0] maps overlay values to animations; layerTiles[1] maps spawn markers to
	 * animations, with entry 0 used for the hero, entries 1 to 5 for the intro and ending walkers,
	 * and the last entry for the text box.
	 */
	protected byte[][] layerTiles;
	/**
	 * texts[0][0] is the scrolling text of the intro and of the ending's first part; texts[0][1]
	 * holds the credits split into groups by updateEnding.
	 */
	protected String[][] texts;
	
	protected int[][] extraInts;
	/**
	 * Rows of packed cells indexed grid[row][column]; getCellBits and setCellBits extract the
	 * fields by mask and shift.
	 */
	protected int[][] grid;
	/**
	 * Fourteen shorts: [0],[1] scratch output of tileToPixel and pixelToTile; [2],[3] first
	 * visible column and row; [4],[5] the exclusive ends of that range; [6],[7] the scroll offset
	 * added to level pixels to reach screen pixels; [8],[9] the level's pixel extent, which also
	 * serves as the probes' no-hit distance; [10],[11] the counts that cap [4] and [5]; [12],[13]
	 * the inspect cursor cell.
	 */
	protected short[] viewport;
	
	/**
	 * Bit 0 or 1 makes playDraw repaint the grid and all bodies, and 127 forces a full redraw;
	 * paint clears it to 0, after which handleAction stops requesting repaints until something
	 * marks it again.
	 */
	protected byte dirtyFlags = 127;
	/**
	 * Screen area as left, top, right and bottom edges; centerOn centers the camera inside it and
	 * updateViews tests sprite visibility against it.
	 */
	protected short[] clipRect;
	/**
	 * True until a level starts, after a failed stage load and after the ending; handleAction then
	 * tears the stage down and returns true, and paint draws nothing.
	 */
	private boolean stale = true;
	/**
	 * [0] counts all ticks, [1] packs four byte fields read through statBits (byte 0 the step,
	 * byte 2 the level index, byte 3 the count used by the time bonus), [2] is the score, [3]
	 * counts ticks in the current level attempt and [4] adds 5 points each at level end.
	 */
	protected int[] stats = new int[5];
	
	/**
	 * Ids 127 and 126 match the cases in spriteAt.
	 */
	protected Sprite hero;
	private Sprite bomb;
	protected Vector sprites;
	/**
	 * Reused as the result of every spritesNear call, so a caller must finish with it before the
	 * next call.
	 */
	private Vector hitList;
	private Vector effects;
	
	/**
	 * Background frames loaded by startLevel and load through engine.loadFrame and released on
	 * teardown.
	 */
	private Vector tileImages = new Vector();
	private Random random = new Random();
	/**
	 * Set while a level or scene is being set up; paint draws nothing meanwhile, and the next
	 * handleAction runs the engine transition pair and clears it.
	 */
	private boolean busy = false;
	/**
	 * Ids of type-4 sprites stored as strings, rebuilt by each loadLevel.
	 */
	private Vector blockIds = new Vector();
	
	private String[] popupLines;
	private int popupX;
	private int popupY;
	/**
	 * Ticks since the popup or inspect mode began; it drives blinking and the bobbing cursor, and
	 * in step 6 gives the y of the first listed line.
	 */
	private int popupTimer;
	private int popupTop;
	private int popupWidth;
	
	// sine and cosine of 0..45 degrees, scaled by 100000
	private static final int[][] trigTable =  {
		{0, 100000}, {1745, 99985},		{3490, 99939},		{5234, 99863},		{6976, 99756},
		{8716, 99619},		{10453, 99452},		{12187, 99255},		{13917, 99027},		{15643, 98769},
		{17365, 98481},		{19081, 98163},		{20791, 97815},		{22495, 97437},		{24192, 97030},
		{25882, 96593},		{27564, 96126},		{29237, 95630},		{30902, 95106},		{32557, 94552},
		{34202, 93969},		{35837, 93358},		{37461, 92718},		{39073, 92050},		{40674, 91355},
		{42262, 90631},		{43837, 89879},		{45399, 89101},		{46947, 88295},		{48481, 87462},
		{50000, 86603},		{51504, 85717},		{52992, 84805},		{54464, 83867},		{55919, 82904},
		{57358, 81915},		{58779, 80902},		{60182, 79864},		{61566, 78801},		{62932, 77715},
		{64279, 76604},		{65606, 75471},		{66913, 74314},		{68200, 73135},		{69466, 71934},
		{70711, 70711} };
	
	/**
	 * The hero and bomb exist before any level so spriteAt, save and load can reach them, and
	 * lineHeight reads the engine font, so the engine's font must be ready. The final setGameState
	 * leaves state[0] at -1, which startLevel reads as the signal to show the intro first.
	 */
	public GameBoard(GameScreen engine, int levels) {
		this.engine = engine;
		this.levelCount = levels;
		this.viewport = new short[3 * 4 + 2];
		this.layerTiles = new byte[2][];
		this.clipRect = new short[4];
		this.clipRect[0] = 0; this.clipRect[1] = 0;
		this.clipRect[2] = GameScreen.screenWidth;
		this.clipRect[3] = GameScreen.screenHeight;
		this.sprites = new Vector();
		this.hitList = new Vector();
		this.effects = new Vector();
		this.hero = new Sprite(this, (byte) 0x7f);
		this.bomb = new Sprite(this, (byte) 0x7e);
		this.random.setSeed(System.currentTimeMillis());
		this.lineHeight = (byte) (engine.font.getHeight() + 8);
		this.setGameState(0, -1, false);
	}
	
	/**
	 * Ids 126 and 127 are reserved for the bomb and the hero, and any other id indexes the
	 * sprite list. Negative or out-of-range ids yield null.
	 */
	final Sprite spriteAt(int index) {
		if (index < 0) {
			return null;
		}
		switch (index) {
		case 126:
			return this.bomb;
		case 127:
			return this.hero;
		default:
			if (index >= this.sprites.size()) {
				return null;
			}
			return (Sprite) this.sprites.elementAt(index);
		}
	}
	
	/**
	 * Returns false and marks the board stale when the engine cannot load the stage. With restore
	 * set, the sprites already read by load are reused in place, in the same row-major order in
	 * which a fresh load creates them, so each lands on its matching cell; a fresh load rebuilds
	 * the list from the grid.
	 */
	private boolean loadLevel(int index, boolean restore) {
		if (!engine.loadStage(index, this, true)) {
			stale = true;
			return false;
		}
		
		// The level index is recorded before anything reads it, so save, paintGrid and finishLevel
		// see the stage just loaded.
		statBits(2, index, true);
		for (int i = 0; i < layerTiles[1].length; ++i) {
			int tile = layerTiles[1][i];
			// Bits 4 to 9 of an animation's time word give its kind: kind 0x9 sets up the bomb,
			// and kind 0xd records the effect animation in bomb.position[2] for spawnEffect and
			// re-spawns the current effects with it.
			switch ((engine.animationTimes[tile] >> 4) & 0x3f) {
			case 0x9:
				bomb.spawn(0, 0, engine.animations[tile], engine.animationTimes[tile], 0, restore);
				break;
			case 0xd:
				bomb.position[2] = (short) tile;
				for (int j = 0; j < effects.size(); ++j) {
					Sprite item = (Sprite) effects.elementAt(j);
					item.spawn(0, 0, engine.animations[tile], engine.animationTimes[tile], 0, restore);
				}
				break;
			}
		}
		
		// Special stages place the hero at cell 0,0 with the first sprite animation and return
		// before the grid scan below.
		if (layerTiles[1].length > 0 && index >= levelCount) {
			int heroTile = layerTiles[1][0];
			hero.spawn(0, 0, engine.animations[heroTile], engine.animationTimes[heroTile], 0, restore);
			if (!restore) {
				hero.setState(0, 0);
			}
			hero.inView = true;
		}
		
		// Cleared on every load because the grid scan re-adds type-4 ids; the sprite list survives
		// only on restore, where it already holds what load read.
		blockIds.removeAllElements();
		if (!restore) {
			sprites.removeAllElements();
		}
		// Step 1 makes the next handleAction mark the grid dirty and announce the level.
		statBits(0, 1, true);
		
		if (index >= levelCount) {
			return true;
		}
		
		int spriteId = 0;
		
		for (int i = 0; i < grid.length; ++i) {
			for (int j = 0; j < grid[i].length; ++j) {
				int aux = getCellBits(j, i, 2);
				// The marker is cleared as soon as it is read, so every scanned cell ends with
				// marker 0.
				setCellBits(j, i, 2, 0);
				int hint = getCellBits(j, i, 3);
				// Marker 1 is the hero; any other marker, or a hint alone, creates a sprite whose
				// animation comes from layerTiles[1][marker - 1], or none when only a hint is set.
				if (aux == 1) {
					hero.spawn(j, i, engine.animations[layerTiles[1][aux - 1]],
							engine.animationTimes[layerTiles[1][aux - 1]], 0, restore);
					if (!restore) {
						hero.setState(0, 0);
					}
					hero.inView = true;
				} else
				if (aux > 0 || hint > 0) {
					// A new sprite's id equals its index in the list, which spriteAt and the
					// blockIds lookup rely on; on restore, spriteId walks the loaded list in the
					// same order instead.
					Sprite item = restore ? ((Sprite) sprites.elementAt(spriteId)) : new Sprite(this, (byte) sprites.size());
					int[][] animation = null;
					int time = 0;
					if (aux > 0) {
						aux = layerTiles[1][aux - 1];
						time = engine.animationTimes[aux];
						animation = engine.animations[aux];
					}
					item.spawn(j, i, animation, time, hint, restore);
					if (!restore) {
						// New sprites start in state 0 or 1 at random.
						item.setState(nextRandom(2), 0);
						sprites.addElement(item);
					} else {
						++spriteId;
					}
					// Type 4 sprites are also recorded by id in blockIds so that paintGrid
					// can draw them interleaved with the tiles of their cell.
					int type = (engine.animationTimes[aux] >> 4) & 0x3f;
					if (type == 4) {
						blockIds.addElement(String.valueOf(item.id));
					}
				}
			}
		}
		
		return true;
	}
	
	// always writes the marker bits (mask 2, shift 3), whatever the level argument
	final boolean setCellBits(int x, int y, int level, int value) {
		int mask = bitMasks[2];
		if (mask == 0) {
			return false;
		}
		int shift = tileInfo[3];
		if (x < 0 || y < 0 || y >= grid.length || x >= grid[y].length) {
			return false;
		}
		// Example: mask 3, shift 4 and value 6 store 6 & 3 = 2 in bits 4 and 5 after clearing
		// them; higher bits of value are dropped.
		int n = mask & value;
		grid[y][x] &= ~(mask << shift);
		grid[y][x] |= n << shift;
		return true;
	}
	
	/**
	 * Draws a tiled 64-pixel background whose frame is the level index, then the visible cells.
	 * Rows run from the bottom of the visible range upward, so each row is painted over the one
	 * below it; within a cell the type-4 sprites come first, then the tile frame, then the overlay
	 * animation timed by stats[0].
	 */
	private void paintGrid(Graphics g) {
		if (tileInfo == null) {
			return;
		}
		// The background moves at half the scroll speed: viewport[6] = -150 gives -75 % 64 = -11,
		// so the first tile starts at x = -11.
		int startX = clipRect[0] + viewport[6] / 2 % 64, startY = clipRect[1] + (viewport[7] - (tileInfo[8] << 2)) / 2 % 64;
		// Stepping back by whole tiles makes the first tile cover the left edge when the offset
		// comes out positive.
		while (startX > 0) {
			startX -= 64;
		}
		while (startY > 0) {
			startY -= 64;
		}
		for (int i = startY; i < clipRect[3]; i += 64) {
			int c = startX;
			for (; c < clipRect[2]; c += 64) {
				engine.drawFrame(g, tileImages, c, i, this.statBits(2, 0, false), -1);
			}
		}
		if (grid == null) {
			return;
		}
		// Puts the tileToPixel position of the first visible cell into viewport[0] and [1]; the
		// scroll offset is then added to reach screen space.
		tileToPixel(viewport[2], viewport[3], viewport, false);
		int startColumnX = viewport[0] + viewport[6];
		int startColumnY = viewport[1] + viewport[7];
		// Starts at the bottom visible row: with rows 3 up to 10 exclusive and cells 24 high,
		// destY begins 6 × 24 = 144 below the first row.
		int destY = startColumnY + (viewport[5] - 1 - viewport[3]) * tileInfo[8];
		for (int y = viewport[5] - 1; y >= viewport[3]; --y) {
			int destX = startColumnX;
			for (int x = viewport[2]; x < viewport[4]; ++x) {
				int i = 0;
				// blockIds is scanned for every cell, matching sprites by the cell held in their
				// state[0] and state[1].
				while (i < blockIds.size()) {
					Sprite item = spriteAt(Integer.parseInt((String) blockIds.elementAt(i)));
					if (item.state[0] != x || item.state[1] != y) {
						++i;
						continue;
					}
					item.paintBody(g, clipRect, true);
					++i;
				}
				// Tile value 3 gives aux 6, so frame tileFrames[4] with flags tileFrames[5]; the
				// bound check skips values past the table.
				int aux = getCellBits(x, y, 0) << 1;
				if (aux > 0 && aux <= tileFrames.length) {
					if ((tileFrames[aux - 1] & 0x8000) == 0) {
						engine.drawSprite(g, tileFrames[aux - 2], destX, destY, clipRect, 0);
					} else {
						// With the top bit set, the low 7 bits minus 32 shift the frame down:
						// flags 0x8028 give 40 - 32 = 8 pixels.
						int offsetY = ((tileFrames[aux - 1] & 0x7f) - 32);
						engine.drawSprite(g, tileFrames[aux - 2], destX, destY + offsetY, clipRect, 0);
					}
				}
				aux = getCellBits(x, y, 1);
				if (aux > 0) {
					engine.drawSpriteGroup(g, engine.animations[layerTiles[0][aux - 1]][0], destX, destY, stats[0], -1, clipRect);
				}
				destX += tileInfo[6];
			}
			destY -= tileInfo[8];
		}
	}
	
	/**
	 * Cells outside the grid and fields with a zero mask read as 0, which the loader and the
	 * drawing treat as empty.
	 */
	final int getCellBits(int x, int y, int level) {
		int mask = bitMasks[level];
		if (mask == 0) {
			return 0;
		}
		int shift = tileInfo[level + 1];
		if (x < 0 || y < 0 || y >= grid.length || x >= grid[y].length) {
			return 0;
		}
		return (grid[y][x] >> shift) & mask;
	}
	
	/**
	 * Gives a cell's pixel position plus half the tileInfo[10] and [11] sizes, e.g. column 2 with
	 * width 24 and tileInfo[10] = 24 yields 48 + 12 = 60, or 960 when sub is set. A null result
	 * writes into viewport, so the returned array is then shared with viewport fields 0 and 1.
	 */
	final short[] tileToPixel(int x, int y, short[] result, boolean sub) {
		if (result == null) {
			result = viewport;
		}
		result[0] = (short) (x * tileInfo[6]);
		result[1] = (short) (y * tileInfo[8]);
		result[0] += tileInfo[10] >> 1;
		result[1] += tileInfo[11] >> 1;
		if (sub) {
			result[0] <<= 4;
			result[1] <<= 4;
		}
		return result;
	}
	
	/**
	 * The result argument is not used; the cell always lands in viewport[0] and [1].
	 */
	final short[] pixelToTile(int x, int y, short[] result) {
		if (tileInfo == null) {
			return viewport;
		}
		result = viewport;
		// Negative y rounds toward minus infinity: with height 24, y = -1 gives 0 - 1 = -1 and y =
		// -25 gives -1 - 1 = -2, where plain division would give 0 and -1.
		if (y < 0) {
			result[1] = (short) ((y + 1) / tileInfo[8] - 1);
		} else {
			result[1] = (short) (y / tileInfo[8]);
		}
		result[0] = (short) (x / tileInfo[6]);
		return result;
	}
	
	/**
	 * Places the point at the middle of clipRect, clamps the scroll so the view stays inside the
	 * level with up to two extra cell heights allowed above its top, and recomputes the visible
	 * cell range. Returns false without further work when the offset is unchanged and forcePaint
	 * is false.
	 */
	final boolean centerOn(int x, int y, boolean isTile, boolean forcePaint) {
		if (isTile) {
			tileToPixel(x, y, viewport, false);
			x = viewport[0];
			y = viewport[1];
		} else {
			x = Sprite.toPixel(x);
			y = Sprite.toPixel(y);
		}
		int originalX = viewport[6];
		int originalY = viewport[7];
		// Offset is the clip's center minus the target, e.g. a clip 176 wide centered on x = 300
		// gives 88 - 300 = -212.
		viewport[6] = (short) ((clipRect[2] + clipRect[0] >> 1) - x);
		if (viewport[6] > clipRect[0]) {
			viewport[6] = clipRect[0];
		}
		// When clipRect[2] minus the offset exceeds the level width, the view would pass the right
		// edge, so the offset is pulled back until the level's last pixel meets the clip's right
		// edge.
		if (clipRect[2] - viewport[6] > viewport[8]) {
			viewport[6] = (short) (clipRect[2] - viewport[8]);
		}
		viewport[7] = (short) ((clipRect[3] + clipRect[1] >> 1) - y);
		if (viewport[7] > clipRect[1] + (tileInfo[8] << 1)) {
			viewport[7] = (short) (clipRect[1] + (tileInfo[8] << 1));
		}
		if (clipRect[3] - viewport[7] > viewport[9]) {
			viewport[7] = (short)(clipRect[3] - viewport[9]);
		}
		if (!forcePaint && originalX == viewport[6] && originalY == viewport[7]) {
			return false;
		}
		// The first column rounds down and the end rounds up: offset -100, clip 0 to 176 and cells
		// of 24 give columns 100 / 24 = 4 up to (176 + 100 + 23) / 24 = 12 exclusive.
		viewport[2] = (short) ((clipRect[0] - viewport[6]) / tileInfo[10]);
		viewport[4] = (short) ((clipRect[2] - viewport[6] + tileInfo[10] - 1) / tileInfo[10]);
		viewport[3] = (short) ((clipRect[1] - viewport[7]) / tileInfo[11]);
		viewport[5] = (short) ((clipRect[3] - viewport[7] + tileInfo[11] - 1) / tileInfo[11]);
		if (viewport[2] < 0) {
			viewport[2] = 0;
		}
		if (viewport[3] < 0) {
			viewport[3] = 0;
		}
		if (viewport[5] > viewport[11]) {
			viewport[5] = viewport[11];
		}
		if (viewport[4] > viewport[10]) {
			viewport[4] = viewport[10];
		}
		// Visibility depends on the new offset, and dirty bit 0 makes playDraw repaint the grid.
		updateViews();
		dirtyFlags |= 1;
		return true;
	}
	
	/**
	 * Called once per tick with the key code. A stale board releases its sprites, stage and frames
	 * and returns true; otherwise it returns false after advancing the tick counters, running the
	 * step's update and asking the engine to repaint when anything is dirty.
	 */
	final boolean handleAction(int keyCode) {
		if (stale) {
			sprites.removeAllElements();
			engine.clearStage(this);
			engine.releaseFrame(tileImages);
			return true;
		}
		
		++stats[0];
		++stats[3];
		int step = statBits(0, 0, false);
		// The transition pair runs once after each setup that set busy; resetInput drops keys
		// pressed during loading.
		if (busy) {
			engine.transition(-1);
			busy = false;
			engine.transition(1);
			engine.resetInput();
		}
		
		// Step 1 follows a fresh loadLevel and falls through into step 3, which load sets, so both
		// announce the level but only step 1 marks the grid dirty; both then move on to step 4,
		// where the game updates run.
		switch (step) {
		case 1:
			dirtyFlags |= 3;
		case 3:
			statBits(0, 4, true);
			if (statBits(2, 0, false) < levelCount) {
				// The announced level number is one-based; special stages get no announcement.
				showMessage(GameScreen.formatString(engine.getText(5, 6),
						new String[]{ String.valueOf(statBits(2, 0, false) + 1) }),
						GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 40, false);
			}
			break;
		case 4:
			// state[0] selects the mode: 0 is the intro sequence, 1 is play, and 2 is the
			// ending. state[1] is the step within that mode.
			switch (state[0]) {
			case 0:
				// Any key doubles the intro's scroll and walking speed.
				int speed = 1;
				if (keyCode != 0) {
					speed = 2;
				}
				GameScreen.playSound(this, 0, 1, true);
				switch (state[1]) {
				// Sub-step 0 builds the scene once: the hero mid-screen, a spiral trail of 10
				// points centered on it with a radius of a third of the screen width, and five
				// walkers queued to its left.
				case 0:
					this.hero.position[0] = (short) (GameScreen.screenWidth / 2);
					this.hero.position[1] = (short) ((GameScreen.screenHeight << 1) / 3);
					this.hero.setState(0, 2);
					// Each pass through this sub-step shifts the hit box again, so it must run
					// only once per scene.
					for (int i = 0; i < hero.hitBox.length; ++i) {
						hero.hitBox[i] >>= 4;
					}
					// trailMax is twice the hero's hit-box width; it bounds the trail head and the
					// random gaps between walkers.
					trailMax = (byte) (2 * (hero.hitBox[2] - hero.hitBox[0]));
					
					initTrail((short) (this.hero.position[0]), (short) (this.hero.position[1] + (this.hero.hitBox[3] - this.hero.hitBox[1]) / 3),
							GameScreen.screenWidth / 3, 10);
					this.hero.position[0] = (short) (trailMax / 2 + 8);
					
					actorIndex = 0;
					scrollPos[0] = (short) (-tileInfo[10] / 2);
					scrollPos[1] = (short) (hero.position[1] + (hero.hitBox[3] - hero.hitBox[1]) / 2);
					scrollPos[2] = scrollPos[0];
					scrollPos[3] = (byte) nextRandom(4);
					
					actors = new Vector();
					// Walkers queue to the left of the hero, each gap drawn from trailMax to 2 ×
					// trailMax, e.g. 24 to 48 for a hero 12 pixels wide.
					short last = (short) (hero.position[0] - randomRange(trailMax, 2 * trailMax));
					
					for (byte i = 0; i < 5; ++i) {
						byte index = layerTiles[1][i + 1];
						Sprite actor = new Sprite(this, (byte) (i + 1));
						actor.spawn(0, 0, engine.animations[index], engine.animationTimes[index], 0, false);
						actor.setState(0, 0);
						actor.position[1] = hero.position[1];
						actor.position[0] = last;
						// The fifth walker anchors the text box one cell and half the box width
						// further left, so the box trails the line of walkers.
						if (i == 4) {
							byte textBox = layerTiles[1][layerTiles[1].length - 1];
							engine.computeGroupBounds(0, 0, engine.animations[textBox][0][0], bounds, -1);
							anchor[0] = last - tileInfo[10] - (bounds[2] - bounds[0]) / 2;
							anchor[1] = 0;
						}
						last -= randomRange(trailMax, 2 * trailMax);
						actors.addElement(actor);
					}
					setGameState(1, 1, true);
					break;
				case 1:
					// && binds before ||, so the trail finishing (updateTrail returning false),
					// key 5 or the codes -5, -6 and -7 all skip ahead.
					if (trail != null && !updateTrail(2, -2, 20) || keyCode == Canvas.KEY_NUM5
							|| keyCode == -7 || keyCode == -6 || keyCode == -5) {
						setGameState(1, 1, true);						
					}
					break;
				case 2:
					// Every 30 ticks the next walker takes the hero's place on screen; after the
					// last one focus clears and the scene advances.
					if ((stats[0] % 30) == 0) {
						++actorIndex;
						
						if (actorIndex > actors.size()) {
							actorIndex = 0;
							focus = null;
							setGameState(1, 1, true);
						} else if (actorIndex > 0) {
							focus = (Sprite) actors.elementAt(actorIndex - 1);
						}
					}
					
					scrollPos[0] -= speeds[0] * speed;
					scrollPos[2] -= (speeds[0] * speed) / 2;
					break;
				// Everyone walks right while floor and background scroll left; the scene ends when
				// the last walker passes one cell beyond the right edge.
				case 3:
					scrollPos[0] -= speeds[0] * speed;
					scrollPos[2] -= (speeds[0] * speed) / 2;
					hero.position[0] += speeds[1] * speed;
					
					for (byte i = 0; i < actors.size(); ++i) {
						Sprite actor = (Sprite) actors.elementAt(i);
						actor.position[0] += speeds[1] * speed;
						if (i == actors.size() - 1 && actor.position[0] >= GameScreen.screenWidth + tileInfo[10]) {
							setGameState(1, 1, true);
						}
					}
					anchor[0] += speeds[1] * speed;
					break;
				// The text is wrapped to the text box width and starts just below the screen, with
				// the box re-centered.
				case 4:
					scrollPos[0] -= speeds[0] * speed;
					scrollPos[2] -= (speeds[0] * speed) / 2;
					lines = engine.wrapText(texts[0][0], bounds[2] - bounds[0]);
					textPos[0] = (short) (GameScreen.screenWidth / 2);
					textPos[1] = GameScreen.screenHeight;
					anchor[0] = textPos[0];
					setGameState(1, 1, true);
					break;
				// Scrolls until the text's bottom rises above the text box height.
				case 5:
					textPos[1] -= speeds[2] * speed;
					if (textPos[1] + lines.length * lineHeight < (bounds[3] - bounds[1])) {
						setGameState(1, 1, true);						
					}
					break;
				// Drops the intro's data and starts level 0; state[0] is no longer negative, so
				// startLevel takes the play path.
				case 6:
					lines = null;
					actors = null;
					trailSize = null;
					trail = null;
					startLevel(0);
					break;
				}
				hero.advanceFrame();
				if (actors != null) {
					for (byte i = 0; i < actors.size(); ++i) {
						Sprite actor = (Sprite) actors.elementAt(i);
						actor.advanceFrame();
					}
				}
				// The intro redraws everything every tick.
				dirtyFlags = 127;
				break;
			case 1:
				updatePlay(keyCode);
				break;
			case 2:
				updateEnding(keyCode);
				break;
			}
			break;
		}
		
		if (dirtyFlags != 0) {
			engine.refresh();
		}
		return false;
	}
	
	/**
	 * True in every step but 4, the one in which handleAction runs the game updates.
	 */
	protected final boolean isNotMenu() {
		return statBits(0, 0, false) != 4;
	}
	
	/**
	 * Zeroes every stats entry, the score included, and clears stale before loading.
	 */
	final boolean startLevel(int levelCode) {	
		this.busy = true;
		engine.loadFrame(3, tileImages, false);
		for (int i = 0; i < stats.length; ++i) {
			stats[i] = 0;
		}
		stale = false;
		statBits(0, 4, true);
		
		// Only the first start after construction, while state[0] is still -1, shows the intro
		// stage; the intro's last sub-step calls back here with state[0] at 0.
		if (levelCode == 0 && state[0] < 0) {
			loadLevel(levelCount, false);
			setGameState(0, 0, false);
			return true;
		}
		
		setGameState(0, 1, false);
		statBits(2, levelCode, true);
		// Copies hero.lives[1] into hero.lives[0] and clears showExtra and carrying before refresh
		// reloads the level.
		hero.lives[0] = hero.lives[1];
		hero.showExtra = hero.carrying = false;
		refresh();
		return true;
	}
	
	/**
	 * Reloads the current level from its stage data, discarding sprite progress, then centers on
	 * the hero and saves, so the record reflects the freshly loaded level and the current score.
	 */
	final void refresh() {
		stats[3] = stats[4] = 0;
		statBits(3, 0, true);
		this.busy = true;
		// loadLevel also sets step 1, so the next tick announces the level.
		loadLevel(statBits(2, 0, false), false);
		centerOn(hero.position[0], hero.position[1], false, true);
		for (int i = 0; i < sprites.size(); ++i) {
			Sprite item = (Sprite) sprites.elementAt(i);
			item.markTile();
		}
		updateViews();
		// save writes nothing for special stages or while no grid is loaded.
		save();
		dirtyFlags = 127;
	}
	
	/**
	 * Same teardown as a stale handleAction, callable directly.
	 */
	final boolean clearSprites() {
		sprites.removeAllElements();
		engine.clearStage(this);
		engine.releaseFrame(tileImages);
		return true;
	}
	
	/**
	 * The record layout must match load() field for field: stats, state, hero, bomb, effect
	 * count and effects, then sprite count and sprites. Extra levels at or beyond levelCount are
	 * never saved.
	 */
	private boolean save() {
		if (this.grid == null || statBits(2, 0, false) >= levelCount) {
			return false;
		}
		boolean result = false;
		RecordStore rms = null;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bas);
		try {
			// Write and delete failures are swallowed so the record is still stored;
			// deleteRecordStore throws when no store exists yet, and when the delete succeeds the
			// new record is the only one.
			try {
				GameScreen.writeArray(out, stats, 1);
				GameScreen.writeArray(out, state, 3);
				hero.save(out);
				bomb.save(out);
				out.writeInt(effects.size());
				for (int i = 0; i < effects.size(); ++i) {
					Sprite effect = (Sprite) effects.elementAt(i);
					effect.save(out);
				}
				out.writeInt(sprites.size());
				for (int i = 0; i < sprites.size(); ++i) {
					Sprite sprite = (Sprite) sprites.elementAt(i);
					sprite.save(out);
				}
				out.close();
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {}
			
			byte[] data = bas.toByteArray();
			// closeRecordStore runs in finally, so the store closes even when addRecord throws,
			// and result then stays false.
			rms = RecordStore.openRecordStore(storeName, true);
			try {
				rms.addRecord(data, 0, data.length);
			} finally {
				rms.closeRecordStore();
			}
			result = true;
		} catch (Exception e) {
			System.out.println("save: " + e);
		}
		return result;
	}
	
	/**
	 * E.g. 125 seconds gives "2" + text(5, 8) + "5" + text(5, 7); 120 omits the seconds part and 0
	 * yields an empty string.
	 */
	private String formatTime(int seconds) {
		String text = "";
		if (seconds >= 60) {
			text += String.valueOf(seconds / 60) + engine.getText(5, 8);
		}
		if ((seconds % 60) != 0) {
			text += String.valueOf(seconds % 60) + engine.getText(5, 7);
		}
		return text;
	}
	
	/**
	 * Adds a bonus to the score, shows a blocking summary, then either loads the next level,
	 * raising engine.level and saving scores when the new level exceeds it, or loads the ending
	 * stage and switches to mode 2.
	 */
	final void finishLevel() {
		GameScreen.playSound(this, 5, 1, true);
		int level = statBits(2, 0, false);
		// The bonus falls with byte 3 of stats[1] and with play time: byte 3 = 1 and stats[3] =
		// 250 give 4000 / 2 = 2000, then t = 25 has 5 bits so times = 6 and the bonus is 333.
		int timeBonus = 4000 / (statBits(3, 0, false) + 1);
		int t = stats[3] / 10;
		int times = 1;
		while (t > 0) {
			t = t >> 1;
			++times;
		}
		timeBonus = timeBonus / times;
		
		// relicBonus is the full amount added to the score: the time bonus plus 5 per unit of
		// stats[4].
		int relicBonus = timeBonus + stats[4] * 5;
		stats[2] += relicBonus;
		
		String[] tokens = new String[] {
				formatTime(stats[3] / 10), String.valueOf(timeBonus),
				String.valueOf(relicBonus), formatTime(stats[0] / 10),
				String.valueOf(stats[2])
		};
		// Tokens fill the text in order: level time, time bonus, total bonus, total time and
		// score; tick counts divided by 10 go to formatTime as seconds.
		showMessage(GameScreen.formatString(engine.getText(6, -1), tokens), GameScreen.screenWidth / 2,
				engine.lineHeight + 12, 100, false);
		hero.state[10] = 0;
		
		// Only playable levels advance; after the last one the ending stage at levelCount + 1
		// runs.
		if (level + 1 < levelCount) {
			++level;
			if (engine.level < level + 1) {
				engine.level = (level + 1);
				engine.saveScores();
			}
			statBits(2, level, true);
			refresh();
			return;
		}
		loadLevel(levelCount + 1, false);
		setGameState(0, 2, false);
	}
	
	/**
	 * Reads the first non-empty record in save's field order, replaces stats, state, hero, bomb,
	 * effects and sprites, and then reloads the saved level with restore so the grid reattaches
	 * the sprites. Returns true only when all of this succeeds; any exception leaves result false.
	 */
	final boolean load() {
		engine.clearStage(this);
		engine.loadFrame(3, tileImages, false);
		boolean result = false;
		RecordStore rms = null;
		try {
			busy = true;
			rms = RecordStore.openRecordStore(storeName, true);
			// Record ids start at 1; getNextRecordID bounds the scan, and the loop stops after the
			// first record with data.
			for (int i = 1; i < rms.getNextRecordID(); ++i) {
				if (rms.getRecordSize(i) > 0) {
					byte[] data = rms.getRecord(i);
					if (data != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
						DataInputStream in = new DataInputStream(bais);
						try {
							stats = (int[]) GameScreen.readArray(in, 0, 1);
							state = (byte[]) GameScreen.readArray(in, 0, 3);
							hero.load(in);
							bomb.load(in);
							int n = in.readInt();
							effects.removeAllElements();
							for (int j = 0; j < n; ++j) {
								Sprite effect = new Sprite(this, (byte) j);
								effect.load(in);
								effects.addElement(effect);
							}
							n = in.readInt();
							sprites.removeAllElements();
							for (int j = 0; j < n; ++j) {
								// Ids follow list position, as loadLevel assigns them.
								Sprite item = new Sprite(this, (byte) j);
								item.load(in);
								sprites.addElement(item);
							}
							in.close();
							// Step 3 makes the next tick announce the level without the dirty
							// marking of step 1.
							if (loadLevel(statBits(2, 0, false), true)) {
								centerOn(hero.position[0], hero.position[1], false, true);
								statBits(0, 3, true);
								result = true;
								stale = false;
							}
						} catch (Exception e) {}
						// markTile runs even when parsing failed, on whatever sprites were read.
						for (int j = 0; j < sprites.size(); ++j) {
							Sprite item = (Sprite) sprites.elementAt(j);
							item.markTile();
						}
						break;
					}
				}
			}
			rms.closeRecordStore();
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * A positive limit gives 0 to limit - 1, e.g. nextRandom(4) is 0 to 3; a limit of 0 or less
	 * returns the absolute value of the raw number.
	 */
	protected final int nextRandom(int limit) {
		int n = Math.abs(random.nextInt());
		if (limit > 0) {
			n = n % limit;
		}
		return n;
	}
	
	/**
	 * Draws nothing while busy or stale. Step 6 draws the grid and a list of popupLines positioned
	 * by popupTimer; otherwise state[0] picks the intro, play or ending drawing.
	 */
	final void paint(Graphics g) {
		if (busy || stale) {
			return;
		}
		if (statBits(0, 0, false) == 6) {
			paintGrid(g);
			int width = GameScreen.screenWidth - 12;
			if (width > 160) {
				width = 160;
			}
			int destX = (GameScreen.screenWidth - width) / 2;
			int destY = popupTimer;
			// Lines fade over two line heights near the top and bottom edges, and drawing stops
			// once a line is below the screen.
			for (int i = 0; i < popupLines.length; ++i) {
				if (destY + engine.lineHeight > 0) {
					int factor = 0;
					int y = destY + engine.lineHeight / 2;
					if (y < 0) {
						factor = 0;
					} else
					if (y >= GameScreen.screenHeight) {
						factor = 0;
					} else
					if (y < engine.lineHeight << 1) {
						factor = y;
					} else
					if (y > GameScreen.screenHeight - (engine.lineHeight << 1)) {
						factor = GameScreen.screenHeight - y;
					} else {
						factor = (engine.lineHeight << 1);
					}
					// Brightness scales with factor: line height 12 and y = 6 give factor 6 of 24,
					// red and green 255 × 6 / 24 = 63 and blue 48, reaching 0xffffc0 at full
					// strength.
					int r = (0xff * factor) / (engine.lineHeight << 1);
					int b = (0xc0 * factor) / (engine.lineHeight << 1);
					int color = (r << 16) | (r << 8) | b;
					GameScreen.drawShadowText(popupLines[i], destX, destY, g, color, 0);
				}
				if (destY >= GameScreen.screenHeight) {
					break;
				}
				destY += engine.lineHeight;
			}
			return;
		}
		switch (state[0]) {
		case 1:
			playDraw(g);
			break;
		case 0:
			introDraw(g);
			break;
		case 2:
			endingDraw(g);
			break;
		}
		dirtyFlags = 0;
	}
	
	/**
	 * Clears the screen to black, then draws the layers of the current intro sub-step; sub-steps 0
	 * and 6 show only the black screen.
	 */
	private void introDraw(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		switch (state[1]) {
		case 1:
			paintTrail(g);
			break;
		case 2:
			paintTrail(g);
			paintFloor(g, true, scrollPos[0], scrollPos[1], -tileInfo[10] / 2, clipRect);
			if (focus != null) {
				focus.paintFrame(g, clipRect, hero.position[0], hero.position[1]);
			} else {
				hero.paintFrame(g, clipRect, hero.position[0], hero.position[1]);
			}
			break;
		case 3:
			paintBackground(g, scrollPos[2], scrollPos[3], 0);
			paintFloor(g, true, scrollPos[0], scrollPos[1], -tileInfo[10] / 2, clipRect);
			hero.paintFrame(g, clipRect, hero.position[0], hero.position[1]);
			for (byte i = 0; i < actors.size(); ++i) {
				Sprite actor = (Sprite) actors.elementAt(i);
				actor.paintFrame(g, clipRect, actor.position[0], actor.position[1]);
			}
			engine.drawSpriteGroup(g, engine.animations[layerTiles[1][layerTiles[1].length - 1]][0],
					anchor[0], anchor[1], 0, -1, clipRect);
			break;
		case 4:
			paintBackground(g, scrollPos[2], scrollPos[3], 0);
			engine.drawSpriteGroup(g, engine.animations[layerTiles[1][layerTiles[1].length - 1]][0],
					anchor[0], anchor[1], 0, -1, clipRect);
			break;
		case 5:
			paintBackground(g, scrollPos[2], scrollPos[3], 0);
			g.setClip(0, bounds[3] - bounds[1], GameScreen.screenWidth,
					GameScreen.screenHeight - (bounds[3] - bounds[1]));
			for (byte i = 0; i < lines.length; ++i) {
				GameScreen.drawOutlined(g, lines[i], 0xffff00, 0,
						textPos[0], textPos[1] + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			engine.drawSpriteGroup(g, engine.animations[layerTiles[1][layerTiles[1].length - 1]][0],
					anchor[0], anchor[1], 0, -1, clipRect);
			break;
		}
	}
	
	/**
	 * Order matters: grid, sprite bodies, hero, bomb and effects, then score labels and the popup
	 * on top; the life bar and inspect cursor draw every frame even when the grid is clean.
	 */
	private void playDraw(Graphics g) {
		if ((dirtyFlags & 3) != 0) {
			paintGrid(g);
			for (int i = 0; i < sprites.size(); ++i) {
				Sprite item = (Sprite) sprites.elementAt(i);
				// Rolling sprites get neither body nor score label here, and a rolling hero uses
				// paint instead of paintBody.
				if (!item.isRolling()) {
					item.paintBody(g, clipRect, false);
				}
			}
			if (!hero.isRolling()) {
				hero.paintBody(g, clipRect, false);
			} else {
				hero.paint(g, clipRect);
			}
			bomb.paintBody(g, clipRect, false);
			for (int i = 0; i < effects.size(); ++i) {
				((Sprite) effects.elementAt(i)).paintBody(g, clipRect, false);
			}
			for (int i = 0; i < sprites.size(); ++i) {
				Sprite item = (Sprite) sprites.elementAt(i);
				if (!item.isRolling()) {
					item.paintScore(g, clipRect);
				}
			}
			paintPopup(g);
		}
		hero.paintLifeBar(g, clipRect);
		if (statBits(0, 0, false) == 5) {
			// cursor arrows around the inspected cell
			short[] point = tileToPixel(viewport[12], viewport[13], null, false);
			point[0] += viewport[6];
			point[1] += viewport[7];
			// popupTimer % 3 moves the four arrows 0 to 2 pixels toward and away from the cell.
			int offset = popupTimer % 3;
			engine.drawFrame(g, engine.uiSprites, point[0] - 4, point[1] - 7 + offset, 1, 0);
			engine.drawFrame(g, engine.uiSprites, point[0] + 5, point[1] + 13 - offset, 1, 3);
			engine.drawFrame(g, engine.uiSprites, point[0] - 7 + offset, point[1], 2, 0);
			engine.drawFrame(g, engine.uiSprites, point[0] + 8 - offset, point[1], 2, 1);
		}
	}
	
	/**
	 * The pointer frame at popupX blinks on even ticks; the box is black, centered horizontally at
	 * popupTop, one font height per line plus 2.
	 */
	private void paintPopup(Graphics g) {
		if (popupLines == null) {
			return;
		}
		if (popupTimer % 2 == 0) {
			engine.drawFrame(g, engine.uiSprites, popupX + 5, popupY, 1, 3);
		}
		int height = engine.font.getHeight();
		int boxHeight = height * popupLines.length + 2;
		int left = (GameScreen.screenWidth - popupWidth) / 2;
		g.setColor(0);
		g.fillRect(left, popupTop, popupWidth, boxHeight);
		int y = popupTop + 1;
		for (int i = 0; i < popupLines.length; ++i) {
			GameScreen.drawShadowText(popupLines[i], left + 2, y, g, 0xffffff, 0);
			y += height;
		}
	}
	
	/**
	 * Positions 0 to 3 are bytes of stats[1] and larger positions are 16-bit fields of stats[2]. A
	 * store returns 0, and the value is not masked, so it must fit its field or it spills into
	 * higher bits.
	 */
	final int statBits(int position, int value, boolean store) {
		int result = 0;
		if (store) {
			if (position < 4) {
				// E.g. position 2 clears bits 16 to 23, and a value of 7 becomes 7 << 16.
				int mask = 0xff << (position << 3);
				stats[1] &= ~mask;
				value = value << (position << 3);
				stats[1] |= value;
			} else {
				int mask = 0xffff << (position << 4);
				stats[2] &= ~mask;
				value = value << (position << 4);
				stats[2] |= value;
			}
		} else {
			if (position < 4) {
				result = ((stats[1] >> (position << 3)) & 0xff);
			} else {
				result = ((stats[2] >> (position << 4)) & 0xffff);
			}
		}
		return result;
	}
	
	/**
	 * Limits value to the range 0 to max.
	 */
	static int clamp(int value, int min, int max) {
		if (value < 0) {
			value = 0;
		}
		if (value > max) {
			value = max;
		}
		return value;
	}
	
	/**
	 * Returns the nearest wall to the right, in pixels times 16, over every row the span topY to
	 * bottomY touches, or viewport[8] << 4 when none is found or column is past the grid.
	 */
	final int findWallRightInRows(int x, int column, int topY, int bottomY, int dx, boolean rolling) {
		dx = Sprite.toPixel(dx);
		int distance = (viewport[8] << 4);
		// Columns to scan: dx of 30 pixels with 24-pixel cells gives (30 + 23) / 24 + 1 = 3.
		int count = (dx + (tileInfo[6] - 1)) / tileInfo[6] + 1;
		if (column < grid[0].length) {
			int firstRow = Sprite.toPixel(topY) / tileInfo[8];
			int lastRow = Sprite.toPixel(bottomY) / tileInfo[8];
			int startingPixel = firstRow * tileInfo[8];
			for (int i = firstRow; i <= lastRow; ++i) {
				if (i < 0) {
					continue;
				}
				if (i >= grid.length) {
					break;
				}
				// The first row is probed at topY and later rows at startingPixel << 4, which
				// steps one cell height per row probed; the last row is probed again at bottomY so
				// both ends of the span are tested.
				int initial = i == firstRow ? topY : startingPixel << 4;
				int d = findWallRight(column, i, initial, count, x, rolling);
				if (distance > d) {
					distance = d;
				}
				if (i == lastRow) {
					d = findWallRight(column, i, bottomY, count, x, rolling);
					if (distance > d) {
						distance = d;
					}
				}
				startingPixel += tileInfo[8];
			}
		}
		return distance;
	}
	
	/**
	 * Left-hand counterpart: keeps the largest hit, the nearest wall edge to the left, and returns
	 * 0 when none is found or column is negative.
	 */
	final int findWallLeftInRows(int x, int column, int topY, int bottomY, int dx, boolean rolling) {
		int distance = 0;
		if (column >= 0) {
			dx = Sprite.toPixel(dx);
			int firstRow = Sprite.toPixel(topY) / tileInfo[8];
			int lastRow = Sprite.toPixel(bottomY) / tileInfo[8];
			int startingPixel = firstRow * tileInfo[8];
			int count = (dx + (tileInfo[6] - 1)) / tileInfo[6] + 1;
			for (int i = firstRow; i <= lastRow; ++i) {
				if (i < 0) {
					continue;
				}
				if (i >= grid.length) {
					break;
				}
				int initial = (i == firstRow) ? topY : startingPixel << 4;
				int d = findWallLeft(column, i, initial, count, x, rolling);
				if (distance < d) {
					distance = d;
				}
				if (i == lastRow) {
					d = findWallLeft(column, i, bottomY, count, x, rolling);
					if (distance < d) {
						distance = d;
					}
				}
				startingPixel += tileInfo[8];
			}
		}
		return distance;
	}
	
	/**
	 * When rows is not positive, the scan covers every row from row to the bottom of the grid.
	 */
	final int findFloor(int column, int row, int x, int y, int rows, boolean rolling, int speedX) {
		if (rows <= 0) {
			rows = grid.length - row;
		}
		// viewport[9] << 4 is the no-floor answer.
		int candidate = viewport[9] << 4;
		int distance = probeFloor(column, row, x, rolling, speedX);
		// The starting cell is enough when it yields a floor below y; otherwise the cells beneath
		// are probed until one does.
		if (distance >= candidate || distance < y) {
			for (int i = 1; i < rows; ++i) {
				distance = probeFloor(column, row + i, x, rolling, speedX);
				if (distance < candidate && distance > y) {
					break;
				}
			}
		}
		// Floors at or above y never count, so the no-floor value is returned instead.
		if (distance > y) {
			return distance;
		}
		return candidate;
	}
	
	/**
	 * Probes the cell at row, column. It returns the row's pixel edge adjusted by tile type, times
	 * 16. viewport[9] is the "open" distance, used for empty cells, out-of-range rows and tiles
	 * that open while rolling.
	 */
	private int probeFloor(int column, int row, int x, boolean rolling, int speedX) {
		int distance = 0;
		if (row < grid.length && row >= 0) {
			// An x outside the level leaves distance at 0, so the result is 0.
			if (x >= 0 && x < (viewport[8] << 4)) {
				// Tile values are one-based; 0 marks an empty cell and gives type -1.
				int type = ((grid[row][column] >> tileInfo[1]) & bitMasks[0]) - 1;
				if (type < 0) {
					distance = viewport[9];
				} else {
					int pixel = Sprite.toPixel(x);
					distance = (short) (row * tileInfo[8]);
					// tiles that open while rolling, unless the hero may not pass
					boolean passable = false;
					int offset;
					// Types 22 to 29 depend on where in the cell the probe's x falls.
					switch (type) {
					case 11:
						distance = viewport[9];
						break;
					case 12:
					case 13:
					case 14:
						distance += 2;
						break;
					case 15:
					case 17:
						passable = true;
						break;
					case 16:
						if (Math.abs(speedX) <= 240) {
							passable = true;
						}
						break;
					case 19:
					case 21:
						if (rolling) {
							distance += tileInfo[8] - 2;
						} else {
							distance += 2;
						}
						break;
					case 22:
						offset = pixel - (column * tileInfo[6] + 12);
						if (offset < 0) {
							distance += -offset >> 1;
						}
						break;
					case 23:
						offset = pixel - (column * tileInfo[6] + 10);
						if (offset > 0) {
							distance += offset >> 1;
						}
						break;
					// E.g. type 24 with the probe 20 pixels into the cell gives 17 - 10 = 7 below
					// the row's top; at the cell's left edge it is 17.
					case 24:
						distance += 17 - (pixel - column * tileInfo[6] >> 1);
						break;
					case 25:
						distance += 7 - (pixel - column * tileInfo[6] >> 1);
						break;
					case 26:
						offset = pixel - (column * tileInfo[6] + 14);
						if (offset > 0) {
							distance -= offset >> 1;
						}
						break;
					case 27:
						offset = pixel - (column * tileInfo[6] + 10);
						if (offset < 0) {
							distance += offset >> 1;
						}
						break;
					// Type 29 falls through into 28 after lifting the floor 12 pixels.
					case 29:
						distance -= 12;
					case 28:
						distance += 7 + (pixel - column * tileInfo[6] >> 1);
						break;
					// Types 30 to 34 only support the 15 pixels centered 12 pixels into the cell,
					// raised 10 for type 30 and 4 for the rest; outside that band the cell is
					// open.
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
						offset = pixel - (column * tileInfo[6] + 12);
						if (offset >= -7 && offset <= 7) {
							distance -= (type == 30) ? 10 : 4;
						} else {
							distance = viewport[9];
						}
						break;
					}
					// Types 15 and 17 always open while rolling. Type 16 opens only for a small
					// |speedX| (at most 240). Type 17 lets the hero through only while he is
					// hidden in a tube.
					if (passable && rolling && (type != 17 || hero.hidden)) {
						distance = viewport[9];
					}
				}
			}
		} else {
			distance = viewport[9];
		}
		
		return distance << 4;
	}
	
	/**
	 * Scans leftwards from column. A probe of 0 or one at or above x counts as no hit, and the
	 * method returns 0 when nothing closer than x is found.
	 */
	final int findWallLeft(int column, int row, int y, int columns, int x, boolean rolling) {
		// A columns value that is not positive lets the scan run toward column 0.
		if (columns <= 0) {
			columns = column;
		}
		int distance = probeWallLeft(column, row, y, rolling);
		// probeWallLeft reports 0 for no wall, so 0 or an edge not left of x sends the search one
		// column further left.
		if (distance <= 0 || distance > x) {
			for (int i = 1; i < columns; ++i) {
				distance = probeWallLeft(column - i, row, y, rolling);
				if (distance <= 0 || distance >= x) {
					continue;
				}
				break;
			}
		}
		
		if (distance < x) {
			return distance;
		}
		return 0;
	}
	
	/**
	 * Scans cells rightwards from column until a probe lands strictly between x and the no-hit
	 * value. When columns is not positive, the scan runs to the last column of the row.
	 */
	final int findWallRight(int column, int row, int y, int columns, int x, boolean rolling) {
		if (columns <= 0) {
			columns = grid[0].length - column;
		}
		// viewport[8] << 4 is the no-wall answer.
		int candidate = viewport[8] << 4;
		int distance = probeWallRight(column, row, y, rolling);
		// A hit at or beyond the no-wall value, or left of x, continues the scan one column to the
		// right.
		if (distance >= candidate || distance < x) {
			for (int i = 1; i < columns; ++i) {
				distance = probeWallRight(column + i, row, y, rolling);
				if (distance < candidate && distance > x) {
					break;
				}
			}
		}
		
		if (distance > x) {
			return distance;
		}
		return candidate;
	}
	
	/**
	 * Returns the left pixel edge of the cell times 16, moved by tile type, or the level width
	 * times 16 when the cell does not block. Rows are not range-checked here, so callers must pass
	 * a row inside the grid.
	 */
	private int probeWallRight(int column, int row, int y, boolean rolling) {
		int distance = 0;
		if (column < grid[0].length && y >= 0) {
			int type = (grid[row][column] >> tileInfo[1]) & bitMasks[0];
			type--;
			int pixel = Sprite.toPixel(y);
			distance = (short) (column * tileInfo[6]);
			int offset;
			
			// Empty cells and types 11, 23 and 26 never block to the right; types 12 to 14 and the
			// sloped types stop blocking while rolling.
			switch (type) {
			case -1:
			case 23:
			case 26:
				distance = viewport[8];
				break;
			case 11:
				distance = viewport[8];
				break;
			case 12:
			case 13:
			case 14:
				if (rolling) {
					distance = viewport[8];
				}
				break;
			case 15:
			case 16:
			case 17:
				distance -= 4;
				break;
			case 18:
			case 19:
				if (rolling) {
					distance += tileInfo[8];
				}
				break;
			case 20:
			case 21:
				break;
			// E.g. type 22 with the probe 4 pixels below the row's top moves the wall 10 - 8 = 2
			// pixels right; more than 14 pixels below, the cell is open.
			case 22:
				if (rolling) {
					distance = viewport[8];
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset > 14) {
					distance = viewport[8];
				} else {
					distance += (-offset << 1) + 10;
				}
				break;
			case 24:
				if (rolling) {
					distance = viewport[8];
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset < 5) {
					distance = viewport[8];
				} else {
					distance += 35 - (offset << 1);
				}
				break;
			case 25:
				if (rolling) {
					distance = viewport[8];
					break;
				}
				distance += 12 - (pixel - row * tileInfo[8] << 1);
				break;
			case 27:
				if (rolling) {
					distance = viewport[8];
					break;
				}
				offset = pixel - (row * tileInfo[8] + 10);
				if (offset < 14) {
					distance += offset << 1;
				} else {
					distance = viewport[8];
				}
				break;
			case 28:
				if (rolling) {
					distance = viewport[8];
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset < 5) {
					distance = viewport[8];
				} else {
					distance += (offset << 1) - 14;
				}
				break;
			case 29:
				if (rolling) {
					distance = viewport[8];
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset > 12) {
					distance = viewport[8];
				} else {
					distance += offset << 1;
				}
				break;
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				distance += 5;
				break;
			// Remaining types block fully unless the probe is more than 14 pixels below the row's
			// top.
			default:
				offset = pixel - (row * tileInfo[8] + 14);
				if (offset > 0) {
					distance = viewport[8];
				}
				break;
			}
		} else {
			distance = viewport[8];
		}
		return distance << 4;
	}
	
	/**
	 * Returns the right pixel edge of the cell times 16, moved by tile type, with 0 meaning no
	 * wall. Only column >= 0 and y >= 0 are checked, so callers keep row and column inside the
	 * grid.
	 */
	private int probeWallLeft(int column, int row, int y, boolean rolling) {
		int distance = 0;
		if (column >= 0 && y >= 0) {
			int type = (grid[row][column] >> tileInfo[1]) & bitMasks[0];
			type--;
			int pixel = Sprite.toPixel(y);
			distance = (short) ((column + 1) * tileInfo[6]);
			int offset;
			
			switch (type) {
			case -1:
			case 22:
			case 27:
				distance = 0;
				break;
			case 11:
				distance = 0;
				break;
			case 12:
			case 13:
			case 14:
				if (rolling) {
					distance = 0;
				}
				break;
			case 15:
			case 16:
			case 17:
				distance -= 2;
				break;
			case 18:
			case 19:
				break;
			// While rolling, types 20 and 21 block at the cell's left edge instead of its right.
			case 20:
			case 21:
				if (rolling) {
					distance -= tileInfo[6];
				}
				break;
			// E.g. type 23 with the probe 4 pixels below the row's top gives an edge 10 - 8 = 2
			// pixels left of the right side.
			case 23:
				if (rolling) {
					distance = 0;
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset > 14) {
					distance = 0;
				} else {
					distance -= 10 - (offset << 1);
				}
				break;
			case 24:
				if (rolling) {
					distance = 0;
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset < 5) {
					distance = 0;
				} else {
					distance += 24 - (offset << 1);
				}
				break;
			case 25:
			case 26:
				if (rolling) {
					distance = 0;
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset > 14) {
					distance = 0;
				} else {
					distance -= offset << 1;
				}
				break;
			case 28:
				if (rolling) {
					distance = 0;
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset > 12) {
					distance = 0;
				} else {
					distance += (offset << 1) - 36;
				}
				break;
			case 29:
				if (rolling) {
					distance = 0;
					break;
				}
				offset = pixel - row * tileInfo[8];
				if (offset < 6) {
					distance = 0;
				} else {
					distance += (offset << 1) - 12;
				}
				break;
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				distance -= 5;
				break;
			default:
				offset = pixel - (row * tileInfo[8] + 14);
				if (offset > 0) {
					distance = 0;
				}
				break;
			}
		}
		return distance << 4;
	}
	
	/**
	 * Scans upward from row for the nearest ceiling edge above y, with -768 as the no-hit result;
	 * a rows value that is not positive lets the scan run toward row 0.
	 */
	final int findCeiling(int column, int row, int x, int rows, int y, boolean rolling) {
		if (rows <= 0) {
			rows = row;
		}
		int distance = probeCeiling(column, row, x, rolling);
		if (distance <= -768 || distance > y) {
			for (int i = 1; i < rows; ++i) {
				distance = probeCeiling(column, row - i, x, rolling);
				if (distance <= -768 || distance >= y) {
					continue;
				}
				break;
			}
		}
		
		if (distance < y) {
			return distance;
		}
		return -768;
	}
	
	/**
	 * Returns the bottom pixel edge of the cell times 16, moved by tile type; cells outside the
	 * grid, empty cells and open types give minus two cell heights times 16, and an x outside the
	 * level gives 0.
	 */
	private int probeCeiling(int column, int row, int x, boolean rolling) {
		int distance = 0;
		// Unlike the wall probes, both indices are range-checked here.
		if (row < 0 || row >= grid.length) {
			distance = -(tileInfo[8] << 1);
		} else
		if (column < 0 || column >= grid[row].length) {
			distance = -(tileInfo[8] << 1);
		} else
		if (x >= 0 && x < (viewport[8] << 4)) {
			int type = (grid[row][column] >> tileInfo[1]) & bitMasks[0];
			type--;
			if (type < 0) {
				distance = -(tileInfo[8] << 1);
			} else {
				int pixel = Sprite.toPixel(x);
				distance = (short) ((row + 1) * tileInfo[8]);
				
				switch (type) {
				case 11:
					distance = -(tileInfo[8] << 1);
					break;
				case 12:
				case 13:
				case 14:
					distance -= 2;
					break;
				case 15:
				case 16:
				case 17:
					if (rolling) {
						distance = -(tileInfo[8] << 1);
					}
					break;
				case 18:
				case 20:
					if (rolling) {
						distance -= (tileInfo[8] - 2);
					}
					break;
				case 19:
				case 21:
					break;
				// Types 24 to 29 shift the ceiling edge by half a pixel for each pixel the probe
				// lies into the cell.
				case 24:
					distance -= ((pixel - (column * tileInfo[6])) >> 1);
					break;
				case 25:
				case 26:
					distance -= 12 + ((pixel - (column * tileInfo[6])) >> 1);
					break;
				case 27:
				case 29:
					distance += ((pixel - (column * tileInfo[6])) >> 1) - 24;
					break;
				case 28:
					distance += ((pixel - (column * tileInfo[6])) >> 1) - 12;
					break;
				// Types 30 to 34 block only within 7 pixels of the point 12 pixels into the cell,
				// 6 pixels higher for all but type 30; outside that band the result is -24 times
				// 16.
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					int offset = pixel - (column * tileInfo[6] + 12);
					if (offset >= -7 && offset <= 7) {
						if (type != 30) {
							distance -= 6;
						}
					} else {
						distance = -24;
					}
					break;
				default:
					distance -= 14;
					break;
				}
			}
		}
		return distance << 4;
	}
	
	/**
	 * Collects every sprite other than that which collides with it at the given offset, hero
	 * first, into the shared hitList.
	 */
	final Vector spritesNear(Sprite that, int deltaX, int deltaY) {
		hitList.removeAllElements();
		if (that != hero && hero.collideWith(that, deltaX, deltaY)) {
			hitList.addElement(hero);
		}
		for (int i = 0; i < sprites.size(); ++i) {
			Sprite item = (Sprite) sprites.elementAt(i);
			if (that != item && item.collideWith(that, deltaX, deltaY)) {
				hitList.addElement(item);
			}
		}
		return hitList;
	}
	
	/**
	 * Only drops when the previous bomb is out of play. The result is true when probeMove reports
	 * no obstruction.
	 */
	final boolean dropBomb(int x, int y, int direction, boolean enabled) {
		// Returns false without moving the bomb while the previous one is still in play.
		if (!bomb.isOutOfPlay()) {
			return false;
		}
		bomb.moveTo(x, y);
		bomb.state[4] = 1;
		bomb.inView = true;
		bomb.position[4] = bomb.position[3] = 0;
		bomb.setState(0, 5);
		// A test move of 64 in the direction's sign reports whether the bomb's start is clear.
		boolean result = bomb.probeMove(Sprite.DIR_SIGN[direction] << 6, 0, 0) == 0;
		// A disabled drop still places the bomb but sets state[10] to -1.
		if (!enabled) {
			bomb.state[10] = -1;
		}
		return result;
	}
	
	/**
	 * New effects take the animation chosen by the type 0xd tile in loadLevel, stored in
	 * bomb.position[2].
	 */
	final void spawnEffect(int x, int y, int state, int velocityX, int velocityY) {
		// The id is the effects count at creation; the effect starts out of view until
		// updateInView checks it against clipRect, and position[3] and [4] carry its velocity.
		Sprite item = new Sprite(this, (byte) effects.size());
		int animation = this.bomb.position[2];
		item.spawn(0, 0, engine.animations[animation],
				engine.animationTimes[animation], 0, false);
		item.moveTo(x, y);
		item.inView = false;
		item.setState(state, state);
		item.position[3] = (short) velocityX;
		item.position[4] = (short) velocityY;
		item.updateInView(clipRect);
		effects.addElement(item);
	}
	
	/**
	 * Rechecks inView for sprites, bomb and effects against clipRect; the hero is not included.
	 */
	private void updateViews() {
		for (int i = 0; i < sprites.size(); ++i) {
			Sprite item = (Sprite) sprites.elementAt(i);
			item.updateInView(clipRect);
		}
		bomb.updateInView(clipRect);
		for (int i = 0; i < effects.size(); ++i) {
			Sprite item = (Sprite) effects.elementAt(i);
			item.updateInView(clipRect);
		}
	}
	
	/**
	 * Pans from (x1, y1) to (x2, y2) in a blocking animation: each step halves the previous one,
	 * the step count is how many halvings bring the larger half-distance to 256 or less, and a
	 * final call jumps to the target.
	 */
	final void moveCamera(int x1, int y1, int x2, int y2) {
		int x = x2 - x1, y = y2 - y1;
		x = x >> 1;
		y = y >> 1;
		// E.g. dx = 4096 gives x = 2048, halved three times to 256, so steps of 2048, 1024 and 512
		// cover 3584 before the final jump; a half-distance of 256 or less jumps at once.
		int distance = Math.max(Math.abs(x), Math.abs(y));
		int counter = 0;
		while (distance > 256) {
			distance = distance >> 1;
			++counter;
		}
		for (int i = 0; i < counter; ++i) {
			x1 += x;
			y1 += y;
			// A step is never halved to 0, so small deltas keep moving.
			if (x >> 1 != 0) {
				x = x >> 1;
			}
			if (y >> 1 != 0) {
				y = y >> 1;
			}
			centerOn(x1, y1, false, true);
			GameScreen.sleep(30);
			engine.refresh();
		}
		centerOn(x2, y2, false, true);
		engine.refresh();
	}
	
	final int getScore() {
		return stats[2];
	}
	
	/**
	 * Shows text in a popup and blocks, redrawing and polling keys until one arrives or timeout
	 * polls pass; a timeout of 0 or less waits for a key only. With logical set, the point goes
	 * through Sprite.toPixel and is shifted by the scroll offset.
	 */
	final void showMessage(String text, int x, int y, int timeout, boolean logical) {
		if (logical) {
			this.popupX = Sprite.toPixel(x) + viewport[6];
			this.popupY = Sprite.toPixel(y) + viewport[7];
		} else {
			this.popupX = x;
			this.popupY = y;
		}
		this.popupTimer = 0;
		// The box is at most 140 wide and 12 narrower than the screen, the text is wrapped 4
		// narrower, and the box then shrinks to the widest line plus 4.
		int desiredWidth = GameScreen.screenWidth - 12;
		if (desiredWidth > 140) {
			desiredWidth = 140;
		}
		popupLines = engine.wrapText(text, desiredWidth - 4);
		int available = 0;
		for (int i = 0; i < popupLines.length; ++i) {
			int d = engine.font.stringWidth(popupLines[i]);
			if (available < d) {
				available = d;
			}
		}
		if (desiredWidth > available + 4) {
			desiredWidth = available + 4;
		}
		int lineHeight = engine.font.getHeight();
		int height = popupLines.length * lineHeight + 16;
		// Placed above the point when it fits, else 12 below it when that fits, else against the
		// screen bottom.
		if (popupY - height > 0) {
			popupTop = popupY - height;
		} else
		if (popupY + height <= GameScreen.screenHeight) {
			popupTop = popupY + 12;
		} else {
			popupTop = GameScreen.screenHeight - height;
		}
		this.popupWidth = desiredWidth;
		engine.resetInput();
		engine.refresh();
		// E.g. a timeout of 40 ends after 40 polls, each followed by sleep(50).
		while (engine.pollKey() == 0) {
			if (timeout > 0 && --timeout <= 0) {
				break;
			}
			++popupTimer;
			GameScreen.sleep(50);
			dirtyFlags = 127;
			engine.refresh();
		}
		popupLines = null;
		engine.refresh();
	}
	
	/**
	 * Returns sine times 100000 for whole degrees: the angle is brought into 0 to 359, then folded
	 * into 0 to 45 by identities, e.g. 120 to sin 60 to cos 30 = 86603, and 200 to -cos 70 to -sin
	 * 20 = -34202.
	 */
	public final int sinScaled(int angle) {
		int result = 1414250;
		while (angle < 0 || angle >= 360) {
			if (angle < 0) {
				angle += 360;
			} else
			if (angle >= 360) {
				angle -= 360;
			}
		}
		if (angle <= 45) {
			result = trigTable[angle][0];
		} else
		if (angle <= 90) {
			result = cosScaled(90 - angle);
		} else
		if (angle <= 180) {
			result = sinScaled(180 - angle);
		} else
		if (angle <= 270) {
			result = -cosScaled(270 - angle);
		} else
		if (angle < 360) {
			result = -sinScaled(360 - angle);
		}
		return result;
	}
	
	/**
	 * Cosine counterpart, e.g. 300 folds to cos 60, then sin 30 = 50000, and 135 gives -cos 45 =
	 * -70711.
	 */
	public final int cosScaled(int angle) {
		int result = 1414250;
		while (angle < 0 || angle >= 360) {
			if (angle < 0) {
				angle += 360;
			} else
			if (angle >= 360) {
				angle -= 360;
			}
		}
		if (angle <= 45) {
			result = trigTable[angle][1];
		} else
		if (angle <= 90) {
			result = sinScaled(90 - angle);
		} else
		if (angle <= 180) {
			result = -cosScaled(180 - angle);
		} else
		if (angle <= 270) {
			result = -sinScaled(270 - angle);
		} else
		if (angle < 360) {
			result = cosScaled(360 - angle);
		}
		return result;
	}
	
	/**
	 * Tiles frame y in 64-pixel squares from x to the right screen edge; columns starting left of
	 * width - 64 are skipped.
	 */
	private void paintBackground(Graphics g, int x, int y, int width) {
		for (int i = 0; i < GameScreen.screenHeight; i += 64) {
			for (int j = x; j < GameScreen.screenWidth; j += 64) {
				if (j >= width - 64) {
					engine.drawFrame(g, tileImages, j, i, y, -1);
				}
			}
		}
	}
	
	/**
	 * Alternates tileFrames[2] and tileFrames[0] every tileInfo[10] pixels from x, starting with
	 * entry 2 when flip is true; columns left of width are skipped.
	 */
	private void paintFloor(Graphics g, boolean flip, int x, int y, int width, short[] clip) {
		for (int i = x; i < GameScreen.screenWidth + tileInfo[10] / 2; i += tileInfo[10]) {
			flip = !flip;
			if (i >= width) {
				engine.drawSprite(g, tileFrames[flip ? 0 : 2], i, y, clip, 0);
			}
		}
	}
	
	/**
	 * Returns the point length pixels from (x, y) at degree, with y growing downward so 0 to 180
	 * degrees point up; e.g. (100, 100), length 50 and 90 degrees give (100, 50).
	 */
	private int[] trajectoryPoint(int x, int y, int length, int degree) {
		if (degree > 360) {
			degree = degree % 360;
		} else
		while (degree < 0) {
			degree += 360;
		}
		int index = degree;
		int[] point = new int[2];
		int[] sign = new int[] { 1, 1 };
		if (index > 90 && index < 270) {
			sign[0] = -1;
		}
		if (index > 0 && index < 180) {
			sign[1] = -1;
		}
		// Scaling x by 100000 before dividing keeps the table's precision; the division truncates
		// toward zero.
		point[0] = (x * 100000 + sign[0] * Math.abs(length * cosScaled(index))) / 100000;
		point[1] = (y * 100000 + sign[1] * Math.abs(length * sinScaled(index))) / 100000;
		return point;
	}
	
	/**
	 * Places all count points at angle 0 on a circle of the given radius around (x, y), sizes
	 * shrinking from head to tail: count 10 gives (10 + 1) × 2 = 22 pixels for point 0 down to 4
	 * for point 9.
	 */
	private void initTrail(int x, int y, int radius, int count) {
		trailDone = false;
		trailX = (short) x;
		trailY = (short) y;
		trailStep = (byte) radius;
		trailAngle = 0;
		trail = new Point[count];
		trailSize = new short[count][2];
		for (byte i = 0; i < trail.length; ++i) {
			int[] point = trajectoryPoint(trailX, trailY, trailStep, trailAngle);
			trail[i] = new Point(point[0], point[1]);
			trailSize[i][0] = (short) (trail.length - i + 1 << 1);
			trailSize[i][1] = trailSize[i][0];
		}
	}
	
	/**
	 * Returns false only when the trail is missing or its head has reached the hero after the
	 * spiral. While the radius stays within 0 to half the screen width, each point sits 20 degrees
	 * behind the previous, the angle advances 20 per tick and the radius changes by step every
	 * other tick, so step -2 shrinks it below 0 and ends the spiral.
	 */
	private boolean updateTrail(int unusedInitial, int step, int unusedFinal) {
		if (trail == null) {
			return false;
		}
		if (trailStep >= 0 && trailStep <= GameScreen.screenWidth / 2) {
			for (byte i = 0; i < trail.length; ++i) {
				int degree = trailAngle - i * 20;
				if (degree < 0) {
					degree = 0;
				}
				int[] point = trajectoryPoint(trailX, trailY, trailStep, degree);
				trail[i].x = point[0];
				trail[i].y = point[1];
			}
			if ((stats[0] % 2) == 0) {
				trailStep += step;
			}
			trailAngle += 20;
			return true;
		}
		// After the spiral, the head widens by |step| per tick up to trailMax, its height rising
		// to a quarter of its width when that is larger, then moves by step until it is at or left
		// of hero.position[0].
		trailDone = true;
		if (trailSize[0][0] < trailMax) {
			trailSize[0][0] += Math.abs(step);
			short s = (short) (trailSize[0][0] / 4);
			if (s >= trailSize[0][1]) {
				trailSize[0][1] = s;
			}
		} else {
			trailSize[0][0] = trailMax;
			if (trail[0].x <= hero.position[0]) {
				return false;
			}
			trail[0].x += step;
		}
		return true;
	}
	
	/**
	 * Once the spiral has ended, a fan of white lines from the top center to every pixel across
	 * the head draws a beam; filled ellipses then mark the points, only the head once trailDone is
	 * set.
	 */
	private void paintTrail(Graphics g) {
		if (trail == null) {
			return;
		}
		if (trailStep < 0 || trailStep > GameScreen.screenWidth / 2) {
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0xffffff);
			int x1 = GameScreen.screenWidth / 2;
			int x2 = trail[0].x - trailSize[0][0] / 2;
			int y2 = trail[0].y;
			int x3 = trail[0].x + trailSize[0][0] / 2;
			int y3 = trail[0].y;
			if (x3 < x2) {
				int x = x2;
				int y = y2;
				x2 = x3;
				y2 = y3;
				x3 = x;
				y3 = y;
			}
			if (y2 != y3) {
				y3 = y2 = Math.max(y2, y3);
			}
			for (int x = x2; x <= x3; ++x) {
				int y = y2;
				g.drawLine(x1, 0, x, y);
			}
		}
		g.setColor(0xc3d9e8);
		for (byte i = 0; i < trail.length; ++i) {
			if (trailDone && i > 0) {
				break;
			}
			int x = trail[i].x - trailSize[i][0] / 2;
			int y = trail[i].y - trailSize[i][1] / 2;
			g.fillArc(x, y, trailSize[i][0], trailSize[i][1], 0, 360);
		}
	}
	
	private byte[] state = new byte[2];
	private String[] lines = null;
	/**
	 * Credit groups built in updateEnding sub-step 2; visibleLines holds the group on screen and
	 * lineWidths their pixel widths.
	 */
	private String[][] lineGroups = null;
	private String[] visibleLines = null;
	private short[] lineWidths = null;
	/**
	 * creditState[0] indexes the current credit group and creditState[1] picks its movement: 0
	 * enters from the left, 1 from the right, 2 rises from below, 3 falls from above.
	 */
	private byte[] creditState = new byte[3];
	/**
	 * Line spacing for scrolling text: font height plus 8, set in the constructor.
	 */
	private byte lineHeight = 0;
	/**
	 * Screen position of the first text line, lines centered horizontally on textPos[0].
	 */
	private short[] textPos = new short[2];
	private short maxLineWidth = 0;
	/**
	 * Trail points and, in trailSize, each point's width and height, built by initTrail.
	 */
	private Point[] trail = null;
	private byte trailStep = 0;
	private byte trailMax = 0;
	/**
	 * Degrees, advanced 20 per spiral tick.
	 */
	private int trailAngle = 0;
	private short[][] trailSize = null;
	private short trailX = 0;
	private short trailY = 0;
	private boolean trailDone = false;
	private Vector actors = null;
	/**
	 * Pixels per tick for floor scrolling, walking and text scrolling; the background moves at
	 * half the first.
	 */
	private byte[] speeds = new byte[] { 4, 2, 1 };
	/**
	 * [0] floor x, [1] floor y, [2] background x, [3] background frame picked from 0 to 3.
	 */
	private int[] scrollPos = new int[4];
	/**
	 * Walkers shown so far in intro sub-step 2; 0 means the hero is shown.
	 */
	private byte actorIndex = 0;
	private Sprite focus = null;
	/**
	 * Text box frame bounds as left, top, right and bottom from computeGroupBounds; its height
	 * clips the scrolling text.
	 */
	private short[] bounds = new short[4];
	/**
	 * Screen position of the text box.
	 */
	private int[] anchor = new int[2];
	/**
	 * Left-half rectangle for the credits, as x, y, width and height.
	 */
	private short[] textRect = null;
	/**
	 * Right half of the screen, where the ending's walkers are drawn.
	 */
	private short[] sceneRect = null;
	
	/**
	 * Sub-steps 1 and 2 show the scrolling text below the box over the background; 3 and 4 split
	 * the screen into walkers on the right and credits on the left.
	 */
	private void endingDraw(Graphics g) {
		switch (state[1]) {
		case 1:
		case 2:
			paintBackground(g, state[1] == 2
					? scrollPos[2] : 0, scrollPos[3], 0);
			g.setClip(0, bounds[3] - bounds[1], GameScreen.screenWidth,
					GameScreen.screenHeight - (bounds[3] - bounds[1]));
			for (byte i = 0; i < lines.length; ++i) {
				GameScreen.drawOutlined(g, lines[i], 0xffff00, 0,
						textPos[0], textPos[1] + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			engine.drawSpriteGroup(g, engine.animations[layerTiles[1][layerTiles[1].length - 1]][0],
					anchor[0], anchor[1], 0, -1, clipRect);
			break;
		case 3:
		case 4:
			paintActors(g);
			paintText(g);
			break;
		}
	}
	
	/**
	 * Runs the ending once per tick: the text scroll, then the credits group by group beside the
	 * walking scene, and finally marks the board stale so the next handleAction tears it down.
	 */
	private void updateEnding(int keyCode) {
		int moveDelta = 1;
		if (keyCode != 0) {
			moveDelta = 2;
		}
		GameScreen.playSound(this, 1, 1, true);
		switch (state[1]) {
		// Sets up the text box, the text and the right-half scene; busy makes the next
		// handleAction run the engine transition.
		case 0:
			int textBox = layerTiles[1][layerTiles[1].length - 1];
			engine.computeGroupBounds(0, 0, engine.animations[textBox][0][0], bounds,
					-1);
			anchor[0] = (short) (GameScreen.screenWidth / 2);
			anchor[1] = 0;
			lines = engine.wrapText(texts[0][0],
					bounds[2] - bounds[0]);
			textPos[0] = (short) (GameScreen.screenWidth / 2);
			textPos[1] = GameScreen.screenHeight;
			sceneRect = new short[4];
			sceneRect[0] = (short) (GameScreen.screenWidth / 2);
			sceneRect[1] = 0;
			sceneRect[2] = GameScreen.screenWidth;
			sceneRect[3] = GameScreen.screenHeight;
			scrollPos[0] = (short) (sceneRect[0] - tileInfo[10] / 2);
			scrollPos[2] = scrollPos[0];
			scrollPos[3] = (byte) nextRandom(4);
			busy = true;
			setGameState(1, 1, true);
			break;
		case 1:
			textPos[1] -= speeds[2] * moveDelta;
			if (textPos[1] + lines.length * lineHeight < (bounds[3] - bounds[1])) {
				setGameState(1, 1, true);
			}
			break;
		case 2:
			textRect = new short[4];
			textRect[0] = 0; textRect[1] = 0;
			textRect[2] = (short) (GameScreen.screenWidth / 2);
			textRect[3] = GameScreen.screenHeight;
			lines = GameScreen.splitLines(texts[0][1]);
			// group sizes; a line starting with '*' begins a new group
			Vector list = new Vector();
			byte n = 0;
			// E.g. lines A, B, *C, D give groups of 2 and 2, A B and C D, with the '*' removed; a
			// '*' on the first line starts no extra group.
			for (short i = 0; i < lines.length; ++i) {
				char token = lines[i].charAt(0);
				if (i != lines.length - 1 && token != '*' || n <= 0) {
					++n;
				} else {
					if (i == lines.length - 1) {
						++n;
					}
					list.addElement(String.valueOf(n));
					n = 1;
				}
			}
			lineGroups = new String[list.size()][];
			for (short i = 0; i < lines.length; ) {
				for (byte j = 0; j < lineGroups.length; ++j) {
					lineGroups[j] = new String[Integer.parseInt((String) list.elementAt(j))];
					for (byte k = 0; k < lineGroups[j].length; ++k) {
						String entry = lines[i];
						if (lines[i].charAt(0) == '*') {
							entry = entry.substring(1, entry.length());
						}
						lineGroups[j][k] = entry;
						++i;
					}
				}
			}
			
			// Same walker setup as the intro, but placed inside sceneRect, the right half of the
			// screen.
			creditState[0] = 0;
			hero.setState(0, 2);
			for (int i = 0; i < hero.hitBox.length; ++i) {
				hero.hitBox[i] >>= 4;
			}
			trailMax = (byte) (2 * (hero.hitBox[2] - hero.hitBox[0]));
			
			this.hero.position[1] = (short) ((GameScreen.screenHeight << 1) / 3);
			this.hero.position[0] = (short) (-trailMax / 2 + 8 + sceneRect[0]);
			
			scrollPos[1] = (short) (hero.position[1] + (hero.hitBox[3] - hero.hitBox[1]) / 2);
			
			actorIndex = 0;
			actors = new Vector();
			short last = (short) (hero.position[0] - randomRange(trailMax, 2 * trailMax));
			for (byte i = 0; i < 5; ++i) {
				byte value = layerTiles[1][i + 1];
				Sprite actor = new Sprite(this, (byte) (i + 1));
				actor.spawn(0, 0, engine.animations[value], engine.animationTimes[value], 0, false);
				actor.setState(0, 0);
				actor.position[1] = hero.position[1];
				actor.position[0] = last;
				if (i == 4) {
					byte lastTile = layerTiles[1][layerTiles[1].length - 1];
					engine.computeGroupBounds(0, 0, engine.animations[lastTile][0][0], bounds, -1);
					anchor[0] = last - tileInfo[10] - (bounds[2] - bounds[0]) / 2;
					anchor[1] = 0;
				}
				last -= randomRange(trailMax, 2 * trailMax);
				actors.addElement(actor);
			}
			
			setGameState(1, 1, true);
			break;
		// Loads the next group and moves on to sub-step 4; with no groups left it jumps to
		// sub-step 6.
		case 3:
			updateScroll(moveDelta);
			
			if (creditState[0] < lineGroups.length) {
				maxLineWidth = 0;
				visibleLines = new String[lineGroups[creditState[0]].length];
				lineWidths = new short[visibleLines.length];
		        for (byte i = 0; i < visibleLines.length; ++i) {
		        	visibleLines[i] = lineGroups[creditState[0]][i];
		            lineWidths[i] = (short) engine.font.stringWidth(visibleLines[i]);
		            if (maxLineWidth < lineWidths[i]) {
		            	maxLineWidth = lineWidths[i];
		            }
		        }
		        creditState[1] = 2;
				
				if (creditState[1] < 2) {
					textPos[1] = (short) (GameScreen.screenHeight / 2 - (visibleLines.length * lineHeight) / 2);
					if (creditState[1] == 1) {
						textPos[0] = (short) (GameScreen.screenWidth / 2 + (maxLineWidth + hero.hitBox[2] - hero.hitBox[0]) / 2);
					} else
					if (creditState[1] == 0) {
						textPos[0] = (short) (-(maxLineWidth + hero.hitBox[2] - hero.hitBox[0]) / 2);
					}
				} else {
					// Direction 2 starts the group just below the screen, centered at a quarter of
					// the screen width, the middle of the left half.
					textPos[0] = (short) (GameScreen.screenWidth / 4);
					if (creditState[1] == 2) {
						textPos[1] = (short) (GameScreen.screenHeight + lineHeight / 2);
					} else
					if (creditState[1] == 3) {
						textPos[1] = (short) (-(visibleLines.length * lineHeight) - (hero.hitBox[3] - hero.hitBox[1]));
					}
				}
				setGameState(1, 1, true);
			} else {
				setGameState(1, 6, false);
			}
			break;
		// Moves the group; once it is fully off screen the sub-step steps back to 3 for the next
		// group.
		case 4:
			updateScroll(moveDelta);
			boolean move = false;
			switch (creditState[1]) {
			case 0:
				textPos[0] += speeds[2] * moveDelta;
				if (textPos[0] - maxLineWidth / 2 > GameScreen.screenWidth / 2) {
					move = true;
				}
				break;
			case 1:
				textPos[0] -= speeds[2] * moveDelta;
				if (textPos[0] + maxLineWidth / 2 < 0) {
					move = true;
				}
				break;
			case 2:
				textPos[1] -= speeds[2] * moveDelta;
				if (textPos[1] + visibleLines.length * lineHeight < 0) {
					move = true;
				}
				break;
			case 3:
				textPos[1] += speeds[2] * moveDelta;
				if (textPos[1] - lineHeight / 2 > GameScreen.screenHeight) {
					move = true;
				}
				break;
			}
			if (move) {
				setGameState(1, -1, true);
				++creditState[0];
			}
			break;
		// Stale makes the next handleAction clear the stage.
		case 6:
			stale = true;
			break;
		}
		// Every ending tick redraws fully.
		hero.advanceFrame();
		if (actors != null) {
			for (byte i = 0; i < actors.size(); ++i) {
				Sprite actor = (Sprite) actors.elementAt(i);
				actor.advanceFrame();
			}
		}
		dirtyFlags = 127;
	}
	
	/**
	 * Draws background, floor, hero and walkers clipped to sceneRect.
	 */
	private void paintActors(Graphics g) {
		paintBackground(g, scrollPos[2], scrollPos[3], sceneRect[0]);
		paintFloor(g, true, scrollPos[0], scrollPos[1], sceneRect[0]
				- tileInfo[10] / 2, sceneRect);
		hero.paintFrame(g, sceneRect, hero.position[0], hero.position[1]);
		for (byte i = 0; i < actors.size(); ++i) {
			Sprite actor = (Sprite) actors.elementAt(i);
			actor.paintFrame(g, sceneRect, actor.position[0], actor.position[1]);
		}
	}
	
	/**
	 * Like intro sub-step 3, but when the last walker passes the right edge the hero and walkers
	 * are placed back at the scene's left with new random gaps, so the walk loops.
	 */
	private void updateScroll(int velocity) {
		scrollPos[0] -= speeds[0] * velocity;
		scrollPos[2] -= (speeds[0] * velocity) / 2;
		hero.position[0] += speeds[1] * velocity;
		boolean reset = false;
		for (byte i = 0; i < actors.size(); ++i) {
			Sprite actor = (Sprite) actors.elementAt(i);
			actor.position[0] += speeds[1] * velocity;
			if (i == actors.size() - 1 && actor.position[0] >= GameScreen.screenWidth + tileInfo[10]) {
				reset = true;
			}
		}
		if (reset) {
			hero.position[0] = (short) (-trailMax / 2 + 8 + sceneRect[0]);
			short last = (short) (hero.position[0] - randomRange(trailMax, 2 * trailMax));
			for (byte i = 0; i < actors.size(); ++i) {
				Sprite actor = (Sprite)actors.elementAt(i);
				actor.position[0] = last;
				last -= randomRange(trailMax, 2 * trailMax);
			}
		}
		anchor[0] += speeds[1] * velocity;
	}
	
	/**
	 * Clears the left rectangle to black; lines starting with '#' are drawn in yellow without the
	 * '#', the rest with the 0x15946a and 0xffffff pair, each lineHeight below the last.
	 */
	private void paintText(Graphics g) {
		g.setClip(textRect[0], textRect[1], textRect[2], textRect[3]);
		g.setColor(0);
		g.fillRect(textRect[0], textRect[1], textRect[2], textRect[3]);
		if (visibleLines == null) {
			return;
		}
		int x = textPos[0];
		int defaultY = textPos[1];
		int itemColor = 0xffff00;
		int color = 0xffffff;
		for (byte i = 0; i < visibleLines.length; ++i) {
			String line = visibleLines[i];
			if (line.charAt(0) == '#') {
				GameScreen.drawOutlined(g, line.substring(1, line.length()), itemColor, 0, x, defaultY, Graphics.TOP | Graphics.HCENTER);
			} else {
				GameScreen.drawOutlined(g, line, 0x15946a, color, x,
						defaultY, Graphics.TOP | Graphics.HCENTER);
			}
			defaultY += lineHeight;
		}
	}
	
	/**
	 * Key 1 enters a blocking inspect mode. The arrow codes -1..-4 move a cell cursor and any
	 * other key ends it, while -1000 is ignored. The cursor stops one cell short of the last
	 * column and row.
	 */
	private void updatePlay(int input) {
		if (input == Canvas.KEY_NUM1) {
			statBits(0, 5, true);
			viewport[12] = hero.state[0];
			viewport[13] = hero.state[1];
			engine.resetInput();
			this.popupTimer = 0;
			boolean looping = true;
			engine.refresh();
			// The loop blocks here and only redraws, sleeping 100 per pass; popupTimer wraps after
			// 1000 so the cursor keeps bobbing.
			while (looping) {
				if (popupTimer < 1000) {
					++popupTimer;
				} else {
					popupTimer = 0;
				}
				int keyCode = 0;
				if ((keyCode = engine.pollKey()) != 0) {
					switch (keyCode) {
					case -1000:
						break;
					case -4:
						if (viewport[12] + 1 < grid[0].length - 1) {
							++viewport[12];
						}
						break;
					case -3:
						if (viewport[12] > 0) {
							--viewport[12];
						}
						break;
					case -2:
						if (viewport[13] + 1 < grid.length - 1) {
							++viewport[13];
						}
						break;
					case -1:
						if (viewport[13] > 0) {
							--viewport[13];
						}
						break;
					default:
						engine.resetInput();
						looping = false;
						break;
					}
					// The camera follows the cursor; an unchanged offset skips the visibility
					// update.
					centerOn(viewport[12], viewport[13], true, false);
				}
				dirtyFlags = 127;
				engine.refresh();
				GameScreen.sleep(100);
			}
			// Leaving restores step 4 and recenters on the hero's cell.
			statBits(0, 4, true);
			centerOn(hero.state[0], hero.state[1], true, false);
		}
		// A true result from the hero's update ends the tick before the bomb, sprites and effects
		// move; a sprite returning true likewise stops the remaining ones.
		if (hero.update(input)) {
			return;
		}
		bomb.update(input);
		for (int i = 0; i < sprites.size(); ++i) {
			Sprite item = (Sprite) sprites.elementAt(i);
			if (item.update(input)) {
				return;
			}
		}
		// Walking backward keeps removal by index from skipping the next effect.
		for (int i = effects.size() - 1; i >= 0; --i) {
			Sprite item = (Sprite) effects.elementAt(i);
			item.update(input);
			if (item.isOutOfPlay()) {
				effects.removeElementAt(i);
			}
		}
	}
	
	/**
	 * With relative set, the value is added to the current byte, so setGameState(1, 1, true)
	 * advances the sub-state by one and a value of -1 steps it back. Otherwise the value is
	 * stored. Storing into state[0] also resets state[1] to 0, so each new top-level mode starts
	 * at its first step.
	 */
	public final void setGameState(int index, int value, boolean relative) {
		// Indices other than 0 and 1 are ignored.
		if (index < 0 || index >= state.length) {
			return;
		}
		if (relative) {
			state[index] += value;
		} else {
			state[index] = (byte) value;
			if (index == 0) {
				setGameState(1, 0, false);
			}
		}
	}
	
	/**
	 * Inclusive at both ends and in either order, e.g. randomRange(24, 48) gives 24 to 48.
	 */
	private int randomRange(int min, int max) {
		if (max < min) {
			int n = min;
			min = max;
			max = n;
		}
		return nextRandom(max - min + 1) + min;
	}
}

/*
 * Loads every stage listed in section 5 of the packed data onto one board shared by both tests. It
 * then checks each level's spawn markers against the sprites startLevel creates. The board is
 * built with the stage count less two, which leaves out the intro and the ending.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed resource data as the game reads it: every stage, and each level's spawn markers. */
public class PackedDataTest {
	static GameScreen screen;
	static GameBoard board;

	@BeforeClass
	public static void startPhone() throws Exception {
		screen = Phone.title();
		board = new GameBoard(screen, ((int[][]) Phone.get(screen, "sections"))[5].length - 2);
	}

	@Test
	public void everyStageLoadsWithItsGrid() throws Exception {
		int[][] sections = (int[][]) Phone.get(screen, "sections");
		assertTrue("two levels, the intro and the ending", sections[5].length >= 4);
		for (int i = 0; i < sections[5].length; i++) {
			// Each stage must load with a non-empty grid, twelve tileInfo entries and layer 1
			// tiles.
			assertTrue(screen.loadStage(i, board, false));
			assertTrue("stage " + i, board.grid.length > 0 && board.grid[0].length > 0);
			assertEquals(12, board.tileInfo.length);
			assertNotNull(board.layerTiles[1]);
		}
		// One past the last stage must make loadStage return false.
		assertFalse(screen.loadStage(sections[5].length, board, false));
	}

	@Test
	public void eachLevelsMarkersCreateTheirSprites() throws Exception {
		board.setGameState(0, 1, false);
		for (int level = 0; level < board.levelCount; level++) {
			screen.loadStage(level, board, false);
			// In layer 2, marker 1 is the hero's start; any other nonzero layer 2 value, or any
			// nonzero layer 3 value, counts as one sprite, so the count must equal the size of the
			// sprites list.
			int markers = 0, heroX = -1, heroY = -1;
			for (int y = 0; y < board.grid.length; y++) {
				for (int x = 0; x < board.grid[y].length; x++) {
					int marker = board.getCellBits(x, y, 2);
					if (marker == 1) {
						heroX = x;
						heroY = y;
					} else if (marker > 0 || board.getCellBits(x, y, 3) > 0) {
						markers++;
					}
				}
			}
			assertTrue(board.startLevel(level));
			assertEquals("level " + level, level, board.statBits(2, 0, false));
			assertEquals(markers, board.sprites.size());
			assertEquals(heroX, board.hero.state[0]);
			assertEquals(heroY, board.hero.state[1]);
			for (int i = 0; i < board.sprites.size(); i++) {
				Sprite sprite = (Sprite) board.sprites.elementAt(i);
				// Sprite ids run 0, 1, 2 and on, in list order.
				assertEquals(i, sprite.id);
			}
		}
	}
}

/*
 * Drives one shared GameBoard through its rules without playing. The board's packed stat counters,
 * its state steps, saving and loading a level, the ceiling scan and the level-done bonus are each
 * checked. Tests restart a level as needed, as they share the board.
 */
package jdev;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under a game: packed counters, state steps, the saved record, the level's bonus. */
public class GameBoardRulesTest {
	static GameScreen screen;
	static GameBoard board;

	@BeforeClass
	public static void startPhone() throws Exception {
		screen = Phone.title();
		board = new GameBoard(screen, 3);
		board.setGameState(0, 1, false);
	}

	@Test
	public void statBitsPacksBytesOfTheSecondCounter() {
		// Each call writes one byte of stats[1]: byte 0 gets 4, byte 2 gets 5 and byte 3 gets 255,
		// with byte 1 left at zero.
		board.statBits(0, 4, true);
		board.statBits(2, 5, true);
		board.statBits(3, 255, true);
		assertEquals(255 << 24 | 5 << 16 | 4, board.stats[1]);
		// Writing byte 2 again replaces its 5 with 7 rather than adding to it.
		board.statBits(2, 7, true);
		assertEquals(7, board.statBits(2, 0, false));
		assertEquals(255, board.statBits(3, 0, false));
		assertEquals(4, board.statBits(0, 0, false));
	}

	@Test
	public void setGameStateStoresOrSteps() throws Exception {
		byte[] state = (byte[]) Phone.get(board, "state");
		// With false the value is stored, so step 1 becomes 3; with true it is added, 3 + 1 = 4,
		// then 4 - 1 = 3.
		board.setGameState(1, 3, false);
		board.setGameState(1, 1, true);
		assertEquals(4, state[1]);
		board.setGameState(1, -1, true);
		assertEquals(3, state[1]);
		board.setGameState(0, 1, false);
		assertEquals("a new mode starts at its first step", 0, state[1]);
		// An index past the two state bytes leaves both as they were.
		board.setGameState(2, 9, false);
		assertArrayEquals(new byte[] {1, 0}, state);
	}

	@Test
	public void theSavedLevelLoadsBackWithItsSprites() throws Exception {
		board.setGameState(0, 1, false);
		board.startLevel(1);
		short[] hero = board.hero.position.clone();
		Sprite first = (Sprite) board.sprites.elementAt(0);
		short[] firstPosition = first.position.clone();
		int count = board.sprites.size();

		// Changes the hero, his lives and the first sprite after the save so that load() must put
		// back what startLevel saved.
		board.hero.moveTo(hero[0] + 480, hero[1]);
		board.hero.lives[0] = 1;
		first.position[0] += 100;
		assertTrue(board.load());
		assertArrayEquals(hero, board.hero.position);
		assertEquals(3, board.hero.lives[0]);
		assertEquals(count, board.sprites.size());
		assertArrayEquals(firstPosition, ((Sprite) board.sprites.elementAt(0)).position);
		assertEquals(1, board.statBits(2, 0, false));
		assertNotNull(board.grid);
	}

	@Test
	public void aContinuedLevelDrawsItsBlockWithTheGrid() throws Exception {
		board.setGameState(0, 1, false);
		board.startLevel(0); // level 1, with a block, saved
		GameBoard continued = new GameBoard(screen, 3); // as at a start, before Continue
		assertTrue(continued.load());
		Sprite block = Phone.sprite(continued, 4);
		assertEquals(new Vector<>(Arrays.asList(String.valueOf(block.id))), Phone.get(continued, "blockIds"));
	}

	@Test
	public void theUpwardScanPassesAnEmptyRowToTheCeilingAbove() {
		board.setGameState(0, 1, false);
		// Row 5 is empty, so the scan goes on to row 4's solid tile, whose bottom edge is pixel 5
		// * 24 = 120; 14 is taken off and the result is shifted left 4.
		board.startLevel(2); // level 3: row 4 solid at column 20, row 5 empty, the hero's row 6
		short[] cell = board.tileToPixel(20, 6, new short[2], true);
		assertEquals((5 * 24 - 14) << 4, board.findCeiling(20, 6, cell[0], 3, cell[1], false));
	}

	@Test
	public void finishLevelAddsItsBonusAndRaisesOnlyNewProgress() throws Exception {
		screen.level = 1;
		board.setGameState(0, 1, false);
		board.startLevel(0);
		board.stats[2] = 1000;
		// 4000 / (1 death + 1) = 2000, over 6 steps 333, and 7 * 5 = 35, so the score is 1000 +
		// 333 + 35 = 1368.
		board.stats[3] = 200; // 20 seconds: 4000 / (1 death + 1) is halved over 6 steps
		board.statBits(3, 1, true);
		board.stats[4] = 7; // 5 points each
		board.finishLevel();
		assertEquals(1000 + 333 + 35, board.getScore());
		assertEquals(1, board.statBits(2, 0, false));
		assertEquals(2, screen.level);

		// A replay of a finished level still adds its bonus but leaves screen.level at 2.
		board.startLevel(0); // a replay
		board.finishLevel();
		assertEquals(2, screen.level);
		assertTrue(board.getScore() > 1368);
	}
}

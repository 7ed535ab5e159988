/*
 * Drives the hero on boards the test builds with Phone.level, calling handleAction tick by tick
 * instead of through the game loop. Each test checks the phase in state[10], the cell in state[0]
 * and state[1], and the position array. The tube check shifts position[1] down four bits and
 * compares it with a row times 24 plus 12, so positions carry four fractional bits. All tests
 * share the one screen started in startPhone, but each gets a fresh board.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4, the hero: walk and turn, jump, fall and land, ledges, the bar, climbing down, rolling. */
public class HeroMovesTest {
	static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;
	static GameScreen screen;

	@BeforeClass
	public static void startPhone() throws Exception {
		screen = Phone.title();
	}

	/**
	 * Runs up to 60 idle ticks until state[10] is 0 or 1, the phases the following actions are
	 * started from; it fails the test if neither comes.
	 */
	static void settle(GameBoard board) throws Exception {
		assertTrue(Phone.tick(board, 0, 60, () -> board.hero.state[10] == 0 || board.hero.state[10] == 1));
	}

	@Test
	public void walksTurnsJumpsAndLands() throws Exception {
		GameBoard board = Phone.level(screen, 0);
		Sprite hero = board.hero;
		// The start is kept so the walk can be shown to stay on the same row, and the jump to land
		// back on it.
		short x = hero.position[0], y = hero.position[1];
		Phone.tick(board, RIGHT, 10);
		assertEquals(2, hero.state[10]);
		assertEquals(0, hero.state[9]);
		assertTrue(hero.position[0] > x);
		assertEquals("walks along the ground", y, hero.position[1]);
		short walked = hero.position[0];
		Phone.tick(board, LEFT, 10);
		assertEquals(1, hero.state[9]);
		assertTrue(hero.position[0] < walked);
		settle(board);

		board.handleAction(UP);
		assertEquals(7, hero.state[10]);
		// Within ten ticks the jump must rise more than 16 * 16 position units above the start.
		assertTrue(Phone.tick(board, 0, 10, () -> hero.position[1] < y - 16 * 16));
		assertTrue("lands on the ground again", Phone.tick(board, 0, 60, () -> hero.state[10] == 0));
		assertEquals(y, hero.position[1]);
	}

	@Test
	public void aHardLandingKills() throws Exception {
		GameBoard board = Phone.level(screen, 0);
		// From cell (3, 1) the fall to the floor is long enough to kill: phase 17 comes, with the
		// hero on row 6.
		Phone.place(board, board.hero, 3, 1, 0);
		assertTrue(Phone.tick(board, 0, 80, () -> board.hero.state[10] == 17));
		assertEquals(6, board.hero.state[1]);
		// a life is spent and the hero is back at the respawn cell with full health
		assertTrue(Phone.tick(board, 0, 80, () -> board.hero.state[10] == 0));
		// Lives drop from 3 to 2, and the hero is back at column 2 with health 100 in state[14].
		assertEquals(2, board.hero.lives[0]);
		assertEquals(2, board.hero.state[0]);
		assertEquals(100, board.hero.state[14]);

		Phone.place(board, board.hero, 3, 4, 0); // two rows up is no harm
		assertFalse(Phone.tick(board, 0, 80, () -> board.hero.state[10] == 17));
	}

	@Test
	public void grabsALedgeAndClimbsUpThenClimbsDownAgain() throws Exception {
		GameBoard board = Phone.level(screen, 0);
		Sprite hero = board.hero;
		Phone.place(board, hero, 6, 6, 0); // facing the two-cell wall
		board.handleAction(UP);
		// Up against the wall ends hanging in phase 8 on row 5; a second up climbs onto it at
		// column 7, row 4.
		assertTrue("hangs at the ledge", Phone.tick(board, 0, 40, () -> hero.state[10] == 8));
		assertEquals(5, hero.state[1]);
		board.handleAction(UP);
		assertTrue(Phone.tick(board, 0, 40, () -> hero.state[10] == 0));
		assertEquals(7, hero.state[0]);
		assertEquals("stands on the wall", 4, hero.state[1]);

		Phone.place(board, hero, 9, 4, 1); // the wall's far edge, its back to the drop
		settle(board);
		// Down at the edge starts phase 16 and ends hanging at column 10 in phase 8; another down
		// drops to the floor on row 6.
		board.handleAction(DOWN);
		assertEquals(16, hero.state[10]);
		assertTrue("hangs on the side", Phone.tick(board, 0, 40, () -> hero.state[10] == 8));
		assertEquals(10, hero.state[0]);
		board.handleAction(DOWN);
		assertTrue(Phone.tick(board, 0, 40, () -> hero.state[10] == 0));
		assertEquals(6, hero.state[1]);
	}

	@Test
	public void hangsFromTheBarAndMovesAlongIt() throws Exception {
		GameBoard board = Phone.level(screen, 0);
		Sprite hero = board.hero;
		Phone.place(board, hero, 16, 6, 0);
		settle(board);
		board.handleAction(UP);
		// Up under the bar at column 16 reaches phase 11.
		assertTrue(Phone.tick(board, 0, 30, () -> hero.state[10] == 11));
		// handleAction(RIGHT) must return false for the phase to be read; a true return makes the
		// expression 0 and fails the check for 12.
		assertEquals(12, (board.handleAction(RIGHT) ? 0 : hero.state[10]));
		assertTrue("over the pit", Phone.tick(board, RIGHT, 120, () -> hero.state[0] == 20));
		assertTrue("stops at the bar's end", Phone.tick(board, 0, 30, () -> hero.state[10] == 11));
		// Down lets go of the bar and starts phase 7, the same phase a jump starts, until the hero
		// lands on row 6.
		board.handleAction(DOWN);
		assertEquals(7, hero.state[10]);
		assertTrue(Phone.tick(board, 0, 40, () -> hero.state[10] == 0));
		assertEquals(6, hero.state[1]);
	}

	@Test
	public void rollsDownTheSlopeThroughTheTubesAndUnrolls() throws Exception {
		GameBoard board = Phone.level(screen, 3);
		Sprite hero = board.hero;
		// Level index 3 holds the slope and the tubes; walking right reaches column 5, where down
		// curls the hero up (phase 13, then 14).
		assertTrue(Phone.tick(board, RIGHT, 60, () -> hero.state[0] == 5));
		settle(board);
		board.handleAction(DOWN);
		assertEquals(13, hero.state[10]);
		assertTrue("curls up and rolls", Phone.tick(board, 0, 40, () -> hero.state[10] == 14));
		// position[3] above 48 shows the roll has picked up speed to the right on the slope.
		assertTrue("down the slope", Phone.tick(board, 0, 60, () -> hero.position[3] > 48));
		// Layer 0 code 13 is the tube that runs along, and code 16 the one going down.
		assertTrue("through the tube along", Phone.tick(board, 0, 100, () -> board.getCellBits(hero.state[0], hero.state[1], 0) == 13));
		// In the tube, position[1] >> 4 stays at 3 * 24 + 12 = 84, the middle of row 3 when rows
		// are 24 high.
		assertEquals("held on the tube's row", 3 * 24 + 12, hero.position[1] >> 4);
		assertTrue("down the tube", Phone.tick(board, 0, 100, () -> board.getCellBits(hero.state[0], hero.state[1], 0) == 16));
		assertTrue("and out along the floor", Phone.tick(board, 0, 60, () -> hero.state[1] == 6 && hero.position[3] > 0));
		board.handleAction(UP);
		// Up unrolls into phase 15 where the hero can stand, or into phase 7 when it is off the
		// ground and drops.
		assertTrue("unrolls, standing up or dropping to the ground", hero.state[10] == 15 || hero.state[10] == 7);
		assertTrue(Phone.tick(board, 0, 40, () -> hero.state[10] == 0));
	}
}

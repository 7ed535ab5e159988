/*
 * Drives level sprites through the Phone helper: each test loads a level onto the one title screen
 * shared by the class, picks sprites by index, places the hero at a cell and ticks the board with
 * a held key until a state condition holds. Every test starts from a freshly loaded level of that
 * screen, not from a fresh phone.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4, the things in a level: blocks, pickups, lifts and their switch, checkpoints and triggers. */
public class PlayObjectsTest {
	static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
	static GameScreen screen;

	@BeforeClass
	public static void startPhone() throws Exception {
		screen = Phone.title();
	}

	@Test
	public void theHeroPushesTheBlockOffTheWallAndItFalls() throws Exception {
		GameBoard board = Phone.level(screen, 0);
		Sprite block = Phone.sprite(board, 4);
		// Places the hero at column 7, row 4; the pushes below expect the block to end in column
		// 10 and land on row 6.
		Phone.place(board, board.hero, 7, 4, 0);
		assertTrue("pushes", Phone.tick(board, RIGHT, 60, () -> board.hero.state[10] == 4));
		assertTrue(Phone.tick(board, RIGHT, 120, () -> block.state[0] == 10));
		assertTrue("falls to the ground", Phone.tick(board, 0, 60, () -> block.state[1] == 6 && block.state[10] == 0));
		// The cell at column 10, row 6 is expected to hold the block's id plus one, so the sprite
		// with id 0 would read as 1.
		assertEquals("its cell marks it", block.id + 1, board.getCellBits(10, 6, 2));
	}

	@Test
	public void pickupsAddScoreALifeUpToTheCapAndHealthUpToAHundred() throws Exception {
		GameBoard board = Phone.level(screen, 0);
		Sprite score = Phone.sprite(board, 7), health = Phone.sprite(board, 25);
		// Lives start at 8 and health at 80, so the pickup is expected to raise lives to 9 and
		// stop health at 100.
		board.hero.lives[0] = 8;
		board.hero.state[14] = 80;
		Phone.place(board, board.hero, 10, 6, 0);
		assertTrue(Phone.tick(board, RIGHT, 80, () -> score.state[10] == 1));
		assertEquals(10, board.stats[4]);
		assertTrue(Phone.tick(board, RIGHT, 80, () -> health.state[10] == 1));
		assertEquals(9, board.hero.lives[0]);
		assertEquals(100, board.hero.state[14]);
		// After being picked up, the score sprite's state[10] is 1; the floating +10 is expected
		// to reach -1 within 40 idle ticks.
		assertTrue("the +10 floats up and goes", Phone.tick(board, 0, 40, () -> score.state[10] == -1));
	}

	@Test
	public void theCheckpointAndTheMessageTriggerWorkOnce() throws Exception {
		GameBoard board = Phone.level(screen, 0);
		Sprite checkpoint = Phone.sprite(board, 3);
		Phone.place(board, board.hero, 13, 6, 0);
		assertTrue(Phone.tick(board, RIGHT, 40, () -> checkpoint.state[10] == -1));
		assertEquals(14, board.hero.state[2]);
		assertEquals(6, board.hero.state[3]);

		Sprite trigger = null;
		// Keeps the last sprite whose frames are null, so if several have none, the later one is
		// the one tested.
		for (int i = 0; i < board.sprites.size(); i++) {
			if (Phone.get(board.sprites.elementAt(i), "frames") == null) {
				trigger = (Sprite) board.sprites.elementAt(i);
			}
		}
		assertEquals(3, trigger.state[8]);
		Sprite message = trigger;
		Phone.place(board, board.hero, 3, 6, 0);
		// The tick result is ignored; the asserts after it check that state[10] reached -1 and
		// that popupLines is null, so no message is left up.
		Phone.tick(board, RIGHT, 20, () -> message.state[10] == -1);
		assertEquals("shown once", -1, message.state[10]);
		assertNull(Phone.get(board, "popupLines"));
	}

	@Test
	public void theRespawnTriggerMovesTheRespawnCell() throws Exception {
		GameBoard board = Phone.level(screen, 1);
		Phone.place(board, board.hero, 14, 6, 0);
		Phone.tick(board, RIGHT, 30, () -> board.hero.state[2] == 15);
		assertEquals(15, board.hero.state[2]);
		assertEquals(6, board.hero.state[3]);
	}

	/** Walks the hero from a few cells off up to the switch, and fire. */
	static void useSwitch(GameBoard board, Sprite lever) throws Exception {
		Phone.place(board, board.hero, 3, 6, 1);
		// Holds LEFT until the hero is less than 16 * 16 = 256 position units right of the lever
		// and state[10] is 2, then idles until state[10] returns to 0 before firing.
		assertTrue(Phone.tick(board, LEFT, 60, () -> board.hero.position[0] - lever.position[0] < 16 * 16 && board.hero.state[10] == 2));
		Phone.tick(board, 0, 30, () -> board.hero.state[10] == 0);
		board.handleAction(FIRE);
	}

	@Test
	public void theLiftWaitsForItsSwitchThenCarriesTheHeroAlongItsWaypoints() throws Exception {
		GameBoard board = Phone.level(screen, 2);
		Sprite lift = Phone.sprite(board, 6), lever = Phone.sprite(board, 8);
		Phone.place(board, board.hero, 12, 6, 0);
		assertTrue("walks onto the waiting lift", Phone.tick(board, RIGHT, 40, () -> board.hero.state[12] == lift.id));
		assertEquals("told of its switch, it waits", 2, lift.state[10]);
		Phone.tick(board, 0, 20);
		assertEquals(7, lift.state[1]);

		useSwitch(board, lever);
		assertEquals("watches the lift", 18, board.hero.state[10]);
		assertEquals(1, lever.state[10]);
		assertEquals(1, lift.state[10]);

		Phone.place(board, board.hero, 14, 5, 0); // drops onto it
		assertTrue(Phone.tick(board, 0, 40, () -> board.hero.state[12] == lift.id));
		// Waits for the lift's y to reach (4 * 24 + 12) << 4, that is 108 * 16 = 1728.
		assertTrue("up to the second waypoint", Phone.tick(board, 0, 200, () -> lift.position[1] == (4 * 24 + 12) << 4));
		assertEquals("carrying the hero", 3, board.hero.state[1]);
		assertTrue("across to the third", Phone.tick(board, 0, 200, () -> lift.state[0] == 17));
		assertEquals(17, board.hero.state[0]);
		assertTrue("onto the ledge", Phone.tick(board, RIGHT, 40, () -> board.hero.state[0] == 19));

		// A second use of the same switch is expected to set the lift's state[10] to 0.
		useSwitch(board, lever);
		assertEquals("the switch stops it", 0, lift.state[10]);
	}
}

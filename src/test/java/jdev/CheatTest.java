package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: in play, * * # adds a life up to the cap and # # * restores health. */
public class CheatTest {

	static void enter(GameScreen screen, char... keys) throws Exception {
		for (char key : keys) {
			Phone.press(screen, key);
		}
		Phone.press(screen, '0'); // the press after the code checks it
	}

	@Test
	public void keyCodesAddALifeAndRestoreHealth() throws Exception {
		GameScreen screen = Phone.title();
		GameBoard board = Phone.play(screen, 2);
		enter(screen, '*', '*', '#');
		// Three lives plus one.
		assertEquals(4, board.hero.lives[0]);
		board.hero.lives[0] = 9;
		enter(screen, '*', '*', '#');
		// At 9 the code adds nothing.
		assertEquals("capped", 9, board.hero.lives[0]);

		board.hero.state[14] = 30;
		enter(screen, '#', '*', '#');
		assertEquals("not a code", 30, board.hero.state[14]);
		enter(screen, '#', '#', '*');
		// Health restored to full, 100.
		assertEquals(100, board.hero.state[14]);
	}
}

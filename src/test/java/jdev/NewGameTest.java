package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: New game shows level select; the first start of level 1 plays the intro, then level 1. */
public class NewGameTest {

	@Test
	public void levelSelectThenTheIntroThenLevelOne() throws Exception {
		GameScreen screen = Phone.title();
		Phone.press(screen, Phone.DOWN);
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 102);
		Phone.press(screen, Phone.RIGHT);
		assertEquals(1, Phone.get(screen, "levelChoice"));
		Phone.press(screen, Phone.LEFT);
		Phone.press(screen, Phone.LEFT);
		// Two LEFT presses from 1 pass 0 and wrap round to the last choice, 3.
		assertEquals("wraps to the last level", 3, Phone.get(screen, "levelChoice"));
		Phone.press(screen, Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state(screen) == 100 && Phone.get(screen, "menuItems") != null);

		Phone.press(screen, Phone.DOWN);
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 102);
		Phone.press(screen, Phone.RIGHT); // from the last level round to the first
		Phone.press(screen, Phone.FIRE);
		GameBoard board = (GameBoard) Phone.get(screen, "stage");
		byte[] mode = (byte[]) Phone.get(board, "state");
		// mode is the board's own state array, not a copy, so the waits below see its later
		// values.
		Phone.waitFor(() -> Phone.state(screen) == 101 && mode[1] == 1);
		// mode[0] is 0 through the intro, while mode[1] steps through 1 and then 2.
		assertEquals("the intro plays first", 0, mode[0]);
		Phone.press(screen, Phone.FIRE); // skips the trail
		Phone.waitFor(() -> mode[1] == 2);
		screen.keyPressed('0'); // a held key speeds the rest
		Phone.waitFor(() -> mode[0] == 1);
		screen.keyReleased('0');
		assertEquals("then level 1", 0, board.statBits(2, 0, false));
		Phone.waitFor(() -> Phone.playing(screen, board));
		assertEquals(100, board.hero.state[14]);
		assertEquals(3, board.hero.lives[0]);
	}
}

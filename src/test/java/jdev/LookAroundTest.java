package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4, the 1 key in play: a cursor moves the view over the level, any other key brings it back. */
public class LookAroundTest {
	@Test
	public void lookAroundAndBack() throws Exception {
		GameScreen screen = Phone.title();
		GameBoard board = Phone.play(screen, 0);
		short[] viewport = board.viewport;
		int x = board.hero.state[0];
		Phone.press(screen, '1');
		// Here statBits(0, 0, false) is 5 while looking around and 4 in plain play, as
		// Phone.playing checks.
		Phone.waitFor(() -> board.statBits(0, 0, false) == 5);
		Phone.press(screen, Phone.RIGHT);
		Phone.press(screen, Phone.RIGHT);
		Phone.press(screen, Phone.UP);
		// viewport[12] and viewport[13] hold the cursor's cell, compared with the hero's cell.
		assertTrue("the cursor moved right", viewport[12] > x);
		assertTrue("and up", viewport[13] < board.hero.state[1]);
		Phone.press(screen, '0');
		Phone.waitFor(() -> board.statBits(0, 0, false) == 4);
		assertEquals("the hero stayed put", x, board.hero.state[0]);
	}
}

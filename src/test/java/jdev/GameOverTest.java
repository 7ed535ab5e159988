package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Losing the last life ends the game and returns to the title menu. */
public class GameOverTest {

	@Test
	public void losingTheLastLifeReturnsToTheTitle() throws Exception {
		GameScreen screen = Phone.title();
		GameBoard board = Phone.play(screen, 1);
		board.hero.lives[0] = 1;
		// Phase 17 is the one hard landings and the laser end in. With one life left it spends
		// that life, and the game goes back to the title.
		board.hero.setState(board.hero.state[9], 17);
		Phone.waitFor(() -> Phone.state(screen) == 100 && Phone.get(screen, "menuItems") != null);
		assertEquals(0, board.hero.lives[0]);
		assertNull(board.grid);
	}
}

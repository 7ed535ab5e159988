/*
 * Opens the in-game menu with the right soft key from a running level and takes each of its five
 * choices in turn. Each choice must lead to the screen state it belongs to: 2 for scores, 3 for
 * help, 4 for credits, 101 after a restart, and 100 with a null grid for the title. Every choice
 * after the first relies on the one before having returned to play.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the right soft key opens the in-game menu; each choice comes back to the game or ends it. */
public class InGameMenuTest {

	/**
	 * Waits for play to be running first, since that is when the menu can open; downs is how far
	 * the cursor moves from the first item before fire.
	 */
	static void choose(GameScreen screen, GameBoard board, int downs) throws Exception {
		Phone.waitFor(() -> Phone.playing(screen, board));
		Phone.press(screen, Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.get(screen, "menuItems") != null);
		for (int i = 0; i < downs; i++) {
			Phone.press(screen, Phone.DOWN);
		}
		Phone.press(screen, Phone.FIRE);
	}

	@Test
	public void eachChoiceWorksAndComesBack() throws Exception {
		GameScreen screen = Phone.title();
		GameBoard board = Phone.play(screen, 1);
		Phone.press(screen, Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.get(screen, "menuItems") != null);
		assertEquals(5, ((String[]) Phone.get(screen, "menuItems")).length);
		// The left soft key closes the menu without a choice, so the state stays at 101.
		Phone.press(screen, Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.get(screen, "menuItems") == null);
		assertEquals(101, Phone.state(screen));

		short spawnX = board.hero.position[0];
		// The hero is moved 24 * 16 * 3 units right, so the restart can be seen putting it back at
		// spawnX.
		board.hero.moveTo(spawnX + 24 * 16 * 3, board.hero.position[1]);
		choose(screen, board, 0); // restart level
		Phone.waitFor(() -> board.hero.position[0] == spawnX && Phone.playing(screen, board));

		choose(screen, board, 1); // scores
		Phone.waitFor(() -> Phone.state(screen) == 2);
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 101);

		choose(screen, board, 2); // help
		Phone.waitFor(() -> Phone.state(screen) == 3);
		Phone.press(screen, Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state(screen) == 101);

		choose(screen, board, 3); // credits
		Phone.waitFor(() -> Phone.state(screen) == 4);
		Phone.press(screen, Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state(screen) == 101);

		choose(screen, board, 4); // back to title
		Phone.waitFor(() -> Phone.state(screen) == 100 && Phone.get(screen, "menuItems") != null);
		assertNull(board.grid);
	}
}

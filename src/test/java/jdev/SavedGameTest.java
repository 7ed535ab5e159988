/*
 * Checks the saved game round trip through the phone's record store. With no "game" record,
 * Continue leads to state 102. Playing level 2 writes that record. After a return to the title,
 * Continue is expected to rebuild the same sprites, ids and hero position.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: each level start saves; Continue restores it, or shows level select without one. */
public class SavedGameTest {

	@Test
	public void continueRestoresTheSavedLevelOrFallsBackToLevelSelect() throws Exception {
		GameScreen screen = Phone.title();
		assertNull(Phone.record("game"));
		Phone.press(screen, Phone.FIRE); // Continue without a saved game
		Phone.waitFor(() -> Phone.state(screen) == 102);
		Phone.press(screen, Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state(screen) == 100 && Phone.get(screen, "menuItems") != null);

		GameBoard board = Phone.play(screen, 2);
		assertNotNull(Phone.record("game"));
		int sprites = board.sprites.size();
		// Cloned so that reloading the level cannot change the copy compared below.
		short[] hero = board.hero.position.clone();
		InGameMenuTest.choose(screen, board, 4); // back to title
		Phone.waitFor(() -> Phone.state(screen) == 100 && Phone.get(screen, "menuItems") != null);
		// Leaving to the title empties the sprite list, so the counts compared after Continue come
		// only from the restore.
		assertEquals(0, board.sprites.size());

		Phone.press(screen, Phone.FIRE); // Continue
		Phone.waitFor(() -> Phone.state(screen) == 101 && board.grid != null);
		assertEquals(2, board.statBits(2, 0, false));
		assertEquals(sprites, board.sprites.size());
		assertEquals(hero[0], board.hero.position[0]);
		assertEquals(hero[1], board.hero.position[1]);
		for (int i = 0; i < sprites; i++) {
			Sprite sprite = (Sprite) board.sprites.elementAt(i);
			assertEquals(i, sprite.id);
			// The ternary gives null only when a sprite has neither frames nor a state[8] above 0,
			// so a frameless trigger with a positive state[8] passes.
			assertNotNull("restored with its frames", Phone.get(sprite, "frames") != null || sprite.state[8] > 0 ? "" : null);
		}
		Phone.waitFor(() -> Phone.playing(screen, board));
	}
}

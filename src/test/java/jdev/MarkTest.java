/*
 * With the hero's showExtra flag set, keyPressed stores the opposite direction in heldKey for each
 * of the four arrows. The test then finds the kind 14 sprite and calls its private resolveHit by
 * reflection, with 100 and the hero. It expects the result 2, phase 2 on the shooter, showExtra
 * cleared, and the left key passed through unswapped again.
 */
package jdev;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** A shot's mark on the hero swaps left/right and up/down until a kind 14 shooter is beaten. */
public class MarkTest {

	@Test
	public void theMarkSwapsDirectionsUntilKindFourteenIsBeaten() throws Exception {
		GameScreen screen = Phone.title();
		GameBoard board = Phone.play(screen, 1);
		board.hero.showExtra = true;
		int[][] swaps = {{Phone.LEFT, Phone.RIGHT}, {Phone.RIGHT, Phone.LEFT}, {Phone.UP, Phone.DOWN}, {Phone.DOWN, Phone.UP}};
		for (int[] swap : swaps) {
			screen.keyPressed(swap[0]);
			assertEquals(swap[1], Phone.get(screen, "heldKey"));
			screen.keyReleased(swap[0]);
		}
		Sprite shooter = null;
		// The last kind 14 sprite in the list is the one hit.
		for (int i = 0; i < board.sprites.size(); i++) {
			Sprite sprite = (Sprite) board.sprites.elementAt(i);
			if ((Byte) Phone.get(sprite, "kind") == 14) {
				shooter = sprite;
			}
		}
		Method hit = Sprite.class.getDeclaredMethod("resolveHit", int.class, Sprite.class);
		hit.setAccessible(true);
		assertEquals(2, hit.invoke(shooter, 100, board.hero));
		assertEquals("shows its score", 2, shooter.state[10]);
		assertFalse(board.hero.showExtra);
		screen.keyPressed(Phone.LEFT);
		assertEquals(Phone.LEFT, Phone.get(screen, "heldKey"));
		screen.keyReleased(Phone.LEFT);
	}
}

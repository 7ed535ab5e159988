/*
 * Walks the title menu to the credits and checks three things. The credits text is cut into four
 * pages at each star. A shown page's anchor rises as it scrolls. The left soft key returns to
 * state 100.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the credits pages scroll up one after another; the left soft key ends them. */
public class CreditsTest {

	@Test
	public void creditsBuildPagesScrollAndEndOnTheSoftKey() throws Exception {
		GameScreen screen = Phone.title();
		// Four presses move the cursor from Continue, item 0, down to Credits, item 4.
		for (int i = 0; i < 4; i++) {
			Phone.press(screen, Phone.DOWN);
		}
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 4 && Phone.get(screen, "pages") != null);
		String[][] pages = (String[][]) Phone.get(screen, "pages");
		assertArrayEquals(new String[] {"#CatMID", "A small phone game"}, pages[0]);
		assertArrayEquals(new String[] {"#Thanks", "for playing!"}, pages[pages.length - 1]);
		assertEquals(4, pages.length);

		short[] anchor = (short[]) Phone.get(screen, "pageAnchor");
		Phone.waitFor(() -> (Byte) Phone.get(screen, "pageIndex") == 1 && anchor[1] > 0);
		short start = anchor[1];
		Phone.waitFor(() -> anchor[1] < start - 20);
		screen.keyPressed(Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state(screen) == 100);
		screen.keyReleased(Phone.SOFT_LEFT);
	}
}

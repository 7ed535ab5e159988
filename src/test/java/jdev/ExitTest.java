/*
 * Checks that Up from the first title item wraps to Exit, item 5, and that choosing it clears
 * CatMID.instance and sets quit.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: Exit on the title menu destroys the MIDlet. */
public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		GameScreen screen = Phone.title();
		Phone.press(screen, Phone.UP);
		assertEquals("the cursor wraps to the last item", 5, Phone.get(screen, "selected"));
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> CatMID.instance == null);
		assertTrue((Boolean) Phone.get(screen, "quit"));
	}
}

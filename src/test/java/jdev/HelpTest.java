/*
 * Drives the real title menu: three downs and fire open help in screen state 3. Each help line
 * must fit the screen width less 16. wrapText is then checked on its own, with a word twice the
 * line width, which must be broken so that joining the pieces gives the text back unchanged. Up
 * and down move the selected line, and fire returns to state 100.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the help text, wrapped to the screen, scrolled with up and down. */
public class HelpTest {

	@Test
	public void helpIsWrappedAndScrolls() throws Exception {
		GameScreen screen = Phone.title();
		for (int i = 0; i < 3; i++) {
			Phone.press(screen, Phone.DOWN);
		}
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 3);
		String[] lines = (String[]) Phone.get(screen, "helpLines");
		assertEquals("#Moving", lines[0]);
		for (String line : lines) {
			assertTrue(line, screen.font.stringWidth(line) <= GameScreen.screenWidth - 16);
		}
		String word = "Abcdefghijklmnopqrstuvwxyz", text = word + " and " + word;
		int width = screen.font.stringWidth(word) / 2;
		String[] wrapped = screen.wrapText(text, width);
		assertEquals("a word wider than the line is split", text, String.join("", wrapped));
		for (String line : wrapped) {
			assertTrue(line, screen.font.stringWidth(line) <= width);
		}
		// itemCount is the number of lines the help can scroll through, so it is the bound for the
		// selection checked below.
		int limit = (Integer) Phone.get(screen, "itemCount");
		assertTrue("more lines than the screen shows", limit > 1);
		Phone.press(screen, Phone.DOWN);
		Phone.press(screen, Phone.DOWN);
		assertEquals(2, Phone.get(screen, "selected"));
		Phone.press(screen, Phone.UP);
		assertEquals(1, Phone.get(screen, "selected"));
		// Pressing down two more times than there are lines checks that the selection stops at the
		// last line instead of wrapping round.
		for (int i = 0; i < limit + 2; i++) {
			Phone.press(screen, Phone.DOWN);
		}
		assertEquals("stops at the last line", limit - 1, Phone.get(screen, "selected"));
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 100);
	}
}

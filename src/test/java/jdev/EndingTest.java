package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 7: after the last level the ending plays, then the name form: OK records, Cancel does not. */
public class EndingTest {

	/** Finishes the last level; the ending runs to its end, or the right soft key skips it. */
	static Form finishTheLastLevel(GameScreen screen, boolean skip) throws Exception {
		GameBoard board = Phone.play(screen, 3);
		Phone.toExit(board);
		byte[] mode = (byte[]) Phone.get(board, "state");
		Phone.waitFor(() -> mode[0] == 2 && mode[1] > 0 && !(Boolean) Phone.get(board, "busy")); // the ending
		Phone.waitFor(() -> {
			if (skip && Phone.current() == screen) {
				Phone.press(screen, Phone.SOFT_RIGHT); // skips it
			}
			return Phone.current() instanceof Form;
		});
		return (Form) Phone.current();
	}

	@Test
	public void theNameFormRecordsOnOkAndNotOnCancel() throws Exception {
		GameScreen screen = Phone.title();
		Form form = finishTheLastLevel(screen, false);
		// A fresh Cancel command: only its type tells it apart from OK.
		screen.commandAction(new Command("Cancel", Command.CANCEL, 1), form);
		Phone.waitFor(() -> Phone.current() == screen && Phone.get(screen, "menuItems") != null);
		// Cancel leaves the high-score table empty.
		assertEquals(0, Phone.get(screen, "recordCount"));

		form = finishTheLastLevel(screen, true);
		int score = ((GameBoard) Phone.get(screen, "stage")).getScore();
		assertTrue(score > 0);
		((TextField) Phone.get(screen, "nameField")).setString("Zed");
		// OK must be the screen's own command.
		screen.commandAction((Command) Phone.get(screen, "okCommand"), form);
		// State 2 shows the high scores; fire then goes back to the title.
		Phone.waitFor(() -> Phone.current() == screen && Phone.state(screen) == 2);
		assertEquals("Zed", ((String[]) Phone.get(screen, "highNames"))[0]);
		assertEquals(score, ((int[]) Phone.get(screen, "highScores"))[0]);
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 100 && Phone.get(screen, "menuItems") != null);
	}
}

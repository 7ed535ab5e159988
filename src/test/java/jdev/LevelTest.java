package jdev;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 4's frame: a level shows its number; its exit ends it with the score message and the next level. */
public class LevelTest {

	@Test
	public void theExitEndsTheLevelWithItsScoreAndStartsTheNext() throws Exception {
		GameScreen screen = Phone.title();
		GameBoard board = Phone.play(screen, 1);
		// statBits(2, 0, false) reads the level index, counted from 0, so 1 is the second level.
		assertEquals(1, board.statBits(2, 0, false));
		Phone.toExit(board);
		Phone.waitFor(() -> board.hero.state[10] == 13); // curls up in the exit
		Phone.waitFor(() -> Phone.get(board, "popupLines") != null);
		String[] message = (String[]) Phone.get(board, "popupLines");
		assertEquals("Level done!", message[0]);
		Phone.waitFor(() -> board.statBits(2, 0, false) == 2 && Phone.playing(screen, board));
		assertTrue("the bonus went into the score", board.getScore() > 0);
		assertEquals(3, screen.level);

		DataInputStream in = Phone.record("cfg");
		in.readUTF();
		// The cfg record holds a UTF string, then the reached level. Finishing index 1 stores 3,
		// the same as screen.level.
		assertEquals("the reached level is stored", 3, in.readInt());
	}
}

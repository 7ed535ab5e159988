/*
 * Opens the score table from the third menu item. It then adds rows through the private
 * addHighScore by reflection and checks both the in-memory table and the rows written to the cfg
 * record.
 */
package jdev;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** Job 8: the score table from the menu; scores and name persist in the cfg record store. */
public class ScoresTest {

	@Test
	public void scoreTableShowsTheSortedStoredRowsAndReturns() throws Exception {
		GameScreen screen = Phone.title();
		Phone.press(screen, Phone.DOWN);
		Phone.press(screen, Phone.DOWN);
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 2);
		assertEquals(0, Phone.get(screen, "recordCount"));

		Method add = GameScreen.class.getDeclaredMethod("addHighScore", String.class, int.class);
		add.setAccessible(true);
		add.invoke(screen, "Ann", 50);
		// An empty name is expected to be stored as "Player".
		add.invoke(screen, "", 70);
		add.invoke(screen, "Bob", 60);
		// Cy's 50 ties Ann's; the expected order puts the later entry first, ahead of Ann.
		add.invoke(screen, "Cy", 50);
		assertEquals(4, Phone.get(screen, "recordCount"));
		String[] names = (String[]) Phone.get(screen, "highNames");
		int[] scores = (int[]) Phone.get(screen, "highScores");
		// Only five rows are compared; the fifth is an unused row with an empty name and score 0.
		assertArrayEquals(new String[] {"Player", "Bob", "Cy", "Ann", ""}, java.util.Arrays.copyOf(names, 5));
		assertArrayEquals(new int[] {70, 60, 50, 50, 0}, java.util.Arrays.copyOf(scores, 5));

		// one record: name, reached level, sound, then the ten rows
		DataInputStream in = Phone.record("cfg");
		// Skips the three leading fields so the reads below start at the highest row.
		in.readUTF();
		in.readInt();
		in.readBoolean();
		assertEquals("Player", in.readUTF());
		assertEquals(70, in.readInt());
		assertEquals("Bob", in.readUTF());

		Phone.press(screen, Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state(screen) == 100 && Phone.get(screen, "menuItems") != null);
	}
}

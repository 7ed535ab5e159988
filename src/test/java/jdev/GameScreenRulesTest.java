/*
 * Calls three static GameScreen helpers directly, with no emulator running: the packed-array
 * writer and reader behind saves and scores, the %-reference formatter, and the line splitter. The
 * array round trip writes four typed arrays and a null into one stream, then reads them back in
 * the same order. The type code passed to readArray must match the one given to writeArray: 0 for
 * String, 1 for int, 2 for short, 3 for byte.
 */
package jdev;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules under the screens: the packed-array layout of saves and scores, and text formatting. */
public class GameScreenRulesTest {

	@Test
	public void writeArrayThenReadArrayGivesBackEachTypeAndNull() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		GameScreen.writeArray(out, new String[] {"Cat", ""}, 0);
		GameScreen.writeArray(out, new int[] {-1, 70000}, 1);
		GameScreen.writeArray(out, new short[] {-2, 300}, 2);
		GameScreen.writeArray(out, new byte[] {3, -4, 5}, 3);
		// A null written under type code 1 must come back as null, not as an empty int array.
		GameScreen.writeArray(out, null, 1);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new String[] {"Cat", ""}, (String[]) GameScreen.readArray(in, 0, 0));
		assertArrayEquals(new int[] {-1, 70000}, (int[]) GameScreen.readArray(in, 0, 1));
		assertArrayEquals(new short[] {-2, 300}, (short[]) GameScreen.readArray(in, 0, 2));
		assertArrayEquals(new byte[] {3, -4, 5}, (byte[]) GameScreen.readArray(in, 0, 3));
		assertNull(GameScreen.readArray(in, 0, 1));
		// Nothing left in the stream shows that each read took exactly the bytes its write
		// produced, the null marker included.
		assertEquals(0, in.available());
	}

	@Test
	public void formatStringReplacesReferencesAndDropsMissingOnes() {
		assertEquals("Level 3 of 9", GameScreen.formatString("Level %0 of %1", new String[] {"3", "9"}));
		// %9 has no argument and both arguments are null, so every reference is dropped:
		// "a%9-b%1-%0" becomes "a-b-".
		assertEquals("a-b-", GameScreen.formatString("a%9-b%1-%0", new String[] {null, null}));
		assertEquals("x", GameScreen.formatString("%2x%3", new String[] {"", "", ""}));
		// A doubled percent sign gives one literal percent, even with no arguments.
		assertEquals("100% done", GameScreen.formatString("100%% done", new String[0]));
	}

	@Test
	public void splitLinesSplitsOnNewlinesAndStopsAtAnEmptyLine() {
		assertArrayEquals(new String[] {"a", "bc", "d"}, GameScreen.splitLines("a\nbc\nd"));
		// The second newline is not split off: it stays at the front of the last piece, giving "a"
		// and "\nb".
		assertArrayEquals(new String[] {"a", "\nb"}, GameScreen.splitLines("a\n\nb"));
	}
}

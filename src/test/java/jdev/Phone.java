package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the MIDlet headless in MicroEmulator, as the phone does, and presses its keys. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts CatMID (each test class runs in a JVM of its own) and waits for its canvas. */
	static GameScreen start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "jdev.CatMID"});
		waitFor(() -> CatMID.instance != null && current() instanceof GameScreen);
		return (GameScreen) current();
	}

	/** Starts CatMID and waits, pressing keys to speed the loading, for the title menu. */
	static GameScreen title() throws Exception {
		GameScreen screen = start();
		waitFor(() -> {
			press(screen, '0');
			return get(screen, "menuItems") != null;
		});
		return screen;
	}

	/** From the title menu, New game, the given level chosen, until play runs (after any intro). */
	static GameBoard play(GameScreen screen, int level) throws Exception {
		press(screen, DOWN);
		press(screen, FIRE);
		waitFor(() -> state(screen) == 102);
		// levelChoice wraps, so RIGHT presses reach any level. A level out of range would loop
		// here forever, because this loop has no timeout.
		while ((Integer) get(screen, "levelChoice") != level) {
			press(screen, RIGHT);
		}
		press(screen, FIRE);
		GameBoard board = (GameBoard) get(screen, "stage");
		waitFor(() -> playing(screen, board));
		return board;
	}

	/** In a level, its number shown and nothing loading: what the in-game menu needs. */
	static boolean playing(GameScreen screen, GameBoard board) throws Exception {
		// Every condition must hold: state 101, board mode 1, level number no longer shown, not
		// busy and no popup open.
		return state(screen) == 101 && ((byte[]) get(board, "state"))[0] == 1 && board.statBits(0, 0, false) == 4
				&& !(Boolean) get(board, "busy") && get(board, "popupLines") == null;
	}

	/** Puts the hero into the level's exit cell, as walking there would. */
	static void toExit(GameBoard board) {
		for (int y = 0; y < board.grid.length; y++) {
			for (int x = 0; x < board.grid[y].length; x++) {
				// Cell code 12 in layer 0 is the exit. If there are several, the last one in row
				// order wins.
				if (board.getCellBits(x, y, 0) == 12) {
					short[] cell = board.tileToPixel(x, y, new short[2], true);
					board.hero.moveTo(cell[0], cell[1]);
				}
			}
		}
	}

	/** The one record the game keeps in a record store, or null. */
	static DataInputStream record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		// Only the first record enumerated is read. An empty store gives null, and a missing store
		// is created, empty.
		byte[] data = records.hasNextElement() ? records.nextRecord() : null;
		store.closeRecordStore();
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** A level from the packed data on a board of the test's own, driven tick by tick below. */
	static GameBoard level(GameScreen screen, int level) throws Exception {
		// The board is the test's own, with the same level count the game uses: all stages but the
		// intro and the ending.
		GameBoard board = new GameBoard(screen, ((int[][]) get(screen, "sections"))[5].length - 2);
		board.setGameState(0, 1, false);
		board.startLevel(level);
		board.statBits(0, 4, true); // past the level number
		board.handleAction(0);
		return board;
	}

	/** Game ticks with the key the game loop would pass; stops early once the condition holds. */
	static boolean tick(GameBoard board, int key, int ticks, Condition until) throws Exception {
		for (int i = 0; i < ticks; i++) {
			// The condition is checked before each tick, so one that already holds costs no tick.
			// The final check follows the last tick.
			if (until != null && until.holds()) {
				return true;
			}
			board.handleAction(key);
		}
		// With no condition, the result is true once all ticks have run.
		return until == null || until.holds();
	}

	static void tick(GameBoard board, int key, int ticks) throws Exception {
		tick(board, key, ticks, null);
	}

	static Sprite sprite(GameBoard board, int kind) throws Exception {
		for (int i = 0; i < board.sprites.size(); i++) {
			Sprite sprite = (Sprite) board.sprites.elementAt(i);
			if ((Byte) get(sprite, "kind") == kind) {
				return sprite;
			}
		}
		return null;
	}

	/** Moves a sprite to the centre of a cell, facing 0 (right) or 1 (left). */
	static void place(GameBoard board, Sprite sprite, int x, int y, int facing) {
		short[] cell = board.tileToPixel(x, y, new short[2], true);
		sprite.moveTo(cell[0], cell[1]);
		// Only the facing is set; state[0] and state[1] are left as they were.
		sprite.state[9] = (byte) facing;
	}

	static Displayable current() {
		return Display.getDisplay(CatMID.instance).getCurrent();
	}

	static void press(GameScreen screen, int key) throws Exception {
		// A press in the cooldown after a release repeats at every tick while held; on a slow
		// machine the cooldown outlasts the wait below, so wait (where keys are polled) for its end.
		long end = System.currentTimeMillis() + 2000;
		while ((Byte) get(screen, "pressCooldown") > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		screen.keyPressed(key);
		// Held for 150 ms so the game loop sees the key down before the release.
		Thread.sleep(150);
		screen.keyReleased(key);
		Thread.sleep(300); // past the cooldown after a release, in which a press repeats at once
	}

	static void waitFor(Condition condition) throws Exception {
		// Waits up to 60 seconds and polls every 50 ms, then fails the test.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Reads a field the game keeps to itself, such as the screen state. */
	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, not in its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int state(GameScreen screen) throws Exception {
		// The screen state is a byte field, unboxed so it compares with codes such as 100.
		return (Byte) get(screen, "state");
	}
}

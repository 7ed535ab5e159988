package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

	static Displayable current() {
		return Display.getDisplay(CatMID.instance).getCurrent();
	}

	static void press(GameScreen screen, int key) throws InterruptedException {
		screen.keyPressed(key);
		Thread.sleep(150);
		screen.keyReleased(key);
		Thread.sleep(300); // past the cooldown after a release, in which a press repeats at once
	}

	static void waitFor(Condition condition) throws Exception {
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
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int state(GameScreen screen) throws Exception {
		return (Byte) get(screen, "state");
	}
}

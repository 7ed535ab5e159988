package jdev;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Job 11: # turns sound off and on; the setting is kept with the scores and read at the next start. */
public class SoundTest {

	@Test
	public void hashTogglesSoundAndTheSettingIsReadBack() throws Exception {
		GameScreen screen = Phone.title();
		Field soundOn = GameScreen.class.getDeclaredField("soundOn");
		soundOn.setAccessible(true);
		// soundOn is static, so it is read with a null target.
		assertTrue(soundOn.getBoolean(null));
		Phone.press(screen, '#');
		assertFalse(soundOn.getBoolean(null));
		// Two more presses: off to on, then off again.
		Phone.press(screen, '#');
		Phone.press(screen, '#');
		assertFalse(soundOn.getBoolean(null));

		screen.saveScores();
		// Set to true first, so a false after the new start can only come from the store.
		soundOn.setBoolean(null, true);
		new GameScreen(); // a new start reads the store
		assertFalse(soundOn.getBoolean(null));
	}
}

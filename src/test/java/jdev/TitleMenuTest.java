package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the title menu moves with wrap-around and chooses; pausing stops the loop, showing resumes it. */
public class TitleMenuTest {

	@Test
	public void menuMovesChoosesAndThePausedLoopResumes() throws Exception {
		GameScreen screen = Phone.title();
		// Selection wraps both ways: UP from 0 gives 5, DOWN from 5 gives 0.
		Phone.press(screen, Phone.DOWN);
		assertEquals(1, Phone.get(screen, "selected"));
		Phone.press(screen, Phone.UP);
		Phone.press(screen, Phone.UP);
		assertEquals(5, Phone.get(screen, "selected"));
		Phone.press(screen, Phone.DOWN);
		assertEquals(0, Phone.get(screen, "selected"));
		// Four DOWNs from 0 reach Credits, item 4, state 4.
		for (int i = 0; i < 4; i++) {
			Phone.press(screen, Phone.DOWN);
		}
		Phone.press(screen, Phone.FIRE);
		Phone.waitFor(() -> Phone.state(screen) == 4);

		// the credits scroll in the main loop: pausing the MIDlet holds them, starting it again resumes
		short[] anchor = (short[]) Phone.get(screen, "pageAnchor");
		// Wait until the scroll has started.
		Phone.waitFor(() -> anchor[1] < GameScreen.screenHeight - 10);
		CatMID.instance.pauseApp();
		// Sample only after any loop pass in progress has ended; then 400 ms must pass with no
		// movement.
		Thread.sleep(200);
		short held = anchor[1];
		Thread.sleep(400);
		assertEquals(held, anchor[1]);
		CatMID.instance.startApp();
		Thread.sleep(500);
		assertFalse((Boolean) Phone.get(screen, "paused"));
		// After startApp the scroll goes on, at least 10 more up.
		Phone.waitFor(() -> anchor[1] < held - 10);
	}
}

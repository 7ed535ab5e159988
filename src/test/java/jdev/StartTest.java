package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the phone starts CatMID; the loading countdown and title lead to the title menu. */
public class StartTest {

	@Test
	public void startReachesTheTitleMenuWithItsSixItems() throws Exception {
		GameScreen screen = Phone.title();
		assertEquals(100, Phone.state(screen));
		assertArrayEquals(new String[] {"Continue", "New game", "High scores", "Help", "Credits", "Exit"},
				(String[]) Phone.get(screen, "menuItems"));
	}
}

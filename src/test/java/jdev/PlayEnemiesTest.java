package jdev;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4, the enemies of level 2: their shots hurt, mark or daze the hero; a bomb or a stomp beats them. */
public class PlayEnemiesTest {
	static final int FIRE = Phone.FIRE;
	static GameScreen screen;

	@BeforeClass
	public static void startPhone() throws Exception {
		screen = Phone.title();
	}

	/** Level 2 with only the hero and the sprite in the given column (of row 6, unless a row is given) still active. */
	static Sprite alone(GameBoard board, int column) throws Exception {
		return alone(board, column, 6);
	}

	static Sprite alone(GameBoard board, int column, int row) throws Exception {
		Sprite enemy = null;
		for (int i = 0; i < board.sprites.size(); i++) {
			Sprite sprite = (Sprite) board.sprites.elementAt(i);
			// If several sprites share that cell, the last one wins. If none is there, the result
			// is null.
			if (sprite.state[0] == column && sprite.state[1] == row) {
				enemy = sprite;
			} else if (sprite != board.hero) {
				// State[10] = -1 takes a sprite out of play, the phase a beaten enemy reaches once
				// its score has shown. The hero is never changed.
				sprite.state[10] = -1;
			}
		}
		return enemy;
	}

	/** Fire drops a bomb in front; the hero then walks back out of its blast. */
	static void bomb(GameBoard board) throws Exception {
		board.handleAction(FIRE);
		Phone.tick(board, 0, 10);
		assertEquals("dropped", 0, board.hero.state[10]);
		Phone.tick(board, Phone.LEFT, 20);
	}

	static int effectPhase(GameBoard board) throws Exception {
		Vector effects = (Vector) Phone.get(board, "effects");
		// Returns -1 when there are no effects, otherwise the phase of the newest effect.
		return effects.isEmpty() ? -1 : ((Sprite) effects.lastElement()).state[10];
	}

	@Test
	public void eachShooterHurtsMarksOrDazesTheHero() throws Exception {
		// the gunner (kind 1), kinds 16 and 20: the column each stands in, the hero's column
		int[][] shooters = {{34, 30}, {31, 27}, {36, 33}};
		for (int[] shooter : shooters) {
			GameBoard board = Phone.level(screen, 1);
			alone(board, shooter[0]);
			Phone.place(board, board.hero, shooter[1], 6, 0);
			assertTrue("column " + shooter[0], Phone.tick(board, 0, 120, () -> board.hero.state[14] < 100));
			// Each of the three shots takes 40 of the hero's 100 health.
			assertEquals("column " + shooter[0], 60, board.hero.state[14]);
		}
		GameBoard board = Phone.level(screen, 1);
		alone(board, 19);
		Phone.place(board, board.hero, 16, 6, 0);
		assertTrue("kind 14 marks", Phone.tick(board, 0, 120, () -> board.hero.showExtra));
		// The mark leaves health untouched.
		assertEquals(100, board.hero.state[14]);

		GameBoard dazed = Phone.level(screen, 1);
		alone(dazed, 28);
		Phone.place(dazed, dazed.hero, 25, 6, 0);
		assertTrue("kind 15 dazes", Phone.tick(dazed, 0, 120, () -> dazed.hero.state[16] != 0));
		// The daze leaves health untouched too.
		assertEquals(100, dazed.hero.state[14]);
	}

	@Test
	public void theThrowerLobsABombThatBlastsTheHero() throws Exception {
		GameBoard board = Phone.level(screen, 1);
		alone(board, 7); // the thrower lobs (speed 0)
		Phone.place(board, board.hero, 4, 6, 0);
		assertTrue("lobbed", Phone.tick(board, 0, 120, () -> effectPhase(board) == 0));
		assertTrue("blasts (a lob may miss: its speed takes a random part)", Phone.tick(board, 0, 400, () -> board.hero.state[14] < 100));
		// A blast at full health leaves 100 - 50 = 50.
		assertEquals("its power, 50", 50, board.hero.state[14]);
	}

	@Test
	public void aBombOrAStompBeatsAnEnemyForItsScore() throws Exception {
		GameBoard board = Phone.level(screen, 1);
		Sprite walker = alone(board, 12);
		Phone.place(board, walker, 12, 6, 1); // facing the hero
		Phone.place(board, board.hero, 10, 6, 0);
		bomb(board);
		assertTrue("the bomb beats the walker", Phone.tick(board, 0, 80, () -> walker.state[10] == 2));
		// stats[4] holds 90 once the walker is beaten.
		assertEquals(90, board.stats[4]);
		assertTrue("its score shows, then it goes", Phone.tick(board, 0, 40, () -> walker.state[10] == -1));

		GameBoard stomped = Phone.level(screen, 1);
		Sprite shooter = alone(stomped, 31);
		shooter.state[4] = 100; // cooling down, it does not shoot
		// Placed above the shooter at row 3, the hero falls onto it.
		Phone.place(stomped, stomped.hero, 31, 3, 0);
		assertTrue(Phone.tick(stomped, 0, 40, () -> shooter.state[10] == 2));
		assertEquals(20, stomped.stats[4]);
		// The shooter is still there after 20 ticks but gone within 10 more, which fits a 24-tick
		// score display.
		assertFalse("its score shows for 24 ticks", Phone.tick(stomped, 0, 20, () -> shooter.state[10] == -1));
		assertTrue(Phone.tick(stomped, 0, 10, () -> shooter.state[10] == -1));
	}

	@Test
	public void beatingKind14ClearsTheMarkItsShotLeft() throws Exception {
		GameBoard board = Phone.level(screen, 1);
		Sprite shooter = alone(board, 19);
		board.hero.showExtra = true;
		shooter.state[4] = 100; // cooling down, it does not shoot
		Phone.place(board, shooter, 19, 6, 1);
		Phone.place(board, board.hero, 17, 6, 0);
		bomb(board);
		assertTrue(Phone.tick(board, 0, 80, () -> shooter.state[10] == 2));
		assertEquals("the hero lives", 3, board.hero.lives[0]);
		assertFalse(board.hero.showExtra);
		// Kind 14 is worth 30.
		assertEquals(30, board.stats[4]);
	}
}

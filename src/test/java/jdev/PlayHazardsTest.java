/*
 * Puts the hero next to each hazard on boards from Phone.level and ticks until the expected effect
 * shows. Death shows as phase 17 in state[10]; a daze shows as a nonzero state[16] with health in
 * state[14] left at 100; a lift or a patrol shows in the position and the cell.
 * PlayEnemiesTest.alone and Phone.sprite pick out the sprite under test.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4, the hazards: beams 5 and 10, the homing emitter 11, the trap 22 and kind 12 on its rail. */
public class PlayHazardsTest {
	static final int DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
	static GameScreen screen;

	@BeforeClass
	public static void startPhone() throws Exception {
		screen = Phone.title();
	}

	@Test
	public void theLaserKillsAndTheEmittersShotDazes() throws Exception {
		GameBoard board = Phone.level(screen, 1);
		Phone.place(board, board.hero, 20, 6, 0);
		// Column 20 on row 6 of level index 1 lies under the laser, which must kill within 60
		// ticks.
		assertTrue("under the laser", Phone.tick(board, 0, 60, () -> board.hero.state[10] == 17));

		GameBoard dazed = Phone.level(screen, 1);
		PlayEnemiesTest.alone(dazed, 27, 3); // the emitter only: the shooters beside the hero daze and hurt too
		Phone.place(dazed, dazed.hero, 27, 6, 0);
		// The 800-tick limit leaves time for the homing shot to find its way to the hero.
		assertTrue("the homing shot finds the hero", Phone.tick(dazed, 0, 800, () -> dazed.hero.state[16] != 0));
		assertEquals(100, dazed.hero.state[14]);
	}

	@Test
	public void beam5LiftsARollingHero() throws Exception {
		GameBoard board = Phone.level(screen, 3);
		Phone.place(board, board.hero, 9, 3, 0);
		Phone.tick(board, 0, 10);
		board.handleAction(DOWN);
		assertTrue("rolls", Phone.tick(board, 0, 20, () -> board.hero.state[10] == 14));
		short y = board.hero.position[1];
		// Beam 5 must lift the rolling hero more than 16 * 8 units while position[3] stays at 0.
		assertTrue("carried up", Phone.tick(board, 0, 60, () -> board.hero.position[1] < y - 16 * 8));
		assertEquals("its sideways speed kept", 0, board.hero.position[3]);
	}

	@Test
	public void theTrapKillsUnlessDisarmedInTime() throws Exception {
		GameBoard board = Phone.level(screen, 1);
		Sprite trap = Phone.sprite(board, 22);
		Phone.place(board, board.hero, 39, 6, 0);
		// Walking right from column 39 puts the trap in phase 1 within three ticks; three more
		// ticks bring the hero up against it.
		assertTrue("armed by the hero close by", Phone.tick(board, RIGHT, 3, () -> trap.state[10] == 1));
		Phone.tick(board, RIGHT, 3); // up against it
		assertTrue(Phone.tick(board, 0, 5, () -> board.hero.state[10] == 0));
		// Fire once the hero is in phase 0 sets the trap's phase to 2, and walking on for 30 ticks
		// must then not kill.
		board.handleAction(FIRE);
		assertEquals("disarmed", 2, trap.state[10]);
		Phone.tick(board, RIGHT, 30);
		assertTrue(board.hero.state[10] != 17);

		GameBoard late = Phone.level(screen, 1);
		Sprite armed = Phone.sprite(late, 22);
		Phone.place(late, late.hero, 39, 6, 0);
		// Without fire, walking right lets the trap kill the hero, and its state[6] then reads at
		// least 2.
		assertTrue("springs on the hero", Phone.tick(late, RIGHT, 40, () -> late.hero.state[10] == 17));
		assertTrue(armed.state[6] >= 2);
	}

	@Test
	public void kind12PatrolsOnlyAlongTheRail() throws Exception {
		GameBoard board = Phone.level(screen, 1);
		Sprite runner = Phone.sprite(board, 12);
		// The kind 1 sprite is switched off by setting its phase to -1.
		Phone.sprite(board, 1).state[10] = -1; // the thrower stays out of it
		Phone.place(board, board.hero, 4, 6, 0);
		Phone.place(board, runner, 1, 7, 1);
		// Phase 2 is the walk; up to 2000 ticks leave room for the stops in place first. Facing
		// right again (state[9] 0) must find the runner still in cell (1, 7).
		assertTrue("walks, once done with any stop in place (phases 13, 5, 15)", Phone.tick(board, 0, 2000, () -> runner.state[10] == 2));
		assertTrue("turns at the rail's end", Phone.tick(board, 0, 200, () -> runner.state[9] == 0));
		assertEquals(1, runner.state[0]);
		assertEquals(7, runner.state[1]);
	}
}

package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4, the springboard and the carrier; the floor and wall probes that moving and landing rest on. */
public class PlayMachinesTest {
	static final int DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
	static GameScreen screen;

	@BeforeClass
	public static void startPhone() throws Exception {
		screen = Phone.title();
	}

	static void roll(GameBoard board) throws Exception {
		Phone.tick(board, 0, 10);
		board.handleAction(DOWN);
		assertTrue("rolls", Phone.tick(board, 0, 20, () -> board.hero.state[10] == 14));
	}

	@Test
	public void theSpringboardLaunchesAHeroSteppingOntoIt() throws Exception {
		GameBoard board = Phone.level(screen, 2);
		Sprite spring = Phone.sprite(board, 21);
		Phone.place(board, board.hero, 24, 6, 0);
		// position[4] is the vertical speed, and smaller y is higher, so below -150 means a fast
		// rise.
		assertTrue("off the edge and up", Phone.tick(board, RIGHT, 60, () -> board.hero.position[4] < -150));
		assertEquals(1, spring.state[10]);
		assertTrue("high above it", Phone.tick(board, 0, 20, () -> board.hero.state[1] < 4));
	}

	@Test
	public void theCarrierCatchesTheRollingHeroAndThrowsItOnFire() throws Exception {
		GameBoard board = Phone.level(screen, 3);
		Sprite hero = board.hero, carrier = Phone.sprite(board, 23);
		Phone.place(board, hero, 5, 2, 0); // from the slope through the tubes to the carrier
		roll(board);
		assertTrue("caught", Phone.tick(board, 0, 300, () -> hero.carrying));
		// While carried, the hero's x is the carrier's x.
		assertEquals(carrier.position[0], hero.position[0]);
		board.handleAction(FIRE);
		assertFalse(hero.carrying);
		assertEquals(1, carrier.state[10]);
		assertTrue("thrown", hero.position[3] != 0 || hero.position[4] != 0);
	}

	@Test
	public void theFloorAndWallProbesReadEachCellType() throws Exception {
		GameBoard board = Phone.level(screen, 3);
		// All values are pixels << 4 on 24-pixel cells. middle is the centre of column 10: (10 *
		// 24 + 12) << 4 = 4032. top is row 1's top edge. open is viewport[9] << 4, the result when
		// no floor is found.
		int open = board.viewport[9] << 4, top = 24 << 4, middle = (10 * 24 + 12) << 4;
		// tileInfo[1] is how far a cell code is shifted within a grid word.
		int shift = ((byte[]) Phone.get(board, "tileInfo"))[1];
		// cell code, the floor the probe finds in the middle of the cell
		int[][] cells = {{0, open}, {1, top}, {12, open}, {13, top + (2 << 4)}, {25, top + (11 << 4)}};
		for (int[] cell : cells) {
			board.grid[1][10] = cell[0] << shift;
			assertEquals("code " + cell[0], cell[1], board.findFloor(10, 1, middle, 0, 1, false, 0));
		}
		// Code 25 is still in the cell from the loop: 10 pixels left of the middle its floor is 16
		// pixels down, against 11 at the middle.
		assertEquals("the slope rises to the left", top + (16 << 4), board.findFloor(10, 1, middle - (10 << 4), 0, 1, false, 0));
		board.grid[1][10] = 18 << shift; // a tube's bottom holds the hero until it is inside the tube
		// With the flag true, code 18 gives a floor at the row's top, but a hidden hero falls
		// through.
		assertEquals(top, board.findFloor(10, 1, middle, 0, 1, true, 0));
		board.hero.hidden = true;
		assertEquals(open, board.findFloor(10, 1, middle, 0, 1, true, 0));

		// wall is column 10's left edge, 240 pixels, and high is 6 pixels into row 1. none is
		// viewport[8] << 4, the result when no wall is found.
		int none = board.viewport[8] << 4, wall = (10 * 24) << 4, high = (24 + 6) << 4;
		// cell code, the wall the probe finds at a point high in the row
		int[][] walls = {{0, none}, {1, wall}, {12, none}, {16, wall - (4 << 4)}};
		for (int[] cell : walls) {
			board.grid[1][10] = cell[0] << shift;
			assertEquals("code " + cell[0], cell[1], board.findWallRight(10, 1, high, 1, 0, false));
		}
	}
}

package jdev;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Builds the MIDlet's resource files from the readable tables below: /res.png (the packed data:
 * texts, sprite table, animations, frames and stages, in the layout GameScreen's constructor,
 * loadFrame and loadStage read), /resimg.png (the images, each a short length and its PNG bytes)
 * and the sound files of GameScreen.soundFiles. The art is a blank placeholder (flat one-colour
 * rectangles, a colour per image) and the sounds are silent placeholders. No part of the phone
 * program: the Maven build runs it with the output folder (target/classes) as its argument.
 */
public final class ResourcePacker {

	// ---- texts: 0 title menu, 1 in-game menu, 2 credits, 3 help, 4 loading, 5 messages,
	// 6 level done, 7 name form
	static final String[] TEXTS = {
		"Continue\nNew game\nHigh scores\nHelp\nCredits\nExit",
		"Restart level\nHigh scores\nHelp\nCredits\nBack to title",
		"*#CatMID\nA small phone game\n*#Code\nThe jdev team\n*#Art and sound\nPlaceholders\n*#Thanks\nfor playing!",
		"#Moving\nLeft and right walk, up jumps. Walk into a low wall and press up to climb it. "
			+ "Jump below a bar to hang from it and move along; down lets go. Down at an edge "
			+ "climbs down, elsewhere it curls you up to roll; up unrolls.\n"
			+ "#Action\nFire drops a bomb in front of you, works a switch or disarms a trap.\n"
			+ "#Keys\n1 looks around the level, # turns the sound on and off, the right soft key "
			+ "opens the menu.",
		"Loading %0\nReady",
		"The lift is moving.\nA switch starts this lift.\nThe lift has stopped.\nName\nScore\nPlayer\nLevel %0\ns\nm ",
		"Level done!\nTime: %0\nTime bonus: %1\nBonus: %2\nPlayed: %3\nScore: %4",
		"Well done!\nScore: \nName\nOK\nCancel",
	};

	// ---- images and sprites
	static final List<int[]> images = new ArrayList<int[]>(); // width, height, colour
	/**
	 * Ids are list positions, so every add must happen in the order the constants below are
	 * initialised; a sprite's index is its id in the sprite table.
	 */
	static final List<int[]> sprites = new ArrayList<int[]>(); // image, width, height
	static final List<int[]> groups = new ArrayList<int[]>();
	/**
	 * Each entry is {descriptor, int[][] rows}; tables() casts them back in that shape.
	 */
	static final List<Object[]> animations = new ArrayList<Object[]>(); // descriptor, rows

	/** A flat one-colour image and one sprite showing all of it. */
	static int block(int width, int height, int colour) {
		images.add(new int[] {width, height, colour});
		return sprite(images.size() - 1, width, height);
	}

	static int sprite(int image, int width, int height) {
		sprites.add(new int[] {image, width, height});
		return sprites.size() - 1;
	}

	/** A group-table or frame entry: one sprite drawn dx, dy from the anchor. */
	static int word(int sprite, int dx, int dy) {
		// Sprite in bits 20 and up, dx + 512 in bits 10-19, dy + 512 in bits 0-9, so offsets must
		// stay in -512..511 and the sprite below 2048, as imagesOf masks it with 0x7ff. Example:
		// word(3, 9, 11) = 3 << 20 | 521 << 10 | 523.
		return sprite << 20 | (dx + 512) << 10 | (dy + 512);
	}

	static int word(int sprite) {
		return word(sprite, 0, 0);
	}

	/** An entry that draws every sprite of a new group. */
	static int group(int... words) {
		groups.add(words);
		// The top bit marks a group; the low bits are its index in groups, which imagesOf reads
		// back with & 0x7fffffff.
		return 0x80000000 | (groups.size() - 1);
	}

	/** A row of count frames, all showing the same entry. */
	static int[] row(int entry, int count) {
		int[] row = new int[count];
		for (int i = 0; i < count; i++) {
			row[i] = entry;
		}
		return row;
	}

	/** Descriptor bits: frame ticks 0-3, kind 4-9, speed 10-15, foot offset 24-31. */
	static int animation(int kind, int speed, int ticks, int foot, int[]... rows) {
		// The fields are not masked: ticks must fit in 4 bits (0-15), kind in 6 and speed in 6, or
		// they spill into the next field.
		animations.add(new Object[] {ticks | kind << 4 | speed << 10 | foot << 24, rows});
		return animations.size() - 1;
	}

	/** rowCount rows of frames frames each, all showing the same entry. */
	static int[][] rows(int rowCount, int entry, int frames) {
		int[][] rows = new int[rowCount][];
		for (int i = 0; i < rowCount; i++) {
			rows[i] = row(entry, frames);
		}
		return rows;
	}

	// UI and frames
	static final int ARROW = block(7, 7, 0x2060e0);
	/**
	 * Points at the image the next block adds, so it must stay right before it. That image is 13
	 * glyphs of 8 x 9 side by side: 13 * 8 = 104 wide.
	 */
	static final int DIGITS = sprite(images.size(), 8, 9);
	static { block(13 * 8, 9, 0xfff0a0); }
	static final int BAR_END = block(7, 7, 0x606060), BAR_EMPTY = block(2, 7, 0x400000),
			BAR_FULL = block(2, 7, 0xff2020), LIVES_ICON = block(13, 7, 0xff80c0);
	static final int HERO_ICON = block(18, 22, 0xe08020);
	static final int CORNER = block(9, 9, 0x208020), EDGE_H = block(15, 5, 0x30a030), EDGE_V = block(5, 8, 0x30a030);
	static final int LOAD_END = block(17, 12, 0x404040), LOAD_EMPTY = block(5, 12, 0xa0a0a0), LOAD_FULL = block(5, 12, 0x20c020);
	static final int TURN = block(8, 8, 0xc0c020);
	static final int LOADING = block(96, 64, 0x80a0c0), TITLE = block(150, 80, 0xe0a040);

	// terrain: a sprite per code 1-35, a colour per family of codes
	static final int[] TERRAIN = new int[35];
	static {
		// One image per family; TERRAIN below picks the family by code.
		int solid = block(24, 24, 0x806040), bar = block(24, 24, 0xa08060), rail = block(24, 24, 0x705070);
		int exit = block(24, 24, 0x40e0e0), tube = block(24, 24, 0x6080a0), curve = block(24, 24, 0x5070c0);
		int slope = block(24, 24, 0x90a050), post = block(24, 24, 0x909090);
		for (int code = 1; code <= 35; code++) {
			// Indexed by code - 1: code 0, empty, has no sprite.
			TERRAIN[code - 1] = code == 12 ? exit : code >= 4 && code <= 6 ? bar : code == 8 ? rail
					: code >= 13 && code <= 18 ? tube : code >= 19 && code <= 22 ? curve
					: code >= 23 && code <= 30 ? slope : code >= 31 ? post : solid;
		}
	}

	// animations (kind, speed field, frame ticks, foot offset in pixels, rows)
	static final int HERO, BOMB, EFFECTS, THROWER, GUNNER, WALKER, CHARGER, CHECKPOINT, BLOCK, BEAM, LIFT, SCORE,
			SWITCH, LASER, EMITTER, RAIL, SHOOTER_MARK, SHOOTER_STUN, SHOOTER_HIT, SHOOTER_FOUR, SPRING, TRAP,
			CARRIER, LIFE, HEALTH, DECORATION, BOX;
	static final int[] ACTORS = new int[5];
	static {
		// the hero: 19 phases x 2 facings, then the overlay, effect and extra rows
		int body = word(block(16, 24, 0xd02020)), ball = word(block(16, 16, 0x901010));
		// 38 body rows (19 phases x 2 facings) plus rows 38-40.
		int[][] hero = new int[41][];
		for (int row = 0; row < 38; row++) {
			// Rows 28 and 29 (phase 14) are the ball, 8 frames each; every other phase has 4.
			hero[row] = row / 2 == 14 ? row(ball, 8) : row(body, 4);
		}
		hero[38] = row(word(block(16, 16, 0xff6060)), 2);
		hero[39] = row(word(block(14, 6, 0xffff00), 0, -16), 4);
		hero[40] = row(word(block(6, 6, 0xa000ff), 0, -16), 2);
		HERO = animation(0, 2, 3, 12, hero);
		BOMB = animation(9, 0, 3, 4, row(word(block(8, 8, 0x202020)), 1), row(word(block(8, 8, 0x404040)), 6),
				row(word(block(40, 40, 0xffa000)), 4));
		int[][] effects = new int[10][];
		effects[0] = row(word(block(8, 8, 0x603000)), 1);
		effects[1] = row(word(block(32, 32, 0xff8000)), 1); // the blast: hits on each tick it lasts, so it lasts one
		effects[2] = row(word(block(8, 4, 0x000000)), 1);
		effects[3] = row(word(block(8, 8, 0x00ffff)), 2);
		effects[4] = row(word(block(12, 12, 0xffffff)), 3);
		effects[5] = row(word(block(12, 12, 0x80ffff)), 3);
		effects[6] = row(word(block(8, 4, 0xa000ff)), 1);
		effects[7] = row(word(block(8, 4, 0xffff00)), 1);
		effects[8] = row(word(block(8, 4, 0xff0000)), 1);
		effects[9] = row(word(block(8, 4, 0xff00ff)), 1);
		EFFECTS = animation(13, 0, 1, 4, effects);
		int enemy = word(block(16, 24, 0x008000));
		THROWER = animation(1, 0, 4, 12, rows(4, enemy, 3));
		GUNNER = animation(1, 1, 4, 12, rows(4, word(block(16, 16, 0x006040), 0, 4), 3)); // low: its shot leaves above its box
		int walker = word(block(20, 16, 0x00c000), 0, 4);
		WALKER = animation(2, 1, 4, 12, rows(4, walker, 2));
		CHARGER = animation(2, 2, 4, 12, rows(4, word(block(20, 16, 0x60c000), 0, 4), 2));
		CHECKPOINT = animation(3, 0, 4, 12, row(word(block(8, 24, 0xffffff)), 2));
		BLOCK = animation(4, 0, 4, 12, row(word(block(24, 24, 0xc08000)), 1));
		BEAM = animation(5, 0, 4, 12, row(word(block(16, 8, 0x4040ff), 0, -8), 1), row(word(block(16, 8, 0x8080ff), 0, -8), 1));
		LIFT = animation(6, 0, 4, 12, row(word(block(24, 12, 0x808000), 0, -6), 1)); // its top level with the floor
		SCORE = animation(7, 0, 4, 12, row(word(block(10, 10, 0xffd700)), 2));
		SWITCH = animation(8, 0, 4, 12, row(word(block(8, 16, 0x00a0a0), 0, 4), 1), row(word(block(8, 16, 0x00ffff), 0, 4), 1));
		LASER = animation(10, 0, 4, 12, row(word(block(12, 8, 0xff4040), 0, -8), 1), row(word(block(12, 8, 0xff8080), 0, -8), 1));
		EMITTER = animation(11, 0, 4, 12, row(word(block(16, 16, 0x0080ff)), 1), row(word(block(16, 16, 0x40c0ff)), 1));
		RAIL = animation(12, 1, 4, 12, row(word(block(12, 12, 0xc000c0)), 2));
		SHOOTER_MARK = animation(14, 0, 4, 12, rows(4, word(block(16, 20, 0x8000ff), 0, 2), 3));
		SHOOTER_STUN = animation(15, 0, 4, 12, rows(4, word(block(16, 20, 0xc0c000), 0, 2), 3));
		SHOOTER_HIT = animation(16, 0, 4, 12, rows(4, word(block(16, 20, 0xc00000), 0, 2), 3));
		SHOOTER_FOUR = animation(20, 0, 4, 12, rows(8, word(block(16, 20, 0xff00c0), 0, 2), 3));
		SPRING = animation(21, 0, 3, 4, rows(3, word(block(24, 8, 0x00ff80)), 3)); // anchored low, so a hero stepping off the edge lands on it
		int trap = word(block(24, 8, 0x804000), 0, 8);
		TRAP = animation(22, 0, 15, 12, row(trap, 1), row(trap, 3), row(word(block(24, 8, 0x402000), 0, 8), 1)); // slow: a hero arming it two columns off can still reach it and disarm it
		int carrier = word(block(16, 16, 0x4000c0));
		CARRIER = animation(23, 0, 3, 12, row(carrier, 7), row(carrier, 7));
		LIFE = animation(24, 0, 4, 12, row(word(block(10, 10, 0xff80c0)), 2));
		HEALTH = animation(25, 0, 4, 12, row(word(block(10, 10, 0x80ff80)), 2));
		DECORATION = animation(3, 0, 4, 12, row(word(block(12, 12, 0x60a0ff), 0, 6), 4));
		int[] colours = {0xff8000, 0x00c0c0, 0xc0c0ff, 0x808040, 0xff4080};
		for (int i = 0; i < 5; i++) {
			ACTORS[i] = animation(3, 0, 4, 12, row(word(block(16, 24, colours[i])), 2));
		}
		BOX = animation(3, 0, 4, 12, row(word(block(150, 40, 0x303060), 0, 20), 1));
	}

	// ---- frames: 0 loading picture, 1 title animation, 2 UI sprites, 3 backgrounds
	static int[][] frames() {
		int arrow = word(ARROW);
		int[] ui = {
			word(ARROW),
			group(arrow, arrow, arrow, arrow),
			group(arrow, arrow),
			word(DIGITS),
			group(word(BAR_END), word(BAR_END), word(BAR_EMPTY), word(BAR_FULL), word(LIVES_ICON)),
			word(HERO_ICON, 9, 11), word(HERO_ICON, 9, 11), word(HERO_ICON, 9, 11),
			group(word(CORNER), word(CORNER), word(CORNER), word(CORNER), word(EDGE_H), word(EDGE_V), word(EDGE_H), word(EDGE_V)),
			group(word(LOAD_END), word(LOAD_END), word(LOAD_EMPTY), word(LOAD_FULL)),
			word(TURN), word(TURN, 1, 0), word(TURN, 1, 1), word(TURN, 0, 1),
		};
		int[] backgrounds = new int[4];
		int[] colours = {0xd0e8ff, 0xe0ffd0, 0xffe8d0, 0xe8d0ff};
		for (int i = 0; i < 4; i++) {
			backgrounds[i] = word(block(64, 64, colours[i]), 32, 32); // drawn from their top left corner
		}
		// The order fixes the frame ids: 0 loading, 1 title, 2 UI, 3 backgrounds.
		return new int[][] {row(word(LOADING), 10), row(word(TITLE), 20), ui, backgrounds};
	}

	// ---- stages: the levels as text maps, then the intro and the ending
	// Terrain: '.' empty, '#' solid, '=' bar to hang from, 'E' exit, '~' rail (code 8), '-' tube
	// along, '|' ':' ';' tube down (';' its bottom), 'a'-'d' tube curves ('d' turns a fall into a
	// roll to the right), 'r' 's' slope down to the right, 'l' 'k' slope down to the left, 'o' post.
	static final String TERRAIN_CODES = ".#=E~-|:;abcdrslko";
	/**
	 * Parallel to TERRAIN_CODES: the character at index i maps to the value at index i, 18 of
	 * each.
	 */
	static final int[] TERRAIN_VALUES = {0, 1, 4, 12, 8, 13, 16, 17, 18, 19, 20, 21, 22, 30, 29, 25, 27, 31};

	/** Spawn markers: the animation each letter places, and the payload (extra list) it gets. */
	static final Map<Character, int[]> MARKERS = new LinkedHashMap<Character, int[]>();
	static {
		// The third column is the payload: n names list n - 1 of LEVEL_LISTS, so 'L' gets the
		// lift's list and 'S' the switch's.
		Object[][] table = {
			{'H', HERO, 0}, {'T', THROWER, 0}, {'G', GUNNER, 0}, {'W', WALKER, 0}, {'w', CHARGER, 0},
			{'C', CHECKPOINT, 0}, {'B', BLOCK, 0}, {'5', BEAM, 0}, {'L', LIFT, 1}, {'P', SCORE, 0},
			{'S', SWITCH, 2}, {'0', LASER, 0}, {'h', EMITTER, 0}, {'R', RAIL, 0}, {'F', SHOOTER_MARK, 0},
			{'K', SHOOTER_STUN, 0}, {'J', SHOOTER_HIT, 0}, {'X', SHOOTER_FOUR, 0}, {'Z', SPRING, 0},
			{'Q', TRAP, 0}, {'Y', CARRIER, 0}, {'V', LIFE, 0}, {'+', HEALTH, 0},
		};
		for (Object[] entry : table) {
			MARKERS.put((Character) entry[0], new int[] {(Integer) entry[1], (Integer) entry[2]});
		}
	}
	// frameless triggers: 'M' shows its message (list 3), 'N' moves the respawn cell (list 4);
	// '*' is a decoration (layer 1)

	// Level 2 ends with the trap, as a shooter that walks up to it can't be bombed there; level
	// 3's charger keeps to its pen under the exit, the way there goes by the lift and the ledge.
	static final String[][] LEVELS = {
		{
			"##############################",
			"#............................#",
			"#............................#",
			"#............................#",
			"#.......B....................#",
			"#......###......=====....##..#",
			"#.H.M*.###.PV+C..........##.E#",
			"##################..##########",
			"##################..##########",
		},
		{
			"############################################",
			"#..........................................#",
			"#..........................................#",
			"#...................0......h...............#",
			"#..........................................#",
			"#..........................................#",
			"#.H....T....W..N...F........K..J..G.X...Q.E#",
			"#~~~~~~~~R~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~#",
			"############################################",
		},
		{
			"################################",
			"#..............................#",
			"#..............................#",
			"#..............................#",
			"#.................#####......E.#",
			"#...........................####",
			"#S.H.........................w.#",
			"##############L###########Z.####",
			"################################",
		},
		{
			"################################",
			"#........5.....................#",
			"#.H............................#",
			"#####rs.....---......#.......E.#",
			"###################|############",
			"###################:...........#",
			"###################d.....Y....o#",
			"################################",
		},
	};

	/**
	 * Lists of each level, from index 1: the lift (its header names the switch's cell for the
	 * landing message, top byte set: it waits for the switch) and its waypoints, the switch (its
	 * header is the lift's payload), the message trigger's cell, the respawn trigger.
	 */
	static final int[][] LEVEL_LISTS = {
		{1 << 24 | 1 << 8 | 6, 14 << 8 | 7, 14 << 8 | 4, 17 << 8 | 4},
		{1},
		{10 << 24 | 4 << 8 | 6},
		{11 << 24},
	};

	/**
	 * The text of the third list, the one the 'M' trigger's payload 3 names.
	 */
	static final String LEVEL_MESSAGE = "Walk into the low wall and press up to climb it.";

	static final String STORY = "Night falls on the old town. The cat sets out to bring the stolen "
			+ "lights back home, past guards, traps and strange machines.";
	static final String ENDING = "The lights are back and the town can sleep again. The cat curls up "
			+ "by the fire.";
	static final String ENDING_CREDITS = "*#The end\nThank you\n*#CatMID\nThe jdev team";

	public static void main(String[] args) throws IOException {
		// With no argument it writes to target/classes under the working folder.
		File out = new File(args.length > 0 ? args[0] : "target/classes");
		out.mkdirs();
		int[][] frames = frames();
		List<byte[]> stages = new ArrayList<byte[]>();
		for (int i = 0; i < LEVELS.length; i++) {
			stages.add(level(i));
		}
		// Stage ids follow this order: the levels first, at their own indexes, then the intro,
		// then the ending.
		stages.add(story(STORY, null));
		stages.add(story(ENDING, ENDING_CREDITS));

		// images: each a short length and its PNG bytes
		ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
		DataOutputStream imageOut = new DataOutputStream(imageBytes);
		int[] imageOffsets = new int[images.size()];
		for (int i = 0; i < images.size(); i++) {
			// Offsets count from the start of resimg.png and point at the length short.
			imageOffsets[i] = imageBytes.size();
			byte[] png = png(images.get(i));
			// The length is written as 16 bits, so a PNG must stay under 64 KiB.
			imageOut.writeShort(png.length);
			imageOut.write(png);
		}
		write(new File(out, "resimg.png"), imageBytes.toByteArray());

		// frames and stages follow the tables; their offsets are known once the tables are sized
		byte[][] frameBytes = new byte[frames.length][];
		for (int i = 0; i < frames.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			GameScreen.writeArray(data, imagesOf(frames[i]), 2);
			GameScreen.writeArray(data, frames[i], 1);
			frameBytes[i] = bytes.toByteArray();
		}
		int[] frameOffsets = new int[frames.length], stageOffsets = new int[stages.size()];
		// First pass with zero offsets, only to learn the tables' size. This relies on that size
		// depending on the number of offsets and not on their values.
		byte[] tables = tables(imageOffsets, frameOffsets, stageOffsets);
		// 4 is the header int written before the tables.
		int offset = 4 + tables.length;
		for (int i = 0; i < frames.length; i++) {
			frameOffsets[i] = offset;
			offset += frameBytes[i].length;
		}
		for (int i = 0; i < stages.size(); i++) {
			stageOffsets[i] = offset;
			offset += stages.get(i).length;
		}
		// Second pass with the real offsets; it must come out the same length as the first.
		tables = tables(imageOffsets, frameOffsets, stageOffsets);
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		DataOutputStream resOut = new DataOutputStream(res);
		// top byte: section count; bit 23: the extended trailer; low 23 bits: the total size
		resOut.writeInt(6 << 24 | 0x800000 | offset);
		resOut.write(tables);
		for (byte[] frame : frameBytes) {
			resOut.write(frame);
		}
		for (byte[] stage : stages) {
			resOut.write(stage);
		}
		write(new File(out, "res.png"), res.toByteArray());

		for (String name : GameScreen.soundFiles) {
			// A ".mid" name gets the MIDI file; any other name gets the WAV.
			write(new File(out, name), name.endsWith(".mid") ? silentMidi() : silentWav());
		}
	}

	/** The section tables, texts, sprite table, groups, animations and trailer. */
	static byte[] tables(int[] imageOffsets, int[] frameOffsets, int[] stageOffsets) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// The first three sections are empty; the last three are the image, frame and stage
		// offsets, in that order.
		int[][] sections = {null, null, null, imageOffsets, frameOffsets, stageOffsets};
		for (int[] section : sections) {
			GameScreen.writeArray(data, section, 1);
		}
		data.writeUTF("CatMID");
		GameScreen.writeArray(data, TEXTS, 0);
		GameScreen.writeArray(data, null, 1);
		data.writeShort(sprites.size());
		for (int[] sprite : sprites) {
			// image in the top byte, source x and y biased by 2048; then flip, width and height
			data.writeInt(sprite[0] << 24 | 2048 << 12 | 2048);
			// No flip bits; width from bit 12 up, height in the low 12 bits.
			data.writeInt(sprite[1] << 12 | sprite[2]);
		}
		data.writeShort(groups.size());
		for (int[] group : groups) {
			GameScreen.writeArray(data, group, 1);
		}
		// One byte: at most 255 animations, and stages also store animation ids as single bytes.
		data.writeByte(animations.size());
		for (Object[] animation : animations) {
			int[][] rows = (int[][]) animation[1];
			data.writeInt((Integer) animation[0]);
			data.writeByte(rows.length);
			for (int[] row : rows) {
				GameScreen.writeArray(data, row, 1);
			}
		}
		// extended trailer: the screen of MicroEmulator's default phone, no key remap
		data.writeByte(0);
		// 176 x 220 screen.
		data.writeShort(176);
		data.writeShort(220);
		data.writeByte(0);
		return bytes.toByteArray();
	}

	static final byte[] TILE_INFO = {0, 0, 6, 10, 17, 0, 24, 0, 24, 0, 24, 24};
	static final int[] BIT_MASKS = {0x3f, 0xf, 0x7f, 0xff, 0};

	static byte[] level(int index) throws IOException {
		String[] map = LEVELS[index];
		List<Integer> spawned = new ArrayList<Integer>();
		// The hero, bomb and effects are always the first three spawned ids in every level,
		// whether or not the map places them.
		spawned.add(HERO);
		spawned.add(BOMB);
		spawned.add(EFFECTS);
		// The width comes from the first row, so every row of a map must be as long as the first.
		int[][] grid = new int[map.length][map[0].length()];
		for (int y = 0; y < map.length; y++) {
			for (int x = 0; x < map[y].length(); x++) {
				char c = map[y].charAt(x);
				int terrain = TERRAIN_CODES.indexOf(c), cell = 0;
				if (terrain >= 0) {
					cell = TERRAIN_VALUES[terrain];
				} else if (c == 'M' || c == 'N') {
					cell = (c == 'M' ? 3 : 4) << 17;
				} else if (c == '*') {
					// 1 << 6 is the decoration layer field.
					cell = 1 << 6;
				} else {
					// Any other character has to be a marker; an unmapped one gives null here and
					// a NullPointerException on the next line.
					int[] marker = MARKERS.get(c);
					if (!spawned.contains(marker[0])) {
						spawned.add(marker[0]);
					}
					// The spawn field is the index in spawned plus one, so 0 means nothing spawns.
					// The first marker that is not one of the first three gets 4 << 10. The
					// payload goes from bit 17 up. 'R' also keeps rail code 8 under it.
					cell = (spawned.indexOf(marker[0]) + 1) << 10 | marker[1] << 17 | (c == 'R' ? 8 : 0);
				}
				grid[y][x] = cell;
			}
		}
		String[][] listTexts = {null, null, {LEVEL_MESSAGE}, null};
		return stage("level " + (index + 1), null, new int[] {0}, new int[] {DECORATION}, spawned, LEVEL_LISTS, listTexts, grid);
	}

	/** The intro (no credits) or the ending: the hero, five actors and the text box. */
	static byte[] story(String story, String credits) throws IOException {
		List<Integer> cast = new ArrayList<Integer>();
		cast.add(HERO);
		for (int actor : ACTORS) {
			cast.add(actor);
		}
		cast.add(BOX);
		String[] texts = credits == null ? new String[] {story} : new String[] {story, credits};
		// A one-cell solid grid with no lists; the two texts are the story, then the credits if
		// there are any.
		return stage("story", texts, null, new int[0], cast, new int[0][], new String[0][], new int[][] {{1}});
	}

	static byte[] stage(String name, String[] texts, int[] ids, int[] decorations, List<Integer> spawned, int[][] lists,
			String[][] listTexts, int[][] grid) throws IOException {
		// Sorted and without duplicates. Every stage loads all terrain images, whatever its map
		// uses.
		TreeSet<Integer> used = new TreeSet<Integer>();
		for (int sprite : TERRAIN) {
			used.add(sprites.get(sprite)[0]);
		}
		for (int animation : decorations) {
			used.addAll(imagesOfAnimation(animation));
		}
		for (int animation : spawned) {
			used.addAll(imagesOfAnimation(animation));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeUTF(name);
		GameScreen.writeArray(data, shorts(used), 2);
		GameScreen.writeArray(data, texts, 0);
		GameScreen.writeArray(data, ids, 1);
		data.write(TILE_INFO);
		for (int mask : BIT_MASKS) {
			data.writeInt(mask);
		}
		data.writeShort(TERRAIN.length);
		for (int sprite : TERRAIN) {
			data.writeShort(sprite);
			// A zero short follows each terrain sprite.
			data.writeShort(0);
		}
		data.writeShort(decorations.length);
		for (int animation : decorations) {
			data.writeByte(animation);
		}
		data.writeShort(spawned.size());
		for (int animation : spawned) {
			data.writeByte(animation);
		}
		data.writeShort(lists.length);
		for (int i = 0; i < lists.length; i++) {
			GameScreen.writeArray(data, listTexts[i], 0);
			GameScreen.writeArray(data, lists[i], 1);
		}
		// Width and height are single bytes, so a map can be at most 255 cells each way.
		data.writeByte(grid[0].length);
		data.writeByte(grid.length);
		for (int[] row : grid) {
			for (int cell : row) {
				data.writeInt(cell);
			}
		}
		return bytes.toByteArray();
	}

	static TreeSet<Integer> imagesOfAnimation(int animation) {
		TreeSet<Integer> used = new TreeSet<Integer>();
		for (int[] row : (int[][]) animations.get(animation)[1]) {
			for (short image : imagesOf(row)) {
				used.add((int) image);
			}
		}
		return used;
	}

	/** The images a table of entries draws, group entries resolved. */
	static short[] imagesOf(int[] entries) {
		TreeSet<Integer> used = new TreeSet<Integer>();
		for (int entry : entries) {
			// Arithmetic shift: a group entry gives -1 here, and a plain entry, whose top bit is
			// clear, gives 0.
			int[] words = entry >> 31 != 0 ? groups.get(entry & 0x7fffffff) : new int[] {entry};
			for (int w : words) {
				used.add(sprites.get(w >> 20 & 0x7ff)[0]);
			}
		}
		return shorts(used);
	}

	static short[] shorts(TreeSet<Integer> values) {
		short[] result = new short[values.size()];
		int i = 0;
		for (int value : values) {
			// Image ids are narrowed to shorts.
			result[i++] = (short) value;
		}
		return result;
	}

	static byte[] png(int[] image) throws IOException {
		// RGB without alpha: every placeholder is fully opaque.
		BufferedImage picture = new BufferedImage(image[0], image[1], BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image[1]; y++) {
			for (int x = 0; x < image[0]; x++) {
				picture.setRGB(x, y, image[2]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", bytes);
		return bytes.toByteArray();
	}

	/** A format 0 MIDI file whose one track holds only its end. */
	static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("MThd");
		// Header length 6, then format 0, one track, 96 ticks per quarter note.
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		data.writeInt(4);
		// Delta time 0, then the end-of-track meta event.
		data.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		return bytes.toByteArray();
	}

	/** A tenth of a second of 8-bit mono silence at 8000 Hz. */
	static byte[] silentWav() throws IOException {
		int samples = 800;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("RIFF");
		// DataOutputStream writes big-endian and WAV fields are little-endian, hence reverseBytes
		// throughout. 36 + samples = "WAVE" 4 + fmt chunk 24 + data header 8 + the samples.
		data.writeInt(Integer.reverseBytes(36 + samples));
		data.writeBytes("WAVEfmt ");
		data.writeInt(Integer.reverseBytes(16));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeInt(Integer.reverseBytes(8000));
		// Byte rate equals the sample rate: one byte per mono 8-bit sample.
		data.writeInt(Integer.reverseBytes(8000));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 8));
		data.writeBytes("data");
		data.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			// 128 is the midpoint of unsigned 8-bit PCM, that is, silence.
			data.write(128);
		}
		return bytes.toByteArray();
	}

	static void write(File file, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
	}
}

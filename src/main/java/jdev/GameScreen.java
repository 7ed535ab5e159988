/*
 * Runs a MIDP game canvas. At start it copies a packed resource file into memory and builds tables
 * of sections, texts, sprites, sprite groups and animations from it. It keeps reference counts so
 * images from a second resource are loaded only while some frame or level lists them. The
 * constructor starts a thread that counts down a loading screen, loads the UI sprites, creates the
 * GameBoard, and then loops every 50 ms on a state code that paint also switches on. Key callbacks
 * store the held key in shared fields that pollKey reads, either from that loop or from blocking
 * helpers such as runMenu, waitForKey and selectLevel, which repaint while they wait. The player's
 * name, level, sound setting and ten high scores are kept in a single record of a record store.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, CommandListener {

	/**
	 * Packed data file that the constructor copies into data; section offsets point into it.
	 */
	private String resourcePath = "/res.png";
	/**
	 * Image file that adjustImageRefs reads; sections[3] holds the start offset of each image in
	 * it.
	 */
	private String imagePath = "/resimg.png";

	private Image[] images;
	private boolean showProgress = true;
	/**
	 * One count per image, kept as a byte; an image stays in memory only while its count is above
	 * zero and a load pass runs.
	 */
	private byte[] imageRefCounts;
	/**
	 * Offset tables read from the packed data. Index 3 holds image offsets in the image file,
	 * index 4 holds frame offsets and index 5 holds level offsets, both into data.
	 */
	private int[][] sections;
	/**
	 * Two ints per sprite, in the layout described on drawSprite.
	 */
	private int[] spriteInfo;
	/**
	 * Lists of packed sprite placements, chosen by a group entry whose top bit is set.
	 */
	private int[][] spriteGroups;
	protected int[][][] animations;
	protected int[] animationTimes;
	private String[] texts;

	static short screenWidth = 128;
	static short screenHeight = 128;
	/**
	 * Pairs of bytes: a raw key code followed by the code that keyPressed uses in its place.
	 */
	private byte[] keyMap = null;
	
	private Thread thread;
	/**
	 * Code of the key currently held after mapping, or 0; pollKey returns it.
	 */
	private int heldKey = 0;
	/**
	 * Repeat delay: -1 marks a fresh press, and a positive value makes pollKey return -1000 until
	 * it counts down.
	 */
	private byte repeatTimer = 0;
	/**
	 * Number of polls after a release during which a new press skips the repeat delay.
	 */
	private byte pressCooldown = 0;
	private int releaseFlag = 0;
	/**
	 * Shared counter: a countdown while loading, the animation step shown in menus, and the index
	 * of the splash animation group.
	 */
	private int tick = 10;
	private int selected;
	private int itemCount;
	private int menuScroll;
	private int menuLimit;
	/**
	 * Load percentage; paint draws the bar only while the value is above zero, and adjustImageRefs
	 * sets it to -1 when loading is done.
	 */
	private byte progress;
	private byte menuVisible;

	protected Font font = Font.getFont ( Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM );
	/**
	 * Row pitch for all text layout: the font height plus two pixels.
	 */
	protected byte lineHeight = ( byte ) ( font.getHeight() + 2 );
	/**
	 * Screen code: 0 loading countdown, 1 loaded splash, 2 score table, 3 help, 4 credits, 100
	 * main menu, 101 stage, 102 level choice.
	 */
	private byte state;
	/**
	 * UI frame loaded by run: element 0 holds the image ids and element 1 holds the group table
	 * that arrows, panels, digits and the loading bar draw from.
	 */
	protected Vector uiSprites = new Vector();
	/**
	 * Splash or background frame in the same two-element layout as uiSprites.
	 */
	private Vector frameData = new Vector();

	private GameBoard stage;
	private String[] helpLines;
	private boolean quit;
	private boolean paused = false;
	private boolean menuCircular = true;
	private String[] menuItems = null;

	private static boolean soundOn = true;
	/**
	 * One player slot per entry of soundFiles, created on demand by playSound.
	 */
	private static Player[] players;
	/**
	 * Whole packed file kept in memory; loadStage and loadFrame reopen a stream on it and skip to
	 * a section offset.
	 */
	private byte[] data;
	/**
	 * The last three letters of each name decide the MIME type that playSound uses.
	 */
	static String[] soundFiles = 
		  {"begin.mid","end.mid","hp.mid","info.mid","life.mid","pass.mid","score.mid","cannon.wav","dead.wav","exp.wav","gun.wav","laser.wav","roll.wav","spring.wav"};
              //  0           1         2            3          4          5           6             7            8           9          10           11            12              13
	
	
	
	private int[] anchor = new int[2];
	/**
	 * Margins in pixels used by drawMenu when anchor, the array above, pins the menu to an edge: x
	 * then y.
	 */
	private byte[] anchorOffset = new byte[]{ 8, 16  };

	private boolean initialized = false;
	private byte frameCount = -1;
	/**
	 * Direction of the screen wipe drawn by paint, or -1 for none; transition sets it and
	 * flashStep gives the bar width.
	 */
	private byte flashMode = -1;
	private byte flashStep;//updated during animation.
	private int levelChoice = 0;
	/**
	 * Keys matched so far against the rows of cheatCodes; keyPressed compares the whole buffer on
	 * the press after the third match.
	 */
	private int[] cheatBuffer = new int[3];
	private int[][] cheatCodes = {{'*','*','#'},{'#','#','*'}};
	private byte cheatIndex = 0;
	private int pendingScore = 0;
	private TextField nameField;
	private Command okCommand;
	private String playerName = "";
	private int recordCount = 0;
	int level = 1;
	private byte previousState = 0;
	private String recordStoreName = "cfg";
	/**
	 * Scores in descending order, paired by index with highNames; an empty name marks an unused
	 * slot.
	 */
	private int[] highScores=new int[10];
	private String[] highNames = {"", "", "", "", "", "", "", "", "", ""};
	private byte scrollPhase = 0;
	private String[] pageLines = null;
	private String[] rawLines = null;
	/**
	 * Credit text split into pages at lines that start with '*', built in scrollPhase 0 of the run
	 * loop.
	 */
	private String[][] pages = null;
	private byte pageIndex = 0;
	/**
	 * Centre x and top y of the credit page being scrolled.
	 */
	private short[] pageAnchor = new short[2];

	/**
	 * Any player that is playing other than index is stopped, closed and dropped, and a call for a
	 * sound that is already playing returns at once, so calling this every frame starts the sound
	 * only once. An index of -1 therefore just stops everything. Players that are stopped stay
	 * cached and are reused. A loopCount of 0 is turned into -1, which makes the player loop
	 * without end. Errors are printed and otherwise ignored.
	 */
	static void playSound(Object instance, int index, int loopCount, boolean restart) {
		try {
			int i = 0;
			while(i < players.length){
				if(players[i]!=null && players[i].getState() == Player.STARTED){
					// The requested sound is already running, so nothing is restarted.
					if(i==index){return;}
					players[i].stop();
					players[i].close();
					players[i] = null;
				}
				i++;
			}
			// With sound off, the stopping pass above still runs, so this path only silences.
			if(soundOn && index >= 0 && index < players.length){
				if(players[index] == null){
					String type = soundFiles[index].substring(soundFiles[index].length()-3, soundFiles[index].length());
					InputStream resData = instance.getClass().getResourceAsStream("/"+soundFiles[index]);
					if(type.equals("mid")){
						players[index] = Manager.createPlayer(resData, "audio/midi");
					}else if(type.equals("wav")){
						players[index] = Manager.createPlayer(resData, "audio/x-wav");
					}
					players[index].realize();
				}
				if(loopCount == 0){loopCount = -1;}
				players[index].setLoopCount(loopCount);
				players[index].start();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the packed file in its fixed order: the header int, the section tables, a string that
	 * is skipped, texts, an int array that is discarded, sprite info, sprite groups, animations
	 * and, in the extended format only, screen size and key map. It then loads frame 0 for the
	 * loading screen and starts the game thread. Any exception leaves the canvas part built and
	 * the thread not started.
	 */
	public GameScreen() {
		try {
			//read resources.
			setFullScreenMode(true);			
			loadScores();
			
			//Start sound engine.
			players= new Player[soundFiles.length];

			//read common resources into a byte array
			InputStream input = getClass().getResourceAsStream(resourcePath);
			DataInputStream in = new DataInputStream(input);
			// The header packs the section count in the top byte, a format flag in bit 23 and the
			// total file size in the low 23 bits. For example 0x05800400 gives 5 sections, the
			// extended format and 1024 bytes.
			int tableSize = in.readInt();

			byte sectionCount = (byte)(tableSize>>24);
			boolean extendedFormat = (tableSize&0x800000)!=0;
			sections = new int[(sectionCount)][];
			tableSize &= 0x7fffff;


			//move data to arraydata.
			data = new byte[tableSize];
			// The header int is already consumed, so the copy starts at index 4 and the first four
			// bytes of data stay zero; this keeps every offset in sections counted from the start
			// of the file.
			in.readFully(data, 4, tableSize - 4);
			in.close();

			// The stream on data starts at offset 0 and skips the header again before the section
			// tables.
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			in = new DataInputStream(byteIn);
			//map resource sections
			in.skip(4);
			for(byte x = 0; x < sections.length; x++){
				// Each section table starts with its own short length, which readArray reads
				// when given a length of 0.
				sections[x] = (int[])readArray(in,0,1);
			}
			//create array for each image
			images = new Image[sections[3].length];
			// Every image starts unreferenced, so nothing is loaded until a frame or level asks
			// for it.
			imageRefCounts = new byte[images.length];
			for(byte x=0;x<imageRefCounts.length;x++){imageRefCounts[x] = 0;}

			// A string and, below, an int array are read only to move past them.
			in.readUTF();
			texts = (String[])readArray(in,0,0);
			readArray(in,0,1);
			// The stored count is doubled because each sprite takes two ints; the array made here
			// only supplies the length for readArray.
			spriteInfo = new int[in.readShort() << 1];
			spriteInfo = (int[])readArray(in,spriteInfo.length,1);

			//sprite groups
			int limit = in.readShort();
			// Group count read as a short, then each group read as a length-prefixed int array.
			spriteGroups = new int[limit][];
			for(int x=0;x<limit;x++){
				spriteGroups[x] = (int[])readArray(in,0,1);
			}

			//read animations
			byte animationCount = in.readByte();
			// Each animation is an int time followed by a byte count of length-prefixed int
			// arrays.
			animationTimes = new int[animationCount];
			animations = new int[animationCount][][];
			for(int x=0;x<animations.length;x++){
				animationTimes[x] = in.readInt();
				byte stop = in.readByte();
				animations[x] = new int[stop][];
				for(int x2=0;x2<stop;x2++){
					animations[x][x2] = (int[])readArray(in,0,1);
				}
			}

			// Only the extended format carries one skipped byte, the screen size and an optional
			// key map; otherwise the static 128 by 128 default stays.
			if(extendedFormat){
				in.readByte();
				screenWidth = in.readShort();
				screenHeight = in.readShort();

				byte keyCount = in.readByte();
				// keyCount counts pairs, so twice as many bytes are read.
				if(keyCount > 0){keyMap = (byte[])readArray(in,keyCount<<1,3);}
			}

			in.close();

			// Frame 0 is loaded with its images so that the loading countdown has something to
			// draw.
			loadFrame(0,frameData,true);
			frameCount = frameSize(frameData);

			// The thread must start last, since run reads every table filled above.
			thread = new Thread(this);
			thread.start();
		}catch(Exception e){
		}
	}

	/**
	 * Drops the level's image references first, and only then the arrays, because adjustImageRefs
	 * needs imageIds to know what to release.
	 */
	final void clearStage(GameBoard map){
		adjustImageRefs(map.imageIds, 0);
		map.imageIds = null;
		map.tileInfo = null;
		map.bitMasks = null;
		map.tileFrames = null;
		map.texts = null;
		map.extraInts = null;
		map.grid = null;
	}

	/**
	 * Clears the old level before checking the index, so an invalid index still leaves the map
	 * empty and returns false. Reads the level at sections[5][levelIndex] in this order: a skipped
	 * string, image ids, base texts and ints, 12 tile bytes, 5 mask ints, tile frame pairs, two
	 * byte layers, extra text and int pairs, then the grid. A read error keeps whatever parts were
	 * filled and still returns true.
	 */
	final boolean loadStage(int levelIndex,GameBoard map,boolean paintScreen){

		//reset map information.
		clearStage(map);

		if(sections[5] == null || levelIndex < 0 || levelIndex >= sections[5].length){return false;}

		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteIn);
		try{
			try{
				// Offsets are counted from the start of data, so skipping from a fresh stream
				// lands on the level.
				int offset = sections[5][levelIndex];
				in.skip(offset);

				in.readUTF();
				//read level info
				int count;
				// readArray is called with length 0, so each of these three reads its own short
				// length first.
				map.imageIds = (short[])readArray(in,0,2);
				String[] text = (String[])readArray(in,0,0);
				int[] ids = (int[])readArray(in,0,1);

				// Fixed 12-byte tile description; bytes 6 to 9 feed the size calculation below.
				map.tileInfo = new byte[12];
				in.read(map.tileInfo);
				
				map.bitMasks = (int[])readArray(in,5,1);

				// The tile frame table is read only when its count is positive, because a zero
				// length passed to readArray would make it read a short length from the stream
				// instead.
				count = in.readShort();
				if(count > 0){
					map.tileFrames = (short[])readArray(in,count << 1,2);
				}

				// Exactly two tile layers, each a short length followed by that many bytes.
				for(byte x = 0; x < 2; x++){
					int layerSize = in.readShort();
					map.layerTiles[x] = new byte[layerSize];
					in.read(map.layerTiles[x]);
				}

				// Slot 0 holds the level's own texts and ints read above, so the arrays get one
				// more slot than the stored count.
				count = in.readShort();
				map.texts = new String[count + 1][];
				map.extraInts = new int[count + 1][];

				map.texts[0] = text;
				map.extraInts[0] = ids;

				for(int x = 0; x < count; x++){
					map.texts[x + 1] = (String[])readArray(in,0,0);
					map.extraInts[x + 1] = (int[])readArray(in,0,1);
				}

				// The column count is also the fixed row length of each grid row.
				byte columns = in.readByte();
				// Row count as a byte, with each row holding exactly columns ints.
				count = in.readByte();
				map.grid = new int[count][];

				for(byte x = 0; x < count; x++){
					map.grid[x] = (int[])readArray(in,columns,1);
				}
				// Map pixel size with each axis mixing both grid counts. For example 10 columns
				// and 8 rows with tileInfo[6] 16 and tileInfo[9] 0 give a width of 160.
				map.viewport[8] = (short)(columns * map.tileInfo[6] + count * map.tileInfo[9]);
				map.viewport[9] = (short)(count * map.tileInfo[8] + columns * map.tileInfo[7]);
				map.viewport[10] = columns;
				map.viewport[11] = (short)count;

			}catch(Exception ex){}
			in.close();
			// Adds a reference for each listed image and loads any that are missing; this runs
			// even after a partial read.
			adjustImageRefs(map.imageIds,3);
		}catch(Exception ex){}
		return true;
	}

	/**
	 * A len of zero or less means the length is first read as a short from the stream. A length
	 * that is still zero or less returns null without reading anything, as does an unknown type.
	 * I/O errors are passed on unchecked through rethrow.
	 */
	protected static Object readArray(DataInputStream in, int len, int type) {
		/* 0: String[]
			 1: int[]
			 2: short[]
			 3: byte[]
		*/
		try{
		if (len <= 0){
			len = in.readShort();
		}
		if (len <= 0){return null;}

		switch (type) {
		case 0:
			String[] sarr = new String[len];
			for (int cnt = 0; cnt < len; cnt++) {
				sarr[cnt] = in.readUTF();
			}
			return sarr;

		case 1:
			int[] iarr = new int[len];
			for (int cnt = 0; cnt < len; cnt++) {
				iarr[cnt] = in.readInt();
			}
			return iarr;

		case 2:
			short[] sharr = new short[len];
			for (int cnt = 0; cnt < len; cnt++) {
				sharr[cnt] = in.readShort();
			}
			return sharr;

		// Bytes are read in one call into an array of the requested length.
		case 3:
			byte[] barr = new byte[len];
			in.read(barr);
			return barr;
		}}catch(Throwable e){throw rethrow(e);}
		return null;

	}

	/**
	 * Writes a short length and then the elements, in the format that readArray reads back. Null
	 * and empty arrays both write a length of 0, which readArray returns as null.
	 */
	protected static void writeArray(DataOutputStream output, Object object, int type) {
		/* types
			 0: String[]
			 1: int[]
			2: short[]
			3: byte[]
		*/
		try{
		if (object == null) {
			output.writeShort(0);
			return;
		}

		switch (type) {
		case 0:
			String[] sarr = (String[])object;
			output.writeShort(sarr.length);
			for (int cnt = 0; cnt < sarr.length; cnt++) {
				output.writeUTF(sarr[cnt]);
			}
			break;

		case 1:
			int[] iarr = (int[])object;
			output.writeShort(iarr.length);
			for (int cnt = 0; cnt < iarr.length; cnt++) {
				output.writeInt(iarr[cnt]);
			}
			break;

		case 2:
			short[] sharr = (short[])object;
			output.writeShort(sharr.length);
			for (int cnt = 0; cnt < sharr.length; cnt++) {
				output.writeShort(sharr[cnt]);
			}
			break;

		case 3:
			byte[] barr = (byte[])object;
			output.writeShort(barr.length);
			output.write(barr);
			break;
		}}catch(Throwable e){throw rethrow(e);}
	}

	/**
	 * Because counts are only compared with zero during a load pass, a call without bit 2 (types 0
	 * or 1) frees nothing; released images stay in memory until the next call that has bit 2 set.
	 */
	private void adjustImageRefs(short[] iconList, int types) {
		/* increments (types bit 1 set) or decrements the reference count of each listed image;
		when types bit 2 is set, images without references are released and missing referenced images are loaded
		 */

		int curInd = 0;

		//do we increase or decrease reference count.
		if(iconList != null){
		while (curInd < iconList.length) {
			int imageID = iconList[curInd];
			
			// Ids outside the image table are ignored.
			if (imageID >= 0 && imageID < images.length) {
				if ( (types & 1) != 0) {
					imageRefCounts[imageID] += 1; //add reference
				}
				else {
					imageRefCounts[imageID] -= 1; //removing reference
				}
			}
			curInd += 1;
		}}

		//adding any missing images?
		if ( (types & 2) != 0) {
			//load list
			int loadCountTotal = 0;
			curInd = 0;
			while (curInd < imageRefCounts.length) {
				// The pass frees every unreferenced image and counts the referenced ones that are
				// missing, so the progress share can be computed.
				if(imageRefCounts[curInd] <= 0){
					images[curInd] = null;
				}else if(images[curInd] == null){
					loadCountTotal+=1;
				}
				curInd+=1;
			}
			if(loadCountTotal > 0){
				// The bar is shown only outside the loading screens, that is when state is above
				// 1.
				if(state > 1){progress = 10;refresh();}

				int loadCount = 0;
				try {
					// Images are stored in id order, each as a short size followed by its bytes,
					// starting at sections[3][0]. Unneeded records are skipped by the gap to the
					// next offset, and a loaded record is consumed exactly.
					InputStream input = getClass().getResourceAsStream(imagePath);
					DataInputStream in = new DataInputStream(input);
					//jump to start
					in.skipBytes(sections[3][0]);

					curInd = 0;
					while (curInd < imageRefCounts.length) {
						if (imageRefCounts[curInd] > 0 && images[curInd] == null) {
							//image not loaded
							//read image in
							int imageSize = in.readShort();
							byte[] imageRaw = new byte[imageSize];
							in.readFully(imageRaw);
							//create image from raw data
							images[curInd] = Image.createImage(imageRaw, 0, imageRaw.length);
							loadCount+=1;
							// Loading covers the range from 10 to 100 percent; for example, 2 of 4
							// images gives 10 + 180 / 4 = 55.
							if(state > 1){progress = (byte)(10+((loadCount*90)/loadCountTotal));refresh();}
						}
						else {
							//not loading this so skip
							if (curInd + 1 < imageRefCounts.length) {
								in.skipBytes(sections[3][curInd + 1] - sections[3][curInd]);
							}
						}
						curInd += 1;
					}
					// Setting progress to -1 hides the bar on the next paint.
					if(progress >= 0){progress = -1;refresh();}
					in.close();
				}
				catch (Exception err){err.printStackTrace();
				}

			}

		}

	}

	/**
	 * Only drops references, with types 0, so the images stay loaded until a later load pass.
	 */
	final void releaseFrame(Vector frame){
		if(frame.size() > 0){
			adjustImageRefs((short[])frame.elementAt(0),0);
		}
		frame.removeAllElements();
	}

	/**
	 * Replaces the contents of frame with two elements: the image id list and the group table at
	 * sections[4][frameNumber]. autoLoad chooses between loading the images now and only counting
	 * them. Always returns true; a bad frame number leaves frame empty.
	 */
	final boolean loadFrame(int frameNumber,Vector frame,boolean autoLoad){

		//clear old frame data
		releaseFrame(frame);
		//set new frame data
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		DataInputStream dataIn = new DataInputStream(byteIn);
		
		short[] imageIDs = null;
		try{
			try{
				int secStart = sections[4][frameNumber];
				dataIn.skip(secStart);
				imageIDs = (short[])readArray(dataIn,0,2);
				int[] offsets = (int[])readArray(dataIn,0,1);
			
				frame.addElement(imageIDs);
				frame.addElement(offsets);
			}catch(Exception ex){}
			
		dataIn.close();
		// Runs even when reading failed; a null list skips counting, but with autoLoad set the
		// load pass still runs.
		adjustImageRefs(imageIDs,(autoLoad?3:1));}catch(Exception ex){}
		return true;
	}

	/**
	 * A group entry with the top bit set names a list in spriteGroups; otherwise the entry is
	 * itself one packed placement. A placement holds the sprite id in bits 20 to 30 and x and y
	 * offsets in 10-bit fields biased by 512. For example (5 << 20) | (520 << 10) | 500 draws
	 * sprite 5 at xPos + 8, yPos - 12. A negative sprite draws every placement; otherwise only the
	 * placement at that index is drawn.
	 */
	final void drawSpriteGroup(Graphics surface, int[] group, int xPos, int yPos, int groupIndex,int sprite, short[] clip) {
		int[] renderGroup = new int[1];
		int[] render;
			// Wraps the group index into the table; a negative groupIndex still gives a negative
			// remainder, which the following check rejects.
			int entry = groupIndex % group.length;

			if (entry >= 0 && entry < group.length) {

				renderGroup[0] = group[entry];
				render = renderGroup;
				if(renderGroup[0] >> 31 != 0){
					render = spriteGroups[renderGroup[0] & 0x7fffffff];
				}

				for(int index=0;index<render.length;index++){
					if(sprite<0||index==sprite){
						drawSprite(surface, render[index] >> 20 & 0x7ff, xPos + ( (render[index] >> 10 & 0x3ff) - 512), yPos + ( (render[index] & 0x3ff) - 512), clip, 0);
					}
				}
			}
		
	}

	/**
	 * Does nothing until the frame holds both elements, so it can be called before loadFrame has
	 * filled it.
	 */
	final void drawFrame(Graphics surface, Vector frame, int xPos, int yPos, int groupIndex, int sprite) {
		int[] group;
		short[] clip;

		if (frame.size() < 2) {
			return;
		}

		group = (int[])frame.elementAt(1);
		// The clip box is the full screen, as left, top, right, bottom.
		clip = new short[4];
		clip[2] = screenWidth;
		clip[3] = screenHeight;

		drawSpriteGroup(surface, group, xPos, yPos, groupIndex, sprite, clip);

	}

	/**
	 * Number of groups in the frame, or -1 when the frame is empty; paint clamps tick against this
	 * value.
	 */
	private static byte frameSize(Vector frame){
		if(frame.size()<2){return -1;}
		return (byte)(((int[])frame.elementAt(1)).length);
	}

	/**
	 * Each sprite takes two ints: the first packs the image index in the top byte and x and y
	 * source offsets in 12 bit fields biased by 2048; the second packs the flip type in the top
	 * byte and width and height in 12 bit fields. The sprite is drawn centred on xPos, yPos, cut
	 * to its own box and the given clip. sourceShiftX shifts the source x, which drawNumber uses to
	 * pick a digit from a strip.
	 */
	final void drawSprite(Graphics surface, int spriteID, int xPos, int yPos, short[] clip,int sourceShiftX) {
		int index = spriteID << 1;
		// The unsigned shift keeps image indexes from 128 to 255 positive.
		Image sprite = images[spriteInfo[index] >>> 24];
		int xOffset = (spriteInfo[index] >> 12 & 0xfff) - 2048 + sourceShiftX;
		int yOffset = (spriteInfo[index] & 0xfff) - 2048;

		int flip = spriteInfo[index + 1] >>> 24;
		int spriteWidth = spriteInfo[index + 1] >> 12 & 0xfff;
		int spriteHeight = spriteInfo[index + 1] & 0xfff;

		if (sprite == null) {
			return;
		}

		// Types 1 and 3 swap the box size; the image itself is drawn without any transform.
		if (flip == 1 || flip == 3) {
			//flipped, swap width and height.
			int val = spriteWidth;
			spriteWidth = spriteHeight;
			spriteHeight = val;
		}

		//offsets
		int imgLeft = xPos - (spriteWidth >> 1);
		int imgTop = yPos - (spriteHeight >> 1);
		
		int bLeft = imgLeft;
		int bTop = imgTop;
		int bRight = spriteWidth + bLeft;
		int bBottom = spriteHeight + bTop;

		if(clip!=null){
			if (bLeft < clip[0]) {
				bLeft = clip[0];
			}
			if (bTop < clip[1]) {
				bTop = clip[1];
			}
			if (bRight > clip[2]) {
				bRight = clip[2];
			}
			if (bBottom > clip[3]) {
				bBottom = clip[3];
			}
		}
		// Boxes that end up empty after clipping, or that lie fully off screen, are not drawn.
		if (bRight <= bLeft || bBottom <= bTop) {
			return;
		}
		// The image is positioned so that the source point at xOffset, yOffset falls at the box's
		// top left corner; the clip shows only the box.
		if (bLeft >= screenWidth || bTop >= screenHeight) {
			return;
		}
		if (bRight <=0 || bBottom <=0) {
			return;
		}

		// clip area
		surface.setClip(bLeft, bTop, bRight - bLeft, bBottom - bTop);

		//draw image to screen
		surface.drawImage(sprite, imgLeft - xOffset, imgTop - yOffset,
									Graphics.LEFT + Graphics.TOP);
		//reset clip
		surface.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Writes the left, top, right, bottom box of the sprite whose id is passed as groupIndex,
	 * centred on xPos, yPos, with the width and height swapped for types 1 and 3 as in drawSprite.
	 */
	private void computeSpriteBounds(int xPos, int yPos, int groupIndex, short[] mainClip) {
		int index = groupIndex << 1;
		int spriteWidth = spriteInfo[index + 1] >> 12 & 0xfff;
		int spriteHeight = spriteInfo[index + 1] & 0xfff;
		int type = spriteInfo[index + 1] >>> 24;

		if (type == 1 || type == 3) {
			//flipped, swap width and height.
			int val = spriteWidth;
			spriteWidth = spriteHeight;
			spriteHeight = val;
		}

		//offsets
		mainClip[0] = (short)(xPos - (spriteWidth >> 1));
		mainClip[1] = (short)(yPos - (spriteHeight >> 1));

		mainClip[2] = (short)(mainClip[0] + spriteWidth);
		mainClip[3] = (short)(mainClip[1] + spriteHeight);

	}

	/**
	 * Uses the same entry convention as drawSpriteGroup, with a top bit choosing a spriteGroups
	 * list, and grows mainClip to the union of all placement boxes. An empty list leaves mainClip
	 * unchanged.
	 */
	final void computeGroupBounds(int startx, int starty, int groupIndex, short[] mainClip, int sourceShiftX) {
		short[] farea = new short[4];
		int[] spriteGroup = new int[] {groupIndex
		};
		if(groupIndex >> 31 != 0){
			spriteGroup = spriteGroups[groupIndex & 0x7fffffff];
		}
		if(spriteGroup.length<=0){return;}

		boolean assigned = false;
		for (int number = 0; number < spriteGroup.length; number++) {
			int spriteID = spriteGroup[number] >> 20 & 0x7ff;
			int xPos = (spriteGroup[number] >> 10 & 0x3ff) - 512;
			int yPos = (spriteGroup[number] & 0x3ff) - 512;

			//check current rect to collective rect
			if (!assigned) {
				// The first box sets the rectangle, so the caller's old values are not mixed in.
				computeSpriteBounds(startx + xPos, starty + yPos, spriteID, mainClip);
				assigned = true;
				continue;
			}

			computeSpriteBounds(startx + xPos, starty + yPos, spriteID, farea);
			//other check
			if (mainClip[0] > farea[0]) {
				mainClip[0] = farea[0];
			}
			if (mainClip[1] > farea[1]) {
				mainClip[1] = farea[1];
			}
			if (mainClip[2] < farea[2]) {
				mainClip[2] = farea[2];
			}
			if (mainClip[3] < farea[3]) {
				mainClip[3] = farea[3];
			}
		}
	}

	/**
	 * Replaces %0 to %9 with the matching argument and drops references that are absent or null; a
	 * % before any other character gives that character. A % at the very end throws
	 * StringIndexOutOfBoundsException.
	 */
	static String formatString(String string, String[] arguments) {
		String result = "";
		int pos = 0;
		byte reference;
		char code;

		// For example "Lv %0 of %1" with {"3"} gives "Lv 3 of ", and "100%%" gives "100%".
		while (pos < string.length()) {
			char character = string.charAt(pos);
			if (character != '%') {
				result += character;
			}
			else {
				//get format code
				pos+=1;
				code = string.charAt(pos);
				if (code >= '0' && code <= '9') {
					reference = (byte)(code - '0');
					if (reference < arguments.length && arguments[reference] != null) {
						result += arguments[reference];
					}
				}
				else {
					result += code;
				}
			}
			pos+=1;
		}

		return result;
	}

	/**
	 * Repaints and waits for paint to finish; the blocking loops rely on this to show each step
	 * before they sleep.
	 */
	final void refresh() {
		repaint();
		serviceRepaints();
	}

	static void sleep(int time) {
		try {
			Thread.sleep(time);
		}
		catch (Exception err) {
		}
	}

	/**
	 * With a negative limit the whole entry is returned; otherwise the line with that zero-based
	 * number. An out-of-range index returns null.
	 */
	final String getText(int index,int limit){
		if(index>=0&&index<texts.length){
			if(limit<0){return texts[index];}
			return getLine(texts[index],limit);}
		return null;
	}

	/**
	 * Returns the line numbered limit, counting from 0, or an empty string past the end. For
	 * example "a\nb\nc" with limit 1 gives "b"; any limit of 0 or less gives the first line.
	 */
	private static String getLine(String textData, int limit) {
		String line = "";

		String remaining = textData;
		while (remaining.length() > 0) {
			int position = remaining.indexOf('\n');
			if (position < 0) {
				//no more carriage returns
				line = remaining;
				remaining = "";
			}
			else {
				//found next carriage return
				line = remaining.substring(0, position);
				remaining = remaining.substring(position + 1);
			}

			if (limit <= 0) {
				return line;
			}
			limit--;

		}
		return "";
	}

	/**
	 * Returns at least one element; text with no newline comes back whole.
	 */
	static String[] splitLines(String text) {
		int position;

		Vector listLines = new Vector();
		// The loop stops at a newline at index 0, so an empty line ends the split and everything
		// after it stays in the last element.
		while ( (position = text.indexOf('\n')) > 0) {
			listLines.addElement(text.substring(0, position));
			//clear text
			text = text.substring(position + 1);
		}

		listLines.addElement(text);

		String[] arr = new String[listLines.size()];
		for (int x = 0; x < listLines.size(); x++) {
			arr[x] = (String)listLines.elementAt(x);
		}
		listLines.removeAllElements();
		listLines = null;
		return arr;
	}

	/**
	 * Word wraps with the current font to width pixels. When a letter overflows it backs up over
	 * the letters before it so the word moves to the next line; this treats the range 'A' to 'z'
	 * as letters, which takes in some punctuation. A word wider than the line is split. A trailing
	 * empty line is dropped.
	 */
	final String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int index = 0;
		int textSize = text.length();
		String line = "";
		while (index < textSize) {
			char current = text.charAt(index);
			//test need to split.
			if (current == '\n') {
				//need to split string
				lines.addElement(line);
				line = "";
			}
			else {
				String checkBuffer = line + current;
				if (font.stringWidth(checkBuffer) > width) {
					//over limit need to split.
					if (current >= 'A' && current <= 'z') {
						int c = 0;
						do {
							index--;
							current = text.charAt(index);
							c++;
						}
						while (current >= 'A' && current <= 'z' && c < line.length());

						// Removes the letters backed over from the line; the index points at the
						// last non letter, so the word is read again from the next loop step. A
						// word that fills the whole line is split where it overflows instead.
						if (c < line.length()) {
							line = line.substring(0, line.length() - c);
						} else {
							index += c;
							current = text.charAt(index);
						}
					}

					//word
					lines.addElement(line);
					line = current + "";
				}
				else {
					//keep adding to line buffer.
					line = checkBuffer;
				}
			}
			index++;
		}
		// A last line without a newline is kept; one ending in a newline adds nothing more.
		if (line.length() > 0) {
			lines.addElement(line);
		}

		//convert list of lines to arrays.
		String[] arr = new String[lines.size()];
		for (int x = 0; x < lines.size(); x++) {
			arr[x] = (String)lines.elementAt(x);
		}
		lines.removeAllElements();
		lines = null;
		return arr;
	}

	/**
	 * The shadow is drawn one pixel down and right, first, so the text covers it; a shadow colour
	 * of 1414250 skips it.
	 */
	static void drawShadowText(String textLine, int xPos, int yPos,Graphics surface, int textColor, int shadowColor) {
		if(shadowColor!=1414250){
		surface.setColor(shadowColor);
		surface.drawString(textLine, xPos + 1, yPos + 1, Graphics.LEFT |Graphics.TOP );}
		surface.setColor(textColor);
		surface.drawString(textLine, xPos, yPos, Graphics.LEFT |Graphics.TOP );
	}

	/**
	 * Draws a filled panel and as many whole rows as fit, starting at line scrollPosition. A black
	 * rule separates rows, and a row starting with '#' is drawn without the '#' in a second colour
	 * with one extra pixel above and below.
	 */
	private void drawTextBox(Graphics surface, int xPos, int yPos, int width, int height,String[] textList, int scrollPosition) {
		drawPanel(surface, xPos, yPos, width, height, 102 << 16 | 51 << 8,true);

		surface.setClip(xPos, yPos, width, height);

		int lineY = yPos + 1;

		// Only whole rows are drawn; a partial row at the bottom is left out.
		int lineCount = (height) / lineHeight;
		for (int number = 0; number < lineCount; number++) {
			int line = number + scrollPosition;
			if (line >= textList.length) {
				break;
			}
			//draw separator
			if (number > 0) {
				surface.setColor(0);
				surface.drawLine(xPos, lineY - 1, width + xPos - 1, lineY - 1);
			}

			if (textList[line].length() > 0 && textList[line].charAt(0) == '#') {
				lineY+=1;
				drawShadowText(textList[line].substring(1), xPos + 1, lineY, surface,255 << 16 | 153 << 8, 1414250);
				lineY += 1;
			} else {
				drawShadowText(textList[line], xPos + 1, lineY, surface, 0xffffff, 1414250);
			}
			lineY += lineHeight;

		}
		// The clip is reset before the arrows, which sit below the box. They show whether selected
		// can move back or forward within itemCount.
		surface.setClip(0, 0, screenWidth, screenHeight);
		//draw selection arrows
		if (selected > 0) {
			drawFrame(surface, uiSprites, screenWidth / 2 + 1, screenHeight - 1,
								1, 0);
		}
		if (selected + 1 < itemCount) {
			drawFrame(surface, uiSprites, screenWidth / 2 - 1, screenHeight - 1,
								1, 3);
		}

	}

	/**
	 * Digits are cut from one strip sprite, placement 3 of the UI groups. Each character picks a
	 * tile: 0 to 9 for digits, 10 for '-', 11 for '/' and 12 for '+'. The source is shifted by 8
	 * pixels per tile and each character advances 9 pixels, so "12" draws tiles shifted by 8 and
	 * 16. Any other character leaves a 9-pixel gap.
	 */
	protected final void drawNumber(Graphics surface, int xPos, int yPos, String numText, boolean center, short[] mainClip) {
		int[] groups = ( (int[])uiSprites.elementAt(1));
		// The UI frame must have at least four groups for the strip placement to exist.
		if (groups.length < 4) {
			return;
		}

		//GET ID
		int spriteID = groups[3] >> 20 & 0x7ff;
		int xOffset = (groups[3] >> 10 & 0x3ff) - 512;
		int yOffset = (groups[3] & 0x3ff) - 512;

		int readPos = 0;
		int posX = xPos;
		while (readPos < numText.length()) {
			char number = numText.charAt(readPos);
			int tileID = number - '0';
			switch (number) {
					case '/':
						tileID = 11;
						break;

					case '+':
						tileID = 12;
						break;

					case '-':
						tileID = 10;
			}

			if (tileID >= 0 && tileID <= 12) {
				//draw frame
				drawSprite(surface, spriteID, posX + xOffset, yOffset + yPos, mainClip,
							(tileID << 3));

				posX += 9;

			}
			else {posX += 9;}
			readPos += 1; //next character
		}

	}

	/**
	 * Fills the box unless the colour is 1414250, then edges it with UI group 8: top and bottom
	 * tabs every 15 pixels, side tabs every 8, and corners 0 to 3. An icon from groups 10 to 13 is
	 * drawn at the top right, changing with tick.
	 */
	private void drawPanel(Graphics surface, int xPos, int yPos, int width, int height, int panelColor, boolean drawTabs) {
		//draw background
		if(panelColor!=1414250){
		surface.setColor(panelColor);
		surface.fillRect(xPos, yPos, width, height);}

		//draw top and bottom tab
		int offset = 9;
		while (offset < width - 9) {

			drawFrame(surface, uiSprites, offset + xPos, yPos, 8, 4);
			drawFrame(surface, uiSprites, offset + xPos, 16 + yPos + height, 8, 6);
			offset += 15;
		}
		offset = 0;
		while (offset < height) {

			drawFrame(surface, uiSprites, xPos, yPos + offset, 8, 5);
			drawFrame(surface, uiSprites, width + xPos + 6, yPos + offset, 8, 7);

			offset += 8;
		}

		drawFrame(surface, uiSprites, xPos, yPos, 8, 0);
		drawFrame(surface, uiSprites, xPos + width, yPos, 8, 1);
		drawFrame(surface, uiSprites, xPos + width, yPos + height, 8, 2);
		drawFrame(surface, uiSprites, xPos, yPos + height, 8, 3);

		byte imageIndex = (byte)( (tick) % 4 + 10);
		drawFrame(surface, uiSprites, xPos + width, yPos - 9, imageIndex, -1);

	}

	/**
	 * Flags: 1 lets -3 and -4 move the cursor, 2 lets -1 and -2 move it, and 4 wraps at the ends.
	 * For example pos 3, limit 4, input -2 and flags 7 gives 0; with flags 2 it stays at 3.
	 */
	private static int moveCursor(int pos, int limit, int input, int flags) {
		if ( (input == -2 && (flags & 2) != 0) ||
				(input == -4 && (flags & 1) != 0)) {
			if (pos + 1 < limit) {
				pos += 1;
			}
			else if ( (flags & 4) != 0) {
				pos = 0;
			}
		}
		if ( (input == -1 && (flags & 2) != 0) ||
				(input == -3 && (flags & 1) != 0)) {
			if (pos > 0) {
				pos -= 1;
			}
			else if ( (flags & 4) != 0) {
				pos = limit - 1;
			}
		}
		return pos;
	}

	/**
	 * Blocks the calling thread until a choice is made, repainting every 50 ms. While menuItems is
	 * set, paint draws the menu. Returns the chosen index, or -1 when cancelled, and cancelling is
	 * possible only when circular is true. Lists with fewer than four items show every row.
	 */
	private int runMenu(String[] menuItems, int visible, int sound,int yLimit, boolean circular) {
		int result = 0;
		if (4 > menuItems.length) {
			visible = menuItems.length;
		}
		menuCircular = circular;
		this.menuItems = menuItems;
		selected = 0;

		anchor[0] = 0;
		anchor[1] = yLimit;

		menuVisible = (byte)visible;
		menuScroll = 0;
		menuLimit = yLimit;
		// All dirty bits are set so the stage redraws fully under and after the menu.
		stage.dirtyFlags = 127;

		resetInput();

		boolean active = true;
		while (active) {
			tick++;

			//get input
			int input = pollKey();
			if (input != 0) {
				// Flag 7 always wraps, whether circular is set or not.
				selected = moveCursor(selected, this.menuItems.length, input, 7);

				switch (input) {
						case -5:
						case -7:
							//action menu item
							active = false;
							result = selected;
							break;

						// The cancel keys are ignored on a menu that is not circular, which is how
						// the main menu forces a choice.
						case -6:
						case -8:
							//cancel selected menu
							if (menuCircular) {
								active = false;
								selected = -1;
								result = -1;
							}
				}

				// Any non-zero poll clears the key state, so a held key moves the cursor only
				// once.
				resetInput();
			}

			if (active) {
				//draw screen
				refresh();
				sleep(50);
			}
		}

		resetInput();
		this.menuItems = null;
		stage.dirtyFlags = 127;
		// In state 100 the caller acts on the result straight away, so no extra repaint is made
		// here.
		if (state != 100) {
			refresh();
		}

		return result;
	}

	/**
	 * With no menu open, only the two soft key icons are drawn; with a menu, the right icon always
	 * shows and the left icon only for circular menus.
	 */
	private void drawMenu(Graphics surface) {
		if (menuItems == null) {
			drawFrame(surface, uiSprites, screenWidth - 10, screenHeight - 1, 1, 0);
			drawFrame(surface, uiSprites, 10, screenHeight - 1, 1, 3);
			return;
		}
		//cancel option
		drawFrame(surface, uiSprites, screenWidth - 10, screenHeight - 1, 1, 1);
		if (menuCircular) {
			drawFrame(surface, uiSprites, 10, screenHeight - 1, 1, 2);
		}

		int i;
		int sx = 0, sy = 0;

		// The panel width is the widest item plus 16 pixels, and each item is centred on its own
		// width.
		int[] lineWidth = new int[menuItems.length];
		int width = font.stringWidth(menuItems[0]);
		lineWidth[0] = width;
		for (i = 1; i < menuItems.length; i++) {
			int stringWidth = font.stringWidth(menuItems[i]);
			lineWidth[i] = stringWidth;
			if (width < stringWidth) {
				width = stringWidth;
			}
		}
		int h = 0;
		width += 16;

		int lineCount = menuVisible;
		if (lineCount <= 0) {
			lineCount = menuItems.length;
		}

		h = lineHeight * lineCount;

		//horizontal position
		if (anchor[0] != 0) {
			// Along each axis, an anchor of zero centres the panel, a negative anchor pins it at
			// the anchorOffset margin, and a positive anchor pins it that far from the far edge.
			// For example on a 128-pixel screen with 4 rows of 16 pixels, a positive y anchor
			// gives a top of 128 - 16 - 64 = 48.
			if (anchor[0] < 0) {
				sx = anchorOffset[0];
			}
			else {
				sx = (screenWidth - anchorOffset[0] - width);
			}
		} else {
			sx = (screenWidth - width) >> 1;
		}

		if (anchor[1] != 0) {
			if (anchor[1] < 0) {
				sy = anchorOffset[1];
			}
			else {
				sy = (screenHeight - anchorOffset[1] - h);
			}
		} else {
			sy = ((screenHeight - h) >> 1) + lineHeight;
		}

		drawPanel(surface, sx, sy, width, h, 212 << 16 | 255 << 8,
						  true);

		// Keeps the selection on the last visible row once it passes the window. For example,
		// selected 5 with 4 rows shows items 2 to 5; the modulo wraps rows past the end.
		int activeSelection = selected - lineCount + 1;
		if (activeSelection < 0) {
			activeSelection = 0;
		}

		sy += 1;
		int drawX = sx + (width / 2);
		int drawY = sy;
		int lineIndex = 0;
		while (lineIndex < lineCount) {
			int position = (lineIndex + activeSelection) % menuItems.length;

			drawShadowText(menuItems[position], drawX - lineWidth[position] / 2, drawY,
										 surface, (position == selected ? 0 : 102 << 16 | 102 << 8 | 51), 1414250);

			if (position == selected) {
				int arrowOffset = tick / 2 % 3 + 1;
				//selection arrows
				drawFrame(surface, uiSprites, drawX - (lineWidth[position] / 2) - arrowOffset,
									drawY + (lineHeight / 2), 2, 0);
				drawFrame(surface, uiSprites, drawX + (lineWidth[position] / 2) + arrowOffset,
									drawY + (lineHeight / 2), 2, 1);
			}

			//make next
			drawY += lineHeight;
			lineIndex++;
		}

	}

	/**
	 * Blocks while a screen wipe runs in steps of 10 ms. A positive dir shrinks the bars from 9
	 * pixels until the step goes negative and then turns the wipe off. Any other dir grows them
	 * from 1 pixel to 10 and leaves flashMode set, so the screen stays covered until a later call
	 * clears it.
	 */
	final void transition(int dir) {
		flashMode = (byte)stage.nextRandom(4);

		if (dir > 0) {
			flashStep = 9;

			while (flashStep >= 0) {

				stage.dirtyFlags = 127;
				refresh();
				sleep(10);
				flashStep -= dir;
			}
			flashMode = -1;
			stage.dirtyFlags = 127;
		}
		else {
			flashStep = 1;
			while (flashStep <= 10) {
				refresh();
				sleep(10);

				flashStep -= dir;
			}
		}
	}

	/**
	 * Lets the player pick a level out of sections[5].length - 2 entries. Returns 0 without asking
	 * when there are fewer than two, and -1 on cancel.
	 */
	private int selectLevel() {
		int selectedLevel = 0;
		int levelCount = sections[5].length - 2;
		if (levelCount > 1) {
			byte oldState = state;
			// State 102 makes paint draw the level picker; the old state comes back afterwards.
			state = 102;
			boolean active = true;
			tick = 0;
			refresh();
			while (active) {
				int input = pollKey();
				resetInput();
				// levelChoice is a field, so the picker opens on the last level chosen.
				levelChoice = moveCursor(levelChoice, levelCount, input, 7);

				switch (input) {
						case -6:
						case -8:
							//cancel
							selectedLevel = -1;
							active = false;
							break;

						case -5:
						case -7:
							selectedLevel = levelChoice;
							active = false;

				}

				refresh();
				sleep(100);
				// tick cycles from 0 to 100 and drives the arrow wobble.
				if (tick < 100) {
					tick+=1;
				}
				else {
					tick = 0;
				}
			}
			state = oldState;
		}
		return selectedLevel;
	}

	/**
	 * Each state draws its own screen; the loading bar and the wipe bars are then drawn on top in
	 * every state.
	 */
	protected final void paint(Graphics surface) {
		surface.setFont(font);
		switch (state) {
				case 0:
				case 1:
				case 100: {

					if (frameData.size() > 0) {
						//clear screen
						surface.setColor(255 << 16 | 255 << 8 | 255);
						surface.fillRect(0, 0, screenWidth, screenHeight);

						// tick is held at the last group once it passes the end, so the splash
						// animation stops on its final image.
						drawFrame(surface, frameData, screenWidth / 2, screenHeight / 2, (tick >= frameCount ?
								frameCount - 1 : tick), -1);
					}

					//check state
					if (state == 100) {
						drawMenu(surface);
					}
					else {
						String text = "";

						// While loading, the first line of text 4 is shown with the countdown in
						// place of %0; after loading, the second line is shown.
						if (state == 0) {
							text = formatString(getLine(texts[4], 0),
																	new String[] {text += tick});
						}
						else {
							text = getLine(texts[4], 1);
						}

						drawShadowText(text, 2, screenHeight - lineHeight, surface,
													 48 << 16 | 80 << 8 | 48, 224 << 16 | 224 << 8 | 224);
					}
					break;
				}

				case 2: {
					int lineY = 15;
					int highColumn = 0;
					int ypos;
					int scorePos = 0;

					//draw background
					int drawX = screenWidth / 2 + 2;
					surface.setColor((156) << 16 | (184) << 8 | (235));
					surface.fillRect(8, 16, screenWidth - 16, lineHeight);
					drawPanel(surface, 8, 16, screenWidth - 16, screenHeight - 32, 212 << 16 | 255 << 8, true);
					drawShadowText(getText(5, 3), highColumn
										+ 10, lineY, surface, 0, 206 << 16 | 235 << 8 | 236);
					drawShadowText(getText(5, 4), drawX
										 + scorePos, lineY, surface, 0, 206 << 16 | 235 << 8 | 236);

					lineY += lineHeight;

					ypos = lineY;
					// The table starts at row selected, which waitForKey moves, and stops before a
					// row would cross 4 pixels above the bottom.
					for (int number = selected; number < recordCount; number++) {
						int textColor = (number % 2 == 1 ? ( (255 << 16) | (255 << 8) | (160)) :
								( (255 << 16) | (255 << 8) | (255)));

						drawShadowText(highNames[number], highColumn + 10, ypos, surface,
														 textColor, (39 << 16) | (186 << 8) | (213));
						drawShadowText(highScores[number] + "", drawX + scorePos, ypos, surface,
														 textColor, (39 << 16) | (186 << 8) | (213));

						//make next

						ypos += lineHeight;
						if (ypos + lineHeight > (screenHeight - 4)) {
							break;
						}
					}

					//draw skip arrow
					drawFrame(surface, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
					break;
				}

				case 3: {

					drawTextBox(surface, 8, 16, screenWidth - 16, screenHeight - 32,
											helpLines, selected);

					//draw skip arrow
					drawFrame(surface, uiSprites, 10, screenHeight - 1, 1, 2);
					break;
				}

				case 4: {

					//scroll credits
					if(pageLines != null){
						// Credits: a black screen with the page lines drawn centred at pageAnchor.
						// A line starting with '#' is drawn without the '#' in yellow with a black
						// outline; other lines are drawn in white with no outline.
						surface.setClip(0,0,screenWidth,screenHeight);
						surface.setColor( 0x0);
						surface.fillRect(0,0,screenWidth,screenHeight);
					// draw lines
					int x = pageAnchor[0];
					int y = pageAnchor[1];
					int color1 = 255 << 16 | 255 << 8;
					for (int i = 0; i < pageLines.length; i++) {
						if(pageLines[i].charAt(0)=='#'){
							drawOutlined(surface,pageLines[i].substring(1,pageLines[i].length()),color1,0,x,y,Graphics.HCENTER | Graphics.TOP);
						}
						else{
							drawOutlined(surface,pageLines[i],1414250,255 << 16 | 255 << 8 | 255,x,y,Graphics.HCENTER | Graphics.TOP);
						}
						y += lineHeight;
					}
					//skip option
					drawFrame(surface, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);}
					break;
				}

				case 101:
					stage.paint(surface);

					// The menu is drawn over the stage when the stage reports a menu or when
					// runMenu has one open.
					if (!stage.isNotMenu() || menuItems != null) {
						drawMenu(surface);
					}
					break;

				case 102: {
					//draw level selection
					surface.setColor(0);
					surface.fillRect(0, 0, screenWidth, screenHeight);
					drawFrame(surface, frameData, screenWidth / 2, screenHeight / 2, tick, -1);

					int centerX = screenWidth / 2;
					int y = screenHeight - 24;

					String levelText = formatString(getText(5, 6),
							new String[] {"" + (levelChoice + 1)});

					// The width is measured on the unformatted text, so the panel does not change
					// size with the level number.
					int levelWidth = font.stringWidth(getText(5, 6));
					levelWidth += 10;
					int h = font.getHeight() + 2;

					drawPanel(surface, centerX - levelWidth / 2 - 4,
										y - h / 2,
										levelWidth + 8, h, 212 << 16 | 255 << 8, true);
					surface.setColor( (207) << 16 | (207) << 8 | 207);
					surface.drawString(levelText, 1 + centerX, y - h / 2 + 2, Graphics.HCENTER | Graphics.TOP);
					surface.setColor( (16) << 16 | (63) << 8 | 63);
					surface.drawString(levelText, centerX, y - h / 2 + 1, Graphics.HCENTER | Graphics.TOP);

					drawFrame(surface, uiSprites, 1, screenHeight - 1, 1, 1);
					drawFrame(surface, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);

					drawFrame(surface, uiSprites, 2 + centerX - levelWidth / 2 + (tick % 3), y,
										2, 0);
					drawFrame(surface, uiSprites, centerX - 2 + (levelWidth / 2) - (tick % 3), y,
										2, 1);
				}
			}

			//draw loading bar
				if(progress > 0 && showProgress){
				// Bar metrics in pixels: end-cap width, a height used only to place the bar, and
				// segment width.
				byte[] sp = new byte[] {17, 12, 5}; //fillStart,height,segWidth

				//get number of segments
				int totalSegs = (screenWidth - (sp[0] << 2)) / sp[2];
				// The segment count is the largest divisor of 100 that fits, so each segment is a
				// whole percentage. On a 128-pixel screen, 60 / 5 = 12 becomes 10, for a bar 34 +
				// 50 = 84 pixels wide.
				int currentSeg = totalSegs;
				while (100 % currentSeg > 0) {
					currentSeg-=1;
				}
				totalSegs = currentSeg;
				int width = (sp[0] << 1) + (sp[2] * totalSegs);
				int startX = (screenWidth - width) / 2;
				int startY = screenHeight - (sp[1] * 3);

				//draw start
				currentSeg = 0;
				int x = startX + (sp[0] / 2);
				stage.engine.drawFrame(surface, stage.engine.uiSprites, x, startY, 9, 0);

				//draw segments
				x += (sp[0] + sp[2]) / 2;
				while (currentSeg < totalSegs) {
					int sprite = 3;
					// A segment shows as filled (sprite 3) once progress reaches its share; for 10
					// segments, segment 4 fills at 40.
					if (progress < ( (currentSeg + 1) * 100 / totalSegs)) {
						sprite = 2;
					}
					stage.engine.drawFrame(surface, stage.engine.uiSprites, x, startY, 9, sprite);
					x += sp[2];
					currentSeg+=1;
				}

				//draw end
				x += (sp[0] - sp[2]) / 2;
				stage.engine.drawFrame(surface, stage.engine.uiSprites, x, startY, 9, 1);
			}

			//do screen flash
			if (flashMode >= 0) {
				// Draws black bars flashStep pixels wide every 10 pixels across the screen;
				// growing flashStep closes the gaps. Modes 1 and 3 run horizontal bars from the
				// top or the bottom, and the other modes run vertical bars from the left or the
				// right.
				int offset = 0;
				int x = 0;
				int y = 0;
				int width = 0;
				int height = 0;
				boolean active = true;
				while (active) {

					switch (flashMode) {
							case 1:
							case 3:
								//vertical
								if (offset + 10 >= screenHeight) {
									active = false;
								}
								y = (flashMode == 1 ? offset : screenHeight - offset - flashStep);
								x = 0;

								width = screenWidth;
								height = flashStep;
								break;

							default:
								//horizontal
								if (offset + 10 >= screenWidth) {
									active = false;
								}
								x = (flashMode == 0 ? offset : screenWidth - offset - flashStep);
								y = 0;
								width = flashStep;
								height = screenHeight;
					}

					surface.setColor(0);
					surface.fillRect(x, y, width, height);
					offset += 10;
				}
			}
	}

	/**
	 * Clears all held-key state; runMenu, waitForKey and the loops call it so that an old press
	 * does not count twice.
	 */
	protected final void resetInput() {
		this.releaseFlag = 0;
		this.heldKey = 0;
		this.repeatTimer = 0;
		this.pressCooldown = 0;
	}

	/**
	 * Returns the held key once, then -1000 for four polls, then the held key on every poll while
	 * it is still held. Callers ignore -1000 in their key switches. A pending release is applied
	 * after the return value is chosen, so a tap that is released before the poll is still seen
	 * once.
	 */
	protected final int pollKey() {
		int back = 0;
		if(pressCooldown>0){pressCooldown--;}

		if (repeatTimer > 0) {
			repeatTimer-=1;
			back = -1000;
		}
		else if (heldKey != 0) {
			back = heldKey;
			if (repeatTimer < 0) {
				repeatTimer = 4;
			}
		}

		//check for released buttons
		if (releaseFlag != 0) {
			releaseFlag = 0;
			heldKey = 0;
			repeatTimer = 0;
			pressCooldown = 5;
		}
		return back;
	}

	/**
	 * A release only counts while a key is held; the cooldown is set here only if it is not
	 * already running.
	 */
	protected final void keyReleased(int key) {
		if (heldKey != 0) {
			releaseFlag = -1;
			if(pressCooldown<=0){pressCooldown = 5;}			
		}
	}

	/**
	 * Maps the raw key through keyMap, feeds the cheat sequence, turns the digit keys into the
	 * negative codes used by the menus and stage, and toggles sound on '#'. While loading, it only
	 * shortens the countdown. Otherwise it records the key for pollKey.
	 */
	protected final void keyPressed(int key) {
		if (this.keyMap != null) {
			for (int i = 0; i < keyMap.length; i += 2) {
				if (key == this.keyMap[i]) {
					key = ( (keyMap[i + 1]));
					break;
				}
			}
		}
		
		if ((this.stage!=null)&&(stage.hero != null)) {
			// The full buffer is checked on the key press after the third match, against each row.
			// Row 0 adds a life, clamped by lives[2], and row 1 sets hero.state[14] to 100.
			if (this.cheatIndex >= this.cheatBuffer.length) {
				for(byte b=0;b<cheatCodes.length;b++){
					for(byte x=0;x<cheatBuffer.length;x++){
						if (cheatBuffer[x] == cheatCodes[b][x]) {
							if(x==cheatBuffer.length-1){
								switch(b){
									case 0:
										stage.hero.lives[0]+=1;
										stage.hero.lives[0] = ( (byte) GameBoard.clamp(stage.hero.lives[0],0,stage.hero.lives[
												2]));
										break;
									case 1:
										stage.hero.state[14] = 100;
										break;									
								}
							}
						} else {
							break;
						}
					}
				}
				cheatIndex = 0;
			} else {
				// A key that matches position cheatIndex in any row is stored there; any other key
				// restarts the sequence.
				this.cheatBuffer[cheatIndex] = 0;
				boolean validCode = false;		
				for(byte b=0;b<cheatCodes.length;b++){
					if(cheatCodes[b][cheatIndex]==key){
						cheatBuffer[cheatIndex] = key;
						System.out.println(b+" : "+cheatIndex+" : "+key);
						validCode = true;
					}
				}
				if (!validCode) {
					cheatIndex = 0;
				} else {
					cheatIndex+=1;
				}
			}
		}

		// Digit keys 2, 8, 4, 6 and 5 become -1 to -5, so the number pad and the mapped keys take
		// the same paths.
		switch (key) {
				case '2':
					key = -1;
					break;

				case '8':
					key = -2;
					break;

				case '4':
					key = -3;
					break;

				case '6':
					key = -4;
					break;

				case '5':
					key = -5;
		}

		// Turning sound off stops every player at once; turning it back on waits for the next
		// playSound call.
		if(key=='#'){
			soundOn = !soundOn;
			if(!soundOn){playSound(this,-1,0,true);}
			
		}else if (( (this.stage) != null) && ( (this.stage.hero) != null)) {
			//swap directions while the controls are inverted
			if ( (this.stage.hero.showExtra)) {
				switch (key) {
						case -3:
							key = -4;
							break;

						case -4:
							key = -3;
							break;

						case -1:
							key = -2;
							break;

						case -2:
							key = -1;
				}
			}
		}

		// During the countdown a press drops tick to 6, 3 or 1, which skips ahead by up to one
		// step, and the key is not stored.
		if(state==0 && tick>1){
			if(tick >= 7){
				tick = 6;
			}else if(tick >= 4){
				tick = 3;
			}else{
				tick = 1;
			}
			return;
		}

		if (this.heldKey != key) {

			// A fresh press after the cooldown gets the four-poll repeat delay; a press during the
			// cooldown, or one that replaces another key, repeats at once.
			if(this.heldKey==0&&pressCooldown<=0){repeatTimer=-1;}else{repeatTimer = 0;}

			//not same key pressed as last time
			this.heldKey = key;
			releaseFlag = 0;
		}
	}

	/**
	 * Silences all sounds and stops the run loop from updating while the canvas is hidden.
	 */
	protected final void hideNotify() {
		//stop all sounds.
		playSound(this,-1,0,true);
		paused = true;
	}

	protected final void showNotify() {
		paused = false;
		if (stage != null) {
			// All dirty bits are set so the stage is fully redrawn after being covered.
			stage.dirtyFlags = 127;
		}
	}

	/**
	 * Both commands on the name form come back here; only OK records the score, and addHighScore
	 * shows the canvas again.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c==okCommand){
			playerName = nameField.getString();
			okCommand = null;
			nameField = null;
			addHighScore(playerName,pendingScore);
		}else{showScreen(this);}
	}

	// Setting the current screen again makes the host hide it after showing it, which pauses the game.
	static void showScreen(Displayable x) {
		Display display = Display.getDisplay(CatMID.instance);
		if(display.getCurrent() != x){display.setCurrent(x);}
	}


	/**
	 * Reads the first non-empty record in this order: name, level, sound flag, then ten name and
	 * score pairs. A short record keeps the fields read before the failure, and a missing store
	 * leaves the defaults.
	 */
	private void loadScores(){
		RecordStore records = null;
		try{
		  records = RecordStore.openRecordStore(recordStoreName,true);

		  byte[] dataRead = null;
		  int record = 1;
		  while(record < records.getNextRecordID()){
		  	if(records.getRecordSize(record)<=0){record += 1;continue;}
		  	dataRead = records.getRecord(record);
			if(dataRead==null){record += 1;continue;}

		  ByteArrayInputStream readStream = new ByteArrayInputStream(dataRead,0,dataRead.length);
		  DataInputStream inputStream = new DataInputStream(readStream);

			try{			
			playerName = inputStream.readUTF();
			level = inputStream.readInt();
			soundOn = inputStream.readBoolean();

			for(int x=0;x<highScores.length;x++){
				highNames[x] = inputStream.readUTF();
				highScores[x] = inputStream.readInt();
			}}catch(Exception e){}

		  //close data stream
		  inputStream.close();
		  // Only one record is read, the first one found.
		  break;
		  }
			records.closeRecordStore();
		}catch(Exception e){

		}
	}

	/**
	 * Writes the same layout that loadScores reads, after deleting the store, so the store always
	 * ends with a single record. The inner try lets the write go on when there is no store to
	 * delete yet.
	 */
	final void saveScores(){
		RecordStore records = null;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(stream);
		try{
		 try{
		  outStream.writeUTF(playerName);
		  outStream.writeInt(level);
		  outStream.writeBoolean(soundOn);

		  for(int i=0;i<highScores.length;i++){
			outStream.writeUTF(highNames[i]);
			outStream.writeInt(highScores[i]);
		  }
		  RecordStore.deleteRecordStore(recordStoreName);
		  }catch(Exception e){}		
		  //close data stream
		  outStream.close();

		  //get bytes
		  byte[] dataBytes = stream.toByteArray();

		  //lock record store
		  records = RecordStore.openRecordStore(recordStoreName,true);
		  //save data
		  records.addRecord(dataBytes,0,dataBytes.length);
		
		  //unlock record store
		records.closeRecordStore();
		}catch(Exception e){}

	}

	private void addHighScore(String name,int myScore){
		if(name==null){
			//only show the table
				
		}else{
		if(name.length()==0){name = getText(5,5);}
		//find next free position
		String lastName = name;
		int lastSave = myScore;

		byte count = 0;
		while(count < highScores.length){
			// An empty slot takes the score; a higher score moves on; a lower or equal score is
			// pushed down. A tie therefore goes above the old entry, and when all ten slots hold
			// higher scores the new one is dropped.
			if(highNames[count].length()==0){
				//found room
				
			}else if(lastSave < highScores[count]){count += 1;continue;
			}else{
				//shift other scores down
				int savePos = highScores.length-1;
				// Example: 500, 300, 100 with 200 added shifts from the bottom and gives 500, 300,
				// 200, 100.
				while(savePos > count){
					highScores[savePos] = highScores[savePos - 1];
					highNames[savePos] = highNames[savePos - 1];
					savePos-=1;
				}
			}
			highScores[count] = lastSave;
			highNames[count] = lastName;
			break;
		}
		saveScores();
		}
		recordCount = 0;

		// The table is filled from the top, so counting names up to the first empty slot gives the
		// row count.
		while(recordCount<highNames.length&&highNames[recordCount].length()>0){
			recordCount +=1;
		}

		// Remembers the caller's state so that waitForKey can return to it.
		this.previousState = state;
		state = 2;
		selected = 0;
		showScreen(this);
		refresh();
	}

	/**
	 * Draws the text eight times around the spot one pixel away, then draws it in the centre; an
	 * outline colour of 1414250 draws the centre only. The anchor parameter is ignored, and the
	 * text is always centred horizontally.
	 */
	public static void drawOutlined(Graphics surface, String showText,int outlineColor, int fontColor, int x, int y, int anchor){
		if(showText==null){return;}
		surface.setClip(0,0,screenWidth,screenHeight);
		if(outlineColor!=1414250){
		surface.setColor(outlineColor);
		// draw the outline around the text position
		for (int index = x - 1; index <= x + 1; index++) {
			for (int c2=y-1;c2<=y+1;c2++) {
				if (index == x && c2 == y) {
					continue;
				}
				surface.drawString(showText, index, c2, Graphics.HCENTER | Graphics.TOP);
			}
		}}

		// draw the text itself
		surface.setColor(fontColor);
		surface.drawString(showText, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	//passes checked exceptions on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Callers write throw rethrow(e) so that the compiler sees the method end; the cast is
		// unchecked, so the original exception is thrown unchanged.
		throw (T) thrown;
	}

	/**
	 * Counts tick down from 10 every 500 ms for the loading screen. At zero it loads frame 1 as
	 * the splash and sets state 1. After the loop it loads the UI frame that all menus and arrows
	 * draw from, wraps the help text and creates the stage. It then enters the main loop, which
	 * dispatches on state and paces each step to at least 50 ms.
	 */
	public final void run() {
		tick = 10;

		while (tick > 0) {

			tick-=1;

			// The splash frame is swapped in on the last count, before the final repaint of the
			// countdown.
			if (tick <= 0) {
				loadFrame(1, frameData, true);
				frameCount = frameSize(frameData);
				state = 1;
			}

			//update loading
			sleep(500);

			refresh();
		}

		loadFrame(2, uiSprites, true);
		// Help is wrapped once to the panel's inner width, and the source text is then dropped.
		helpLines = wrapText(texts[3], screenWidth - 16);
		texts[3] = null;

		//create the stage
		stage = new GameBoard(this, (sections[5] == null ? 0 : sections[5].length - 2));

		// The GameBoard gets two fewer levels than the level table holds, the same count that
		// selectLevel uses.
		state = 100;
		refresh();

		try {

			long base = System.currentTimeMillis();
			while (!quit) {
				if (paused) {
					sleep(50);
				} else {

				//update states
				updateState:
				switch (state) {
						case 2: {
							// The scroll limit is the number of records minus the rows that fit; a
							// value of zero or less keeps the table unscrolled.
							int limit = recordCount - ( (screenHeight - 6) / lineHeight);
							waitForKey(limit,previousState);
							break;
						}

						case 4: {
							int input = pollKey();

							// Key -6 jumps straight to the closing phase.
							if(input==-6){scrollPhase = 3;}
							
							// Called every frame; playSound returns early while sound 3 plays, so
							// it starts only once.
							playSound(this,3,1,true);

							// parse rawLines
							switch (scrollPhase) {
									case 0: {    //parse message info

										// Lines starting with '*' begin a new page. For example
										// "#A", "b", "*C", "d" gives pages of sizes 2 and 2:
										// {"#A","b"} and {"C","d"}, with the '*' removed.
										rawLines = GameScreen.splitLines(texts[2]);
										
										Vector pageSizes = new Vector();
										byte lineCount = 0;
										for (short i = 0; i < rawLines.length; i++) {
											char firstChar = rawLines[i].charAt(0);
											if ((i != rawLines.length - 1 && firstChar != '*') || lineCount <= 0) {
												lineCount += 1;
											} else {
												if (i == rawLines.length - 1) {
													lineCount += 1;
												}
												//store the finished page size
												pageSizes.addElement(String.valueOf(lineCount));
												lineCount = 1;
											}
										}

										pages = new String[pageSizes.size()][];
										short lineIndex = 0;

										// One pass of the inner loop fills every page in order,
										// and lineIndex ends at the number of lines.
										while(lineIndex < rawLines.length) {
											for (byte pageNumber = 0; pageNumber < pages.length; pageNumber++) {

												pages[pageNumber] =
														new String[Integer.parseInt( (String)pageSizes.elementAt(pageNumber))];
												for (byte x2 = 0; x2 < pages[pageNumber].length; x2++) {
													String drawLine = rawLines[lineIndex];
													if (rawLines[lineIndex].charAt(0) == '*') {
														drawLine = drawLine.substring(1, drawLine.length());
													}

													pages[pageNumber][x2] = drawLine;

													//advance rawLines
													lineIndex++;
												}
											}

										}

										pageAnchor[0] = (short)(screenWidth / 2);
										pageIndex = 0;
										// advance parse
										scrollPhase++;
										break;
									}

									case 1:

										// Each page starts just below the screen; after the last
										// page, phase 3 restores the previous state.
										if (pageIndex < pages.length) {
											pageAnchor[1] = screenHeight;

											//populate lines of current page.

											pageLines = new String[pages[pageIndex].length];

											for (byte x = 0; x < pageLines.length; x++) {
												pageLines[x] = pages[pageIndex][x];
											}

											// advance parse
											scrollPhase++;

										}
										else {
											//move to outro
											scrollPhase = 3;
										}
										break;

									case 2: {
										int scrollSpeed = 2;
										if (input != 0) {
											scrollSpeed = 4;
										}

										boolean offScreen = false;

										// Two pixels a frame, or four while any key is polled; a
										// page counts as gone once its last row has passed the
										// top.
										pageAnchor[1] -= scrollSpeed;
										if (pageAnchor[1] + (pageLines.length * lineHeight) < 0) {
											//page is off screen so move forward
											offScreen = true;
										}

										//check state
										if (offScreen) {
											// advance parse
											scrollPhase -= 1;
											//move to next page
											pageIndex += 1;
										}
										break;
									}

									// Page data is dropped, and the labelled break skips the
									// repaint for this frame.
									case 3:
										//finished so dealloc and move back.
										pageLines = null;
										rawLines = null;
										pages = null;
										this.state = this.previousState;
										break updateState;
							}

							//pause frame
							refresh();
							break;
						}

						case 100:
							//look for selection
							if (tick >= frameCount) {
								// The main menu opens once tick has passed the splash animation.
								// It cannot be cancelled, and its index goes straight to
								// performAction.
								performAction(runMenu(splitLines(texts[0]), 4, 0, 1, false));
							} else {
								refresh();
							}
							resetInput();
							break;

						case 101: {

							int input = pollKey();

							// A true result ends the game: the splash comes back, the loop pauses,
							// and a form asks for a name for the score table.
							if (stage.handleAction(input)) {
								tick = 0;
								state = 100;
								loadFrame(1, frameData, true);
								paused = true;

								//ask for a name for the score table
								String[] lines = splitLines(getText(7, -1));
								// Text 7 supplies five lines: title, score label, field label, OK
								// label and cancel label.
								Form form = new Form(lines[0]);
								pendingScore = stage.getScore();
								form.append(new StringItem("", lines[1] + pendingScore));
								// The name field allows at most 4 characters and starts with the
								// last name used.
								nameField = new TextField(lines[2], playerName, 4, TextField.ANY);
								form.append(nameField);
								form.setCommandListener(this);
								okCommand = new Command(lines[3], Command.STOP, 1);
								form.addCommand(okCommand);
								form.addCommand(new Command(lines[4], Command.CANCEL, 1));
								showScreen(form);
								break;
							}

							// Keys -9 and -7 act only when stage.isNotMenu() returns false.
							if (input != 0 && !stage.isNotMenu()) {
								switch (input) {
										case -9:
										case -7:

											//attempt to load next level.
											if(stage.statBits(2,0,false)>=stage.levelCount){
												// Once statBits(2,0,false) reaches the level count,
												// the stage gets setGameState(1,6,false) instead of
												// the pause menu.
												stage.setGameState(1,6,false);
											} else {
												int choice = runMenu(splitLines(texts[1]), 4, 0,0, true);
												playSound(this,-1,0,true);
												if (choice >= 0) {
													// The in-game menu is shifted by one, so its first
													// item maps to action 1, which in state 101 only
													// calls stage.refresh; a cancel stays -1 and matches
													// no action.
													choice++;
												}
												performAction(choice);
											}

											resetInput();
											break;

								}
							}

							break;
						}
				}
				}

				//prevent lag issues
				long current;
				// Sleeps the rest of a 50 ms step, so the loop runs at about 20 steps a second.
				if ( (current = System.currentTimeMillis()) - base < 50) {
					Thread.sleep(50 - (current - base));
				}

				base = System.currentTimeMillis();
				tick++;
			}
		}catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Blocks, letting -1 and -2 scroll selected within 0 to limit - 1 without wrapping. Keys -5,
	 * -6 and -8 set the state back to fallbackState and mark the stage dirty.
	 */
	private void waitForKey(int limit,byte fallbackState){
				itemCount = limit;
				//halt to wait for input
				boolean finishFlag = true;
				int input = 0;
				selected = 0;
				tick = 0;
				refresh();

				while (finishFlag) {
					input = pollKey();
					if(input!=0){
					selected = moveCursor(selected, limit, input,2);
					// The paint of the current state reads selected as its first row.
					switch (input) {
							case -6:
							case -8:
							case -5:
								finishFlag = false;
								//return to previous
								state = fallbackState;
								resetInput();
								stage.dirtyFlags = 127;
								//break out of loop				
					}
					refresh();}
					tick+=1;
					sleep(50);
				}
			}
	
	/**
	 * Actions: 0 continue, 1 new game, 2 score table, 3 help, 4 credits, 5 exit. Action 1 during
	 * play only refreshes the stage, and action 5 during play returns to the main menu instead of
	 * quitting.
	 */
	public final void performAction(int index){
			switch(index){
			case 1:
				if(state == 101){
					stage.refresh();
					break;
				}
				//new game
				int j = selectLevel();
				// A cancelled level choice leaves the state and the splash as they were.
				if(j >= 0){
					refresh();
					releaseFrame(frameData);
					stage.startLevel(j);
					state = 101;}
				break;
			case 0:
				//continue
				if(state == 101){break;}
				refresh();
				releaseFrame(frameData);
				// When stage.load() fails, the splash is restored for the level picker; when it
				// succeeds, any playing sound is stopped and the stage is entered.
				if(!stage.load()){
					loadFrame(1, frameData, true);
					int l = selectLevel();
					if (l >= 0) {
						stage.startLevel(l);
						state = 101;
					} else {
						break;
					}}else{playSound(this,-1,0,true);}
				state = 101;
				break;

			case 3:
				//about
				byte anchorState = state;
				state = 3;
				int selectionCount;
				// The help can scroll by its line count plus 5 less the rows that fit on screen,
				// clamped at zero.
				if ( (selectionCount = helpLines.length + 5 - (screenHeight / lineHeight)) < 0) {
					selectionCount = 0;
				}
				waitForKey(selectionCount,anchorState);
				break;
			case 4:
				//credits
				previousState = state;
				// Only sets the state; the run loop drives the credits, starting at phase 0.
				state = 4;
				
				scrollPhase = 0;
				break;
			case 2:
				//highscore
				addHighScore(null,0);
				break;
			case 5:
				//exit
				if(state!=101){
					//close current				
					playSound(this,-1,0,true);
					// Outside the stage, exiting stops all sounds, ends the run loop and calls
					// CatMID.quit.
					quit = true;
					CatMID.quit();
					return;
				}
				// During play the stage sprites are cleared and the splash is reloaded before
				// going back to the main menu.
				stage.clearSprites();
				tick = 0;
				loadFrame(1,frameData,true);
				state = 100;
				break;
				
				
			}
		
	}

}

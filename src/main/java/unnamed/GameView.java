/*
 * Unpacks a cartridge image from resource parts, then interprets its 8-bit instruction stream in
 * run(), keeping every register in a local variable and counting cycles in 114-unit lines that
 * drive the timers, the interrupts and the drawing of each line. renderLine builds each row of
 * frameBuffer from decoded tile strips and sprite rows, and run() presents the buffer once every
 * frameSkip frames. keyPressed runs on the event thread: it pauses the run through the playing
 * flag and drives a menu whose state is packed into currentPage. Save and load pass registers
 * between threads through saveHeader and the stateWritten and readDone flags, which the run thread
 * serves only while it is parked in its suspended loop.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import app.MainMidlet;

/**
 * Canvas that runs the emulated processor on its own thread and presents each frame with drawRGB.
 * Most state is static and shared with the code that suspends, saves and restores the run.
 *
 * Draws the emulated LCD one line at a time into frameBuffer, and draws the splash, loading and
 * menu screens around it.
 */
public class GameView extends GameCanvas implements Runnable {
	
	private Image screenImage;
	private Image rightIcon;
	private Image menuImage;

	private static int frameSkip;
	private int currentKey;
	
	private MainMidlet midlet;
	
	/**
	 * startTime marks when the current stretch of play began. keyPressed stores the milliseconds
	 * elapsed since then in playedMillis when the menu opens, and loadSlot puts a saved total into
	 * playedSeconds and restarts startTime. saveSlot adds the two together to get the play time it
	 * records.
	 */
	private long startTime,playedMillis,playedSeconds;
	
	private static int[] colors;
	private static int[][] tilePixels;
	private static int[] backgroundPalette;
	private static int[] spritePalette0;
	private static int[] spritePalette1;
	private static int[] lineBuffer;
	private static int[] screenPixels;
	
	private static int offsetY;
	private static int frameCount;

	private static byte[] scratchBuffer;

	/**
	 * Setting playing to false makes the run thread leave its instruction loop at the next
	 * scanline 144 and wait. Setting running to false ends run() once it gets there. Both flags
	 * are written from other threads.
	 */
	private static volatile boolean playing;
	private static volatile boolean running;

	/**
	 * A flat 64 KiB view of the emulated address space, indexed directly by address. loadRom fills
	 * the first 0x8000 bytes from rawData. The loads in run() that go through a register pair or
	 * an immediate address take 0x4000-0x7FFF from rawData instead, so a bank switch changes what
	 * the program reads there.
	 */
	private static byte[] memory;
	/**
	 * The whole unpacked cartridge. Offsets below 0x4000 are the fixed part, and bankOffset +
	 * address selects a switched 16 KiB block for addresses 0x4000-0x7FFF. During loadRom the same
	 * array also holds the packed data at its tail while that data is unpacked in place.
	 */
	private static byte[] rawData;
	/**
	 * Twenty-one-byte register snapshot exchanged while the run is suspended. Its layout is fixed by
	 * the write and read in run().
	 */
	private static byte[] saveHeader;
	/**
	 * The number of cartridge parts once loadRom has read them: the loading bar's total, and also
	 * taken as the number of selectable banks.
	 */
	private static int partCount;
	/**
	 * Two color tables of four entries each for sprites, chosen by attribute bit 4 in
	 * drawSpriteRow. When a frame is presented, run() rebuilds entry [0] from 0xFF48 and entry [1]
	 * from 0xFF49, each only if its byte has changed.
	 */
	private static int[][] colorTable;
	/**
	 * The four gray levels that every palette maps into. allocateBuffers sets them to 0xFFFFFF,
	 * 0xAAAAAA, 0x555555 and 0x000000, so palette index 0 is white and index 3 is black.
	 */
	private static int[] basePalette;
	/**
	 * Holds 160 x 144 RGB pixels in row-major order with a stride of LCDWIDTH. renderLine writes
	 * one row per call, and run() hands the whole array to drawRGB with alpha processing off.
	 */
	private static int[] frameBuffer;
	/**
	 * One flag per 16-byte tile in 0x8000-0x97FF. A store that changes a byte in that range sets
	 * the tile's flag, and decodeTile redecodes the tile and clears the flag. loadSlot sets all
	 * 384 flags after it replaces memory.
	 */
	private static boolean[] dirtyTiles;
	/**
	 * Cleared when run() returns. This flag and the two below are volatile: other threads wait on
	 * them in loops, which would otherwise never see the change.
	 */
	private static volatile boolean threadAlive;
	/**
	 * Each of these flags is true when idle. The event thread clears stateWritten to ask for a
	 * register snapshot in saveHeader, or clears readDone to ask the run thread to load one. It
	 * then spins until the run thread sets the flag back.
	 */
	private static volatile boolean stateWritten;
	private static volatile boolean readDone;

	/**
	 * Loaded in drawSplashScreen and drawn again by drawPausePanel on every menu screen.
	 */
	private Image logoImage;

	/**
	 * Drawn together with rightIcon on the title screen; drawSplashScreen loads both.
	 */
	private Image leftIcon;

	private static int screenOffsetX; // 画面的x偏移

	// 0--确认退出,1--取消退出，其余按十六进制位定义如下
	// 第二位：1--存档,2--读档,3--键盘说明,4--关于
	// 第三位：存档列表的定位
	// 第四位：读档列表的定位
	private int currentPage;

	/**
	 * An empty string marks a label that has not been read yet. keyPressed resets all three labels
	 * when the menu opens, and drawSaveSlots fills them from loadSlot. loadSlot returns the
	 * literal "" for a missing save, and the reference test in drawSaveSlots matches that literal,
	 * so the row is shown as free.
	 */
	private String[] labels; // 存档的标签

	/**
	 * drawTitleScreen reads this title out of the cartridge bytes in memory. With the slot number
	 * appended it names each save; for example, title "ABC" and slot 2 give "ABC2".
	 */
	private static String gameTitle; // 这个表示游戏标题

	// --------------------
	// for palette handling
	private static int[] bgPalette; // current background palette

	// -----------------------
	// for line by line buffer
	private static int[] decodedTiles; // decoded pixels of all 384 tiles

	/**
	 * Eight pixel rows, each 168 pixels wide, made of 21 decoded tiles side by side. That is one
	 * tile more than the 20 tiles a 160-pixel line needs, so a fine scroll of up to 7 pixels still
	 * has pixels to copy.
	 */
	private static int[] backgroundStrip; // one decoded row of background tiles

	/**
	 * Same layout as backgroundStrip, but renderLine always fills it starting from map column 0
	 * and copies it to the window's x position instead of scrolling within it.
	 */
	private static int[] windowStrip; // one decoded row of window tiles

	/**
	 * cachedBackgroundRow and cachedWindowRow hold the tile row whose strip is currently decoded;
	 * run() sets both to -1 after each presented frame to force a rebuild. cachedPalette holds the
	 * last byte read from 0xFF47, so decodeTile rebuilds bgPalette only when that byte changes.
	 */
	private static int cachedBackgroundRow, cachedWindowRow, cachedPalette;

	private static byte[] tilePalettes; // 每个图素解码时所用的调色板

	/**
	 * Set near the end of initGame. keyPressed ignores every key until then, so menu keys cannot
	 * reach memory or the save code before loading has finished.
	 */
	private static boolean initialized;

	/**
	 * The LCD image is drawn 20 pixels down the screen. Together with LCDWIDTH and LCDHEIGHT, this
	 * value fixes the drawRGB target rectangle and the area the menu panels paint over.
	 */
	static private final int SCREENOFFSETY = 20;

	static private final int LCDWIDTH = 160;

	static private final int LCDHEIGHT = 144;

	/**
	 * Creates a full-screen canvas with key events left on (super(false)), so keyPressed receives
	 * the menu keys. Both handshake flags start true, meaning no request is pending. saveHeader
	 * gets 32 bytes even though run() fills only 21, because saveSlot stores all 32 as record 3.
	 */
	public GameView(MainMidlet midlet) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		
		readDone = true;
		stateWritten = true;
		initialized = false;

		saveHeader = new byte[32] ;
	}
	
	/**
	 * Drops the cartridge, the address space, the snapshot and the render buffers. Call it only
	 * after stop() has returned, because run() indexes these arrays on every instruction and every
	 * line.
	 */
	public void releaseResources() {
		memory = rawData = saveHeader = null;
		releaseBuffers();
	}
	public void resume() {
		playing = true;
	}
	/**
	 * The run thread notices this only when it reaches scanline 144, so up to one frame of
	 * emulation still runs after the call returns.
	 */
	public void pause() {
		playing = false;
	}	
	/**
	 * Clears both flags, then busy-waits on the calling thread until run() clears threadAlive. A
	 * thread in the instruction loop leaves at its next scanline 144. A thread parked in the
	 * suspended loop first runs up to one more frame before it reaches that break. If initGame
	 * failed, threadAlive was never set, so the wait ends at once.
	 */
	public void stop() {
		playing = false;
		running = false;
		//waiting to stop
		while (threadAlive) {
		}
	}
	/**
	 * Seeds the I/O bytes that run() and renderLine read before the program writes them. The value
	 * 0x91 at 0xFF40 has bit 7 set, so renderLine draws; bit 0 set, so the background is on; and
	 * bit 4 set, so tile ids are unsigned. The value 0xFC at 0xFF47 maps shade 0 to basePalette[0]
	 * and shades 1-3 to basePalette[3]. The value -1 at 0xFF48 and 0xFF49 maps every sprite shade
	 * to basePalette[3].
	 */
	private void initIoRegisters() {
		memory[0xFF00] = 0x3F;

		memory[0xFF40] = (byte)0x91;
		memory[0xFF47] = (byte)0xFC;

		memory[0xFF49] = -1;
		memory[0xFF48] = -1;				
	}

	// little-endian 32-bit value
	private int readIntLE(DataInputStream is) {
		// Reads four bytes, lowest first. For example, the bytes 0x00 0x40 0x01 0x00 give 0x4000 +
		// 0x10000 = 0x14000. An IOException returns 0, so a first part that is too short gives
		// loadRom a run count or size of 0. A top byte of 0x80 or more overflows int and makes the
		// result negative.
		try {
			return is.readUnsignedByte()
					+ is.readUnsignedByte() * 256
					+ is.readUnsignedByte() * 65536
					+ is.readUnsignedByte() * 65536 * 256;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Maps a key number to a resource name: the letter 'f' + (num % 15), followed by num / 15 when
	 * that quotient is nonzero. For example, 17 gives row 1 and column 2, so the name is "h1"; 3
	 * gives just "i". Column letters run from 'f' to 't'.
	 */
	private String resourceName(int num) {
		int row = num / 15;
		int col = num % 15;
		String iname = row == 0 ? "" + (char)('f' + col) + ""
		        : "" + (char)('f' + col) + "" + row;
		return iname;
		}

	/**
	 * Same little-endian decoding as readIntLE, but it reads from rawData starting at x. The index
	 * x + 3 must lie inside the array.
	 */
	private int readRomInt(int x) {
		return (rawData[x] & 0xFF) + (rawData[x + 1] & 0xFF) * 256
		        + (rawData[x + 2] & 0xFF) * 65536 + (rawData[x + 3] & 0xFF) * 65536 * 256;
	}
	
	/**
	 * Reads the parts listed in MainMidlet.keyTable, each of which must have the size at the same
	 * index of partSizes, and places them one after another at the tail of rawData. It then
	 * unpacks them in place into a romSize-byte image and copies the first 0x8000 bytes into a new
	 * memory array. A part of the wrong size, a run of length 0, or an exception while reading or
	 * unpacking calls notifyDestroyed and returns before memory is assigned; initGame checks for
	 * that.
	 */
	private void loadRom() {
		DataInputStream is;
		byte[] header = new byte[19];
		int len = 0;
		int romSize = 0;
		int totalSize = 0;
		int offset = 0;
		
		try {
			// totalSize, the sum of all part sizes, must be known before the first part is read,
			// because it fixes where in rawData the packed bytes start.
			for (int i = 0; i < MainMidlet.partSizes.length; i++)
				totalSize += MainMidlet.partSizes[i];

			for (int i = 0; i < MainMidlet.keyTable.length; i++) {
				is = new DataInputStream(
			        	getClass().getResourceAsStream("/"+resourceName(MainMidlet.keyTable[i])));

				// Each part must be exactly the size listed in partSizes, or the midlet exits.
				if (is.available() != MainMidlet.partSizes[i]) {
					is.close();
					midlet.notifyDestroyed();
					return;
				}
				// The first part opens with a 19-byte header, a two-byte word, the run count, the
				// unpacked size and four more bytes, 33 bytes in all (19 + 14). Of these, only len
				// and romSize drive the unpacking below.
				if (i == 0) {
					is.readFully(header, 0, 19);

					int headerWord = is.readUnsignedByte() + is.readUnsignedByte() * 256;
					len = readIntLE(is);
					romSize = readIntLE(is);
					readIntLE(is);

					// compressed data is placed at the end of the buffer
					int start = romSize - totalSize + 19 + 14;

					// The packed stream is totalSize - 33 bytes long, so starting it at romSize -
					// totalSize + 33 makes it end exactly at romSize. For example, romSize 32768
					// and totalSize 20000 give a start of 12801 and 19967 packed bytes, which end
					// at 32768.
					rawData = new byte[romSize];

					partCount = MainMidlet.partSizes.length;
					// offset tracks where the next part's bytes go. Later parts carry no header
					// and are appended directly after this one.
					is.readFully(rawData, start, MainMidlet.partSizes[0] - 19 - 14);
					offset = start + (MainMidlet.partSizes[0] - 19 - 14);
				} else {
					is.readFully(rawData, offset, MainMidlet.partSizes[i]);
					offset += MainMidlet.partSizes[i];
				}
				is.close();
				// Called after each part with that part's index, so the bar shows 0 of partCount
				// after the first part. The extra call with partCount after the loop draws the bar
				// full.
				drawLoadingBar(i);
			}
			drawLoadingBar(partCount);

			// ix walks through the packed stream. First comes the run table of len nine-byte
			// entries (a four-byte start, a four-byte length and a fill byte), then the literal
			// bytes.
			int ix = romSize - totalSize + 19 + 14;

			// run table: start, length and fill byte of each run
			int starts [] = new int[len];
			int lengths [] = new int[len];

			byte values [] = new byte[len];

			for (int j = 0; j < len; j++) {
				starts[j] = readRomInt(ix);
				ix += 4;
				lengths[j] = readRomInt(ix);
				if (lengths[j] == 0) {
					midlet.notifyDestroyed();
					return;
				}
				ix += 4;
				values[j] = rawData[ix++];
			}

			// The first pass copies literal bytes forward to their final places, stepping over
			// each run's span, then copies the literals that follow the last run. Writing proceeds
			// from the front while reading comes from later in the same array, so the packed
			// layout must keep every read index at or past the write index. For example, with
			// romSize 10 and one run at 3 of length 4, the six literals go to 0-2 and 7-9.
			int jx = 0, i;
			for (i = 0; i < len; i++) {
				for (; jx < starts[i]; jx++)
					rawData[jx] = rawData[ix++];
				jx += lengths[i];
			}
			for (; jx < romSize; jx++) rawData[jx] = rawData[ix++];

			// The second pass fills each run's span with its byte. It runs only after all literals
			// are in place, because until then those spans may still hold packed bytes that have
			// not been read. In the example above, bytes 3-6 take the fill value.
			for (i = 0; i < len; i++) {
				int l = starts[i];
				for (int j = 0; j < lengths[i]; j++)
				    rawData[l++] = values[i];
			}
		} catch (Exception e) {
			midlet.notifyDestroyed();
			return;
		}

		// memory is a fresh 64 KiB array on this path. Only the fixed first 0x8000 bytes of the
		// image are copied into it, so rawData must hold at least that many bytes.
		memory = new byte[0xFFFF + 1];
		System.arraycopy(rawData, 0, memory, 0, 0x7FFF + 1);
	}
	
	/**
	 * Saves slot under the name gameTitle + slot. Record 1 holds the play time as seconds, minutes
	 * and hours, and the method returns that time as a label string. For example, 3725 seconds
	 * give the bytes 5, 2 and 1 and the label "1 : 2 : 5".
	 */
	private String saveSlot(int slot) {
		byte [] playTime = new byte[3];
		long seconds = playedSeconds + playedMillis / 1000;

		playTime[0] = (byte) (seconds % 60);
		seconds /= 60;
		playTime[1] = (byte) (seconds % 60);
		seconds /= 60;
		playTime[2] = (byte) (seconds);
		
		SaveStore.write(gameTitle + slot,
				1, playTime, 0, playTime.length);

		// wait until the flag is set again by the other thread
		stateWritten = false;
		// The run thread fills saveHeader only while it is parked in its suspended loop, so this
		// spin lasts until the emulation reaches scanline 144 after pause(). Records 2 and 3 are
		// written only after the spin ends, so they describe the same moment.
		while (!stateWritten) {
		}
		// Record 2 holds memory 0x8000-0xFFFF and record 3 holds the 32-byte register snapshot.
		SaveStore.write(gameTitle + slot,
		        2, memory, 0x8000, 0x8000);

		SaveStore.write(gameTitle + slot,
		        3, saveHeader, 0, 32);
		// The hours byte is read unsigned, so values up to 255 display correctly. Minutes and
		// seconds are below 60 and fit in a signed byte.
		return "" + (playTime[2]&0xFF)+" : "+playTime[1]+" : "+playTime[0];
	}

	/**
	 * Reads record 1 of the given slot; a false return from SaveStore.read is taken to mean no
	 * save, and the method returns "". With justComment it returns only the play-time label.
	 * Otherwise it restores the registers, then memory 0x8000-0xFFFF and the play clock, and
	 * returns null, which keyPressed ignores.
	 */
	private String loadSlot(int slot, boolean justComment) {
		byte [] playTime = new byte[3];

		if (!SaveStore.read(gameTitle + slot, 1, playTime, 0))
			return "";

		if (justComment) {
			return "" + (playTime[2]&0xFF)+" : "+playTime[1]+" : "+playTime[0];
		}

		SaveStore.read(gameTitle + slot,
		        3, saveHeader, 0);
		// run() loads the registers as soon as the flag is cleared, so the header is read first.
		readDone = false;
		// wait until the flag is set again by the other thread
		while (!readDone) {
		}

		// The run thread stays parked until keyPressed calls resume() after this method returns,
		// so this read completes before any instruction touches the restored memory.
		SaveStore.read(gameTitle + slot,
		        2, memory, 0x8000);

		// Every tile is marked dirty because decodedTiles still holds pixels decoded from the old
		// tile data.
		for (int c=0; c < 384; c++) {
			dirtyTiles[c] = true;
		}

		// For example, the bytes 5, 2 and 1 give 3600 + 120 + 5 = 3725 seconds. startTime restarts
		// here so the time played before the load is not counted again.
		playedSeconds = (playTime[2] & 0xFF) * 3600
		        + playTime[1] * 60	+ playTime[0];
		startTime = System.currentTimeMillis();

		return null;
	}
	
	/**
	 * Runs on the emulation thread at the start of run(). The order of steps matters.
	 * drawLoadingBar draws on top of the splash screen. drawTitleScreen reads the title from the
	 * memory array that loadRom creates. The running flags are set only after loadRom and
	 * allocateBuffers have succeeded.
	 */
	private void initGame() {
		frameSkip = 8;
		drawSplashScreen();
		loadRom();
		// loadRom sets memory only when the cartridge was read whole
		if (memory == null) {
			return;
		}
		allocateBuffers();
		initIoRegisters();
		drawTitleScreen();

		initialized = true;
		// threadAlive is set only when loading succeeded, so if the cartridge could not be read,
		// stop() has nothing to wait for.
		threadAlive = true;
		running = true;
		playing = true;
		
		startTime = System.currentTimeMillis();

		labels = new String[3];
		
	}

	/**
	 * The body of the emulation thread. After initGame it keeps every register, flag, cycle count
	 * and bank setting in locals and fetches each opcode from code[codeIndex]. pc is the emulated
	 * address and codeIndex the index into the array, and every operand byte that is read advances
	 * both. Each pass of the inner loop executes one instruction, and the line bookkeeping at its
	 * end runs whenever cycles reaches cycleLimit. The inner loop ends only at scanline 144 with
	 * playing false; after that the outer loop either parks or exits.
	 */
	public void run() {
		Graphics graphics = getGraphics();
		initGame();
		// The number of emulated frames per presented frame, read from the application property
		// "A". run() renders and presents one frame out of every frameSkip frames.
		int frameSkip = Integer.valueOf(midlet.getAppProperty("A"));
		// Instructions are fetched from code, which is either memory or rawData. codeIndex starts
		// at 256 to match pc 0x100.
		int codeIndex = 256;
		byte[] code = memory;
		// timer input clock shifts, indexed by the low bits of 0xFF07
		int[] timerShifts = {8, 2, 4, 6};
		// The last sprite palette bytes applied to colorTable. Starting them at 0 means the first
		// presented frame rebuilds both tables, since initIoRegisters left -1 in 0xFF48 and
		// 0xFF49.
		byte objPalette1 = 0;
		byte objPalette0 = 0;
		// While romBankingMode is 1, writes to 0x4000-0x5FFF supply two high bank bits. Writes to
		// 0x6000-0x7FFF set it to 1 when bit 0 of the value is clear and to 0 otherwise.
		int romBankingMode = 1;
		// Bank switches are limited by bankCount: selecting a romBank at or above it leaves
		// bankOffset unchanged.
		int bankCount = partCount;
		// Bit sets of the held keys, built once per frame at scanline 154 and merged into 0xFF00
		// when the program writes there.
		int buttonKeys = 0;
		int directionKeys = 0;
		// Leftover cycles carried from one line to the next, so the divider (one step per 64
		// cycles) and the timer lose no fractions.
		int divCycles = 0;
		int timerCycles = 0;
		int romBank = 0;
		int bankOffset = 0;
		// cycles counts the cost of the current line. Each line restarts it at 6 with cycleLimit
		// 21, and the limits 64 and 114 then mark the later phases of the line.
		int cycles = 0;
		int line = 0;
		int cycleLimit = 21;
		int frameCounter = 1;
		// halted marks that a halt opcode is repeating itself, ime is the interrupt enable, and
		// vblank is 1 from scanline 144 until scanline 154.
		int halted = 0;
		int ime = 0;
		int vblank = 0;
		// The flags are kept as separate 0/1 ints. They are packed into a byte only for the
		// snapshot and for the push of A with the flags.
		int flagZ = 1;
		int flagN = 0;
		int flagC = 0;
		// Start values of the registers; execution begins at address 0x100 in memory.
		int regA = 1;
		int regC = 19;
		int regB = 0;
		int regE = 216;
		int regD = 0;
		int regL = 77;
		int regH = 1;
		int sp = 0xFFFE;
		int pc = 256;
		while (running) {
			// while suspended, the registers are copied to or from saveHeader on request, until stop()
			// clears running
			while (!playing && running) {
				// Requests are served by polling: this loop spins without sleeping and checks both
				// flags on every pass. In the snapshot, byte 1 packs the flags; for example, Z, C
				// and ime set give 128 + 16 + 8 = 152.
				if (!stateWritten) {
					saveHeader[0] = (byte) regA;
					saveHeader[1] = (byte) ((flagZ != 0 ? 128 : 0) + (flagN != 0 ? 64 : 0) + (flagC != 0 ? 16 : 0)
							+ (ime != 0 ? 8 : 0) + (halted != 0 ? 4 : 0) + (vblank != 0 ? 2 : 0));
					saveHeader[2] = (byte) regB;
					saveHeader[3] = (byte) regC;
					saveHeader[4] = (byte) regD;
					saveHeader[5] = (byte) regE;
					saveHeader[6] = (byte) regH;
					saveHeader[7] = (byte) regL;
					saveHeader[8] = (byte) (pc & 0xff);
					saveHeader[9] = (byte) (pc >>> 8);
					saveHeader[10] = (byte) (sp & 0xff);
					saveHeader[11] = (byte) (sp >>> 8);
					// cycles, frameCounter, timerCycles, divCycles, line and romBank are each
					// stored as their low byte. pc and sp take two bytes each, low byte first,
					// and bankOffset three: bytes 14 and 15, and its bits from 16 up in byte 20.
					saveHeader[12] = (byte) (cycles & 0xff);
					saveHeader[13] = (byte) frameCounter;
					saveHeader[14] = (byte) (bankOffset & 0xff);
					saveHeader[15] = (byte) (bankOffset >>> 8);
					saveHeader[16] = (byte) timerCycles;
					saveHeader[17] = (byte) divCycles;
					saveHeader[18] = (byte) line;
					saveHeader[19] = (byte) romBank;
					saveHeader[20] = (byte) (bankOffset >>> 16);
					// Setting the flag last publishes the finished snapshot, and the event thread
					// reads saveHeader only after it sees true.
					stateWritten = true;
				}
				// Unpacks the same layout. Byte 1 is tested with flags < 0 for bit 7 because it is
				// a signed byte.
				if (!readDone) {
					regA = saveHeader[0] & 0xff;
					byte flags = saveHeader[1];
					flagZ = flags < 0 ? 1 : 0;
					flagN = (flags & 0x40) > 0 ? 1 : 0;
					flagC = (flags & 0x10) > 0 ? 1 : 0;
					ime = (flags & 8) > 0 ? 1 : 0;
					halted = (flags & 4) > 0 ? 1 : 0;
					vblank = (flags & 2) > 0 ? 1 : 0;
					regB = saveHeader[2] & 0xff;
					regC = saveHeader[3] & 0xff;
					regD = saveHeader[4] & 0xff;
					regE = saveHeader[5] & 0xff;
					regH = saveHeader[6] & 0xff;
					regL = saveHeader[7] & 0xff;
					pc = (saveHeader[8] & 0xff) + ((saveHeader[9] & 0xff) << 8);
					sp = (saveHeader[10] & 0xff) + ((saveHeader[11] & 0xff) << 8);
					cycles = saveHeader[12] & 0xff;
					frameCounter = saveHeader[13] & 0xff;
					bankOffset = (saveHeader[14] & 0xff) + ((saveHeader[15] & 0xff) << 8) + ((saveHeader[20] & 0xff) << 16);
					timerCycles = saveHeader[16] & 0xff;
					divCycles = saveHeader[17] & 0xff;
					line = saveHeader[18] & 0xff;
					romBank = saveHeader[19] & 0xff;
					// code and codeIndex are not part of the snapshot, so they are rebuilt from pc
					// and the restored bankOffset using the same rule as jumps. For example, pc
					// 0x4100 with bankOffset 0x8000 gives codeIndex 0xC100 in rawData.
					if (pc >= 0x4000 && pc < 0x8000) {
						code = rawData;
						codeIndex = pc + bankOffset;
					} else {
						code = memory;
						codeIndex = pc;
					}
					readDone = true;
				}
			}
			// Waits until no key is held, so a key still down from closing the menu is not picked
			// up by the next frame's input poll.
			while (getKeyStates() != 0) {}
			while (true) {
				// pc is advanced past the opcode byte before the switch, so inside every case both
				// pc and codeIndex point at the first operand byte.
				pc++;
				byte opcode = code[codeIndex++];
				if (opcode > 0) {
					// opcodes 0x01-0x7F
					switch (opcode) {
						case 0:
							cycles++;
							break;
						// A 16-bit immediate load: the low byte comes first and goes to C, the
						// high byte goes to B, and both indexes step past the two operand bytes.
						case 1:
							regC = code[codeIndex] & 0xff;
							regB = code[codeIndex + 1] & 0xff;
							codeIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						case 2:
							{
								// Stores A at the address in BC, using the address test chain that
								// every store in run() repeats. Addresses 0x9800-0xFEFF and 0xFF70
								// up are plain writes. 0x8000-0x97FF is tile data: the byte is
								// written, and the tile at (address - 0x8000) >>> 4 marked dirty,
								// only when the value changes; for example, 0x8123 is tile 18.
								// 0xFF00-0xFF6F goes to the I/O switch, 0x2000-0x7FFF sets bank
								// state, and writes to 0x0000-0x1FFF are dropped.
								int address = regC + (regB << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regA;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										// Keeps the program's select bits 4-5, forces bits 0-3 and
										// 6-7 to 1 through 0xCF, then clears bit n for each held
										// key in the selected groups. For example, writing 0x20
										// while up is held (directionKeys 4) gives select 0xEF and
										// keys 4, and stores 0xEB, so bit 2 reads 0.
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										// A write with bit 0 set stores 0xFF in 0xFF01 and
										// requests interrupt bit 3 in 0xFF0F; any other write
										// clears 0xFF01. The written value itself is never stored
										// at 0xFF02.
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										// Any write to 0xFF04 or 0xFF44 resets that byte to 0,
										// whatever the value written.
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										// Copies 0xA0 bytes from source to 0xFE00, where
										// renderLine reads the 40 four-byte sprite entries. For
										// example, A = 0xC1 copies 0xC100-0xC19F. A source in
										// 0x4000-0x7FFF is read from rawData at the current
										// bankOffset.
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									// Bank control. A write to 0x2000-0x3FFF takes the low five
									// bank bits. Bank 0 or 1 gives bankOffset 0, and bank n >= 2
									// gives (n - 1) * 0x4000, so address 0x4000 + x reads
									// rawData[n * 0x4000 + x]. For example, the value 5 gives
									// offset 0x10000, so 0x4010 reads rawData[0x14010].
									if (address < 0x4000) {
										romBank = regA & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										// When romBankingMode is nonzero, a write to 0x4000-0x5FFF
										// supplies bank bits 5-6. For example, romBank 5 and the
										// value 1 give 5 + 32 = 37, and the offset changes only if
										// bankCount exceeds 37.
										romBank = (romBank & 0x1f) + ((regA & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								// Each case adds its cost to cycles, in the same units as the
								// 114-cycle line.
								cycles += 2;
								break;
							}
						// A 16-bit increment of BC: C wraps to 0 and carries into B, and B wraps
						// at 255. Of the flags, only flagN changes.
						case 3:
							if (regC < 255) {
								regC++;
							} else {
								regC = 0;
								regB = regB + 1 & 0xff;
							}
							flagN = 0;
							cycles += 2;
							break;
						// An 8-bit increment. flagZ is set only when B wraps from 255 to 0, and
						// flagC is left alone.
						case 4:
							if (regB < 255) {
								regB++;
								flagZ = 0;
							} else {
								regB = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						// An 8-bit decrement masked to 0-255, so 0 becomes 255. flagZ marks a zero
						// result and flagN is set.
						case 5:
							regB = regB - 1 & 0xff;
							flagZ = regB == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 6:
							regB = code[codeIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates A left, moving the old bit 7 into both flagC and bit 0. For A >=
						// 128, A + A - 255 equals 2A - 256 + 1. For example, 0x81 becomes 0x03
						// with flagC 1. flagZ is always cleared here.
						case 7:
							flagZ = 0;
							if (regA < 128) {
								flagC = 0;
								regA += regA;
							} else {
								flagC = 1;
								regA += regA - 255;
							}
							flagN = 0;
							cycles++;
							break;
						case 8:
							{
								// Stores SP at the immediate address, low byte first. Both bytes
								// go straight into memory, bypassing the address checks that the
								// other stores use.
								int address = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								codeIndex += 2;
								pc += 2;
								memory[address] = (byte) (sp & 0xff);
								memory[address + 1] = (byte) (sp >>> 8);
								cycles += 5;
								break;
							}
						// Computes HL += BC. The carry out of L is added into H, and flagC reports
						// the carry out of H, while flagZ is unchanged. For example, HL 0x00FF
						// plus BC 0x0001 turns L into 256, which wraps to 0, and makes H 0 + 0 + 1
						// = 1, giving 0x0100 with flagC 0.
						case 9:
							regL += regC;
							if (regL >= 256) {
								regL -= 256;
								regH += regB + 1;
							} else {
								regH += regB;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 10:
							{
								// Loads through BC, DE, HL or an immediate address take
								// 0x4000-0x7FFF from rawData at bankOffset + address and every
								// other address from memory.
								int address = regC + (regB << 8);
								regA = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						// A 16-bit decrement of BC: when C is 0 it wraps to 255 and B borrows.
						// Only flagN changes.
						case 11:
							if (regC > 0) {
								regC--;
							} else {
								regC = 255;
								regB = regB - 1 & 0xff;
							}
							flagN = 1;
							cycles += 2;
							break;
						case 12:
							if (regC < 255) {
								regC++;
								flagZ = 0;
							} else {
								regC = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 13:
							regC = regC - 1 & 0xff;
							flagZ = regC == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 14:
							regC = code[codeIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates A right, moving the old bit 0 into both flagC and bit 7. For
						// example, 0x01 becomes 0x80 with flagC 1.
						case 15:
							flagZ = 0;
							if ((regA & 1) > 0) {
								flagC = 1;
								regA = (regA >>> 1) + 128;
							} else {
								flagC = 0;
								regA >>>= 1;
							}
							flagN = 0;
							cycles++;
							break;
						// Sets ime and halted, then steps pc and codeIndex back so this byte runs
						// again on every pass. cycles jumps to cycleLimit, or straight to 114
						// during vblank, so the loop reaches the next boundary at once. Interrupt
						// dispatch at that boundary moves pc and codeIndex past this byte.
						case 16:
							ime = 1;
							halted = 1;
							pc--;
							codeIndex--;
							if (vblank != 0) {
								cycles = 114;
								break;
							}
							cycles = cycleLimit;
							break;
						// The same immediate load as opcode 1, for E and then D.
						case 17:
							regE = code[codeIndex] & 0xff;
							regD = code[codeIndex + 1] & 0xff;
							codeIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						case 18:
							{
								// Stores A at the address in DE through the same checks as opcode
								// 2.
								int address = regE + (regD << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regA;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regA & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regA & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 19:
							if (regE < 255) {
								regE++;
							} else {
								regE = 0;
								regD = regD + 1 & 0xff;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 20:
							if (regD < 255) {
								regD++;
								flagZ = 0;
							} else {
								regD = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 21:
							regD = regD - 1 & 0xff;
							flagZ = regD == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 22:
							regD = code[codeIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates A left through carry: the old flagC enters bit 0 and the old bit
						// 7 leaves into flagC. For example, A 0x80 with flagC 1 becomes 0x01 with
						// flagC 1.
						case 23:
							flagZ = 0;
							if (regA >= 128) {
								regA = regA + regA - 256 + (flagC != 0 ? 1 : 0);
								flagC = 1;
							} else {
								regA = regA + regA + (flagC != 0 ? 1 : 0);
								flagC = 0;
							}
							flagN = 0;
							cycles++;
							break;
						case 24:
							{
								// A relative jump. codeIndex already points at the signed offset
								// byte, so adding offset + 1 both skips that byte and applies the
								// offset. For example, an offset of -2 gives -1, landing back on
								// the opcode, which makes a jump to itself. pc moves by the same
								// amount so the two stay in step.
								int offset = code[codeIndex] + 1;
								codeIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
						// Computes HL += DE with the same carry chain as opcode 9.
						case 25:
							regL += regE;
							if (regL >= 256) {
								regL -= 256;
								regH += regD + 1;
							} else {
								regH += regD;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 26:
							{
								int address = regE + (regD << 8);
								regA = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 27:
							if (regE > 0) {
								regE--;
							} else {
								regE = 255;
								regD = regD - 1 & 0xff;
							}
							flagN = 1;
							cycles += 2;
							break;
						case 28:
							if (regE < 255) {
								regE++;
								flagZ = 0;
							} else {
								regE = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 29:
							regE = regE - 1 & 0xff;
							flagZ = regE == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 30:
							regE = code[codeIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates A right through carry: the old flagC enters bit 7. Both branches
						// compute A the same way and differ only in the new flagC.
						case 31:
							flagZ = 0;
							if ((regA & 1) > 0) {
								regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
								flagC = 1;
							} else {
								regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
								flagC = 0;
							}
							flagN = 0;
							cycles++;
							break;
						// A relative jump taken when flagZ is 0, costing 3 cycles. Otherwise the
						// offset byte is skipped for 2 cycles.
						case 32:
							if (flagZ == 0) {
								int offset = code[codeIndex] + 1;
								codeIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							pc++;
							codeIndex++;
							break;
						case 33:
							regL = code[codeIndex] & 0xff;
							regH = code[codeIndex + 1] & 0xff;
							codeIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						case 34:
							{
								// Stores A at the address in HL through the usual checks, then
								// increments HL as a 16-bit pair, with L carrying into H.
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regA;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regA & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regA & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								if (regL < 255) {
									regL++;
								} else {
									regL = 0;
									regH = regH + 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						case 35:
							if (regL < 255) {
								regL++;
							} else {
								regL = 0;
								regH = regH + 1 & 0xff;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 36:
							if (regH < 255) {
								regH++;
								flagZ = 0;
							} else {
								regH = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 37:
							regH = regH - 1 & 0xff;
							flagZ = regH == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 38:
							regH = code[codeIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Decimal adjust of A, branching on flagN. After a subtraction, the low
						// digit is capped at 9 and the high part at 0x90, with flagC set when the
						// high part was above 0x90. After an addition, 6 is added when the low
						// digit exceeds 9, then 160 is subtracted, with flagC set, when A exceeds
						// 159. For example, 0x0F after an addition becomes 0x15, and 0xA3 becomes
						// 0x03 with flagC 1.
						case 39:
							if (flagN != 0) {
								int low = regA & 0xf;
								int high = regA & 0xf0;
								regA = low > 9 ? 9 : low;
								if (high > 144) {
									flagC = 1;
									regA += 144;
								} else {
									flagC = 0;
									regA += high;
								}
							} else {
								if ((regA & 0xf) > 9) {
									regA += 6;
								}
								if (regA > 159) {
									regA -= 160;
									flagC = 1;
								} else {
									flagC = 0;
								}
							}
							flagZ = regA == 0 ? 1 : 0;
							cycles++;
							break;
						case 40:
							if (flagZ != 0) {
								int offset = code[codeIndex] + 1;
								codeIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							codeIndex++;
							pc++;
							break;
						// Computes HL += HL, doubling the pair, with L's carry added into H.
						case 41:
							regL += regL;
							if (regL >= 256) {
								regL -= 256;
								regH += regH + 1;
							} else {
								regH += regH;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 42:
							{
								// Loads A from the address in HL with the banked read rule, then
								// increments HL.
								int address = regL + (regH << 8);
								regA = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								if (regL < 255) {
									regL++;
								} else {
									regL = 0;
									regH = regH + 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						case 43:
							if (regL > 0) {
								regL--;
							} else {
								regL = 255;
								regH = regH - 1 & 0xff;
							}
							flagN = 1;
							cycles += 2;
							break;
						case 44:
							if (regL < 255) {
								regL++;
								flagZ = 0;
							} else {
								regL = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 45:
							regL = regL - 1 & 0xff;
							flagZ = regL == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 46:
							regL = code[codeIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Complements A; flagZ and flagC keep their values.
						case 47:
							regA ^= 0xff;
							flagN = 1;
							cycles++;
							break;
						case 48:
							if (flagC == 0) {
								int offset = code[codeIndex] + 1;
								codeIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							pc++;
							codeIndex++;
							break;
						case 49:
							// Loads SP from the immediate operand, low byte first.
							sp = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
							codeIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						case 50:
							{
								// Stores A at the address in HL through the usual checks, then
								// decrements HL, with L borrowing from H.
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regA;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regA & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regA & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								if (regL > 0) {
									regL--;
								} else {
									regL = 255;
									regH = regH - 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						// Increments SP and costs 2 cycles. Opcode 59 decrements it the same way.
						case 51:
							sp++;
							flagN = 0;
							cycles += 2;
							break;
						case 52:
							{
								// Increments the byte at HL. The old value is read from memory
								// even for 0x4000-0x7FFF, the byte cast wraps 255 to 0, and flagZ
								// follows the wrapped value. The result goes through the usual
								// store checks, so at 0x2000-0x7FFF it changes bank state instead
								// of memory.
								int address = regL + (regH << 8);
								byte value = (byte) (memory[address] + 1);
								flagZ = value == 0 ? 1 : 0;
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = value;
								} else if (address >= 0x8000 && address < 0x9800) {
									if (memory[address] != value) {
										memory[address] = value;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = value | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((value & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												// value is masked to 0-255 before the shift, so a
												// byte of 0x80 or more gives a source of 0x8000 or
												// higher rather than a negative address.
												int source = (value & 0xff) << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = value;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = value & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (value & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((value & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								flagN = 0;
								cycles += 3;
								break;
							}
						case 53:
							{
								// Decrements the byte at HL, following the same pattern as opcode
								// 52 but with flagN set.
								int address = regL + (regH << 8);
								byte value = (byte) (memory[address] - 1);
								flagZ = value == 0 ? 1 : 0;
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = value;
								} else if (address >= 0x8000 && address < 0x9800) {
									if (memory[address] != value) {
										memory[address] = value;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = value | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((value & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = (value & 0xff) << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = value;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = value & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (value & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((value & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								flagN = 1;
								cycles += 3;
								break;
							}
						case 54:
							{
								int address = regL + (regH << 8);
								// The immediate byte is stored at HL through the usual checks, and
								// pc and codeIndex step past it.
								byte value = code[codeIndex++];
								pc++;
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = value;
								} else if (address >= 0x8000 && address < 0x9800) {
									if (memory[address] != value) {
										memory[address] = value;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = value | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((value & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = (value & 0xff) << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = value;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = value & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (value & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((value & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 3;
								break;
							}
						// Sets flagC and clears flagN; flagZ is kept.
						case 55:
							flagC = 1;
							flagN = 0;
							cycles++;
							break;
						case 56:
							if (flagC != 0) {
								int offset = code[codeIndex] + 1;
								codeIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							codeIndex++;
							pc++;
							break;
						// Computes HL += SP, adding SP's low byte to L and its high byte to H with
						// the same carry chain as opcode 9.
						case 57:
							regL += sp & 0xff;
							if (regL >= 256) {
								regL -= 256;
								regH += (sp >>> 8) + 1;
							} else {
								regH += sp >>> 8;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 58:
							{
								// Loads A from the address in HL with the banked read rule, then
								// decrements HL.
								int address = regL + (regH << 8);
								regA = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								if (regL > 0) {
									regL--;
								} else {
									regL = 255;
									regH = regH - 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						case 59:
							sp--;
							flagN = 1;
							cycles += 2;
							break;
						case 60:
							if (regA < 255) {
								regA++;
								flagZ = 0;
							} else {
								regA = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 61:
							regA = regA - 1 & 0xff;
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 62:
							regA = code[codeIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Inverts flagC.
						case 63:
							flagC = flagC == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						// Copying a register to itself changes nothing and only costs a cycle.
						// Opcodes 73, 82, 91, 100, 109 and 127 behave the same way.
						case 64:
							cycles++;
							break;
						// Opcodes 65-127 copy one register into another. The low three bits pick
						// the source in the order B, C, D, E, H, L, (HL), A.
						case 65:
							regB = regC;
							cycles++;
							break;
						case 66:
							regB = regD;
							cycles++;
							break;
						case 67:
							regB = regE;
							cycles++;
							break;
						case 68:
							regB = regH;
							cycles++;
							break;
						case 69:
							regB = regL;
							cycles++;
							break;
						case 70:
							{
								// Loads B from the address in HL with the banked read rule,
								// costing 2 cycles.
								int address = regL + (regH << 8);
								regB = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 71:
							regB = regA;
							cycles++;
							break;
						case 72:
							regC = regB;
							cycles++;
							break;
						case 73:
							cycles++;
							break;
						case 74:
							regC = regD;
							cycles++;
							break;
						case 75:
							regC = regE;
							cycles++;
							break;
						case 76:
							regC = regH;
							cycles++;
							break;
						case 77:
							regC = regL;
							cycles++;
							break;
						case 78:
							{
								int address = regL + (regH << 8);
								regC = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 79:
							regC = regA;
							cycles++;
							break;
						case 80:
							regD = regB;
							cycles++;
							break;
						case 81:
							regD = regC;
							cycles++;
							break;
						case 82:
							cycles++;
							break;
						case 83:
							regD = regE;
							cycles++;
							break;
						case 84:
							regD = regH;
							cycles++;
							break;
						case 85:
							regD = regL;
							cycles++;
							break;
						case 86:
							{
								int address = regL + (regH << 8);
								regD = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 87:
							regD = regA;
							cycles++;
							break;
						case 88:
							regE = regB;
							cycles++;
							break;
						case 89:
							regE = regC;
							cycles++;
							break;
						case 90:
							regE = regD;
							cycles++;
							break;
						case 91:
							cycles++;
							break;
						case 92:
							regE = regH;
							cycles++;
							break;
						case 93:
							regE = regL;
							cycles++;
							break;
						case 94:
							{
								int address = regL + (regH << 8);
								regE = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 95:
							regE = regA;
							cycles++;
							break;
						case 96:
							regH = regB;
							cycles++;
							break;
						case 97:
							regH = regC;
							cycles++;
							break;
						case 98:
							regH = regD;
							cycles++;
							break;
						case 99:
							regH = regE;
							cycles++;
							break;
						case 100:
							cycles++;
							break;
						case 101:
							regH = regL;
							cycles++;
							break;
						case 102:
							{
								int address = regL + (regH << 8);
								regH = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 103:
							regH = regA;
							cycles++;
							break;
						case 104:
							regL = regB;
							cycles++;
							break;
						case 105:
							regL = regC;
							cycles++;
							break;
						case 106:
							regL = regD;
							cycles++;
							break;
						case 107:
							regL = regE;
							cycles++;
							break;
						case 108:
							regL = regH;
							cycles++;
							break;
						case 109:
							cycles++;
							break;
						case 110:
							{
								int address = regL + (regH << 8);
								regL = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 111:
							regL = regA;
							cycles++;
							break;
						case 112:
							{
								// Opcodes 112-117 and 119 store B, C, D, E, H, L or A at the
								// address in HL through the usual checks. The stored register also
								// drives the 0xFF00 and 0xFF46 handling.
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regB;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regB) {
										memory[address] = (byte) regB;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regB | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regB & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regB << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regB;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regB & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regB & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regB & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 113:
							{
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regC;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regC) {
										memory[address] = (byte) regC;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regC | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regC & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regC << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regC;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regC & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regC & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regC & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 114:
							{
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regD;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regD) {
										memory[address] = (byte) regD;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regD | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regD & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regD << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regD;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regD & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regD & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regD & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 115:
							{
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regE;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regE) {
										memory[address] = (byte) regE;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regE | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regE & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regE << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regE;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regE & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regE & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regE & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 116:
							{
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regH;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regH) {
										memory[address] = (byte) regH;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regH | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regH & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regH << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regH;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regH & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regH & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regH & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 117:
							{
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regL;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regL) {
										memory[address] = (byte) regL;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regL | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regL & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regL << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regL;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regL & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regL & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regL & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						// Steps pc and codeIndex back onto this byte, so the loop keeps running it
						// until interrupt dispatch at a line boundary moves them forward and
						// clears halted. While halted is set, the timer and the divider do not
						// advance.
						case 118:
							ime = 1;
							halted = 1;
							pc--;
							codeIndex--;
							if (vblank != 0) {
								cycles = 114;
								break;
							}
							cycles = cycleLimit;
							break;
						case 119:
							{
								int address = regL + (regH << 8);
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regA;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regA & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regA & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 120:
							regA = regB;
							cycles++;
							break;
						case 121:
							regA = regC;
							cycles++;
							break;
						case 122:
							regA = regD;
							cycles++;
							break;
						case 123:
							regA = regE;
							cycles++;
							break;
						case 124:
							regA = regH;
							cycles++;
							break;
						case 125:
							regA = regL;
							cycles++;
							break;
						case 126:
							{
								// Loads A from the address in HL with the banked read rule.
								int address = regL + (regH << 8);
								regA = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 127:
							cycles++;
							break;
						default:
							break;
					}
				} else {
					// opcodes 0x80-0xFF arrive as negative bytes
					execute: switch (opcode) {
						// Adds B to A. A sum of 256 or more wraps and sets flagC, flagZ follows
						// the result and flagN is cleared. For example, A 0xF0 plus B 0x20 is
						// 0x110, giving A 0x10, flagC 1 and flagZ 0. Cases -127 to -121 do the
						// same with C, D, E, H, L, (HL) and A.
						case -128:
							regA += regB;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -127:
							regA += regC;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -126:
							regA += regD;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -125:
							regA += regE;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -124:
							regA += regH;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -123:
							regA += regL;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -122:
							{
								// Adds the byte at HL, read with the banked rule, costing 2
								// cycles.
								int address = regL + (regH << 8);
								regA += (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								if (regA >= 256) {
									flagC = 1;
									regA -= 256;
								} else {
									flagC = 0;
								}
								flagZ = regA == 0 ? 1 : 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -121:
							regA += regA;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						// Add with carry: the old flagC is added in before the overflow test. For
						// example, A 0xFF plus B 0x00 plus a carry of 1 gives 0x00 with flagC 1
						// and flagZ 1. Cases -119 to -113 use the other sources.
						case -120:
							regA += regB + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -119:
							regA += regC + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -118:
							regA += regD + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -117:
							regA += regE + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -116:
							regA += regH + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -115:
							regA += regL + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -114:
							{
								int address = regL + (regH << 8);
								regA += ((address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff)
										+ (flagC != 0 ? 1 : 0);
								if (regA >= 256) {
									flagC = 1;
									regA -= 256;
								} else {
									flagC = 0;
								}
								flagZ = regA == 0 ? 1 : 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -113:
							regA += regA + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						// Subtracts B from A. A negative result wraps by 256 and sets flagC, and
						// flagZ is then 0 because a wrapped result cannot be zero. For example,
						// 0x10 - 0x20 = -16 gives 0xF0 with flagC 1.
						case -112:
							regA -= regB;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -111:
							regA -= regC;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -110:
							regA -= regD;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -109:
							regA -= regE;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -108:
							regA -= regH;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -107:
							regA -= regL;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -106:
							{
								int address = regL + (regH << 8);
								regA -= (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								if (regA < 0) {
									flagC = 1;
									flagZ = 0;
									regA += 256;
								} else {
									flagC = 0;
									flagZ = regA == 0 ? 1 : 0;
								}
								flagN = 1;
								cycles += 2;
								break;
							}
						// A minus itself is always zero, so the result and the flags are set
						// directly.
						case -105:
							regA = 0;
							flagC = 0;
							flagZ = 1;
							flagN = 1;
							cycles++;
							break;
						// Subtract with borrow: B plus the old carry is taken from A. For example,
						// A 0x00, B 0x00 and flagC 1 give 0xFF with flagC 1.
						case -104:
							regA -= regB + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -103:
							regA -= regC + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -102:
							regA -= regD + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -101:
							regA -= regE + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -100:
							regA -= regH + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -99:
							regA -= regL + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -98:
							{
								int address = regL + (regH << 8);
								regA -= ((address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff)
										+ (flagC != 0 ? 1 : 0);
								if (regA < 0) {
									flagC = 1;
									regA += 256;
								} else {
									flagC = 0;
								}
								flagZ = regA == 0 ? 1 : 0;
								flagN = 1;
								cycles += 2;
								break;
							}
						// A minus A minus the carry is 0xFF when flagC was set and 0 otherwise.
						// flagC keeps its value because this case does not assign it.
						case -97:
							if (flagC != 0) {
								regA = 255;
								flagZ = 0;
							} else {
								regA = 0;
								flagZ = 1;
							}
							flagN = 1;
							cycles++;
							break;
						// ANDs B into A, clearing flagC and flagN. Cases through -89 do the same
						// with C, D, E, H, L, (HL) and A; AND with A leaves A unchanged and only
						// sets the flags.
						case -96:
							regA &= regB;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -95:
							regA &= regC;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -94:
							regA &= regD;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -93:
							regA &= regE;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -92:
							regA &= regH;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -91:
							regA &= regL;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -90:
							{
								int address = regL + (regH << 8);
								regA &= (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								flagZ = regA == 0 ? 1 : 0;
								flagC = 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -89:
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						// XORs B into A, clearing flagC and flagN. Case -81, XOR with A, always
						// yields 0, so its result is set directly.
						case -88:
							regA ^= regB;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -87:
							regA ^= regC;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -86:
							regA ^= regD;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -85:
							regA ^= regE;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -84:
							regA ^= regH;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -83:
							regA ^= regL;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -82:
							{
								int address = regL + (regH << 8);
								regA ^= (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								flagZ = regA == 0 ? 1 : 0;
								flagC = 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -81:
							regA = 0;
							flagZ = 1;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						// ORs B into A; the cases through -73 do the same with the other sources,
						// and OR with A only sets the flags.
						case -80:
							regA |= regB;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -79:
							regA |= regC;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -78:
							regA |= regD;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -77:
							regA |= regE;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -76:
							regA |= regH;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -75:
							regA |= regL;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -74:
							{
								int address = regL + (regH << 8);
								regA |= (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								flagZ = regA == 0 ? 1 : 0;
								flagC = 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -73:
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						// Compare: the flags are set as for subtracting B from A, but A keeps its
						// value. flagZ means equal and flagC means A is smaller as an unsigned
						// value. For example, A 0x10 and B 0x20 give flagZ 0 and flagC 1.
						case -72:
							flagZ = regA == regB ? 1 : 0;
							flagC = regA < regB ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -71:
							flagZ = regA == regC ? 1 : 0;
							flagC = regA < regC ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -70:
							flagZ = regA == regD ? 1 : 0;
							flagC = regA < regD ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -69:
							flagZ = regA == regE ? 1 : 0;
							flagC = regA < regE ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -68:
							flagZ = regA == regH ? 1 : 0;
							flagC = regA < regH ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -67:
							flagZ = regA == regL ? 1 : 0;
							flagC = regA < regL ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -66:
							{
								int address = regL + (regH << 8);
								int value = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								flagZ = regA == value ? 1 : 0;
								flagC = regA < value ? 1 : 0;
								flagN = 1;
								cycles += 2;
								break;
							}
						// A compared with itself is always equal, so the flags are set directly.
						case -65:
							flagZ = 1;
							flagC = 0;
							flagN = 1;
							cycles++;
							break;
						// Returns when flagZ is 0. Java evaluates the left sp++ first, so the low
						// byte is popped before the high byte. The code array and codeIndex are
						// then chosen by the same banked rule as jumps.
						case -64:
							if (flagZ == 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						// Pops into C and then B, reading each byte with the banked rule at sp.
						case -63:
							regC = (sp >= 0x4000 && sp < 0x8000 ? rawData[bankOffset + sp++] : memory[sp++]) & 0xff;
							regB = (sp >= 0x4000 && sp < 0x8000 ? rawData[bankOffset + sp++] : memory[sp++]) & 0xff;
							cycles += 3;
							break;
						// An absolute jump taken when flagZ is 0. The target is read before
						// codeIndex changes, and a target in 0x4000-0x7FFF runs from rawData at
						// bankOffset + target. When the jump is not taken, the two address bytes
						// are skipped.
						case -62:
							if (flagZ == 0) {
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							codeIndex += 2;
							cycles += 3;
							break;
						// An unconditional absolute jump, 4 cycles.
						case -61:
							pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
							if (pc >= 0x4000 && pc < 0x8000) {
								code = rawData;
								codeIndex = pc + bankOffset;
							} else {
								code = memory;
								codeIndex = pc;
							}
							cycles += 4;
							break;
						// A conditional call. pc is first moved past the two address bytes, so
						// that value is the return address pushed; for example, a call at 0x0200
						// pushes 0x0203. SP is masked to 16 bits, and the low byte goes to sp and
						// the high byte to sp + 1.
						case -60:
							pc += 2;
							if (flagZ == 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							codeIndex += 2;
							break;
						// Pushes BC with C at the lower address and B above it, the layout the
						// pops expect.
						case -59:
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) regC;
							memory[sp + 1] = (byte) regB;
							cycles += 4;
							break;
						// Adds the immediate byte to A with the usual carry and flag handling.
						case -58:
							regA += code[codeIndex++] & 0xff;
							pc++;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles += 2;
							break;
						// Restart to address 0. It pushes pc, already past this one-byte opcode,
						// high byte first with pre-decrement, which leaves the same layout as a
						// call, then runs from memory at 0. Cases -49, -41, -33, -25, -17, -9 and
						// -1 do the same for 8, 16, 24, 32, 40, 48 and 56.
						case -57:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 0;
							code = memory;
							codeIndex = 0;
							cycles += 4;
							break;
						case -56:
							if (flagZ != 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						// An unconditional return, 4 cycles.
						case -55:
							pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (pc >= 0x4000 && pc < 0x8000) {
								code = rawData;
								codeIndex = pc + bankOffset;
							} else {
								code = memory;
								codeIndex = pc;
							}
							cycles += 4;
							break;
						case -54:
							if (flagZ != 0) {
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							codeIndex += 2;
							cycles += 3;
							break;
						case -53:
							{
								// prefixed bit operations: RES/SET, then rotates/shifts, then BIT
								cycles += 3;
								// The second byte is read as a signed byte, so 0x80-0xFF are
								// negative. 0x80-0xBF (below -64) clear a bit, 0xC0-0xFF set one,
								// 0x00-0x3F select a rotate or shift, and 0x40-0x7F test a bit.
								// The low three bits name the target in the order B, C, D, E, H,
								// L, (HL), A. The base cost is 3, and the (HL) forms add more.
								pc++;
								byte operand = code[codeIndex++];
								if (operand < 0) {
									if (operand < -64) {
										// The bit number is operand >>> 3 minus 16, with the shift
										// count taken mod 32. For example, 0x88 is the int
										// 0xFFFFFF88; >>> 3 gives 0x1FFFFFF1, and minus 16 gives a
										// count whose low five bits are 00001. That selects bit 1
										// and clearMask 0xFD.
										int clearMask = 255 - (1 << (operand >>> 3) - 16);
										switch (operand & 7) {
											case 0:
												regB &= clearMask;
												break execute;
											case 1:
												regC &= clearMask;
												break execute;
											case 2:
												regD &= clearMask;
												break execute;
											case 3:
												regE &= clearMask;
												break execute;
											case 4:
												regH &= clearMask;
												break execute;
											case 5:
												regL &= clearMask;
												break execute;
											case 6:
												// A bit change on (HL) writes memory directly,
												// without the store checks, and costs 2 more cycles.
												memory[regL + (regH << 8)] &= clearMask;
												cycles += 2;
												break execute;
											case 7:
												regA &= clearMask;
												break execute;
											default:
												break execute;
										}
									}
									// In the set group the bit number is (operand >>> 3) & 7. For
									// example, 0xC8 gives 0x1FFFFFF9 & 7 = 1, so bit 1 is set.
									int setMask = 1 << (operand >>> 3 & 7);
									switch (operand & 7) {
										case 0:
											regB |= setMask;
											break execute;
										case 1:
											regC |= setMask;
											break execute;
										case 2:
											regD |= setMask;
											break execute;
										case 3:
											regE |= setMask;
											break execute;
										case 4:
											regH |= setMask;
											break execute;
										case 5:
											regL |= setMask;
											break execute;
										case 6:
											memory[regL + (regH << 8)] |= setMask;
											cycles += 2;
											break execute;
										case 7:
											regA |= setMask;
											break execute;
										default:
											break execute;
									}
								}
								// The rotate and shift group has one case per operand 0-63, in
								// eight blocks of eight: rotate left, rotate right, rotate left
								// through carry, rotate right through carry, shift left,
								// arithmetic shift right, swap nibbles and logical shift right.
								// Unlike the one-byte rotates of A, these set flagZ from the
								// result.
								flagN = 0;
								if (operand < 64) {
									switch (operand) {
										// Rotate left: for values above 127, the doubled value
										// minus 255 drops bit 8 and brings it back in at bit 0.
										// For example, B 0x80 becomes 0x01 with flagC 1; such a
										// result can never be 0, so flagZ is 0.
										case 0:
											if (regB < 128) {
												regB += regB;
												flagC = 0;
												flagZ = regB == 0 ? 1 : 0;
												break execute;
											}
											regB += regB - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 1:
											if (regC < 128) {
												regC += regC;
												flagC = 0;
												flagZ = regC == 0 ? 1 : 0;
												break execute;
											}
											regC += regC - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 2:
											if (regD < 128) {
												regD += regD;
												flagC = 0;
												flagZ = regD == 0 ? 1 : 0;
												break execute;
											}
											regD += regD - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 3:
											if (regE < 128) {
												regE += regE;
												flagC = 0;
												flagZ = regE == 0 ? 1 : 0;
												break execute;
											}
											regE += regE - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 4:
											if (regH < 128) {
												regH += regH;
												flagC = 0;
												flagZ = regH == 0 ? 1 : 0;
												break execute;
											}
											regH += regH - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 5:
											if (regL < 128) {
												regL += regL;
												flagC = 0;
												flagZ = regL == 0 ? 1 : 0;
												break execute;
											}
											regL += regL - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 6:
											{
												// The (HL) form reads the byte from memory, doubles
												// it and adds the old sign bit back at bit 0, then
												// stores it through the usual checks for 2 more
												// cycles. For example, 0x80 gives -128 + -127 =
												// -255, which the cast turns into 0x01.
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												byte value;
												if (oldValue < 0) {
													value = (byte) (oldValue + (oldValue + 1));
													flagC = 1;
													flagZ = 0;
												} else {
													value = (byte) (oldValue + oldValue);
													flagC = 0;
													flagZ = value == 0 ? 1 : 0;
												}
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 7:
											if (regA < 128) {
												regA += regA;
												flagC = 0;
												flagZ = regA == 0 ? 1 : 0;
												break execute;
											}
											regA += regA - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										// Rotate right: the old bit 0 goes into both flagC and bit
										// 7, so a set bit 0 always gives a nonzero result.
										case 8:
											if ((regB & 1) > 0) {
												regB = (regB >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regB >>>= 1;
											flagC = 0;
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 9:
											if ((regC & 1) > 0) {
												regC = (regC >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regC >>>= 1;
											flagC = 0;
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 10:
											if ((regD & 1) > 0) {
												regD = (regD >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regD >>>= 1;
											flagC = 0;
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 11:
											if ((regE & 1) > 0) {
												regE = (regE >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regE >>>= 1;
											flagC = 0;
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 12:
											if ((regH & 1) > 0) {
												regH = (regH >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regH >>>= 1;
											flagC = 0;
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 13:
											if ((regL & 1) > 0) {
												regL = (regL >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regL >>>= 1;
											flagC = 0;
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 14:
											{
												// The inner cast keeps the shifted byte below 128,
												// so adding 128 sets bit 7 cleanly before the outer
												// cast.
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												byte value;
												if ((oldValue & 1) > 0) {
													value = (byte) ((byte) ((oldValue & 0xff) >>> 1) + 128);
													flagC = 1;
													flagZ = 0;
												} else {
													value = (byte) ((oldValue & 0xff) >>> 1);
													flagC = 0;
													flagZ = value == 0 ? 1 : 0;
												}
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 15:
											if ((regA & 1) > 0) {
												regA = (regA >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regA >>>= 1;
											flagC = 0;
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Rotate left through carry for B. The result is 0 only
										// when B was 0x80 with flagC 0, or B was 0 with flagC 0,
										// and flagZ is then 1.
										case 16:
											if (regB >= 128) {
												regB += regB - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regB += regB + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 17:
											if (regC >= 128) {
												regC += regC - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regC += regC + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 18:
											if (regD >= 128) {
												regD += regD - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regD += regD + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 19:
											if (regE >= 128) {
												regE += regE - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regE += regE + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 20:
											if (regH >= 128) {
												regH += regH - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regH += regH + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 21:
											if (regL >= 128) {
												regL += regL - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regL += regL + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 22:
											{
												// The byte sum wraps in the cast. Both branches
												// compute the same value and differ only in the new
												// flagC, which is the old sign bit.
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												byte value;
												if (oldValue < 0) {
													value = (byte) (oldValue + (oldValue + (flagC != 0 ? 1 : 0)));
													flagC = 1;
												} else {
													value = (byte) (oldValue + (oldValue + (flagC != 0 ? 1 : 0)));
													flagC = 0;
												}
												flagZ = value == 0 ? 1 : 0;
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 23:
											if (regA >= 128) {
												regA += regA - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regA += regA + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Rotate right through carry: the old flagC enters bit 7
										// and the old bit 0 becomes the new flagC.
										case 24:
											if ((regB & 1) > 0) {
												regB = (regB >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regB = (regB >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 25:
											if ((regC & 1) > 0) {
												regC = (regC >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regC = (regC >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 26:
											if ((regD & 1) > 0) {
												regD = (regD >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regD = (regD >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 27:
											if ((regE & 1) > 0) {
												regE = (regE >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regE = (regE >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 28:
											if ((regH & 1) > 0) {
												regH = (regH >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regH = (regH >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 29:
											if ((regL & 1) > 0) {
												regL = (regL >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regL = (regL >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 30:
											{
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												byte value;
												if ((oldValue & 1) > 0) {
													value = (byte) (((oldValue & 0xff) >>> 1) + (flagC != 0 ? 128 : 0));
													flagC = 1;
												} else {
													value = (byte) (((oldValue & 0xff) >>> 1) + (flagC != 0 ? 128 : 0));
													flagC = 0;
												}
												flagZ = value == 0 ? 1 : 0;
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 31:
											if ((regA & 1) > 0) {
												regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Shift left: bit 7 goes to flagC and bit 0 becomes 0.
										case 32:
											if (regB >= 128) {
												regB += regB - 256;
												flagC = 1;
											} else {
												regB += regB;
												flagC = 0;
											}
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 33:
											if (regC >= 128) {
												regC += regC - 256;
												flagC = 1;
											} else {
												regC += regC;
												flagC = 0;
											}
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 34:
											if (regD >= 128) {
												regD += regD - 256;
												flagC = 1;
											} else {
												regD += regD;
												flagC = 0;
											}
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 35:
											if (regE >= 128) {
												regE += regE - 256;
												flagC = 1;
											} else {
												regE += regE;
												flagC = 0;
											}
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 36:
											if (regH >= 128) {
												regH += regH - 256;
												flagC = 1;
											} else {
												regH += regH;
												flagC = 0;
											}
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 37:
											if (regL >= 128) {
												regL += regL - 256;
												flagC = 1;
											} else {
												regL += regL;
												flagC = 0;
											}
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 38:
											{
												// flagC comes from the sign of the old byte, and the
												// doubling cast drops bit 8.
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												flagC = oldValue < 0 ? 1 : 0;
												byte value = (byte) (oldValue + oldValue);
												flagZ = value == 0 ? 1 : 0;
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 39:
											if (regA >= 128) {
												regA += regA - 256;
												flagC = 1;
											} else {
												regA += regA;
												flagC = 0;
											}
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Arithmetic shift right: bit 7 is kept and bit 0 goes to
										// flagC. For example, 0x81 gives 0xC0 with flagC 1.
										case 40:
											flagC = (regB & 1) > 0 ? 1 : 0;
											regB = (regB & 0x80) + (regB >>> 1);
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 41:
											flagC = (regC & 1) > 0 ? 1 : 0;
											regC = (regC & 0x80) + (regC >>> 1);
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 42:
											flagC = (regD & 1) > 0 ? 1 : 0;
											regD = (regD & 0x80) + (regD >>> 1);
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 43:
											flagC = (regE & 1) > 0 ? 1 : 0;
											regE = (regE & 0x80) + (regE >>> 1);
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 44:
											flagC = (regH & 1) > 0 ? 1 : 0;
											regH = (regH & 0x80) + (regH >>> 1);
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 45:
											flagC = (regL & 1) > 0 ? 1 : 0;
											regL = (regL & 0x80) + (regL >>> 1);
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 46:
											{
												// The byte is sign-extended before >>> 1, so the
												// bits above the sign stay set and the cast back
												// keeps bit 7, as in the register forms. For
												// example, 0x81 gives 0xC0.
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												flagC = (oldValue & 1) > 0 ? 1 : 0;
												byte value = (byte) (oldValue >>> 1);
												flagZ = value == 0 ? 1 : 0;
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 47:
											flagC = (regA & 1) > 0 ? 1 : 0;
											regA = (regA & 0x80) + (regA >>> 1);
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Swaps the nibbles and clears flagC. For example, 0x12
										// becomes 0x21.
										case 48:
											regB = (regB >>> 4) + ((regB & 0xf) << 4);
											flagC = 0;
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 49:
											regC = (regC >>> 4) + ((regC & 0xf) << 4);
											flagC = 0;
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 50:
											regD = (regD >>> 4) + ((regD & 0xf) << 4);
											flagC = 0;
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 51:
											regE = (regE >>> 4) + ((regE & 0xf) << 4);
											flagC = 0;
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 52:
											regH = (regH >>> 4) + ((regH & 0xf) << 4);
											flagC = 0;
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 53:
											regL = (regL >>> 4) + ((regL & 0xf) << 4);
											flagC = 0;
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 54:
											{
												// The nibble swap of the byte at HL, stored through
												// the usual checks for 2 more cycles.
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												byte value = (byte) (((oldValue & 0xf0) >>> 4) + ((oldValue & 0xf) << 4));
												flagC = 0;
												flagZ = value == 0 ? 1 : 0;
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 55:
											regA = (regA >>> 4) + ((regA & 0xf) << 4);
											flagC = 0;
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Logical shift right: bit 0 goes to flagC and 0 enters
										// bit 7.
										case 56:
											flagC = (regB & 1) > 0 ? 1 : 0;
											regB >>>= 1;
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 57:
											flagC = (regC & 1) > 0 ? 1 : 0;
											regC >>>= 1;
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 58:
											flagC = (regD & 1) > 0 ? 1 : 0;
											regD >>>= 1;
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 59:
											flagC = (regE & 1) > 0 ? 1 : 0;
											regE >>>= 1;
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 60:
											flagC = (regH & 1) > 0 ? 1 : 0;
											regH >>>= 1;
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 61:
											flagC = (regL & 1) > 0 ? 1 : 0;
											regL >>>= 1;
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 62:
											{
												// The byte is masked to 0-255 before the shift so
												// that 0 enters bit 7, unlike the arithmetic form.
												int address = regL + (regH << 8);
												byte oldValue = memory[address];
												flagC = (oldValue & 1) > 0 ? 1 : 0;
												byte value = (byte) ((oldValue & 0xff) >>> 1);
												flagZ = value == 0 ? 1 : 0;
												if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
													memory[address] = value;
												} else if (address >= 0x8000 && address < 0x9800) {
													if (memory[address] != value) {
														memory[address] = value;
														dirtyTiles[address - 0x8000 >>> 4] = true;
													}
												} else if (address >= 0xFF00) {
													switch (address) {
														case 0xFF00:
															{
																int select = value | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= buttonKeys;
																}
																memory[0xFF00] = (byte) (keys ^ select);
																break;
															}
														case 0xFF02:
															if ((value & 1) > 0) {
																memory[0xFF0F] |= 8;
																memory[0xFF01] = -1;
																break;
															}
															memory[0xFF01] = 0;
															break;
														case 0xFF04:
														case 0xFF44:
															memory[address] = 0;
															break;
														case 0xFF46:
															{
																int source = (value & 0xff) << 8;
																if (source >= 0x4000 && source < 0x8000) {
																	System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
																	break;
																}
																System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
																break;
															}
														default:
															memory[address] = value;
															break;
													}
												} else if (address >= 0x2000 && address < 0x8000) {
													if (address < 0x4000) {
														romBank = value & 0x1f;
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													} else if (address >= 0x6000) {
														romBankingMode = (value & 1) == 0 ? 1 : 0;
													} else if (romBankingMode != 0) {
														romBank = (romBank & 0x1f) + ((value & 3) << 5);
														if (bankCount > romBank) {
															bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 63:
											flagC = (regA & 1) > 0 ? 1 : 0;
											regA >>>= 1;
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										default:
											break execute;
									}
								}
								// The bit test group covers operands 0x40-0x7F, and the bit number
								// is operand >>> 3 minus 8; for example, 0x48 tests bit 1. flagZ
								// is set when the bit is 0, and flagC is kept. A plain break here
								// leaves the labelled execute switch, because the inner switches
								// have already closed.
								int bit = 1 << (operand >>> 3) - 8;
								int target = operand & 7;
								if (target < 4) {
									if (target < 2) {
										if (target == 0) {
											flagZ = (regB & bit) == 0 ? 1 : 0;
											break;
										}
										flagZ = (regC & bit) == 0 ? 1 : 0;
										break;
									}
									if (target == 2) {
										flagZ = (regD & bit) == 0 ? 1 : 0;
										break;
									}
									flagZ = (regE & bit) == 0 ? 1 : 0;
									break;
								}
								if (target < 6) {
									if (target == 4) {
										flagZ = (regH & bit) == 0 ? 1 : 0;
										break;
									}
									flagZ = (regL & bit) == 0 ? 1 : 0;
									break;
								}
								// The (HL) test reads the byte with the banked rule and costs one
								// more cycle.
								if (target == 6) {
									int address = regL + (regH << 8);
									flagZ = ((address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & bit) == 0 ? 1
											: 0;
									cycles++;
									break;
								}
								flagZ = (regA & bit) == 0 ? 1 : 0;
								break;
							}
						// A call taken when flagZ is 1, with the same push order as the other
						// calls. When it is not taken, the two address bytes are skipped.
						case -52:
							pc += 2;
							if (flagZ != 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							codeIndex += 2;
							break;
						// An unconditional call, with the same return address and push layout as
						// the conditional calls, costing 6 cycles.
						case -51:
							pc += 2;
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) (pc & 0xff);
							memory[sp + 1] = (byte) (pc >>> 8);
							pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
							if (pc >= 0x4000 && pc < 0x8000) {
								code = rawData;
								codeIndex = pc + bankOffset;
							} else {
								code = memory;
								codeIndex = pc;
							}
							cycles += 6;
							break;
						// Adds the immediate byte plus the old carry to A.
						case -50:
							regA += (code[codeIndex++] & 0xff) + (flagC != 0 ? 1 : 0);
							pc++;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles += 2;
							break;
						case -49:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 8;
							code = memory;
							codeIndex = 8;
							cycles += 4;
							break;
						// Returns when flagC is 0.
						case -48:
							if (flagC == 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						// Pops into E and then D, reading with the banked rule at sp.
						case -47:
							regE = (sp >= 0x4000 && sp < 0x8000 ? rawData[bankOffset + sp++] : memory[sp++]) & 0xff;
							regD = (sp >= 0x4000 && sp < 0x8000 ? rawData[bankOffset + sp++] : memory[sp++]) & 0xff;
							cycles += 3;
							break;
						// An absolute jump taken when flagC is 0.
						case -46:
							if (flagC == 0) {
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							codeIndex += 2;
							cycles += 3;
							break;
						// A call taken when flagC is 0.
						case -44:
							pc += 2;
							if (flagC == 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							codeIndex += 2;
							break;
						case -43:
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) regE;
							memory[sp + 1] = (byte) regD;
							cycles += 4;
							break;
						// Subtracts the immediate byte, with the same borrow handling as
						// subtracting a register.
						case -42:
							regA -= code[codeIndex++] & 0xff;
							pc++;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles += 2;
							break;
						case -41:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 16;
							code = memory;
							codeIndex = 16;
							cycles += 4;
							break;
						case -40:
							if (flagC != 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						// A return that also sets ime, so pending interrupts are taken again from
						// the next line boundary.
						case -39:
							pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (pc >= 0x4000 && pc < 0x8000) {
								code = rawData;
								codeIndex = pc + bankOffset;
							} else {
								code = memory;
								codeIndex = pc;
							}
							ime = 1;
							cycles += 4;
							break;
						// An absolute jump taken when flagC is 1.
						case -38:
							if (flagC != 0) {
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							codeIndex += 2;
							cycles += 3;
							break;
						// A call taken when flagC is 1.
						case -36:
							pc += 2;
							if (flagC != 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								if (pc >= 0x4000 && pc < 0x8000) {
									code = rawData;
									codeIndex = pc + bankOffset;
								} else {
									code = memory;
									codeIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							codeIndex += 2;
							break;
						// Subtracts the immediate byte plus the old carry from A.
						case -34:
							regA -= (code[codeIndex++] & 0xff) + (flagC != 0 ? 1 : 0);
							pc++;
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles += 2;
							break;
						case -33:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 24;
							code = memory;
							codeIndex = 24;
							cycles += 4;
							break;
						case -32:
							{
								// Writes A to 0xFF00 plus the immediate byte. Addresses below
								// 0xFF70 go through the I/O switch, so 0xFF00, 0xFF02, 0xFF04,
								// 0xFF44 and 0xFF46 get their special handling, while
								// 0xFF70-0xFFFF are stored as they are. For example, the operand
								// 0x46 starts the 0xA0-byte copy to 0xFE00.
								int address = 0xFF00 + (code[codeIndex++] & 0xff);
								pc++;
								if (address < 0xFF70) {
									switch (address) {
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else {
									memory[address] = (byte) regA;
								}
								cycles += 3;
								break;
							}
						// Pops into L and then H.
						case -31:
							regL = (sp >= 0x4000 && sp < 0x8000 ? rawData[bankOffset + sp++] : memory[sp++]) & 0xff;
							regH = (sp >= 0x4000 && sp < 0x8000 ? rawData[bankOffset + sp++] : memory[sp++]) & 0xff;
							cycles += 3;
							break;
						case -30:
							{
								// Same as the previous case, but C supplies the offset instead of
								// an immediate byte, so no operand is skipped.
								int address = 0xFF00 + regC;
								if (address < 0xFF70) {
									switch (address) {
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else {
									memory[address] = (byte) regA;
								}
								cycles += 3;
								break;
							}
						// Pushes HL with L at the lower address.
						case -27:
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) regL;
							memory[sp + 1] = (byte) regH;
							cycles += 4;
							break;
						case -26:
							regA &= code[codeIndex++] & 0xff;
							pc++;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles += 2;
							break;
						case -25:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 32;
							code = memory;
							codeIndex = 32;
							cycles += 4;
							break;
						// Adds the signed immediate to SP. When the sum leaves 0-65536, flagC is
						// set and the sum is brought back by 65536; flagZ and flagN are cleared.
						// For example, SP 0x0002 plus -4 gives -2, which becomes 0xFFFE with flagC
						// 1.
						case -24:
							sp += code[codeIndex++];
							pc++;
							if (sp > 65536) {
								sp -= 65536;
								flagC = 1;
							} else if (sp < 0) {
								sp += 65536;
								flagC = 1;
							} else {
								flagC = 0;
							}
							flagZ = 0;
							flagN = 0;
							cycles += 4;
							break;
						// Jumps to the address in HL, choosing the code array by the banked rule.
						case -23:
							pc = regL + (regH << 8);
							if (pc >= 0x4000 && pc < 0x8000) {
								code = rawData;
								codeIndex = pc + bankOffset;
							} else {
								code = memory;
								codeIndex = pc;
							}
							cycles++;
							break;
						case -22:
							{
								// Stores A at the immediate address through the usual checks,
								// costing 4 cycles.
								int address = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								codeIndex += 2;
								pc += 2;
								if (address >= 0x9800 && address < 0xFF00 || address >= 0xFF70) {
									memory[address] = (byte) regA;
								} else if (address >= 0x8000 && address < 0x9800) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirtyTiles[address - 0x8000 >>> 4] = true;
									}
								} else if (address >= 0xFF00) {
									switch (address) {
										case 0xFF00:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= buttonKeys;
												}
												memory[0xFF00] = (byte) (keys ^ select);
												break;
											}
										case 0xFF02:
											if ((regA & 1) > 0) {
												memory[0xFF0F] |= 8;
												memory[0xFF01] = -1;
												break;
											}
											memory[0xFF01] = 0;
											break;
										case 0xFF04:
										case 0xFF44:
											memory[address] = 0;
											break;
										case 0xFF46:
											{
												int source = regA << 8;
												if (source >= 0x4000 && source < 0x8000) {
													System.arraycopy(rawData, source + bankOffset, memory, 0xFE00, 0xA0);
													break;
												}
												System.arraycopy(memory, source, memory, 0xFE00, 0xA0);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 0x2000 && address < 0x8000) {
									if (address < 0x4000) {
										romBank = regA & 0x1f;
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									} else if (address >= 0x6000) {
										romBankingMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romBankingMode != 0) {
										romBank = (romBank & 0x1f) + ((regA & 3) << 5);
										if (bankCount > romBank) {
											bankOffset = romBank <= 1 ? 0 : (romBank - 1) * 0x4000;
										}
									}
								}
								cycles += 4;
								break;
							}
						case -18:
							regA ^= code[codeIndex++] & 0xff;
							pc++;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles += 2;
							break;
						case -17:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 40;
							code = memory;
							codeIndex = 40;
							cycles += 4;
							break;
						// Reads memory[0xFF00 + n] directly. For 0xFF00 this returns the byte last
						// computed by a write there, and for 0xFF44 the line number run() last
						// stored.
						case -16:
							regA = memory[0xFF00 + (code[codeIndex++] & 0xff)] & 0xff;
							pc++;
							cycles += 3;
							break;
						case -15:
							{
								// Pops the flags and then A. The lower address holds the flag
								// byte, with Z in bit 7, N in bit 6 and C in bit 4, the layout the
								// push of A with the flags writes.
								byte flags = memory[sp++];
								flagZ = flags < 0 ? 1 : 0;
								flagN = (flags & 0x40) > 0 ? 1 : 0;
								flagC = (flags & 0x10) > 0 ? 1 : 0;
								regA = memory[sp++] & 0xff;
								cycles += 3;
								break;
							}
						// Loads A from 0xFF00 + C, read directly from memory.
						case -14:
							regA = memory[0xFF00 + regC] & 0xff;
							cycles += 2;
							break;
						// Clears ime. Opcodes -5, -39, 16 and 118 set it again.
						case -13:
							ime = 0;
							cycles++;
							break;
						// Pushes the packed flag byte at sp and A at sp + 1.
						case -11:
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) ((flagZ != 0 ? 128 : 0) + (flagN != 0 ? 64 : 0) + (flagC != 0 ? 16 : 0));
							memory[sp + 1] = (byte) regA;
							cycles += 4;
							break;
						case -10:
							regA |= code[codeIndex++] & 0xff;
							pc++;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles += 2;
							break;
						case -9:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 48;
							code = memory;
							codeIndex = 48;
							cycles += 4;
							break;
						case -8:
							{
								// Sets HL to SP plus the signed immediate, with the same range
								// rule for flagC as the SP add, and leaves SP unchanged. For
								// example, SP 0xFFF0 plus 8 gives HL 0xFFF8 with flagC 0.
								int sum = sp + code[codeIndex++];
								pc++;
								if (sum > 65536) {
									sum -= 65536;
									flagC = 1;
								} else if (sum < 0) {
									sum += 65536;
									flagC = 1;
								} else {
									flagC = 0;
								}
								flagZ = 0;
								regL = sum & 0xff;
								regH = sum >>> 8;
								flagN = 0;
								cycles += 3;
								break;
							}
						// Copies HL into SP.
						case -7:
							sp = regL + (regH << 8);
							cycles += 2;
							break;
						case -6:
							{
								// Loads A from the immediate address with the banked read rule,
								// costing 4 cycles.
								int address = (code[codeIndex] & 0xff) + ((code[codeIndex + 1] & 0xff) << 8);
								codeIndex += 2;
								pc += 2;
								regA = (address >= 0x4000 && address < 0x8000 ? rawData[bankOffset + address] : memory[address]) & 0xff;
								cycles += 4;
								break;
							}
						case -5:
							ime = 1;
							cycles++;
							break;
						case -2:
							{
								// Compares A with the immediate byte, setting the flags as for the
								// register compares.
								int value = code[codeIndex++] & 0xff;
								pc++;
								flagZ = regA == value ? 1 : 0;
								flagC = regA < value ? 1 : 0;
								flagN = 1;
								cycles += 2;
								break;
							}
						case -1:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 56;
							code = memory;
							codeIndex = 56;
							cycles += 4;
							break;
						// Byte values with no case, such as -45 or -3, change nothing except pc
						// and codeIndex.
						default:
							break;
					}
				}
				// line timing, interrupts, input, frame output and timers
				if (cycles >= cycleLimit) {
					// Each line passes three limits. At 21, bits 0-1 of 0xFF41 are set outside
					// vblank and interrupts are checked. At 64, those bits are cleared and the
					// next limit becomes 114. At 114 the line counter advances. Interrupts are
					// therefore checked once per line.
					if (cycleLimit == 21) {
						if (vblank == 0) {
							memory[0xFF41] |= 3;
							cycleLimit = 64;
						} else {
							cycleLimit = 114;
						}
						if (ime != 0) {
							// Pending interrupts are the bits set in both 0xFF0F and 0xFFFF. The
							// lowest set bit wins and jumps to 64 + 8 * bit; for example, bit 2
							// goes to 80. That bit is cleared in 0xFF0F by subtraction, and ime
							// stays clear until a return sets it again.
							int pending = memory[0xFF0F] & memory[0xFFFF];
							if (pending > 0) {
								ime = 0;
								// A halt left pc pointing at itself, so moving it forward makes
								// the pushed return address the next instruction.
								if (halted != 0) {
									pc++;
									codeIndex++;
									halted = 0;
								}
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								// All vectors lie below 0x4000, so execution continues in memory.
								code = memory;
								if ((pending & 1) > 0) {
									pc = 64;
									codeIndex = 64;
									memory[0xFF0F]--;
									continue;
								}
								if ((pending & 2) > 0) {
									pc = 72;
									codeIndex = 72;
									memory[0xFF0F] -= 2;
									continue;
								}
								if ((pending & 4) > 0) {
									pc = 80;
									codeIndex = 80;
									memory[0xFF0F] -= 4;
									continue;
								}
								if ((pending & 8) > 0) {
									pc = 88;
									codeIndex = 88;
									memory[0xFF0F] -= 8;
									continue;
								}
								if ((pending & 0x10) > 0) {
									pc = 96;
									codeIndex = 96;
									memory[0xFF0F] -= 16;
								}
							}
						}
						// continue skips the rest of the boundary handling. The line advances only
						// once cycles reaches 114.
						continue;
					}
					if (cycleLimit == 64) {
						// 0x78 keeps bits 3-6 of 0xFF41 and clears bits 0-2 and 7. If bit 3 is
						// set, interrupt bit 1 is then requested.
						memory[0xFF41] &= 0x78;
						if ((memory[0xFF41] & 8) > 0) {
							memory[0xFF0F] |= 2;
						}
						cycleLimit = 114;
						continue;
					}
					// Scanline 144 starts vblank. When 0xFF40 bit 7 is set (a negative byte),
					// interrupt bit 0 is requested and bit 0 of 0xFF41 is set, and interrupt bit 1
					// is requested too when 0xFF41 bit 4 is set. This is the only place the inner
					// loop breaks, so pause(), saving and loading all wait for it.
					if (++line == 144) {
						if (memory[0xFF40] < 0) {
							if ((memory[0xFF41] & 0x10) > 0) {
								memory[0xFF0F] |= 2;
							}
							memory[0xFF41] |= 1;
							memory[0xFF0F] |= 1;
						}
						vblank = 1;
						if (!playing) {
							break;
						}
					} else if (line == 154) {
						// Scanline 154 wraps to 0 and ends the frame. Keys are polled once here,
						// and frameCounter decides whether to present the frame.
						vblank = 0;
						line = 0;
						frameCounter++;
						int keyStates = getKeyStates();
						buttonKeys = 0;
						directionKeys = 0;
						if (keyStates > 0) {
							// Each held key sets its bit and requests interrupt bit 4, and FIRE is
							// read as well as RIGHT for direction bit 0. The new bits reach 0xFF00
							// only on the program's next write there.
							if ((keyStates & RIGHT_PRESSED) != 0 || (keyStates & FIRE_PRESSED) != 0) {
								directionKeys |= 1;
								memory[0xFF0F] |= 0x10;
							}
							if ((keyStates & LEFT_PRESSED) != 0) {
								directionKeys |= 2;
								memory[0xFF0F] |= 0x10;
							}
							if ((keyStates & UP_PRESSED) != 0) {
								directionKeys |= 4;
								memory[0xFF0F] |= 0x10;
							}
							if ((keyStates & DOWN_PRESSED) != 0) {
								directionKeys |= 8;
								memory[0xFF0F] |= 0x10;
							}
							if ((keyStates & GAME_A_PRESSED) != 0) {
								buttonKeys |= 4;
								memory[0xFF0F] |= 0x10;
							}
							if ((keyStates & GAME_B_PRESSED) != 0) {
								buttonKeys |= 2;
								memory[0xFF0F] |= 0x10;
							}
							if ((keyStates & GAME_C_PRESSED) != 0) {
								buttonKeys |= 8;
								memory[0xFF0F] |= 0x10;
							}
							if ((keyStates & GAME_D_PRESSED) != 0) {
								buttonKeys |= 1;
								memory[0xFF0F] |= 0x10;
							}
						}
						// frameCounter counts frames since the last presented one, and lines are
						// rendered only while it is 0. With frameSkip 3, one frame is rendered,
						// the next two are skipped, and the rendered frame is presented when the
						// counter reaches 3.
						if (frameCounter >= frameSkip) {
							// Only the LCD rectangle is drawn, and only the screen down to y 164
							// is flushed, so the area below it keeps whatever was last drawn
							// there.
							graphics.drawRGB(frameBuffer, 0, LCDWIDTH, screenOffsetX, SCREENOFFSETY, LCDWIDTH, LCDHEIGHT, false);
							flushGraphics(screenOffsetX, 0, LCDWIDTH, SCREENOFFSETY + LCDHEIGHT);
							frameCounter = 0;
							// When a sprite palette byte has changed, its four two-bit fields,
							// lowest first, are mapped through basePalette. For example, 0xE4
							// gives white, light gray, dark gray and black for shades 0-3. The
							// strip caches are reset so the next rendered frame redecodes its
							// rows.
							if (memory[0xFF40] < 0) {
								if (objPalette0 != memory[0xFF48]) {
									int palette = memory[0xFF48];
									for (int shade = 0; shade < 4; shade++) {
										colorTable[0][shade] = basePalette[palette & 3];
										palette >>>= 2;
									}
									objPalette0 = memory[0xFF48];
								}
								if (objPalette1 != memory[0xFF49]) {
									int palette = memory[0xFF49];
									for (int shade = 0; shade < 4; shade++) {
										colorTable[1][shade] = basePalette[palette & 3];
										palette >>>= 2;
									}
									objPalette1 = memory[0xFF49];
								}
								cachedWindowRow = -1;
								cachedBackgroundRow = -1;
							}
						}
					}
					// Outside vblank, bit 5 of 0xFF41 requests interrupt bit 1 and bit 1 of 0xFF41
					// is set. The new line is also drawn into frameBuffer if this frame is being
					// rendered.
					if (vblank == 0) {
						if ((memory[0xFF41] & 0x20) > 0) {
							memory[0xFF0F] |= 2;
						}
						memory[0xFF41] |= 2;
						if (frameCounter == 0) {
							renderLine(line);
						}
					}
					// Line compare: when 0xFF45 equals the line, bit 2 of 0xFF41 is set, and if
					// bit 6 there is set, interrupt bit 1 is requested. Bit 2 is cleared again at
					// the 64 phase.
					if ((memory[0xFF45] & 0xff) == line) {
						memory[0xFF41] |= 4;
						if ((memory[0xFF41] & 0x40) > 0) {
							memory[0xFF0F] |= 2;
						}
					}
					// The line number stored here is what programs read from 0xFF44.
					memory[0xFF44] = (byte) line;
					// The timers advance only when not halted. When 0xFF07 bit 2 is set, 0xFF05
					// advances by elapsed >>> shift and the remainder is carried in timerCycles.
					// An overflow reloads from 0xFF06 plus the excess and requests interrupt bit
					// 2. For example, speed 1 (shift 2) with timerCycles 1 and cycles 114 gives
					// elapsed 115, a step of 28 with 3 carried.
					if (halted == 0) {
						byte timerControl = memory[0xFF07];
						if ((timerControl & 4) > 0) {
							int speed = timerControl & 3;
							int elapsed = timerCycles + cycles;
							int shift = timerShifts[speed];
							int counter = (memory[0xFF05] & 0xff) + (elapsed >>> shift);
							timerCycles = elapsed & (1 << shift) - 1;
							if (counter > 255) {
								memory[0xFF05] = (byte) (memory[0xFF06] + counter - 256);
								memory[0xFF0F] |= 4;
							} else {
								memory[0xFF05] = (byte) counter;
							}
						}
						// The divider at 0xFF04 steps once per 64 cycles. For example, divCycles
						// 10 plus 114 is 124, giving one step with 60 carried.
						int divElapsed = divCycles + cycles;
						memory[0xFF04] += divElapsed >>> 6;
						divCycles = divElapsed & 0x3f;
					}
					// The next line starts with cycles 6 and the first limit, 21.
					cycles = 6;
					cycleLimit = 21;
				}
			}
		}
		// Reached once running is false and the outer loop has ended. stop() is spinning on this
		// flag.
		threadAlive = false;
	}

	// 绘制第line条扫描线：背景、窗口和精灵
	static private void renderLine(int line) {
		// 获得LCDC寄存器内容，用于确定显示的内容
		int lcdc = memory[0xff40] & 0xff;
		// With bit 7 of 0xFF40 clear, the value is below 0x80 and the row keeps whatever it
		// already held; nothing else is checked.
		if (lcdc < 0x80) {
			return;
		}

		// 当LCDC的指定位为1时，这个时候才有必要去绘制
		if ((lcdc & 1) > 0) {
			// allow scrolling in the window
			// 获得背景的x偏移
			int offsetx = memory[0xFF43] & 0xff;
			// 得到实际的y 变量
			int bgy = (memory[0xFF42] & 0xff) + line;
			if (bgy >= 256) {
				bgy = bgy - 256;
			}
			// The strip is keyed by tile row alone, so it is rebuilt only when bgy moves into
			// another 8-pixel row or when run() resets the cache after a presented frame.
			int tileRow = bgy >>> 3;
			// 需要绘制
			if (tileRow != cachedBackgroundRow) {
				// 找到背景信息所在的地图信息区
				int baseaddr = ((lcdc & 0x08) == 0) ? 0x9800 : 0x9c00;
				// change between unsigned tileids and signed
				cachedBackgroundRow = tileRow;
				// With 0xFF40 bit 4 clear, ids 0-127 become 256-383, so id 5 reads tile data at
				// 0x8000 + 261 * 16 = 0x9050. Ids 128-255 stay at 0x8800-0x8FFF.
				boolean signedIds = (lcdc & 0x10) == 0;
				int rowStart = tileRow << 5;
				// Decoding starts at the map column that holds the left edge, 0xFF43 / 8, and
				// wraps within the 32-column row. For example, a scroll of 250 starts at column
				// 31, and the second tile comes from column 0.
				int addr = rowStart + (offsetx >>> 3);
				int rowEnd = rowStart + 32;
				// 这个地方将背景的图象信息解码放到数组backgroundStrip里面
				for (int i = 0; i < 21; i++) {
					int tileno = memory[baseaddr + addr++] & 0xff;
					if (signedIds && tileno < 128) {
						tileno += 256;
					}

					decodeTile(tileno);
					// decodedTiles holds 64 pixels per tile, so the tile starts at tileNo*64.
					int offset = tileno << 6;
					// Tile i fills strip columns 8i to 8i + 7, and each of its 8 rows lands 168
					// entries further on.
					int off = i << 3;
					for (int k = 0; k < 8; k++) {
						System.arraycopy(decodedTiles, offset + (k << 3), backgroundStrip,
								off, 8);
						off += 168;
					}

					if (addr == rowEnd)
						addr -= 32;
				}

			}
			// Copies 160 pixels starting at the fine offset within the strip row for this line.
			// For example, scroll x 13 and bgy 44 start at 5 + 4 * 168 = 677.
			System.arraycopy(backgroundStrip, (offsetx & 0x07) + ((bgy & 0x07) * 168),
					frameBuffer, line * LCDWIDTH, LCDWIDTH);

		}

		// check for window colors, only read the window if enabled()
		// 当LCDC的第5位为1时，绘制窗体
		if ((lcdc & 0x20) > 0) {
			// 窗体的x值需要减去7
			int offsetx = (memory[0xff4b] & 0xff) - 7; // offsetxwindow 0hex
			// based it's -7
			// 窗体内的行等于当前行减去窗体的y值
			int bgy = line - (memory[0xFF4A] & 0xff);
			// 当前行已经进入窗体
			if (bgy >= 0) {
				// 表示窗体所处的X范围开始于屏幕的x值范围
				if (offsetx < LCDWIDTH) {
					// The window keeps its own row cache, cachedWindowRow.
					int tileRow = bgy >>> 3;
					// The window strip always starts at map column 0 and is rebuilt when the
					// window's own tile row changes.
					if (tileRow != cachedWindowRow) {
						// 找到对应的背景的图素索引
						int baseaddr = ((lcdc & 0x40) == 0) ? 0x9800 : 0x9c00;
						// change between unsigned tileids and signed
						cachedWindowRow = tileRow;
						boolean signedIds = (lcdc & 0x10) == 0;
						int rowStart = tileRow << 5;
						int addr = rowStart;
						int rowEnd = rowStart + 32;
						// 将窗体的图象信息解码放到数组windowStrip里面
						for (int i = 0; i < 21; i++) {
							int tileno = memory[baseaddr + addr++] & 0xff;
							if (signedIds && tileno < 128) {
								tileno += 256;

							}
							decodeTile(tileno);
							int offset = tileno << 6;
							int off = i << 3;
							for (int k = 0; k < 8; k++) {
								System.arraycopy(decodedTiles, offset + (k << 3),
										windowStrip, off, 8);
								off += 168;
							}

							if (addr == rowEnd)
								addr -= 32;
						}
					}
					// A window x below 7 gives a negative offsetx, so the strip is read from
					// -offsetx and the left part of the window is cut off. Otherwise the copy
					// starts at column offsetx and covers the rest of the row. For example, 0xFF4B
					// = 87 gives offsetx 80, so 80 pixels are copied to x 80-159.
					if (offsetx < 0) {
						System.arraycopy(windowStrip, ((bgy & 0x07) * 168) - offsetx,
								frameBuffer, line * LCDWIDTH, LCDWIDTH);
					} else {
						System.arraycopy(windowStrip, ((bgy & 0x07) * 168), frameBuffer,
								line * LCDWIDTH + offsetx, LCDWIDTH - offsetx);
					}
				}
			}
		}

		// now draw the sprites
		// 如果LCDC的第1位为1，才有需要绘制精灵
		if ((lcdc & 0x02) > 0) {
			// go through the spriteram, there are always 40 sprites

			// 循环绘制40个精灵
			for (int j = 0; j < 40; j++) {
				// Sprites are scanned in table order, so where two overlap, a later entry
				// overwrites an earlier one.
				int pos = 0xfe00 + (4 * j);
				// The stored y is 16 higher than the screen row. The range check covers 16 rows so
				// that 8x16 sprites are found; drawSpriteRow rejects rows that do not match.
				int spriteY = (memory[pos]) & 0xff; // 精灵的y坐标
				// only paint the sprite if it covers the current line
				if ((spriteY <= line) || (spriteY > line + 16)) {
					continue;
				}
				int spriteX = (memory[pos + 1]) & 0xff; // 精灵的x坐标
				// The stored x is 8 higher than the left edge, so x 0 and x 168 or more lie
				// entirely off screen.
				if ((spriteX <= 0) || (spriteX >= LCDWIDTH + 8)) {
					continue;
				}

				boolean flipY = ((memory[pos + 3] & 0x40) > 0);
				int tileNo = (memory[pos + 2]) & 0xff;

				// 8x16的精灵由两个图素组成
				if ((lcdc & 0x04) > 0) {
					// In 8x16 mode (0xFF40 bit 2) the even id is the top tile and the odd id the
					// bottom one. A vertical flip swaps which half is drawn at spriteY and which
					// at spriteY + 8.
					if (flipY) {
						drawSpriteRow(tileNo | 0x01, spriteX, spriteY, memory[pos + 3]);
						drawSpriteRow(tileNo & 0xfe, spriteX, spriteY + 8, memory[pos + 3]);
					} else {
						drawSpriteRow(tileNo | 0x01, spriteX, spriteY + 8, memory[pos + 3]);
						drawSpriteRow(tileNo & 0xfe, spriteX, spriteY, memory[pos + 3]);
					}

				} else {
					drawSpriteRow(tileNo, spriteX, spriteY, memory[pos + 3]);
				}
			} // for

		} // if (lcdc & 0x02)(sprites on)
	}

	// 绘制精灵的一个图素落在当前扫描行上的像素，ofx偏移8，ofy偏移16
	static private void drawSpriteRow(int tileNo, int ofx, int ofy, int attributes) {

		// Attribute bit 4 picks colorTable[0] or [1], bit 5 flips x, bit 6 flips y, and bit 7 (a
		// negative byte) limits drawing to pixels that equal bgPalette[0].
		int colorPalette = (attributes >>> 4) & 0x01;
		boolean flipX = ((attributes & 0x20) > 0);
		boolean flipY = ((attributes & 0x40) > 0);
		boolean priority = attributes < 0;

		int pos = 0x8000 + (tileNo << 4);
		ofy -= 16;
		ofx -= 8;
		// Walks the tile's 8 data rows, two bytes each, until one lands on the row given by
		// memory[0xff44]; only that row is drawn, and the method then returns. With flipY, data
		// row y1 lands at ofy + 7 - y1. For example, with ofy 50 and row 57, flipY matches at y1 =
		// 0, so the tile's top data row is drawn at the bottom.
		for (int y1 = 0; y1 < 8; y1++) {
			int screenY = ofy + (flipY ? (7 - y1) : y1);
			if (screenY == (memory[0xff44] & 0xff)) {
				int lowPlane = memory[pos];
				int highPlane = memory[pos + 1];
				int base = screenY * LCDWIDTH;
				// Bits are read LSB first, which is the rightmost pixel, so x1 counts down from 7.
				// With no flip, screenX = ofx + 7 is drawn first.
				for (int x1 = 7; x1 >= 0; x1--) {
					int screenX = ofx + (flipX ? (7 - x1) : x1);
					// Pixels off either side are skipped, but both planes still shift so the later
					// bits stay aligned.
					if ((screenX < 0) || (screenX >= LCDWIDTH)) {
						lowPlane >>>= 1;
						highPlane >>>= 1;
						continue;
					}
					if (!priority || (frameBuffer[base + screenX] == bgPalette[0])) {
						// Color 0 is transparent: a pixel is written only when either plane bit is
						// 1.
						if (((lowPlane & 0x01) == 1) || ((highPlane & 0x01) == 1)) {
							frameBuffer[base + screenX] = colorTable[colorPalette][(lowPlane & 1)
									+ ((highPlane & 1) << 1)];
						}

					}

					lowPlane >>>= 1;
					highPlane >>>= 1;
				}
				return;
			} else {
				pos += 2;
			}
		}
	}

	// decode the current tile no
	static private void decodeTile(int tileNo) {
		// Refreshes the shared background palette and decodes tile tileNo into decodedTiles when
		// needed. Each tile remembers the palette byte it was decoded under, so after 0xFF47
		// changes, each tile is redecoded lazily on its next use rather than all at once.
		int temp1 = 0, temp2 = 0;
		// 背景调色板寄存器变化时，重新生成背景调色板
		if (cachedPalette != memory[0xff47]) {
			cachedPalette = temp1 = memory[0xff47];
			// Each two-bit field of 0xFF47, lowest first, picks a basePalette gray for one shade.
			// For example, 0xFC gives white, black, black, black.
			for (int i = 0; i < 4; i++) {
				bgPalette[i] = basePalette[temp1 & 0x03];
				temp1 >>>= 2;
			}
		}
		// 图素是用别的调色板解码的，需要重新解码
		if (tilePalettes[tileNo] != cachedPalette) {
			tilePalettes[tileNo] = memory[0xff47];
			dirtyTiles[tileNo] = true;
		}

		if (dirtyTiles[tileNo]) {
			// 得到某个图素的起始位置
			int pos = 0x8000 + (tileNo << 4);

			// Decoded tile pixels go to decodedTiles, 64 ints per tile: 8 rows of 8.
			int offset1 = tileNo << 6;
			// 绘制某个图素的8行8列数据
			for (int i = 0; i < 64; i++) {
				// only fetch new data every 8 pixels, one line is two bytes
				if ((i & 0x07) == 0) {
					// Each tile row is two bytes, the low plane then the high plane, and the
					// leftmost pixel is bit 7 of each.
					temp1 = memory[pos];
					temp2 = memory[pos + 1];
					pos += 2;
				}

				// 计算当前像素的颜色
				decodedTiles[offset1 + i] = bgPalette[((temp1 & 0x80) >>> 7) + ((temp2 & 0x80) >>> 6)];
				// For example, a low byte of 0x80 and a high byte of 0x80 give index 1 + 2 = 3 for
				// the first pixel. Shifting both left then brings the next pixel into bit 7.
				temp1 <<= 1; // next pixel
				temp2 <<= 1;
			}
			dirtyTiles[tileNo] = false;
		}

	}

	/**
	 * Nulls the render buffers. allocateBuffers must run again before renderLine or decodeTile is
	 * called.
	 */
	private void releaseBuffers() {
		frameBuffer = null;
		decodedTiles = null;
		backgroundStrip = null;
		windowStrip = null;
		bgPalette = null;
		dirtyTiles = null;
		tilePalettes = null;
		basePalette = null;
		colorTable = null;
	}

	// ------------------------------------------------------------------------
	// allocates memory
	// ------------------------------------------------------------------------
	private void allocateBuffers() {
		// Creates the render buffers and the gray levels. initGame calls it once, after loadRom
		// has produced memory.
		bgPalette = new int[4];

		// 精灵的两个调色板
		colorTable = new int[2][4];

		basePalette = new int[4];

		for (int i = 0; i < 4; i++) {
			// 0x55 * (3 - i) gives 255, 170, 85 and 0, and multiplying by 0x010101 copies that
			// value into red, green and blue.
			basePalette[i] = 0x010101 * (0x55 * (3 - i));
		}

		// ----------------
		// tiles for memory
		// 384个图素,(160 = 8 * 20 , 168 = 8 * 21)
		decodedTiles = new int[384 * 8 * 8];

		frameBuffer = new int[LCDWIDTH * LCDHEIGHT];

		// Each strip is 21 tiles (168 pixels) wide and 8 rows high, matching the 168 stride used
		// in renderLine.
		backgroundStrip = new int[168 * 8];
		windowStrip = new int[168 * 8];

		dirtyTiles = new boolean[384];
		tilePalettes = new byte[384];
		for (int i = 0; i < 384; i++) {
			dirtyTiles[i] = false;
			tilePalettes[i] = 0;
		}

	}

	// 绘制标题
	private void drawTitleScreen() {
		// Reads the title from the cartridge bytes in memory, so it must run after loadRom, then
		// paints the 176 x 220 title screen with the title, a shaded band and two icons.
		gameTitle = "";

		// 从308开始，那么标题的最大长度只能为16了
		for (int i = 308; i <= 308 + 15 && memory[i] != 0; i++) {
			// Each byte becomes one char as it is; for example, 0x41 gives 'A'.
			gameTitle += (char) memory[i];
		}
		Graphics g = getGraphics();
		int color;

		g.setColor(0x323232);
		g.fillRect(0, 0, 176, 220);

		g.setColor(0xffffff);
		g.drawString(gameTitle, 10, 2, Graphics.LEFT | Graphics.TOP);

		int bandTop = 175;
		int headHeight = 45;
		g.setColor(0x666666);
		// A gray band from y 175 to 219. Each line is drawn in the color set on the previous pass,
		// which falls by 0x020202 per line, from 0x666666 on the first line to 0x101010 on the
		// last.
		for (int i = 0; i < headHeight; i++) {
			g.drawLine(0, bandTop + i, 176, bandTop + i);
			color = 0x666666 - (i * 0x20202);
			g.setColor(color);
		}
		g.drawImage(leftIcon, 10, 180, Graphics.LEFT | Graphics.TOP);
		g.drawImage(rightIcon, 121, 180, Graphics.LEFT | Graphics.TOP);

		g.setColor(0x7f7f7f);
		// The string is centred by subtracting its width in the current font from the 176-pixel
		// screen width and halving the result.
		g.drawString("www.gbgames.example", (176 - g.getFont().stringWidth("www.gbgames.example")) / 2, 195, Graphics.LEFT | Graphics.TOP);

		flushGraphics();
		g.setClip(screenOffsetX, SCREENOFFSETY + 1, LCDWIDTH, LCDHEIGHT);
		flushGraphics();
	}

	// 绘制启动画面
	private void drawSplashScreen() {
		// Loads the three images used later and paints the 176 x 220 splash screen: a rounded
		// white panel, a gray screen area, and outlines of the pad and buttons. An IOException is
		// ignored, which leaves the images unset.
		Graphics g = getGraphics();

		try {
			logoImage = Image.createImage("/b");
			leftIcon = Image.createImage("/c");
			rightIcon = Image.createImage("/d");
		} catch (IOException ignore) {
		}

		// needH is the height of the gray screen area, and the pad and buttons are placed relative
		// to it.
		int needH = 110;

		// 填充背景色
		g.setColor(0x323232);
		g.fillRect(0, 0, 176, 220);

		g.setColor(0xffffff);
		g.fillRoundRect(10, 5, 156, 210, 20, 20);

		g.setColor(0xcccccc);

		// 绘制大矩形
		g.fillRect(20, 15, 136, needH + 10);

		// 方向键
		g.drawArc(20, needH + 30, 50, 50, 0, 360);
		g.fillRect(24, needH + 48, 43, 14);
		g.fillRect(38, needH + 34, 14, 43);
		// A、B键
		g.fillArc(131, needH + 45, 20, 20, 0, 360);
		g.fillArc(106, needH + 45, 20, 20, 0, 360);
		// 选择、开始键
		g.fillArc(77, 190, 10, 10, 0, 360);
		g.fillArc(97, 190, 10, 10, 0, 360);

		// The logo is centred horizontally on the 176-pixel width.
		g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, 28,
				Graphics.LEFT | Graphics.TOP);
		flushGraphics();
	}

	// 绘制加载启动界面后的加载进度条
	private void drawLoadingBar(int step) {
		// Redraws the caption, the outline and the bar over the splash screen on every call, so
		// the bar only grows.
		Graphics g = getGraphics();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		int y = 110;
		g.drawString("正在加载游戏...", 22, y - 18, Graphics.LEFT | Graphics.TOP);
		g.drawRect(25, y, 126, 15);
		if (step > 0) {
			for (int i = 0; i < 5; i++) {
				// Five 2-pixel stripes in gray 0x666666 times |i - 2|: 0xCCCCCC, 0x666666, 0,
				// 0x666666 and 0xCCCCCC, darkest in the middle.
				g.setColor(0x666666 * Math.abs(i - 2));
				// The bar width grows with step/partCount, up to 121 pixels when step equals
				// partCount. partCount must be nonzero here.
				g.fillRect(27, y + 3 + (2 * i), step * 121 / partCount, 2);
			}
		}
		flushGraphics();
	}

	// 回调处理键盘事件
	public void keyPressed(int keyCode) {
		// Runs on the event thread. While playing, only keys -7 and -6 matter, and both pause
		// first. When paused, keys move through the exit prompt or through the menu encoded in
		// currentPage. Keys pressed before initGame finishes are ignored.
		if (!initialized)
			return;
		if (playing) {
			switch (keyCode) {
				// While playing is set, key -7 opens the exit prompt with "否" (page 1) preselected.
				case -7: {
					pause();
					currentPage = 1;
					Graphics g = getGraphics();
					drawPausePanel(g);
					drawExitConfirm(g);
					flushGraphics();
					break;
				}
				// Opens the menu on the save tab with no slot chosen. Clearing labels makes
				// drawSaveSlots read them again, and playedMillis records the play time so far for
				// saveSlot.
				case -6: {
					pause();
					currentPage = 0x10;
					labels[0] = "";
					labels[1] = "";
					labels[2] = "";
					Graphics g = getGraphics();
					drawPausePanel(g);
					drawMenuTabs(g);
					flushGraphics();

					playedMillis = System.currentTimeMillis() - startTime;
					break;
				}
				default:
					break;
			}
		} else {
			switch (keyCode) {
				case -7:
				// Key -7 or -6 on any paused page returns to the game.
				case -6:
					resume();
					break;
				case -5: {
					// Page 0 is Yes on the exit prompt and page 1 is No. Every other page has tab
					// bits set, so it never equals 0 or 1.
					if (currentPage == 0) {
						// 退出程序
						midlet.notifyDestroyed();
						break;
					} else if (currentPage == 1) {
						// 取消退出
						resume();
						break;
					}
					Graphics g = getGraphics();
					int currentTab = (currentPage & 0xf0) >>> 4;
					if (currentTab == 1) {
						// 存档
						int slot = (currentPage & 0xf00) >>> 8;
						// slot is 1-based, and 0 means no slot has been chosen: the first select
						// highlights slot 1 and the next one saves. For example, currentPage 0x210
						// saves to slot index 1 and redraws its label.
						if (slot == 0) {
							// 还没有选择存档位置
							currentPage |= 0x100;
							drawSaveSlots(g, 0);
						} else {
							// 保存游戏，并更新该存档的标签
							labels[slot - 1] = saveSlot(slot - 1);
							drawSaveSlots(g, slot - 1);
						}
					} else if (currentTab == 2) {
						// 读档
						int slot = (currentPage & 0xf000) >>> 12;
						// Loading works the same way using the digit at 0xF000. loadSlot runs to
						// completion before resume() lets the run thread continue.
						if (slot != 0) {
							// 恢复游戏
							loadSlot(slot - 1, false);
							// The loaded game goes on through resume(). The break skips
							// flushGraphics.
							resume();
							break;
						} else {
							// 定位存档
							currentPage |= 0x1000;
							drawSaveSlots(g, 0);
						}
					} else if (currentTab == 3) {
						// 键盘
						drawKeypadHelp(g);
					} else if (currentTab == 4) {
						// 关于
						drawAboutPanel(g);
					}

					flushGraphics();
					break;
				}

				case -4:
					// Key -4 moves right: from Yes to No, or to the next of tabs 1-4. Masking with
					// 0xff drops any slot choice, so the new tab starts with nothing selected.
					if (currentPage == 0) {
						// 移到“否”
						Graphics g = getGraphics();
						currentPage = 1;
						drawExitConfirm(g);
						flushGraphics();
					} else if (currentPage != 1 && (currentPage & 0xf0) < (4 << 4)) {
						// 移到下一个标签
						Graphics g = getGraphics();
						currentPage = (currentPage & 0xff);
						currentPage += 0x10;
						drawPausePanel(g);
						drawMenuTabs(g);
						flushGraphics();
					}
					break;
				case -3:
					// Key -3 moves left: from No to Yes, or to the previous tab, never going below
					// tab 1.
					if (currentPage == 1) {
						// 移到“是”
						Graphics g = getGraphics();
						currentPage = 0;
						drawExitConfirm(g);
						flushGraphics();
					} else if ((currentPage & 0xf0) > 0x10) {
						// 移到上一个标签
						Graphics g = getGraphics();
						currentPage = (currentPage & 0xff);
						currentPage -= 0x10;
						drawPausePanel(g);
						drawMenuTabs(g);
						flushGraphics();
					}

					break;
				case -1: {
					// Key -1 moves the save or load highlight up. slot is 1-based, so the new
					// 0-based index passed to drawSaveSlots is slot - 2. For example, slot 3
					// redraws with index 1 and stores slot 2.
					int slot = (currentPage & 0xf00) >>> 8;
					if (slot > 1) {
						// 存档区域按上
						Graphics g = getGraphics();
						drawSaveSlots(g, slot - 2);
						currentPage -= 0x100;
						flushGraphics();
						break;
					}
					slot = (currentPage & 0xf000) >>> 12;
					if (slot > 1) {
						// 读档区域按上
						Graphics g = getGraphics();
						drawSaveSlots(g, slot - 2);
						currentPage -= 0x1000;
						flushGraphics();
					}
					break;
				}
				case -2: {
					// Key -2 moves the highlight down, stopping at slot 3. The index passed is
					// slot, which is the new 0-based position.
					int slot = (currentPage & 0xf00) >>> 8;
					if (slot > 0 && slot < 3) {
						// 存档区域按下
						Graphics g = getGraphics();
						drawSaveSlots(g, slot);
						currentPage += 0x100;
						flushGraphics();
						break;
					}
					slot = (currentPage & 0xf000) >>> 12;
					if (slot > 0 && slot < 3) {
						// 读档区域按下
						Graphics g = getGraphics();
						drawSaveSlots(g, slot);
						currentPage += 0x1000;
						flushGraphics();
					}
					break;
				}
				default:
					break;
			}
		}
	}

	// 绘制暂停的界面
	private void drawPausePanel(Graphics g) {
		// Clears the LCD area, draws the logo and captions, and fills the bottom 18 pixels in
		// black for the tabs or exit prompt that are drawn over it.
		g.setColor(0xffffff);
		g.fillRect(screenOffsetX, SCREENOFFSETY, LCDWIDTH, LCDHEIGHT);

		g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, 40,
				Graphics.LEFT | Graphics.TOP);

		g.setColor(0x7f7f7f);
		g.drawString("by gbcoder", 80 + screenOffsetX, 90, Graphics.LEFT | Graphics.TOP);

		g.setColor(0x999999);
		g.drawString("请用方向和确定键操作", screenOffsetX, 118, Graphics.LEFT | Graphics.TOP);

		g.setColor(0x000000);
		g.fillRect(screenOffsetX, SCREENOFFSETY + LCDHEIGHT - 18, LCDWIDTH, 18);

	}

	private void drawMenuTabs(Graphics g) {

		// Tabs 1-4 sit at x 5, 40, 75 and 110 in the black bar; the current tab is white and the
		// others gray.
		int currentTab = (currentPage & 0xf0) >>> 4;
		if (currentTab == 1) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x7f7f7f);
		}
		g.drawString("存档", screenOffsetX + 5, SCREENOFFSETY + LCDHEIGHT - 18,
				Graphics.LEFT | Graphics.TOP);

		if (currentTab == 2) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x7f7f7f);
		}
		g.drawString("读档", screenOffsetX + 40, SCREENOFFSETY + LCDHEIGHT - 18,
				Graphics.LEFT | Graphics.TOP);

		if (currentTab == 3) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("键盘", screenOffsetX + 75, SCREENOFFSETY + LCDHEIGHT - 18,
				Graphics.LEFT | Graphics.TOP);

		if (currentTab == 4) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("关于", screenOffsetX + 110, SCREENOFFSETY + LCDHEIGHT - 18,
				Graphics.LEFT | Graphics.TOP);

	}

	private void drawExitConfirm(Graphics g) {
		// currentPage 0 highlights Yes and 1 highlights No, while the question between them stays
		// gray.
		if (currentPage == 0) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("是", screenOffsetX + 5, SCREENOFFSETY + LCDHEIGHT - 18,
				Graphics.LEFT | Graphics.TOP);

		g.setColor(0x7f7f7f);
		g.drawString("退出游戏？", screenOffsetX + 40, SCREENOFFSETY + LCDHEIGHT - 18,
				Graphics.LEFT | Graphics.TOP);

		if (currentPage == 1) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("否", screenOffsetX + 132, SCREENOFFSETY + LCDHEIGHT - 18,
				Graphics.LEFT | Graphics.TOP);
	}

	private void drawAboutPanel(Graphics g) {
		int bx = 0, by = SCREENOFFSETY, w = LCDWIDTH, h, smw = 5;

		h = LCDHEIGHT - 18;
		g.setColor(0xffffff);
		g.fillRect(bx + screenOffsetX, by, w, h);

		g.setColor(0x000000);
		g.drawString("MGB", bx + screenOffsetX + smw, by, Graphics.LEFT | Graphics.TOP);
		g.drawString("版本：1.0.0.1", bx + screenOffsetX + smw, by + 20, Graphics.LEFT
				| Graphics.TOP);
		g.drawString("作者：王小明", bx + screenOffsetX + smw, by + 40, Graphics.LEFT
				| Graphics.TOP);
		g.drawString("示例工作室荣誉出品", bx + screenOffsetX + smw, by + 60, Graphics.LEFT
				| Graphics.TOP);
		g.drawString("MGB 让你在JAVA手机上", bx + screenOffsetX + smw, by + 80, Graphics.LEFT
				| Graphics.TOP);
		g.drawString("享受专业级的GB游戏！", bx + screenOffsetX + smw, by + 100, Graphics.LEFT
				| Graphics.TOP);

	}

	private void drawKeypadHelp(Graphics g) {
		// Draws a 3 x 4 grid of 30 x 20 cells, labelled 1-9 then * and #, followed by lines from
		// the cells to the direction and button labels.
		int bx = 0, by = SCREENOFFSETY, w = LCDWIDTH, h;

		int kx = 35, ky = 22;

		h = LCDHEIGHT - 18;
		g.setColor(0xffffff);
		g.fillRect(bx + screenOffsetX, by, w, h);

		g.setColor(0x7f7f7f);
		for (int i = 0; i < 12; i++) {
			// Cell i sits in column i % 3 and row i / 3. For example, i = 4 gives column 1 and row
			// 1, so x is 65 + screenOffsetX and y is 20 + 22 + 20 = 62.
			g.drawRect(bx + kx + (i % 3) * 30 + screenOffsetX, by + ky + (i / 3) * 20, 30, 20);
		}

		g.setColor(0x000000);
		for (int i = 1; i < 10; i++) {
			g.drawString("" + i, bx + kx + 10 + ((i - 1) % 3) * 30 + screenOffsetX,
					by + ky + ((i - 1) / 3) * 20, Graphics.LEFT | Graphics.TOP);
		}

		g.drawString("*", bx + kx + 10 + screenOffsetX, ky + 80, Graphics.LEFT | Graphics.TOP);
		g.drawString("#", bx + kx + 70 + screenOffsetX, ky + 80, Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 23, bx + kx + 30 + 15 + screenOffsetX,
				ky + 14);
		g.drawString("上", bx + kx + 25 + 10 + screenOffsetX, ky - 5, Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 77, bx + kx + 30 + 15 + screenOffsetX,
				ky + 80 + 10 + 16);
		g.drawString("下", bx + kx + 25 + 10 + screenOffsetX, ky + 80 + 10 + 14,
				Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 3 + screenOffsetX, ky + 50, bx + kx - 6 + screenOffsetX, ky + 50);
		g.drawString("左", bx + kx - 25 + screenOffsetX, ky + 50 - 10,
				Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 40, bx + kx + 30 + 15 + screenOffsetX,
				ky + 40 + 3);
		g.drawLine(bx + kx + 30 + 30 + 15 + screenOffsetX, ky + 10 + 30, bx + kx + 30 + 30 + 15
				+ screenOffsetX, ky + 40 + 3);
		g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 10 + 30, bx + kx + 30 + 30 + 36
				+ screenOffsetX, ky + 40);
		g.drawString("右", bx + kx + 30 + 30 + 38 + screenOffsetX, ky + 10 + 30 - 7,
				Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 3 + screenOffsetX, ky + 70, bx + kx - 6 + screenOffsetX, ky + 70);
		g.drawString("选择", bx + kx - 30 - 5 + screenOffsetX, ky + 70 - 10,
				Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 3 + screenOffsetX, ky + 90, bx + kx - 6 + screenOffsetX, ky + 90);
		g.drawString("开始", bx + kx - 30 - 5 + screenOffsetX, ky + 90 - 10,
				Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 30 + 30 + 27 + screenOffsetX, ky + 70, bx + kx + 30 + 30 + 27 + 9
				+ screenOffsetX, ky + 70);
		g.drawString("A", bx + kx + 30 + 30 + 38 + screenOffsetX, ky + 70 - 10,
				Graphics.LEFT | Graphics.TOP);

		g.drawLine(bx + kx + 30 + 30 + 27 + screenOffsetX, ky + 90, bx + kx + 30 + 30 + 27 + 9
				+ screenOffsetX, ky + 90);
		g.drawString("B", bx + kx + 30 + 30 + 38 + screenOffsetX, ky + 90 - 10,
				Graphics.LEFT | Graphics.TOP);
	}

	private void drawSaveSlots(Graphics g, int slot) {
		// Redraws the three slot rows 22 pixels apart. The row at index slot (0-based) is drawn in
		// white on a black bar and the others in gray. For example, slot 1 puts the bar at y by +
		// 27.
		int bx = 0, by = SCREENOFFSETY, w = LCDWIDTH, h, smw = 5;
		h = LCDHEIGHT - 18;
		g.setColor(0xffffff);
		g.fillRect(bx + screenOffsetX, by, w, h);

		g.setColor(0x000000);
		g.fillRect(bx + screenOffsetX + smw, by + 5 + slot * 22, w - 2 * smw, 20);

		for (int i = 0; i < 3; i++) {
			if (i == slot) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0x999999);
			}
			// Labels are read lazily here, so only the first draw after the menu opens calls
			// loadSlot for each slot.
			if (labels[i] == "") {
				labels[i] = loadSlot(i, true);
			}

			if (labels[i] == "") {
				g.drawString("纪 录 " + (i + 1) + " (无)", bx + screenOffsetX + smw + 5,
						by + 4 + i * 22, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(labels[i], bx + screenOffsetX + smw + 5, by + 4 + i * 22,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

}

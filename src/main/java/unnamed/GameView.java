package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import app.MainMidlet;

public class GameView extends GameCanvas implements Runnable {
	
	private Image screenImage;
	private Image overlayImage;
	private Image menuImage;

	private static int frameSkip;
	private int currentKey;
	private String[] slotLabels;
	private static String savePrefix;
	private static byte[] memory;
	private static byte[] rom;
	private static byte[] tilesetData;
	private static boolean paused;
	
	private MainMidlet midlet;
	
	private static int partCount;
	private long startTime,playedMillis,playedSeconds;
	
	private static int[] colors;
	private static int[][] tilePixels;
	private static int[] backgroundPalette;
	private static int[] spritePalette0;
	private static int[] spritePalette1;
	private static int[] lineBuffer;
	private static int[] screenPixels;
	
	private static int offsetX;
	private static int offsetY;
	private static int frameCount;

	private static boolean[] tileDirty;
	private static byte[] scratchBuffer;

	private static boolean threadRunning;
	private static boolean running;
	private static boolean loaded;
	private static boolean saveReady;
	private static boolean loadReady;
	
	public GameView(MainMidlet midlet) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		
		loadReady = true;
		saveReady = true;
		loaded = false;

		tilesetData = new byte[32] ;
	}
	
	public void releaseResources() {
		memory = rom = tilesetData = null;
		releaseBuffers();
	}
	public void pause() {
		paused = true;
	}
	public void resume() {
		paused = false;
	}	
	public void stop() {
		paused = false;
		running = false;
		//waiting to stop
		while (threadRunning) {
		}
	}
	private void initIoRegisters() {
		memory[0xFF00] = (byte)0x3F;

		memory[0xFF40] = (byte)0x91;
		memory[0xFF47] = (byte)0xFC;

		memory[0xFF49] = -1;
		memory[0xFF48] = -1;				
	}

	// little-endian 32-bit value
	private int readIntLE(DataInputStream is) {
		try {
			return is.readUnsignedByte()
					+ is.readUnsignedByte() * 256
					+ is.readUnsignedByte() * 65536
					+ is.readUnsignedByte() * 65536 * 256;
		} catch (IOException e) {
			return 0;
		}
	}

	private String resourceName(int num) {
		int row = num / 15;
		int col = num % 15;
		// Letter 'f'+col, with the row appended when row > 0; for example num 17 gives row 1, col
		// 2, "h1", and num 3 gives "i".
		String iname = row == 0 ? "" + (char)('f' + col) + ""
		        : "" + (char)('f' + col) + "" + row;
		return iname;
		}

	private int readRomInt(int x) {
		return (rom[x] & 0xFF) + (rom[x + 1] & 0xFF) * 256
		        + (rom[x + 2] & 0xFF) * 65536 + (rom[x + 3] & 0xFF) * 65536 * 256;
	}
	
	private void loadRom() {
		DataInputStream is;
		byte[] header = new byte[19];
		int len = 0;
		int romSize = 0;
		int totalSize = 0;
		int offset = 0;
		
		try {
			for (int i = 0; i < MainMidlet.valueTable.length; i++)
				totalSize += MainMidlet.valueTable[i];

			for (int i = 0; i < MainMidlet.keyTable.length; i++) {
				is = new DataInputStream(
			        	getClass().getResourceAsStream("/"+resourceName(MainMidlet.keyTable[i])));

				// Each part must be exactly the size listed in valueTable, or the midlet exits.
				if (is.available() != MainMidlet.valueTable[i]) {
					midlet.notifyDestroyed();
					return;
				}
				if (i == 0) {
					is.read(header, 0, 19);

					int headerWord = is.readUnsignedByte() + is.readUnsignedByte() * 256;
					len = readIntLE(is);
					romSize = readIntLE(is);
					partCount = readIntLE(is);
					partCount = romSize;

					// compressed data is placed at the end of the buffer
					int start = romSize - totalSize + 19 + 14;

					rom = new byte[partCount];

					partCount = MainMidlet.valueTable.length;
					is.read(rom, start, MainMidlet.valueTable[0] - 19 - 14);
					offset = start + (MainMidlet.valueTable[0] - 19 - 14);
				} else {
					is.read(rom, offset, MainMidlet.valueTable[i]);
					offset += MainMidlet.valueTable[i];
				}
				showProgress(i);
			}
			showProgress(partCount);

			int ix = romSize - totalSize + 19 + 14;

			// run table: start, length and fill byte of each run
			int starts [] = new int[len];
			int lengths [] = new int[len];

			byte values [] = new byte[len];

			for (int j = 0; j < len; j++) {
				starts[j] = readRomInt(ix);
				ix += 4;
				lengths[j] = readRomInt(ix);
				// A zero-length run is treated as corrupt data and ends the midlet.
				if (lengths[j] == 0) {
					midlet.notifyDestroyed();
					return;
				}
				ix += 4;
				values[j] = rom[ix++];
			}

			int jx = 0, i;
			// Literal bytes are copied forward from the tail into the gaps between runs. The write
			// index stays behind the read index, so no unread data is overwritten.
			for (i = 0; i < len; i++) {
				for (; jx < starts[i]; jx++)
					rom[jx] = rom[ix++];
				jx += lengths[i];
			}
			for (; jx < romSize; jx++) rom[jx] = rom[ix++];

			// Runs are filled only after all literals are placed.
			for (i = 0; i < len; i++) {
				int l = starts[i];
				for (int j = 0; j < lengths[i]; j++)
				    rom[l++] = values[i];
			}
		} catch (Exception e) {
			midlet.notifyDestroyed();
			return;
		}

		memory = new byte[0xFFFF + 1];
		// The lower 32 KB of the 64 KB address space is the start of the ROM.
		System.arraycopy(rom, 0, memory, 0, 0x7FFF + 1);
	}
	
	private String saveState(int slot) {
		byte [] arr = new byte[3];
		int X = 0;
		long T = playedSeconds + playedMillis / 1000;

		// Seconds, minutes, hours; for example 3725 s gives {5, 2, 1}, shown as "1 : 2 : 5". Hours
		// are read back unsigned.
		arr[X++] = (byte) (T % 60);
		T /= 60;
		arr[X++] = (byte) (T % 60);
		T /= 60;
		arr[X++] = (byte) (T);
		
		SaveStore.write(savePrefix + slot,
				1, arr, 0, arr.length);

		// wait until the flag is set again by the other thread
		saveReady = false;
		while (!saveReady) {
		}
		// Record 2 holds memory 0x8000-0xFFFF and record 3 holds the 32 tileset bytes.
		SaveStore.write(savePrefix + slot,
		        2, memory, 0x8000, 0x8000);

		SaveStore.write(savePrefix + slot,
		        3, tilesetData, 0, 32);
		return "" + (arr[2]&0xFF)+" : "+arr[1]+" : "+arr[0];
	}

	private String loadState(int slot, boolean justComment) {
		byte [] arr = new byte[3];

		if (!SaveStore.read(savePrefix + slot, 1, arr, 0))
			return "";

		if (justComment) {
			return "" + (arr[2]&0xFF)+" : "+arr[1]+" : "+arr[0];
		}

		loadReady = false;
		SaveStore.read(savePrefix + slot,
		        3, tilesetData, 0);
		// wait until the flag is set again by the other thread
		while (!loadReady) {
		}

		SaveStore.read(savePrefix + slot,
		        2, memory, 0x8000);

		// Memory was replaced, so all 384 tiles must be redecoded.
		for (int c=0; c < 384; c++) {
			tileDirty[c] = true;
		}

		playedSeconds = (arr[2] & 0xFF) * 3600
		        + arr[1] * 60	+ arr[0];
		startTime = System.currentTimeMillis();

		return null;
	}
	
	private void initGame() {
		frameSkip = 8;
		prepareLoading();
		// loadRom allocates memory, so it must run before the register setup writes to it.
		loadRom();
		resetCpu();
		initIoRegisters();
		resetVideo();

		loaded = true;
		threadRunning = true;
		running = true;
		paused = true;
		
		startTime = System.currentTimeMillis();

		slotLabels = new String[3];
		
	}
}

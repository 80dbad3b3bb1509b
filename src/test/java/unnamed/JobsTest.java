package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class JobsTest {

	Phone phone;

	@After
	public void end() throws Exception {
		if (phone != null) {
			phone.end();
		}
	}

	@Test
	public void startShowsTheTitleAndTheCartridgePicture() throws Exception {
		phone = new Phone();
		assertEquals("SPRITE DEMO", phone.get("gameTitle"));
		assertTrue(phone.running());
		// the background grid, colour 1 on each tile's first row and white inside, and the
		// sprite's ball, colour 3, at screen row 83, column 83
		Phone.await(() -> {
			int[] lcd = (int[]) phone.get("frameBuffer");
			return lcd[8 * 160 + 3] == 0xaaaaaa && lcd[9 * 160 + 3] == 0xffffff && lcd[83 * 160 + 83] == 0;
		});
	}

	@Test
	public void aHeldDirectionKeyMovesTheSprite() throws Exception {
		phone = new Phone();
		Phone.await(() -> phone.mem(0xFE01) == 88);
		phone.hold(Canvas.RIGHT);
		Phone.await(() -> phone.mem(0xFE01) != 88);
		phone.release(Canvas.RIGHT);
		assertEquals(96, phone.mem(0xFE00));
	}

	@Test
	public void theLeftSoftKeyOpensTheMenuWhoseTabsStopAtBothEnds() throws Exception {
		phone = new Phone();
		phone.key(-6);
		assertFalse(phone.running());
		assertEquals(0x10, phone.get("currentPage"));
		phone.key(-3);
		assertEquals(0x10, phone.get("currentPage"));
		for (int i = 0; i < 4; i++) {
			phone.key(-4);
		}
		assertEquals(0x40, phone.get("currentPage"));
		phone.key(-3);
		assertEquals(0x30, phone.get("currentPage"));
		phone.key(-7);
		assertTrue(phone.running());
		phone.key(-6);
		phone.key(-6);
		assertTrue(phone.running());
	}

	@Test
	public void savingShowsThePlayedTimeAndAnEmptySlotShowsNone() throws Exception {
		phone = new Phone();
		phone.key(-6);
		phone.key(-5);
		String[] labels = (String[]) phone.get("labels");
		assertEquals("", labels[0]);
		phone.key(-5);
		assertTrue(labels[0], labels[0].matches("0 : 0 : [0-9]+"));
		assertEquals("", labels[1]);
		assertEquals("", labels[2]);
	}

	@Test
	public void aSlotSavedBeforeARestartPutsTheGameBack() throws Exception {
		phone = new Phone();
		Phone.await(() -> phone.mem(0xFE01) == 88);
		phone.hold(Canvas.RIGHT);
		Phone.await(() -> phone.mem(0xC001) != 88);
		phone.release(Canvas.RIGHT);
		phone.key(-6);
		phone.suspended();
		final int x = phone.mem(0xC001);
		// the second slot
		phone.key(-5);
		phone.key(-2);
		phone.key(-5);
		phone.end();

		phone.launch();
		Phone.await(() -> phone.mem(0xFE01) == 88);
		phone.key(-6);
		phone.key(-4);
		phone.key(-5);
		phone.key(-2);
		phone.key(-5);
		assertTrue(phone.running());
		// the program goes on from where it was saved and keeps writing the saved x to the sprite
		Phone.await(() -> phone.mem(0xFE01) == x);
		Thread.sleep(100);
		assertEquals(x, phone.mem(0xC001));
		assertEquals(x, phone.mem(0xFE01));
	}

	@Test
	public void aLoadedSlotGoesOnInTheBankItWasSavedIn() throws Exception {
		phone = new Phone();
		byte[] rom = (byte[]) phone.get("rawData");
		// at 0x4000 in bank 5: LD HL,0xC0F0; loop: INC (HL); JR loop. Bank 1 there: NOPs, then a
		// jump to itself.
		byte[] count = {0x21, (byte) 0xF0, (byte) 0xC0, 0x34, 0x18, (byte) 0xFD};
		System.arraycopy(count, 0, rom, 0x14000, count.length);
		java.util.Arrays.fill(rom, 0x4000, 0x4006, (byte) 0);
		rom[0x4006] = 0x18;
		rom[0x4007] = (byte) 0xFE;
		phone.execute(
				0x3E, 0x05,       // LD A,5
				0xEA, 0x00, 0x20, // LD (0x2000),A
				0xC3, 0x00, 0x40);// JP 0x4000
		// save to slot 1, then load it
		phone.key(-6);
		phone.key(-5);
		phone.key(-5);
		phone.key(-4);
		phone.key(-5);
		phone.key(-5);
		assertTrue(phone.running());
		int count0 = phone.mem(0xC0F0);
		Phone.await(() -> phone.mem(0xC0F0) != count0);
	}

	@Test
	public void theKeypadTabShowsTheKeypad() throws Exception {
		phone = new Phone();
		phone.key(-6);
		phone.key(-4);
		phone.key(-4);
		phone.suspended();
		phone.key(-5);
		// the left edge of the 3x4 grid of keys
		assertEquals(0x7f7f7f, phone.pixel(35, 50));
	}

	@Test
	public void theAboutTabShowsItsPage() throws Exception {
		phone = new Phone();
		phone.key(-6);
		for (int i = 0; i < 3; i++) {
			phone.key(-4);
		}
		phone.suspended();
		phone.key(-5);
		// its lines of text start at x 5 and are 20 pixels apart. A font may draw them anti-aliased,
		// in greys; the game picture under the page has only white and the grid's 0xaaaaaa there
		assertTrue(countDark(5, 60, 60, 20) > 0);
		assertTrue(countDark(5, 120, 60, 20) > 0);
	}

	private int countDark(int x, int y, int w, int h) throws Exception {
		int n = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				if ((phone.pixel(i, j) & 0xff) < 0xaa) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void theExitPromptReturnsOnNoAndEndsOnYes() throws Exception {
		phone = new Phone();
		phone.key(-7);
		assertFalse(phone.running());
		assertEquals(1, phone.get("currentPage"));
		phone.key(-5);
		assertTrue(phone.running());
		assertFalse(phone.ended());
		phone.key(-7);
		phone.key(-3);
		assertEquals(0, phone.get("currentPage"));
		phone.key(-5);
		Phone.await(phone::ended);
		// the ended MIDlet leaves its thread suspended, and a frame it would still show waits for
		// the display that is gone: clear running and wake the thread, so that it ends
		phone.set("running", Boolean.FALSE);
		Phone.await(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("MIDletThread")) {
					t.interrupt();
				}
			}
			return !Phone.emulatorThreadAlive();
		});
	}

	@Test
	public void pauseAppHoldsTheEmulationAndStartAppLetsItGoOn() throws Exception {
		phone = new Phone();
		phone.access().pauseApp();
		assertFalse(phone.running());
		Thread.sleep(50);
		int divider = phone.mem(0xFF04);
		int line = phone.mem(0xFF44);
		Thread.sleep(100);
		assertEquals(divider, phone.mem(0xFF04));
		assertEquals(line, phone.mem(0xFF44));
		phone.access().startApp();
		Phone.await(() -> phone.mem(0xFF44) != 144);
	}

	@Test
	public void destroyAppEndsTheThreadFromTheGameAndFromTheMenu() throws Exception {
		phone = new Phone();
		assertTrue(Phone.emulatorThreadAlive());
		phone.end();
		phone.launch();
		phone.key(-6);
		phone.end();
		phone.launch();
		phone.access().pauseApp();
		phone.end();
		phone = null;
	}

	@Test
	public void aPartOfTheWrongSizeEndsTheMidlet() throws Exception {
		java.io.File dir = Phone.copyClasses();
		java.io.File part = Phone.parts(dir)[3];
		java.io.RandomAccessFile f = new java.io.RandomAccessFile(part, "rw");
		f.setLength(f.length() - 1);
		f.close();
		phone = new Phone(dir);
		Phone.await(phone::ended);
	}
}

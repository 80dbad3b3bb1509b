package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** What run() does with a store, by address. */
public class StoreRulesTest extends PhoneTest {

	@Test
	public void storesToTileDataMarkOnlyTheTileTheyChange() throws Exception {
		phone.key(-6);
		phone.suspended();
		boolean[] dirty = (boolean[]) phone.get("dirtyTiles");
		java.util.Arrays.fill(dirty, false);
		phone.run(
				0x3E, 0x5A,       // LD A,0x5A
				0xEA, 0x23, 0x81, // LD (0x8123),A   tile 18
				0xEA, 0xFF, 0x97, // LD (0x97FF),A   tile 383
				0xEA, 0x00, 0x98, // LD (0x9800),A   the map, no tile
				0xAF,             // XOR A
				0xEA, 0x33, 0x81);// LD (0x8133),A   tile 19 holds 0 already
		assertEquals(0x5A, phone.mem(0x8123));
		assertEquals(0x5A, phone.mem(0x97FF));
		assertEquals(0x5A, phone.mem(0x9800));
		int marked = 0;
		for (int i = 0; i < dirty.length; i++) {
			marked += dirty[i] ? 1 : 0;
		}
		assertTrue(dirty[18]);
		assertTrue(dirty[383]);
		assertEquals(2, marked);
	}

	@Test
	public void theJoypadRegisterShowsTheSelectedHeldKeysAsZeros() throws Exception {
		phone.execute(
				0x3E, 0x20,       // loop: LD A,0x20   directions
				0xE0, 0x00,       // LDH (0x00),A
				0xF0, 0x00,       // LDH A,(0x00)
				0xEA, 0xF0, 0xC0, // LD (0xC0F0),A
				0x3E, 0x10,       // LD A,0x10         buttons
				0xE0, 0x00,
				0xF0, 0x00,
				0xEA, 0xF1, 0xC0,
				0x3E, 0x30,       // LD A,0x30         neither
				0xE0, 0x00,
				0xF0, 0x00,
				0xEA, 0xF2, 0xC0,
				0x18, 0xE3);      // JR loop
		// keys held before run() goes on would hold it back until they are released
		Phone.await(() -> phone.mem(0xC0F0) == 0xEF);
		phone.hold(Canvas.LEFT);
		phone.hold(Canvas.GAME_A);
		Phone.await(() -> phone.mem(0xC0F0) == 0xED && phone.mem(0xC0F1) == 0xDB && phone.mem(0xC0F2) == 0xFF);
		phone.release(Canvas.LEFT);
		phone.release(Canvas.GAME_A);
		Phone.await(() -> phone.mem(0xC0F0) == 0xEF && phone.mem(0xC0F1) == 0xDF);
	}

	@Test
	public void dmaCopiesOamFromMemoryOrTheSelectedBank() throws Exception {
		byte[] memory = phone.memory();
		byte[] rom = (byte[]) phone.get("rawData");
		for (int i = 0; i < 0xA0; i++) {
			memory[0xC200 + i] = (byte) i;
			rom[0xC000 + i] = (byte) (0xA0 + i);
		}
		phone.run(
				0x3E, 0xC2,       // LD A,0xC2
				0xE0, 0x46,       // LDH (0x46),A    from 0xC200
				0xFA, 0x9F, 0xFE, // LD A,(0xFE9F)
				0xEA, 0xF0, 0xC0, // LD (0xC0F0),A
				0x3E, 0x03,       // LD A,3
				0xEA, 0x00, 0x20, // LD (0x2000),A   bank 3
				0x3E, 0x40,       // LD A,0x40
				0xE0, 0x46);      // LDH (0x46),A    from 0x4000 in bank 3
		assertEquals(0x9F, phone.mem(0xC0F0));
		assertEquals(0xA0, phone.mem(0xFE00));
		assertEquals(0x3F, phone.mem(0xFE9F));
		assertEquals(0, phone.mem(0xFEA0));
	}

	@Test
	public void writingTheDividerOrTheLineClearsThem() throws Exception {
		phone.run(
				0x3E, 0x55,       // LD A,0x55
				0xE0, 0x04,       // LDH (0x04),A
				0xF0, 0x04,       // LDH A,(0x04)
				0xEA, 0xF0, 0xC0, // LD (0xC0F0),A
				0x3E, 0xFF,       // LD A,0xFF
				0xE0, 0x44,       // LDH (0x44),A
				0xF0, 0x44,       // LDH A,(0x44)
				0xEA, 0xF1, 0xC0);// LD (0xC0F1),A
		// a line that ends in between adds at most 2 to the divider and writes its number to LY
		assertTrue(phone.mem(0xC0F0) <= 2);
		assertTrue(phone.mem(0xC0F1) < 154);
	}

	@Test
	public void bankSelectionStaysBelowTheBankCount() throws Exception {
		byte[] rom = (byte[]) phone.get("rawData");
		rom[0x4000] = 0x11;
		rom[0x8000] = 0x22;
		rom[0x24000] = (byte) 0x99;
		phone.run(
				0x3E, 0x09,       // LD A,9
				0xEA, 0x00, 0x20, // LD (0x2000),A
				0xFA, 0x00, 0x40, // LD A,(0x4000)
				0xEA, 0xF0, 0xC0, // LD (0xC0F0),A   bank 9
				0x3E, 0x0A,       // LD A,10         at the bank count: ignored
				0xEA, 0x00, 0x20,
				0xFA, 0x00, 0x40,
				0xEA, 0xF1, 0xC0,
				0x3E, 0x02,       // LD A,2
				0xEA, 0x00, 0x20,
				0xFA, 0x00, 0x40,
				0xEA, 0xF2, 0xC0,
				0x3E, 0x00,       // LD A,0          bank 0 reads as bank 1
				0xEA, 0x00, 0x20,
				0xFA, 0x00, 0x40,
				0xEA, 0xF3, 0xC0);
		assertEquals(0x99, phone.mem(0xC0F0));
		assertEquals(0x99, phone.mem(0xC0F1));
		assertEquals(0x22, phone.mem(0xC0F2));
		assertEquals(0x11, phone.mem(0xC0F3));
	}
}

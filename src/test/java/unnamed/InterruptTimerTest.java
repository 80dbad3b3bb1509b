package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The interrupt dispatch at the start of a line, and the timer and divider at its end. */
public class InterruptTimerTest extends PhoneTest {

	/** Handlers at the vectors 0x40-0x60, written straight into memory: each notes its vector in 0xC0F0. */
	private void handlers(boolean returning) throws Exception {
		byte[] memory = phone.memory();
		for (int vector = 0x40; vector <= 0x60; vector += 8) {
			int[] code = {0x3E, vector, 0xEA, 0xF0, 0xC0, returning ? 0xD9 : 0x18, returning ? 0 : 0xFE};
			for (int i = 0; i < code.length; i++) {
				memory[vector + i] = (byte) code[i];
			}
		}
	}

	@Test
	public void thePendingInterruptWithTheLowestBitIsDispatched() throws Exception {
		handlers(false);
		int end = phone.execute(
				0x3E, 0x14,       // LD A,0x14       timer and joypad enabled
				0xEA, 0xFF, 0xFF, // LD (0xFFFF),A
				0x3E, 0x1C,       // LD A,0x1C       timer, serial and joypad requested
				0xE0, 0x0F,       // LDH (0x0F),A
				0xFB);            // EI
		Phone.await(() -> phone.mem(0xC0F0) == 0x50);
		phone.key(-6);
		Phone.Registers r = new Phone.Registers(phone.suspended());
		assertFalse(r.ime);
		assertEquals(Phone.STACK - 2, r.sp);
		assertEquals(end, phone.mem(r.sp) + (phone.mem(r.sp + 1) << 8));
		// only the timer's request is taken back
		assertEquals(0x18, phone.mem(0xFF0F) & 0x1C);
	}

	@Test
	public void aHaltedProgramGoesOnAfterTheHaltOnReturn() throws Exception {
		handlers(true);
		Phone.Registers r = phone.run(
				0x3E, 0x01,       // LD A,1          vblank enabled
				0xEA, 0xFF, 0xFF, // LD (0xFFFF),A
				0x76);            // HALT
		assertEquals(0x40, phone.mem(0xC0F0));
		assertFalse(r.halted);
	}

	@Test
	public void theTimerReloadsOnOverflowAndNeitherCountsWhileHalted() throws Exception {
		phone.execute(
				0xAF,             // XOR A
				0xEA, 0xFF, 0xFF, // LD (0xFFFF),A   nothing enabled, so the halt never ends
				0xE0, 0x0F,       // LDH (0x0F),A
				0x3E, 0x80,       // LD A,0x80
				0xE0, 0x06,       // LDH (0x06),A    TMA
				0x3E, 0xFF,       // LD A,0xFF
				0xE0, 0x05,       // LDH (0x05),A    TIMA
				0x3E, 0x05,       // LD A,5          on, 4 cycles a tick
				0xE0, 0x07,       // LDH (0x07),A
				0x06, 0x40,       // LD B,64
				0x05,             // loop: DEC B     a few lines long
				0x20, 0xFD,       // JR NZ,loop
				0x76);            // HALT
		Phone.await(() -> {
			phone.key(-6);
			boolean halted = new Phone.Registers(phone.suspended()).halted;
			phone.key(-6);
			return halted;
		});
		phone.key(-6);
		phone.suspended();
		// reloaded from TMA plus the ticks past the overflow, and the request raised
		assertTrue(phone.mem(0xFF05) >= 0x80);
		assertEquals(4, phone.mem(0xFF0F) & 4);
		int timer = phone.mem(0xFF05), divider = phone.mem(0xFF04);
		phone.key(-6);
		Thread.sleep(50);
		phone.key(-6);
		phone.suspended();
		assertEquals(timer, phone.mem(0xFF05));
		assertEquals(divider, phone.mem(0xFF04));
	}
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Instruction groups whose flags and results programs rely on, run through run(). */
public class InstructionTest extends PhoneTest {

	/** The flag byte and A that PUSH AF left at the given depth below STACK. */
	private int pushed(int depth) throws Exception {
		return phone.mem(Phone.STACK - 2 * depth) + (phone.mem(Phone.STACK - 2 * depth + 1) << 8);
	}

	@Test
	public void eightBitArithmeticSetsZeroSubtractAndCarry() throws Exception {
		phone.run(
				0x3E, 0xF0,       // LD A,0xF0
				0x06, 0x10,       // LD B,0x10
				0x80,             // ADD A,B     0x00, Z C
				0xF5,             // PUSH AF
				0xD6, 0x20,       // SUB 0x20    0xE0, N C
				0xF5,
				0xCE, 0x1F,       // ADC A,0x1F  0x00, Z C
				0xF5,
				0x3C,             // INC A       0x01, carry kept
				0xF5,
				0x37,             // SCF
				0xDE, 0x01,       // SBC A,1     0xFF, N C
				0xF5,
				0xFE, 0xFF,       // CP 0xFF     A kept, Z N
				0xF5,
				0xE6, 0x0F,       // AND 0x0F    0x0F, no carry
				0xF5);
		assertEquals(0x0090, pushed(1));
		assertEquals(0xE050, pushed(2));
		assertEquals(0x0090, pushed(3));
		assertEquals(0x0110, pushed(4));
		assertEquals(0xFF50, pushed(5));
		assertEquals(0xFFC0, pushed(6));
		assertEquals(0x0F00, pushed(7));
	}

	@Test
	public void sixteenBitStepsCarryBetweenTheBytes() throws Exception {
		Phone.Registers r = phone.run(
				0x01, 0xFF, 0x00, // LD BC,0x00FF
				0x03,             // INC BC      0x0100
				0x11, 0x00, 0x00, // LD DE,0
				0x1B,             // DEC DE      0xFFFF
				0x21, 0x00, 0x80, // LD HL,0x8000
				0x29,             // ADD HL,HL   0x0000, C
				0x23);            // INC HL      0x0001, Z untouched
		assertEquals(0x01, r.b);
		assertEquals(0x00, r.c);
		assertEquals(0xFF, r.d);
		assertEquals(0xFF, r.e);
		assertEquals(0x00, r.h);
		assertEquals(0x01, r.l);
		assertTrue(r.carry);
		assertFalse(r.n);
	}

	@Test
	public void jumpsAndCallsFollowTheirConditionsAndTheStack() throws Exception {
		// the restart vector 0x38, written straight into memory: LD B,0x38; RET
		phone.memory()[0x38] = 0x06;
		phone.memory()[0x39] = 0x38;
		phone.memory()[0x3A] = (byte) 0xC9;
		Phone.Registers r = phone.run(
				0xAF,             // C100 XOR A          Z
				0x20, 0x02,       // C101 JR NZ,+2       not taken
				0x3E, 0x11,       // C103 LD A,0x11      Z kept
				0x28, 0x02,       // C105 JR Z,+2        taken
				0x3E, 0x22,       // C107 LD A,0x22      skipped
				0xCD, 0x16, 0xC1, // C109 CALL 0xC116
				0xFF,             // C10C RST 0x38
				0xC2, 0x14, 0xC1, // C10D JP NZ,0xC114   not taken
				0xC3, 0x19, 0xC1, // C110 JP 0xC119      the end
				0x00,             // C113
				0x0E, 0x44,       // C114 LD C,0x44      skipped
				0x16, 0x55,       // C116 LD D,0x55
				0xC9);            // C118 RET
		assertEquals(0xC119, r.pc);
		assertEquals(0x11, r.a);
		assertEquals(0x38, r.b);
		assertEquals(0x00, r.c);
		assertEquals(0x55, r.d);
		assertEquals(Phone.STACK, r.sp);
	}

	@Test
	public void theCbGroupShiftsRotatesTestsAndSetsBits() throws Exception {
		Phone.Registers r = phone.run(
				0x06, 0x81,       // LD B,0x81
				0xCB, 0x38,       // SRL B       0x40, C
				0xF5,             // PUSH AF
				0xCB, 0x10,       // RL B        0x81, no carry
				0xF5,
				0xCB, 0x78,       // BIT 7,B     set: not Z
				0xF5,
				0xCB, 0x70,       // BIT 6,B     clear: Z
				0xF5,
				0xCB, 0x30,       // SWAP B      0x18
				0xCB, 0xC0,       // SET 0,B     0x19
				0xCB, 0xA0);      // RES 4,B     0x09
		assertEquals(0x10, pushed(1));
		assertEquals(0x00, pushed(2));
		assertEquals(0x00, pushed(3));
		assertEquals(0x80, pushed(4));
		assertEquals(0x09, r.b);
	}
}

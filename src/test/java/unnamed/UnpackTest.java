/*
 * Tests that loadRom rebuilds a cartridge image from a packed stream split across the MIDlet's
 * part files. pack writes 21 zero bytes, a little-endian header of run count, image length and a
 * zero, then start, length and fill byte for each run, then every byte outside the runs. image
 * sizes its image so that this stream exactly fills the summed part sizes. Each test starts a
 * Phone on the rewritten copy of the classes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** loadRom: the packed stream of the cartridge parts, unpacked into the image. */
public class UnpackTest {

	Phone phone;

	@After
	public void end() throws Exception {
		phone.end();
	}

	/** Packs image with the given runs ({start, length, fill} each) into the parts of a copy of the classes. */
	private File pack(byte[] image, int[][] runs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[21]);
		int[] head = {runs.length, image.length, 0};
		for (int i = 0; i < head.length; i++) {
			writeInt(out, head[i]);
		}
		for (int i = 0; i < runs.length; i++) {
			writeInt(out, runs[i][0]);
			writeInt(out, runs[i][1]);
			out.write(runs[i][2]);
		}
		// Runs must be sorted by start and not overlap: at a run's start, at jumps to the run's
		// last byte, so the loop's at++ lands just past it.
		for (int at = 0, i = 0; at < image.length; at++) {
			if (i < runs.length && at == runs[i][0]) {
				at += runs[i][1] - 1;
				i++;
			} else {
				out.write(image[at]);
			}
		}
		byte[] packed = out.toByteArray();
		File dir = Phone.copyClasses();
		File[] parts = Phone.parts(dir);
		for (int i = 0, at = 0; i < parts.length; at += app.MainMidlet.partSizes[i++]) {
			FileOutputStream part = new FileOutputStream(parts[i]);
			part.write(packed, at, app.MainMidlet.partSizes[i]);
			part.close();
		}
		assertEquals(Arrays.stream(app.MainMidlet.partSizes).sum(), packed.length);
		return dir;
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 32; i += 8) {
			// Little-endian: write keeps only the low 8 bits, so 0x12345678 goes out as 78 56 34
			// 12.
			out.write(value >>> i);
		}
	}

	/** An image whose literals fill the packed stream, with a jump to itself at 0x100. */
	private static byte[] image(int[][] runs) {
		int covered = 0;
		for (int i = 0; i < runs.length; i++) {
			covered += runs[i][1];
		}
		int total = Arrays.stream(app.MainMidlet.partSizes).sum();
		// The 33 header bytes and 9 per run leave total - 33 - 9 * runs.length literal bytes, and
		// adding the run bytes back gives the image length.
		byte[] image = new byte[total - 33 - 9 * runs.length + covered];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7 + 3);
		}
		// JR -2 jumps back onto itself, so execution stays on these two bytes.
		image[0x100] = 0x18;
		image[0x101] = (byte) 0xFE;
		for (int i = 0; i < runs.length; i++) {
			Arrays.fill(image, runs[i][0], runs[i][0] + runs[i][1], (byte) runs[i][2]);
		}
		return image;
	}

	@Test
	public void runsAndLiteralsLandWhereTheyBelong() throws Exception {
		int[][] runs = {{0x2000, 0x100, 0xAA}, {0x3000, 0x10, 0x55}};
		byte[] image = image(runs);
		phone = new Phone(pack(image, runs));
		assertFalse(phone.ended());
		assertArrayEquals(image, (byte[]) phone.get("rawData"));
		assertArrayEquals(Arrays.copyOf(image, 0x8000), Arrays.copyOf(phone.memory(), 0x8000));
	}

	@Test
	public void aZeroLengthRunEndsTheMidlet() throws Exception {
		int[][] runs = {{0x2000, 0x100, 0xAA}, {0x3000, 0, 0x55}};
		phone = new Phone(pack(image(runs), runs));
		Phone.await(phone::ended);
	}
}

package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the MIDlet in a headless MicroEmulator, from a folder of classes and
 * resources with the jar's manifest, and reaches into the GameView that it hands over to.
 */
class Phone {

	static final File CLASSES = new File("target/classes");

	final Common common;
	MIDlet midlet;
	GameCanvas view;

	/** Starts the MIDlet from the classes and resources in dir, in MIDlet's own class loader. */
	Phone(File dir) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless headless = new Headless();
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		common = (Common) emulator.get(headless);
		List args = new ArrayList(Arrays.asList(new String[] {"--rms", "memory",
				"--propertiesjad", new File(CLASSES, "META-INF/MANIFEST.MF").getPath(),
				"--appclasspath", dir.getPath(), "--appclassloader", "strict", "app.MainMidlet"}));
		common.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		launch();
	}

	Phone() throws Exception {
		this(CLASSES);
	}

	/** Starts the MIDlet again in the same emulator, with the same record stores. */
	void launch() throws Exception {
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		view = null;
		await(() -> {
			view = (GameCanvas) midlet.getClass().getField("worker").get(midlet);
			return view != null && (ended() || get("labels") != null);
		});
	}

	Object get(String name) throws Exception {
		Field f = field(name);
		return f.get(view);
	}

	void set(String name, Object value) throws Exception {
		field(name).set(view, value);
	}

	private Field field(String name) throws Exception {
		Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object call(String name, Class[] types, Object[] args) throws Exception {
		Method m = view.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(view, args);
	}

	byte[] memory() throws Exception {
		return (byte[]) get("memory");
	}

	int mem(int address) throws Exception {
		return memory()[address] & 0xff;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Presses and releases a key, as the device does, and waits until the MIDlet has had both. */
	void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sync();
	}

	void hold(int gameAction) throws Exception {
		display().keyPressed(view.getKeyCode(gameAction));
		sync();
	}

	void release(int gameAction) throws Exception {
		display().keyReleased(view.getKeyCode(gameAction));
		sync();
	}

	/** Waits until the events queued so far have been handed to the MIDlet. */
	void sync() throws Exception {
		final boolean[] done = new boolean[1];
		display().getDisplay().callSerially(() -> done[0] = true);
		await(() -> done[0] || ended());
	}

	/** Waits until run() has stopped in its suspended loop, and returns its registers. */
	byte[] suspended() throws Exception {
		set("stateWritten", Boolean.FALSE);
		await(() -> Boolean.TRUE.equals(get("stateWritten")));
		return ((byte[]) get("saveHeader")).clone();
	}

	/** The screen as the GameCanvas holds it. */
	int pixel(int x, int y) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((Image) f.get(view)).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	boolean running() throws Exception {
		return Boolean.TRUE.equals(get("paused"));
	}

	boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(5);
		}
	}

	/** Ends the MIDlet as a close does, also after it ended itself, and waits for its thread. */
	void end() throws Exception {
		// on a thread of its own, so that a destroyApp that never returns fails the test
		Thread close = new Thread(() -> {
			try {
				midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		close.setDaemon(true);
		close.start();
		await(() -> !close.isAlive() && !emulatorThreadAlive());
	}

	/** Whether a thread is still inside GameView.run(). */
	static boolean emulatorThreadAlive() {
		java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
		while (it.hasNext()) {
			StackTraceElement[] stack = (StackTraceElement[]) it.next();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals("unnamed.GameView") && stack[i].getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** A copy of the classes and resources, for a test to change. */
	static File copyClasses() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("midlet").toFile();
		copy(CLASSES, dir);
		return dir;
	}

	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				copy(files[i], target);
			} else {
				java.nio.file.Files.copy(files[i].toPath(), target.toPath());
			}
		}
	}

	/** The cartridge parts in dir, in the order of MainMidlet.valueTable, found by their sizes. */
	static File[] parts(File dir) {
		int[] sizes = app.MainMidlet.valueTable;
		File[] parts = new File[sizes.length];
		File[] files = dir.listFiles();
		for (int i = 0; i < sizes.length; i++) {
			for (int j = 0; j < files.length; j++) {
				if (files[j].isFile() && files[j].length() == sizes[i]) {
					parts[i] = files[j];
				}
			}
		}
		return parts;
	}
}

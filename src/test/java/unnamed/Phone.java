package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Test helper: starts the MIDlet in a headless MicroEmulator, from a folder of classes and
 * resources with the jar's manifest, and reaches into the GameView that it hands over to.
 */
class Phone {

	static final File CLASSES = new File("target/classes");

	/** Whether initMIDlet is still starting a MIDlet. */
	static volatile boolean starting;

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
				"org/microemu/device/default/device.xml", true, false), Device.class);
		launch();
	}

	Phone() throws Exception {
		this(CLASSES);
	}

	/** Starts the MIDlet again in the same emulator, with the same record stores. */
	void launch() throws Exception {
		starting = true;
		try {
			common.initMIDlet(true);
		} finally {
			starting = false;
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		view = null;
		await(() -> {
			view = (GameCanvas) midlet.getClass().getField("worker").get(midlet);
			return view != null && (ended() || get("labels") != null);
		});
	}

	/**
	 * MicroEmulator's device, but a MIDlet's events wait until initMIDlet has made it the current
	 * MIDlet. MicroEmulator does that only as it calls startApp, while this MIDlet shows its canvas in its
	 * constructor: a showNotify that came first would start the worker while MicroEmulator still
	 * looked up resources and threads through the MIDlet before it.
	 */
	public static class Device extends J2SEDevice {
		public UIFactory getUIFactory() {
			final UIFactory ui = super.getUIFactory();
			return new UIFactory() {
				public EventDispatcher createEventDispatcher(Display display) {
					EventDispatcher dispatcher = new EventDispatcher() {
						protected void post(Event event) {
							while (starting) {
								Thread.yield();
							}
							super.post(event);
						}
					};
					Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
					thread.setDaemon(true);
					thread.start();
					return dispatcher;
				}

				public AlertUI createAlertUI(Alert alert) {
					return ui.createAlertUI(alert);
				}

				public CanvasUI createCanvasUI(Canvas canvas) {
					return ui.createCanvasUI(canvas);
				}

				public CommandUI createCommandUI(Command command) {
					return ui.createCommandUI(command);
				}

				public FormUI createFormUI(Form form) {
					return ui.createFormUI(form);
				}

				public ListUI createListUI(javax.microedition.lcdui.List list) {
					return ui.createListUI(list);
				}

				public TextBoxUI createTextBoxUI(TextBox textBox) {
					return ui.createTextBoxUI(textBox);
				}
			};
		}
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

	/** The MIDlet's display, or null once MicroEmulator has ended it. */
	DisplayAccess display() {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		return context == null ? null : context.getMIDletAccess().getDisplayAccess();
	}

	MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Presses and releases a key, as the device does, and waits until the MIDlet has had both. */
	void key(int keyCode) throws Exception {
		// the same display for both, as a key that ends the MIDlet takes its display away
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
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
		DisplayAccess display = display();
		if (display == null) {
			return;
		}
		display.getDisplay().callSerially(() -> done[0] = true);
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
		return Boolean.TRUE.equals(get("playing"));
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
				// where each thread stands, to tell what it waited for
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					System.out.println(t.getName() + Arrays.toString(t.getStackTrace()));
				}
				throw new AssertionError("timed out");
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Ends the MIDlet as MicroEmulator's Close MIDlet does, unless it has ended itself, and waits
	 * until its thread and MicroEmulator's clean-up are done.
	 */
	void end() throws Exception {
		if (!ended()) {
			Method close = Common.class.getDeclaredMethod("startLauncher", MIDletContext.class);
			close.setAccessible(true);
			MIDletContext context = MIDletBridge.getMIDletContext(midlet);
			// on a thread of its own, so that a destroyApp that never returns fails the test
			Thread closing = new Thread(() -> {
				try {
					close.invoke(common, context);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			closing.setDaemon(true);
			closing.start();
			await(() -> !closing.isAlive());
		}
		await(() -> !emulatorThreadAlive() && !threadNamed("MIDletThreadsTerminator"));
	}

	static boolean threadNamed(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) {
				return true;
			}
		}
		return false;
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

	/** The cartridge parts in dir, in the order of MainMidlet.partSizes, found by their sizes. */
	static File[] parts(File dir) {
		int[] sizes = app.MainMidlet.partSizes;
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

	/** Where execute places a test's code, and the stack it gives it. */
	static final int CODE = 0xC100, STACK = 0xDFF0;

	/**
	 * Runs a test's own code through run(), the way a loaded slot comes in: with the menu open the
	 * code goes to CODE, followed by a jump to itself, the header gets pc CODE, sp STACK, zero
	 * registers and flags, the load flag is cleared, and the game resumes. Returns the address of that jump.
	 */
	int execute(int... code) throws Exception {
		if (running()) {
			key(-6);
		}
		byte[] header = suspended();
		byte[] memory = memory();
		for (int i = 0; i < code.length; i++) {
			memory[CODE + i] = (byte) code[i];
		}
		int end = CODE + code.length;
		memory[end] = 0x18;
		memory[end + 1] = (byte) 0xFE;
		for (int i = 0; i < 12; i++) {
			// the vblank bit stays, as the line it belongs to does
			header[i] &= i == 1 ? 2 : 0;
		}
		header[8] = (byte) CODE;
		header[9] = (byte) (CODE >> 8);
		header[10] = (byte) STACK;
		header[11] = (byte) (STACK >> 8);
		System.arraycopy(header, 0, (byte[]) get("saveHeader"), 0, 20);
		set("readDone", Boolean.FALSE);
		await(() -> Boolean.TRUE.equals(get("readDone")));
		key(-6);
		return end;
	}

	/** Runs code through execute until it stands on its closing jump; returns the registers then. */
	Registers run(int... code) throws Exception {
		int end = execute(code);
		for (int i = 0; i < 100; i++) {
			Thread.sleep(2);
			key(-6);
			Registers r = new Registers(suspended());
			if (r.pc == end) {
				return r;
			}
			key(-6);
		}
		throw new AssertionError("the code did not reach its end");
	}

	/** The registers as run() writes them to the header. */
	static class Registers {
		final int a, b, c, d, e, h, l, pc, sp;
		final boolean z, n, carry, ime, halted;

		Registers(byte[] h) {
			a = h[0] & 0xff;
			z = (h[1] & 0x80) != 0;
			n = (h[1] & 0x40) != 0;
			carry = (h[1] & 0x10) != 0;
			ime = (h[1] & 8) != 0;
			halted = (h[1] & 4) != 0;
			b = h[2] & 0xff;
			c = h[3] & 0xff;
			d = h[4] & 0xff;
			e = h[5] & 0xff;
			this.h = h[6] & 0xff;
			l = h[7] & 0xff;
			pc = (h[8] & 0xff) + ((h[9] & 0xff) << 8);
			sp = (h[10] & 0xff) + ((h[11] & 0xff) << 8);
		}
	}
}

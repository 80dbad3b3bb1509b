/*
 * Shows a full-screen MainCanvas when constructed, and after startWorker swaps in a GameView
 * running on a maximum-priority thread. Lifecycle calls reach that worker only once it exists.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameView;
import unnamed.MainCanvas;

public class MainMidlet extends MIDlet{

	/**
	 * Both arrays are filled by the static initializer before any instance is built, and this
	 * class never reads them.
	 */
	public final static int[] keyTable;
	public final static int[] partSizes;
	public GameView worker;
	public MainCanvas canvas;
		
	public MainMidlet(){
		createCanvas();
	}

	public void createCanvas(){
		canvas = new MainCanvas(this, true);
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void startWorker(){
		worker = new GameView(this);
		Display.getDisplay(this).setCurrent(worker);
		Thread t = new Thread(worker);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}
	
	/**
	 * Before startWorker has run this does nothing, so the canvas stays on screen.
	 */
	public void startApp() throws MIDletStateChangeException{
		if (worker != null){
			worker.resume();
		}
	}
	
	public void pauseApp(){
		// the worker only exists once startWorker has run
		if (worker != null){
			worker.pause();
		}
	}
	
	public void destroyApp(boolean unconditional ) throws MIDletStateChangeException{
		if (worker != null){
			worker.stop();
			worker.releaseResources();
		}
		// Clearing the field makes a later startApp skip resume.
		worker = null;
	}
	
	static {
		keyTable = new int[] {79, 76, 46, 120, 96, 18, 22, 53, 107, 78};
		partSizes = new int[] {10126, 16384, 10804, 14076, 15482, 16001, 16109, 12325, 13065, 5004};
	}
}

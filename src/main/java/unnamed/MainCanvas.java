package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import app.MainMidlet;

/**
 * The first screen: a blank canvas that hands over to the MIDlet's worker once it is shown.
 */
public class MainCanvas extends Canvas {

	private MainMidlet midlet;
	private boolean startWorkerOnShow;

	public MainCanvas(MainMidlet midlet, boolean startWorkerOnShow) {
		this.midlet = midlet;
		this.startWorkerOnShow = startWorkerOnShow;
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void showNotify() {
		// Only the first showing hands over; startWorker makes a new worker on every call.
		if (startWorkerOnShow) {
			startWorkerOnShow = false;
			midlet.startWorker();
		}
	}
}

package game.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The MIDlet: shows the canvas and runs its loop until Exit. */
public final class Mid extends MIDlet {
	public static Mid instance;
	public static BubbleCanvas canvas;
	/** Shows the second logo in the logo sequence. */
	public static boolean showZedLogo = true;
	/** The music switch: true plays it. */
	public static boolean musicOn = false;
	public static boolean debugMode = false;
	public static short[] languageRows = { 0 };
	public static String[] languageNames = { "English" };

	protected void startApp() {
		if (canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		instance = this;
		canvas = new BubbleCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread() {
			public void run() {
				canvas.run();
				notifyDestroyed();
			}
		}.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		BubbleCanvas.running = false;
	}

	/** Writes the bytes as record 1 of the store, created or replaced. */
	public static void saveRecord(String name, ByteArrayOutputStream bytes) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Record 1 of the store, or null when there is none. */
	public static DataInputStream openRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}
}

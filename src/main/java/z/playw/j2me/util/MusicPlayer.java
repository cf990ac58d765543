package z.playw.j2me.util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** MIDI music from resources; without a sound device it stays silent. */
public final class MusicPlayer {
	private static MusicPlayer instance;
	private final Vector players = new Vector();
	private final Vector names = new Vector();
	private Player current;

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	/** Returns the id that playMusic takes; a file that cannot be played gets an id all the same. */
	public int loadMusic(String name) {
		names.addElement(name);
		players.addElement(createPlayer(name));
		return players.size() - 1;
	}

	private static Player createPlayer(String name) {
		try {
			byte[] data = ResourceReader.getInstance().loadBytes(name);
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			player.prefetch();
			return player;
		} catch (Throwable e) {
			return null;
		}
	}

	/** Plays once from the start. */
	public void playMusic(byte id) {
		current = (Player) players.elementAt(id);
		try {
			// MicroEmulator closes a MIDI player at the end of its track: make it again
			if (current != null && current.getState() == Player.CLOSED) {
				current = createPlayer((String) names.elementAt(id));
				players.setElementAt(current, id);
			}
			if (current != null) {
				current.setMediaTime(0L);
				current.start();
			}
		} catch (Throwable e) {
			current = null;
		}
	}

	public void stopMusic() {
		try {
			if (current != null) {
				current.stop();
			}
		} catch (Throwable e) {
		}
		current = null;
	}
}

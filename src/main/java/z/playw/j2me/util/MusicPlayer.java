package z.playw.j2me.util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** MIDI music from resources; without a sound device it stays silent. */
public final class MusicPlayer {
	private static MusicPlayer instance;
	private final Vector players = new Vector();
	private Player current;

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	/** Returns the id that playMusic takes; a file that cannot be played gets an id all the same. */
	public int loadMusic(String name) {
		Player player = null;
		try {
			byte[] data = ResourceReader.getInstance().loadBytes(name);
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Throwable e) {
			player = null;
		}
		players.addElement(player);
		return players.size() - 1;
	}

	/** Plays once from the start. */
	public void playMusic(byte id) {
		current = (Player) players.elementAt(id);
		try {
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

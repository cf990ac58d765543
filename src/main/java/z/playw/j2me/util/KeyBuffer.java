package z.playw.j2me.util;

/**
 * Key events queued by the event thread (press, release) and read by the game thread (nextChar).
 * nextChar turns the game keys into 0 left soft key, 1 right soft key, 2 fire, 3 left, 4 right,
 * 5 up, 6 down; a keypad key gives its own character, the last one of its row in the letter table.
 */
public final class KeyBuffer {
	/** Events are waiting. */
	public volatile boolean hasKey;
	/** 0 when the event just read was a press, 1 when it was a release. */
	public int lastKind;
	private final String[] letters;
	private final int[] keys = new int[32];
	private final int[] kinds = new int[32];
	private int first;
	private int count;

	/** table: the keypad's rows 0-9, * and #, split by '^'. */
	public KeyBuffer(String table) {
		letters = game.playw.bubbles.BubbleCanvas.splitString(table, '^');
	}

	public void press(int key) {
		add(key, 0);
	}

	public void release(int key) {
		add(key, 1);
	}

	private synchronized void add(int key, int kind) {
		if (count == keys.length) {
			return;
		}
		int slot = (first + count) % keys.length;
		keys[slot] = key;
		kinds[slot] = kind;
		count++;
		hasKey = true;
	}

	public synchronized char nextChar() {
		if (count == 0) {
			return (char) -1;
		}
		int key = keys[first];
		lastKind = kinds[first];
		first = (first + 1) % keys.length;
		hasKey = --count > 0;
		switch (key) {
			case -6: return 0;
			case -7: return 1;
			case -5: return 2;
			case -3: return 3;
			case -4: return 4;
			case -1: return 5;
			case -2: return 6;
			case '*': return last(10);
			case '#': return last(11);
			default:
				return key >= '0' && key <= '9' ? last(key - '0') : (char) key;
		}
	}

	private char last(int row) {
		return letters[row].charAt(letters[row].length() - 1);
	}

	public synchronized void clear() {
		first = count = 0;
		hasKey = false;
	}
}

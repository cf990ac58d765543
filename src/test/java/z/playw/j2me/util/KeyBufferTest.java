/*
 * Checks that KeyBuffer turns game key codes -6 to -2 into chars 0 to 6 and keypad digits, * and #
 * into themselves. It also checks that each press and release is read in order, with lastKind 0
 * for a press and 1 for a release. A press and release of -1 yields two events, each read as char
 * 5.
 */
package z.playw.j2me.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyBufferTest {
	private final KeyBuffer keys = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	@Test
	public void mapsGameKeysAndKeypadKeys() {
		int[] codes = { -6, -7, -5, -3, -4, -1, -2, '0', '5', '9', '*', '#' };
		String expected = "\0\1\2\3\4\5\6" + "059*#";
		for (int i = 0; i < codes.length; i++) {
			keys.press(codes[i]);
			assertEquals("key " + codes[i], expected.charAt(i), keys.nextChar());
		}
	}

	@Test
	public void readsEventsInOrderWithPressOrRelease() {
		assertFalse(keys.hasKey);
		keys.press(-1);
		keys.release(-1);
		keys.press('8');
		assertTrue(keys.hasKey);
		assertEquals(5, keys.nextChar());
		assertEquals(0, keys.lastKind);
		assertEquals(5, keys.nextChar());
		assertEquals(1, keys.lastKind);
		assertEquals('8', keys.nextChar());
		assertEquals(0, keys.lastKind);
		assertFalse(keys.hasKey);
		keys.press('1');
		keys.clear();
		assertFalse(keys.hasKey);
	}
}

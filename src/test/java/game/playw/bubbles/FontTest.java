package game.playw.bubbles;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.graphics.TextLayout;
import z.playw.j2me.util.ResourceReader;

/** The 12x12 font as a TextLayout reads it. */
public class FontTest {
	@Test
	public void readsAGlyphCountWhoseLowByteIs0x80OrMore() throws Exception {
		Emulator.start();
		byte[] font = new byte[2 + 384 * 24];
		font[0] = 0x01;
		font[1] = (byte) 0x80;
		// in place of BitMap.bin, as a preload would hold it
		Field cache = ResourceReader.class.getDeclaredField("cache");
		cache.setAccessible(true);
		((Hashtable) cache.get(ResourceReader.getInstance())).put("BitMap.bin", font);
		new TextLayout();
		assertEquals(384, BitmapFont.glyphData.length);
	}
}

/*
 * Draws 12x12 dot-matrix glyphs, read all at once from a resource into the static glyphData table,
 * through a fixed cache of 15 prerendered 14x14 images. drawGlyph looks the id up in the cache
 * and, on a miss, decodes that glyph into an RGB image, overwrites the next slot in round-robin
 * order and draws again. decodeGlyph colours each row from the palette or one colour and can add a
 * one-pixel outline.
 */
package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.util.ResourceReader;

/**
 * 12x12 点阵字体的缓存实现。
 * 每个字形占 24 字节，每行 2 字节：第一字节为该行前 8 个像素，第二字节的高 4 位为其余 4 个像素。
 * 绘制时优先读取缓存，未命中再生成新的位图并循环覆盖最早写入的条目。
 */
public final class BitmapFont {

	/** 点阵字库资源名。 */
	private static final String FONT_RESOURCE = "BitMap.bin";

	
	/** 预设调色板，按行为点阵字形着色。 */
	int[] palette = new int[]{
			0xffffff00, 0xfffefa00, 0xfffdf600, 0xfffdf200, 0xfffbea00, 0xfffae300, 0xfff9dd00,
			0xfff8d300, 0xfff5c400, 0xfff4bc00, 0xfff4b700, 0xfff3b201
	};

	/**
	 * Colour of set pixels when useColorPalette is false.
	 */
	int shadowColor = 0xffffffff;

	/**
	 * Selects the edgeColors entry used for the outline.
	 */
	int paletteIndex = 0;

	/** 描边颜色。 */
	int[] edgeColors = new int[]{0xff000000, 0xff882233};

	boolean useColorPalette = true;
	boolean outlineEnabled = true;

	/** 字节位掩码，用于快速判断点阵是否为有效像素。 */
	public static final int[] bitMasks = new int[]{128, 64, 32, 16, 8, 4, 2, 1};
	/** 原始点阵数据，每个字形 24 字节。 */
	public static byte[][] glyphData = null;
	/** 缓存的字符 Image。 */
	public Image[] glyphImages;
	/** 缓存的字符 id，与 glyphImages 中的位置对应。 */
	public short[] glyphIds;
	/** 下次将要覆盖的槽位，循环使用。 */
	public int nextSlot = 0;
	/** 缓存容量，保持固定大小减少 GC 压力。 */
	public int cacheSize = 15;

	/**
	 * glyphData is static, so each new instance reloads and replaces it for all instances.
	 */
	BitmapFont() {
		// 载入点阵数据并初始化缓存。
		glyphData = loadGlyphs();
		initCache();
	}

	/**
	 * 初始化缓存结构并预加载前若干个字形。
	 */
	private void initCache() {
		if (glyphData == null) {
			System.out.println("DMLab not find");
		}
		glyphIds = null;

		glyphImages = null;

		nextSlot = 0;

		glyphIds = new short[cacheSize];

		glyphImages = new Image[cacheSize];

		// Preloads glyph ids 0 through cacheSize minus 1 into the slots in order.
		for (int i = 0; i < cacheSize; i++) {
			cacheGlyph(i);
		}
	}

	/**
	 * 将合法的字符 id 载入缓存，循环覆盖最早写入的条目。
	 */
	private void cacheGlyph(int id) {
		if ((id < 0) | (id >= glyphData.length)) {
			System.out.println("Add fontBuf err");
			return;
		}

		// After the preload nextSlot is 15, so the first miss wraps to slot 0 and replaces the
		// oldest entry, id 0.
		if (nextSlot > glyphImages.length - 1) {
			//到达边界，回到第一个槽位
			nextSlot = 0;
		}

		// 覆盖掉下一个槽位，始终保持固定容量。
		glyphIds[nextSlot] = (short) id;
		glyphImages[nextSlot] = null;
		glyphImages[nextSlot] = Image.createRGBImage(decodeGlyph(glyphData[id])
				, 14, 14, true);
		nextSlot++;
	}

	/**
	 * 根据缓存绘制对应的字符，只有命中时返回 true，否则让调用者再尝试添加。
	 */
	private boolean drawCached(int id, Graphics g, int dx, int dy) {
		if ((id < 0) | (id >= glyphData.length)) {
			System.out.println("draw fontBuf err");
			return false;
		}

		for (int i = 0; i < glyphImages.length; i++) {

			if (id == glyphIds[i]) {
				g.drawImage(glyphImages[i]
						, dx, dy, Graphics.LEFT | Graphics.TOP);
				// 命中缓存，直接输出并终止循环。
				return true;
			}
		}
		return false;
	}

	/**
	 * 读取全部点阵到内存以便缓存使用。
	 * 文件格式：最前面 2 字节为点阵数量（高字节在前），随后线性存储每个字形的 24 个字节。
	 */
	private static byte[][] loadGlyphs() {
		byte fontArray[][] = null;

		byte[] data = ResourceReader.getInstance().loadBytes(FONT_RESOURCE);

		ByteArrayInputStream bis = new ByteArrayInputStream(data);

		// The count is stored high byte first: bytes 0x01 and 0x02 give 1*256 + 2 = 258 glyphs.
		int x = bis.read();
		int y = bis.read();
		if (y < 0) {
			y = (byte) Math.abs(y);
		}
		int count = y + (x << 8);
		System.out.println("y = " + y);
		fontArray = new byte[count][24];

		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 24; j++) {

				fontArray[i][j] = (byte) bis.read();

			}
		}
		return fontArray;
	}

	/**
	 * 对外的字符绘制接口，优先尝试命中缓存。
	 */
	public final void drawGlyph(int id, Graphics g, int dx, int dy) {
		if (drawCached(id, g, dx, dy)) {
			return;
		}
		// Miss 表示字符尚未缓存，立即加入再绘制。
		cacheGlyph(id);

		// For an id outside glyphData, cacheGlyph caches nothing and this second lookup draws
		// nothing.
		drawCached(id, g, dx, dy);
	}

	/**
	 * 把 24 字节的点阵转换为 14×14 的位图（保留一圈边框，方便绘制描边）。
	 */
	private int[] decodeGlyph(byte[] data) {
		int[] bitmapRgb = new int[14 * 14];

		// Starting at 14 skips the empty top row of the 14-pixel-wide image.
		int index = 14;

		// Each pass is one 12-pixel line built from two bytes: 1 pad, 8, 4, 1 pad makes 14,
		// so lines fill rows 1 to 12 and row 13 stays empty.
		for (int line = 0; line < 12; line++) {
			//左侧留空像素
			index++;
			//文字位图主体
			for (int bit = 0; bit < 8; bit++) {
				// bitMasks[0] is 128, so the leftmost pixel comes from the byte's highest bit;
				// indexing the palette by line gives each row its own colour.
				bitmapRgb[index] = (data[line * 2 & 0xFF] & bitMasks[bit & 0xFF])
						== bitMasks[bit & 0xFF] ?
						// 若当前位为 1，则按调色板配色，否则输出透明像素。
						(useColorPalette ? palette[line & 0xFF] : shadowColor) : 0;
				index++;
			}
			//文字位图扩展
			for (int bit = 0; bit < 4; bit++) {
				// 第二字节的高 4 位，继续对点阵进行扩展。
				bitmapRgb[index] = (data[(line * 2 + 1) & 0xFF] & bitMasks[bit & 0xFF])
						== bitMasks[bit & 0xFF] ?
						(useColorPalette ? palette[line & 0xFF] : shadowColor) : 0;
				index++;
			}
			//右侧留空像素
			index++;
		}

		if (!outlineEnabled) {
			return bitmapRgb;
		} else {
			// Each coloured pixel marks its empty up, left, down and right neighbours with the
			// edge colour; pixels already in that colour are skipped, so outline written ahead of
			// the scan does not spread, and the margin keeps side neighbours within the same row.
			for (int i = 0; i < bitmapRgb.length; i++) {
				if (bitmapRgb[i] != 0) {
					if (bitmapRgb[i] != edgeColors[paletteIndex]) {
						if (((i - 14) >= 0)) {
							if (bitmapRgb[i - 14] == 0)
								//描边上
								bitmapRgb[i - 14] = edgeColors[paletteIndex];
						}

						if (((i - 1) >= 0)) {
							if (bitmapRgb[i - 1] == 0)
								//描边左
								bitmapRgb[i - 1] = edgeColors[paletteIndex];
						}

						if (((i + 14) < bitmapRgb.length)) {

							if (bitmapRgb[i + 14] == 0) {
								//描边下
								bitmapRgb[i + 14] = edgeColors[paletteIndex];
							}
						}

						if (((i + 1) < bitmapRgb.length)) {
							if (bitmapRgb[i + 1] == 0)
								//描边右
								bitmapRgb[i + 1] = edgeColors[paletteIndex];
						}
					}
				}
			}
			return bitmapRgb;
		}
	}

}

package z.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the class-path resources at the root, keeping the preloaded ones in a cache until they are
 * released.
 */
public final class ResourceReader {
	private static ResourceReader instance;
	private final Hashtable cache = new Hashtable();

	public static ResourceReader getInstance() {
		if (instance == null) {
			instance = new ResourceReader();
		}
		return instance;
	}

	/** The bytes of the resource, or null when there is none. */
	public byte[] loadBytes(String name) {
		byte[] data = (byte[]) cache.get(name);
		if (data != null) {
			return data;
		}
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public Image loadImage(String name) {
		byte[] data = loadBytes(name);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	public void preload(String[] names) {
		for (int i = 0; i < names.length; i++) {
			byte[] data = loadBytes(names[i]);
			if (data != null) {
				cache.put(names[i], data);
			}
		}
	}

	public void release(String name) {
		cache.remove(name);
	}
}

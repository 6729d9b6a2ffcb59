/*
 * Loads a packed sprite resource and rebuilds each frame as a PNG image on demand. Byte 0 holds
 * the frame count, twelve-byte entries follow, then a length-prefixed block shared by all frames.
 * buildFrameImage joins fixed header bytes, entry bytes, the shared block and the frame's
 * compressed bytes. With cacheImages 0, loadFrame and releaseFrame keep or drop those images;
 * otherwise every draw rebuilds. Draw calls skip frames that fall outside the clip size, using
 * per-frame offsets.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private static final int entrySize = 12;

	private static final byte[] pngHeader = new byte[] {
			(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00,
			0x00, 0x0D, 'I', 'H', 'D', 'R', 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x08, 0x03, 0x00, 0x00, 0x00
	};

	private static final byte[] pngTrailer = new byte[] {
			0x00, 0x00, 0x00, 0x00, 'I', 'E', 'N', 'D', (byte) 0xAE, 'B', (byte) 0x60, (byte) 0x82
	};

	private int cacheImages;
	private int sharedDataLength;
	private byte[] data;
	// Used only when cacheImages == 0.
	public Image[] images;
	private int clipWidth;
	private int clipHeight;
	public static SpriteSheet current;

	public SpriteSheet(int cacheImages, InputStream stream, int clipWidth, int clipHeight) throws IOException {
		this.cacheImages = cacheImages;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;

		data = readAll(stream);
		if (data[0] > 0) {
			// The two bytes right after the last entry give the shared block length, high byte
			// first; for 3 frames they sit at 37 and 38.
			sharedDataLength = (data[entrySize * data[0] + 1] << 8) | (data[entrySize * data[0] + 2] & 0xFF);
			if (cacheImages == 0) {
				images = new Image[data[0]];
			}
		}
		current = this;
	}

	public int getCount() {
		return data[0];
	}

	public int getFrameWidth(int index) {
		// Uses the cached image's size when one exists, otherwise reads the entry's first two
		// bytes as unsigned values.
		return cacheImages != 0 || images[index] == null ? data[entrySize * index + 1] & 0xFF : images[index].getWidth();
	}

	public int getFrameHeight(int index) {
		return cacheImages != 0 || images[index] == null ? data[entrySize * index + 2] & 0xFF : images[index].getHeight();
	}

	public void releaseFrame(int index) {
		if (cacheImages == 0) {
			images[index] = null;
		}
	}

	public void loadFrame(int index) {
		if (cacheImages == 0) {
			images[index] = buildFrameImage(index);
		}
	}

	public Image buildFrameImage(int index) {
		int entry = entrySize * index + 1;
		int offset = 0;
		int compressedLength = (data[entry + 4] << 8) | (data[entry + 5] & 0xFF);

		// Relative to entry, bytes 0–1 give the size, 2–3 the resource offset of the compressed
		// bytes, 4–5 their length, 6–7 the signed draw offsets, and 8–11 four bytes copied right
		// after the header.
		byte[] png = new byte[pngHeader.length + 4 + sharedDataLength + compressedLength + pngTrailer.length];
		System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
		offset += pngHeader.length;
		System.arraycopy(data, entry + 8, png, offset, 4);
		offset += 4;
		System.arraycopy(data, entrySize * data[0] + 3, png, offset, sharedDataLength);
		offset += sharedDataLength;
		System.arraycopy(data, (data[entry + 2] << 8) | (data[entry + 3] & 0xFF), png, offset, compressedLength);
		System.arraycopy(pngTrailer, 0, png, offset + compressedLength, pngTrailer.length);

		// Patches the header copy with this frame's width and height bytes, so one header serves
		// every frame.
		png[19] = data[entry];
		png[23] = data[entry + 1];
		return Image.createImage(png, 0, png.length);
	}

	public boolean isInClip(int index, int x, int y, int clipX, int clipY, int clipRight, int clipBottom) {
		// Frames past the count count as outside the clip, so drawFrame skips them.
		if (index >= data[0]) {
			return false;
		}

		int entry = entrySize * index;
		byte offsetX = data[entry + 7];
		byte offsetY = data[entry + 8];
		// For example, x 10, offset -4 and width 20 span 6 to 26; the frame is visible
		// horizontally if 6 <= clipRight and 26 > clipX.
		return x + offsetX <= clipRight
				&& y + offsetY <= clipBottom
				&& x + offsetX + (data[entry + 1] & 0xFF) > clipX
				&& y + offsetY + (data[entry + 2] & 0xFF) > clipY;
	}

	public boolean isFullyInside(int index, int x, int y, int clipX, int clipY, int clipRight, int clipBottom) {
		int entry = entrySize * index;
		byte offsetX = data[entry + 7];
		byte offsetY = data[entry + 8];
		return x + offsetX > clipX
				&& y + offsetY > clipY
				&& x + offsetX + (data[entry + 1] & 0xFF) <= clipRight
				&& y + offsetY + (data[entry + 2] & 0xFF) <= clipBottom;
	}

	public void drawFrame(Graphics g, int index, int x, int y, int anchor, boolean useOffset) {
		if (useOffset && !isInClip(index, x, y, 0, 0, clipWidth, clipHeight)) {
			return;
		}

		// Without a cached image, each draw pays for a fresh PNG decode.
		Image image = cacheImages == 0 && images[index] != null ? images[index] : buildFrameImage(index);
		if (useOffset) {
			int entry = entrySize * index;
			g.drawImage(image, x + data[entry + 7], y + data[entry + 8], anchor);
		} else {
			g.drawImage(image, x, y, anchor);
		}
	}

	public void drawFrameImage(Image image, Graphics g, int index, int x, int y, int anchor) {
		if (isInClip(index, x, y, 0, 0, clipWidth, clipHeight)) {
			int entry = entrySize * index;
			g.drawImage(image, x + data[entry + 7], y + data[entry + 8], anchor);
		}
	}

	public void drawFrameQuietly(Graphics g, int index, int x, int y) {
		try {
			// Any exception from building or drawing is swallowed, so the frame is simply not
			// drawn.
			drawFrame(g, index, x, y, Graphics.TOP | Graphics.LEFT, true);
		} catch (Exception ignored) {
		}
	}

	public int getBufferSize(byte index) {
		// Width times height times two; for example, 16 by 8 gives 256.
		return ((data[entrySize * index + 1] & 0xFF) * (data[entrySize * index + 2] & 0xFF)) << 1;
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		final int growStep = 4096;
		// The buffer grows by 4096 as soon as it is full, so even a zero estimate works; the final
		// copy trims the result to the bytes read.
		byte[] buffer = new byte[stream.available() + 1];
		int totalRead = 0;

		int read;
		while ((read = stream.read(buffer, totalRead, buffer.length - totalRead)) != -1) {
			totalRead += read;
			if (totalRead == buffer.length) {
				byte[] grown = new byte[buffer.length + growStep];
				System.arraycopy(buffer, 0, grown, 0, totalRead);
				buffer = grown;
			}
		}

		byte[] result = new byte[totalRead];
		System.arraycopy(buffer, 0, result, 0, totalRead);
		return result;
	}
}

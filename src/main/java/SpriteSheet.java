/*
 * Loads a packed sprite resource made of a flags word, 4-bit ARGB palettes, a per-frame size and
 * offset table and a raw data block, then draws frames as MIDP Images, flipped or rotated through
 * Nokia DirectGraphics where asked. parseHeader, called directly or through loadFromResource, must
 * run before loadImages or any drawing, because it sets frameCount, frameSizes and the palettes.
 * loadImages then decodes one image chunk per frame from a separate chunked file. The static chunk
 * reader keeps a single open stream and read position shared by every instance, so only one chunk
 * file can be read at a time.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	byte rawData[];
	int frameOffsets[];
	int currentFrame = -1;
	Image images[];
	int palettes[][];
	int imageTimestamps[];
	int cacheSlots[];
	int cacheCursor;
	int cacheSize;
	int scaledCache[][][];
	int flags;
	int fixedWidth;
	int fixedHeight;
	int dataSize;
	int scaleShift;
	int frameCount;
	byte frameSizes[];
	int currentWidth;
	int currentHeight;
	static DataInputStream resourceStream;
	/**
	 * Entry 0 holds the header length and entry c+1 the size of chunk c, so chunk i starts at the
	 * sum of entries 0 through i.
	 */
	static int chunkSizes[];
	/**
	 * Bytes consumed so far from resourceStream; seekToChunk compares it with a chunk's start to
	 * choose between skipping forward and reopening the file.
	 */
	static long bytesRead = 0L;
	static int chunkCount;
	static String resourcePath;

	public final void loadFromResource(String path) {
		try {
			DataInputStream data = new DataInputStream(path.getClass()
					.getResourceAsStream(path));
			parseHeader(data);
			data.close();
		} catch (Exception _ex) {
			return;
		}
	}

	public final void parseHeader(DataInputStream data) {
		try {
			flags = data.readInt();
			readPalettes(data);
			// The size table is present only with flag 0x80000; without it, frameCount keeps the
			// value set by readPalettes for fixed-size sheets.
			if ((flags & 0x80000) != 0) {
				frameCount = data.readUnsignedShort();
				frameSizes = new byte[frameCount * 2];
				data.readFully(frameSizes);
			}
			frameOffsets = new int[frameCount];
			int offset = 0;
			// With flag 0x400 every frame takes 256 bytes, so frame 3 starts at 768; otherwise
			// each delta is read as an unsigned byte or, with flag 0x200000, as a signed short.
			for (int i = 0; i < frameCount; i++) {
				frameOffsets[i] = offset;
				if ((flags & 0x400) != 0) {
					offset += 256;
				} else if (0 == (flags & 0x200000)) {
					offset += data.read();
				} else {
					offset += data.readShort();
				}
			}
			// drawFrameTagged draws nothing while currentFrame is negative, so selecting palette 0
			// here makes the sheet drawable.
			selectFrame(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	private final void readPalettes(DataInputStream data) {
		try {
			if ((flags & 0x400) != 0) {
				fixedWidth = data.read() & 0xff;
				fixedHeight = data.read() & 0xff;
				frameCount = data.readShort() & 0xffff;
			} else
				scaleShift = data.read() & 0xff;
			dataSize = data.readInt();
			int numPalettes = data.read() & 0xff;
			palettes = new int[numPalettes][];
			int colorsPerPalette = data.read() & 0xff;
			for (int p = 0, l = palettes.length; p < l; p++) {
				palettes[p] = new int[colorsPerPalette];
				for (int c = 0; c < colorsPerPalette; c++) {
					// Each nibble n becomes n*0x11, so 0xF80C expands to 0xFF8800CC; the magenta
					// check below matches only input 0xFF0F.
					int color = data.readUnsignedShort();
					// expand 4-bit ARGB channels to 8 bits each
					palettes[p][c] = ((color & 0xf000) >>> 12) * 0x11000000
							& 0xff000000 | ((color & 0xf00) >>> 8) * 0x110000
							& 0xff0000 | ((color & 0xf0) >>> 4) * 0x1100
							& 0xff00 | ((color & 0xf) * 0x11);
					// opaque magenta becomes fully transparent
					if (palettes[p][c] == 0xffff00ff)
						palettes[p][c] = 0xff00ff;
				}
			}
			// One slot per palette, filled lazily by selectFrame.
			scaledCache = new int[palettes.length][][];
			rawData = new byte[dataSize];
			data.readFully(rawData);
		} catch (Exception _ex) {
		}
		System.gc();
	}

	/**
	 * The index selects a palette, not a frame, and must be below the palette count. It returns
	 * true only when the selection changes. Each color gets (255 >> scaleShift) + 1 entries, so
	 * scaleShift 4 gives 16 copies of the base color.
	 */
	public final boolean selectFrame(int frame) {
		if (currentFrame != frame && frame < palettes.length) {
			currentFrame = frame;
			if (scaledCache[frame] == null) {
				scaledCache[frame] = new int[palettes[frame].length][];
				for (int i = 0; i < scaledCache[frame].length; i++) {
					scaledCache[frame][i] = new int[(255 >> scaleShift) + 1];
					for (int j = 0; j <= 255 >> scaleShift; j++)
						scaledCache[frame][i][j] = palettes[frame][i];
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * Nulling cacheSlots sends later draws to the evictCacheEntry path instead of the ring buffer.
	 */
	public final void clearImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++)
				images[i] = null;
			images = null;
		}
		cacheSlots = null;
	}

	/**
	 * currentFrame returns to -1, so nothing is drawn until parseHeader runs again.
	 */
	public final void release() {
		cacheCursor = 0;
		imageTimestamps = null;
		rawData = null;
		frameOffsets = null;
		palettes = null;
		currentFrame = -1;
		scaledCache = null;
		clearImages();
		frameSizes = null;
		System.gc();
	}

	public final void selectFrameSize(int frameIdx) {
		if ((flags & 0x400) != 0) {
			currentWidth = fixedWidth;
			currentHeight = fixedHeight;
			return;
		}
		// Width and height are stored as byte pairs, so frame 2 reads bytes 4 and 5, each masked
		// to 0..255.
		int off = frameIdx * 2;
		currentWidth = frameSizes[off] & 0xff;
		currentHeight = frameSizes[off + 1] & 0xff;
	}

	public final void drawFrame(Graphics g, int frameIdx, int x, int y,
			int transform) {
		drawFrameTagged(g, frameIdx, x, y, transform, 0);
	}

	public final void drawFrameTagged(Graphics g, int frameIdx, int x, int y,
			int transform, int tag) {
		DirectGraphics directG = DirectUtils.getDirectGraphics(g);
		// Maps game transform codes onto DirectGraphics values: 1 and 2 are the vertical and
		// horizontal flips, 3 and 5 the 180 and 90 rotations, 4 is 8192+270 and 7 is 8192+90. Any
		// other code passes through unchanged.
		switch (transform) {
		case 0:
			transform = 0;
			break;

		case 1:
			transform = 16384;
			break;

		case 2:
			transform = 8192;
			break;

		case 3:
			transform = 180;
			break;

		case 4:
			transform = 8462;
			break;

		case 5:
			transform = 90;
			break;

		case 7:
			transform = 8282;
			break;
		}
		// The checks run before selectFrameSize, so frameSizes is never indexed at or past
		// frameCount.
		if (frameIdx >= frameCount || currentFrame < 0)
			return;
		selectFrameSize(frameIdx);
		if (currentWidth <= 0 || currentHeight <= 0)
			return;
		// One image per frame: loadImages decodes each frame's own PNG, whatever the palette.
		int result = frameIdx;
		// A slot packs the image index in its upper 16 bits and a counter in bits 8 to 15. Frame 3
		// stores 0x30000 + 256 = 0x30100. The slot at cacheCursor drops the image it held, and the
		// cursor wraps modulo cacheSize.
		if (images[result] == null || imageTimestamps[result] != tag) {
			if (cacheSlots != null) {
				if (cacheSlots[cacheCursor] >= 0)
					images[cacheSlots[cacheCursor] >> 16] = null;
				cacheSlots[cacheCursor] = result << 16;
				cacheSlots[cacheCursor] += 256;
				cacheCursor = (cacheCursor + 1) % cacheSize;
			} else {
				evictCacheEntry(result);
			}
		}
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		if (transform == 0)
			g.drawImage(images[result], x, y, 20);
		else if (transform == 6)
			g.drawRegion(images[result], 0, 0, currentWidth, currentHeight,
					transform, x, y, 20);
		else
			directG.drawImage(images[result], x, y, 20, transform);

	}

	/**
	 * Only the first slot holding imageIdx is touched. Its counter is raised by 256, and at 0xFF
	 * it restarts at 1 with the low byte set to 1. For example, 0x3FF00 becomes 0x30101.
	 */
	public final void evictCacheEntry(int imageIdx) {
		for (int i = 0; i < cacheSize; i++) {
			if (cacheSlots != null && cacheSlots[i] >> 16 == imageIdx) {
				if (65280 == (cacheSlots[i] & 65280)) {
					cacheSlots[i] = (cacheSlots[i] & 0xffff0000) + 257;
					return;
				}
				cacheSlots[i] += 256;
				return;
			}
		}

	}

	/**
	 * frameCount must already be set by parseHeader, and chunk i becomes images[i].
	 */
	public final void loadImages(String path) {
		if (images == null)
			images = new Image[frameCount];
		if (imageTimestamps == null)
			imageTimestamps = new int[frameCount];
		openChunkFile(path);
		for (int i = 0; i < frameCount; i++) {
			byte buffer[] = readChunk(i);
			images[i] = Image.createImage(buffer, 0, buffer.length);
		}

		closeChunkFile();
	}

	// header: chunk count, then each chunk size as a 7-bit varint
	static final void openChunkFile(String path) {
		int chunkBytesRead = 0;
		int headerBytes = 0;
		bytesRead = 0L;
		try {
			resourceStream = new DataInputStream("".getClass()
					.getResourceAsStream(path));
			chunkCount = resourceStream.readUnsignedByte();
			bytesRead++;
			headerBytes++;
			chunkSizes = new int[chunkCount + 1];
			// The low 7 bits of each byte come first. The bytes 0x96 0x01 give 0x16 + (1 << 7) =
			// 150.
			for (int c = 0; c < chunkCount; c++) {
				int shift = 0;
				do {
					chunkBytesRead = resourceStream.readUnsignedByte() & 0xff;
					bytesRead++;
					headerBytes++;
					chunkSizes[c + 1] += (chunkBytesRead & 0x7f) << 7 * shift;
					shift++;
				} while ((chunkBytesRead & 0x80) != 0);
			}

			// Storing the header length as entry 0 lets seekToChunk sum offsets without a special
			// case.
			chunkSizes[0] = headerBytes;
			resourcePath = path;
		} catch (IOException _ex) {
		}
		System.gc();
	}

	static final byte[] readChunk(int chunkIndex) {
		if (!seekToChunk(chunkIndex))
			return null;
		// Reading the exact chunk size moves the stream to the next chunk's start, and bytesRead
		// is updated to match.
		int size = chunkSizes[chunkIndex + 1];
		byte buffer[] = new byte[size];
		try {
			resourceStream.readFully(buffer);
			bytesRead += size;
		} catch (IOException _ex) {
		}
		return buffer;
	}

	static final boolean seekToChunk(int chunkIndex) {
		if (chunkIndex >= chunkCount)
			return false;
		long targetPos = 0L;
		// With a 3-byte header and chunk sizes 100 and 50, chunk 1 starts at 3 + 100 = 103.
		for (int c = 0; c < chunkIndex + 1; c++)
			targetPos += chunkSizes[c];

		try {
			if (targetPos - bytesRead >= 0L) {
				resourceStream.skip(targetPos - bytesRead);
				bytesRead += targetPos - bytesRead;
			} else {
				// A stream cannot move backward, so the file is reopened. openChunkFile leaves
				// bytesRead equal to the header length, and the skip then covers the rest.
				closeChunkFile();
				openChunkFile(resourcePath);
				resourceStream.skip(targetPos - bytesRead);
				bytesRead += targetPos - bytesRead;
			}
			return true;
		} catch (IOException _ex) {
			return false;
		}
	}

	/**
	 * resourcePath is kept, so seekToChunk can still reopen the same file.
	 */
	static final void closeChunkFile() {
		try {
			resourceStream.close();
			resourceStream = null;
			chunkCount = 0;
			chunkSizes = null;
			System.gc();
		} catch (IOException _ex) {
		}
	}
}

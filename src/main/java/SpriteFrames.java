/*
 * Decodes palette-indexed sprite frames from a binary resource and draws them as MIDP RGB images.
 * read parses the flag word, then a header with 4-bit ARGB palettes and packed index bytes, then
 * per-frame sizes and byte offsets; pixels stay packed until a frame is needed. prepare must run
 * before drawing. With a cache size of 0 it decodes every frame of one palette up front; otherwise
 * drawFrame decodes on demand into a ring of slots that evicts older images. selectPalette picks
 * the palette later decodes use, and release drops all loaded data.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {
    /**
     * Bit 0x400 selects fixed-size raw frames, 0x80000 adds a per-frame width and height table,
     * and 0x200000 makes frame offset deltas 16-bit instead of 8-bit.
     */
    int flags;
    byte[] indexData;
    int indexLen;
    int[][] palettes;
    Image[] frameImages;
    int mask;
    int shift;
    int baseWidth;
    int baseHeight;
    int[] pixelBuf;
    int[] frameOffsets;
    int frameCount;
    /**
     * Holds the selected palette index, not a frame. -1 means none, which makes drawFrame return
     * without drawing.
     */
    int currentFrame = -1;
    /**
     * Used by every instance for any frame of 2048 pixels or fewer, so each decode overwrites the
     * previous decode's pixels.
     */
    static int[] sharedBuf = new int[2048];
    int curW;
    int curH;
    int[] fillColors;
    byte[] frameSizes;
    /**
     * Records the effect type each cached image was decoded with; a mismatch at draw time forces a
     * redecode.
     */
    int[] frameCache;
    /**
     * Each slot packs a cache index in the high 16 bits and a counter in bits 8 to 15.
     */
    int[] cacheSlots;
    int cacheCursor;
    int cacheSize;
    int[][][] paletteCache;

    public final void loadFromResource(String name) {
        try {
            DataInputStream is = new DataInputStream(
                name.getClass().getResourceAsStream(name));
            read(is);
            is.close();
        } catch (Exception e) {
        }
    }
    public final void read(DataInputStream is) {
        try {
            this.flags = is.readInt();
            readHeader(is);
            // Without 0x400 or 0x80000, frameCount keeps its previous value, which is 0 for a
            // fresh object.
            if ((this.flags & 0x80000) != 0) {
                this.frameCount = is.readUnsignedShort();
                this.frameSizes = new byte[this.frameCount * 2];
                is.readFully(this.frameSizes);
            }
            // Offsets are running sums of per-frame byte lengths into indexData. Raw frames step
            // by 256; otherwise lengths 40 and 12 give offsets 0, 40 and 52.
            this.frameOffsets = new int[this.frameCount];
            int cur = 0;
            for (int n = 0; n < this.frameCount; n++) {
                this.frameOffsets[n] = cur;
                if ((this.flags & 0x400) != 0) {
                    cur += 256;
                }
                else if (0 == (this.flags & 0x200000)) {
                    cur += is.read();
                }
                else {
                    cur += is.readShort();
                }
            }
            // Palette 0 is selected here, but prepare must still run to create the image arrays.
            selectPalette(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private final void readHeader(DataInputStream dis) {
        try {
            if ((this.flags & 0x400) != 0) {
                this.baseWidth = dis.read() & 0xff;
                this.baseHeight = dis.read() & 0xff;
                this.frameCount = dis.readShort() & 0xffff;
            } else {
                this.shift = dis.read() & 0xff;
                // mask keeps the low shift bits as the palette index and the high bits as the run
                // count. With shift 5 the mask is 0x1F, and byte 0x65 means 4 pixels of
                // palette[5].
                this.mask = 0xff >> 8 - this.shift;
            }
            this.indexLen = dis.readInt();
            this.palettes = new int[dis.read() & 0xff][];
            int colors = dis.read() & 0xff;

            for (int i = 0; i < this.palettes.length; i++) {
                this.palettes[i] = new int[colors];
                for (int j = 0; j < colors; j++) {
                    // Example: 0xF80F expands to 0xFF8800FF; 0xFF0F gives opaque magenta, which
                    // becomes 0x00FF00FF and so has alpha 0.
                    int p = dis.readUnsignedShort();
                    // expand 4-bit ARGB channels to 8 bits each
                    this.palettes[i][j] = ((p & 0xf000) >>> 12) * 17 << 24 & 0xff000000
                        | ((p & 0x0f00) >>> 8) * 17 << 16 & 0xff0000
                        | ((p & 0x00f0) >>> 4) * 17 << 8 & 0xff00
                        | (p & 0x000f) * 17;
                    // opaque magenta becomes the transparent key color
                    if (this.palettes[i][j] == 0xffff00ff) {
                        this.palettes[i][j] = 0xff00ff;
                    }
                }
            }
            this.paletteCache = new int[this.palettes.length][][];
            this.indexData = new byte[this.indexLen];
            dis.readFully(this.indexData);
        } catch (Exception e) {
        }
        System.gc();
    }

    public final boolean selectPalette(int idx) {
        // Returns false and changes nothing when idx is already selected or past the last palette;
        // a negative idx is not checked.
        if ((this.currentFrame == idx) || (idx >= this.palettes.length)) {
            return false;
        }
        this.currentFrame = idx;
        if (this.paletteCache[idx] == null) {
            this.paletteCache[idx] = new int[this.palettes[idx].length][];
            for (int j = 0; j < this.paletteCache[idx].length; j++) {
                // Each color gets (255 >> shift) + 1 copies, for example 8 copies when shift is 5.
                this.paletteCache[idx][j] = new int[(255 >> this.shift) + 1];
                for (int k = 0; k <= 255 >> this.shift; k++) {
                    this.paletteCache[idx][j][k] = this.palettes[idx][j];
                }
            }
        }
        return true;
    }

    public final void prepare(int paletteIdx, int dynamicCacheSize) {
        if (this.frameImages == null) {
            // Images are indexed as frame + palette * frameCount: with 10 frames, frame 4 of
            // palette 2 goes to slot 24.
            this.frameImages = new Image[this.palettes.length * this.frameCount];
        }
        if (this.frameCache == null) {
            this.frameCache = new int[this.palettes.length * this.frameCount];
        }

        // Resetting to -1 makes selectPalette accept paletteIdx even when it is already the
        // current palette.
        this.currentFrame = -1;
        selectPalette(paletteIdx);

        if (dynamicCacheSize == 0) {
            for (int frameIdx = 0; frameIdx < this.frameCount; frameIdx++) {
                int frameNo = frameIdx;
                setFrame(frameNo);
                if ((this.curW > 0) && (this.curH > 0)) {
                    decodePixels(frameNo, this.curW * this.curH);
                    int cacheIdx = frameIdx + paletteIdx * this.frameCount;

                    for (int p = 0; p < this.pixelBuf.length; p++) {
                        // The key color already has alpha 0; this sets the whole pixel to 0. The
                        // loop covers the full buffer, which may be the larger shared one.
                        if ((this.pixelBuf[p] & 0xffffff) == 0xff00ff) {
                            this.pixelBuf[p] = 0;
                        }
                    }
                    this.frameImages[cacheIdx] = Image.createRGBImage(this.pixelBuf, this.curW, this.curH, true);
                }
            }
        } else {
            // A non-zero size defers decoding to drawFrame, which reuses this many slots in
            // rotation.
            this.cacheSize = dynamicCacheSize;
            this.cacheSlots = new int[dynamicCacheSize];
        }
    }

    public final void clearCache() {
        if (this.frameImages != null) {
            for (int i = 0; i < this.frameImages.length; i++) {
                this.frameImages[i] = null;
            }
            this.frameImages = null;
        }
        // frameCache is kept, but prepare must run again to recreate frameImages before the next
        // draw.
        this.cacheSlots = null;
    }

    public final void release() {
        this.cacheCursor = 0;
        this.frameCache = null;
        this.indexData = null;
        this.frameOffsets = null;
        this.palettes = null;
        // With currentFrame at -1, drawFrame returns early until a palette is selected again.
        this.currentFrame = -1;
        this.paletteCache = null;
        clearCache();
        this.frameSizes = null;
        System.gc();
    }

    public final void setFrame(int index) {
        if ((this.flags & 0x400) != 0) {
            this.curW = this.baseWidth;
            this.curH = this.baseHeight;
        } else {
            int i = index * 2;
            // Sizes are two unsigned bytes per frame, so each side ranges from 0 to 255. A zero
            // side makes prepare and drawFrame skip the frame.
            this.curW = (this.frameSizes[i] & 0xff);
            this.curH = (this.frameSizes[(i + 1)] & 0xff);
        }
    }

    private final void decodePixels(int frameIdx, int count) {
        decodeLine(frameIdx, count, 0);
    }

    private final void decodeLine(int frameIdx, int count, int effectType) {
        int srcPos = 0;

        // Frames larger than 2048 pixels get a private buffer.
        if (count > 2048)
            this.pixelBuf = new int[count];
        else {
            this.pixelBuf = sharedBuf;
        }

        // Decoding uses the currently selected palette, which must match the palette part of the
        // cache index being filled.
        int[] palette = this.palettes[this.currentFrame];
        int idx = this.frameOffsets[frameIdx];

        while (srcPos < count)
            if ((this.flags & 0x400) != 0) {
                // Raw frames store one unmasked palette index per byte.
                this.pixelBuf[(srcPos++)] = palette[(this.indexData[(idx++)] & 0xff)];
            }
            else {
                // run-length: the high bits of each index byte hold the repeat count
                int repeat = (this.indexData[idx] & 0xff) >> this.shift;
                int color;
                int j;
                // A repeat of 0 emits one pixel; a repeat of r emits r + 1 pixels.
                if (repeat == 0) {
                    if (effectType != 0) {
                        color = palette[(this.indexData[(idx++)] & this.mask)];
                        // Effect tables add a value to the alpha byte of every color but 0 and the
                        // transparent key color; index 0 adds nothing.
                        int[] effectAlpha = {0, 100 << 22, 200 << 22, 152 << 23, 202 << 23, 127 << 24, 152 << 24, 177 << 24};

                        // With effect 1, adding 0x19000000 to the opaque color 0xFF123456 carries
                        // out of the int and gives 0x18123456.
                        if (color != 0 && color != 0xff00ff) {
                            color += effectAlpha[effectType];
                        }
                        this.pixelBuf[(srcPos++)] = color;
                    }
                    else if (this.fillColors != null) {
                        color = palette[(this.indexData[(idx++)] & this.mask)];
                        // Palette value -1 (opaque white) is replaced by the fillColors entry at
                        // the same pixel position (srcPos has already moved past it).
                        this.pixelBuf[(srcPos++)] = (color == -1 ? this.fillColors[srcPos - 1] : color);
                    }
                    else {
                        this.pixelBuf[(srcPos++)] = palette[(this.indexData[(idx++)] & this.mask)];
                    }
                }
                else {
                    color = palette[(this.indexData[(idx++)] & this.mask)];
                    if (effectType != 0) {
                        int[] effectAlpha = {0, 100 << 22, 200 << 22, 152 << 23, 202 << 23, 127 << 24, 152 << 24, 177 << 24};
                        if (color != 0 && color != 0xff00ff) {
                            color += effectAlpha[effectType];
                        }
                    }
                    for (j = 0; j < repeat + 1; j++) {
                        if (this.fillColors != null) {
                            this.pixelBuf[(srcPos++)] = (color == -1 ? this.fillColors[srcPos - 1] : color);
                        }
                        else
                            this.pixelBuf[(srcPos++)] = color;
                    }
                }
            }
    }

    public final void draw(Graphics g, int frameIdx, int destX, int destY, int flip) {
        drawFrame(g, frameIdx, destX, destY, flip, 0);
    }

    public final void drawFrame(Graphics g, int frameIdx, int destX, int destY, int flip, int effectType) {
        // Frames past frameCount, or an unselected palette, draw nothing.
        if ((frameIdx >= this.frameCount) || (this.currentFrame < 0)) {
            return;
        }

        setFrame(frameIdx);
        if ((this.curW > 0) && (this.curH > 0)) {
            int cacheIdx = frameIdx + this.frameCount * this.currentFrame;

            if ((this.frameImages[cacheIdx] == null) || (this.frameCache[cacheIdx] != effectType)) {
                // Without a slot ring nothing is decoded here, so the image must already exist
                // from prepare.
                if (this.cacheSlots != null) {
                    // evict the image held by the slot being reused
                    if (this.cacheSlots[this.cacheCursor] >= 0) {
                        // A fresh slot holds 0, which this check reads as cache index 0.
                        this.frameImages[(this.cacheSlots[this.cacheCursor] >> 16)] = null;
                    }
                    this.cacheSlots[this.cacheCursor] = (cacheIdx << 16);
                    int nextCursor = (this.cacheCursor + 1) % this.cacheSize;
                    // A new slot for cache index 5 becomes 0x00050100, meaning index 5 with a
                    // counter of 1.
                    this.cacheSlots[this.cacheCursor] += 256;
                    this.cacheCursor = nextCursor;
                    // cacheIdx % frameCount recovers the frame number from the combined index.
                    decodeLine(cacheIdx % this.frameCount, this.curW * this.curH, effectType);
                    this.frameCache[cacheIdx] = effectType;
                    this.frameImages[cacheIdx] = Image.createRGBImage(this.pixelBuf, this.curW, this.curH, true);
                } else {
                    invalidate(cacheIdx);
                }
            }
            g.drawRegion(this.frameImages[cacheIdx], 0, 0, this.curW, this.curH, flip, destX, destY, Graphics.TOP | Graphics.LEFT);
            // Dropping the reference lets a private large buffer be collected.
            this.pixelBuf = null;
        }
    }

    /**
     * Finds the first slot holding cacheIdx and increments its counter. When the counter is 0xFF
     * it restarts at 1 and the low byte becomes 1, so 0x0005FF00 becomes 0x00050101. It returns
     * after the first match and does nothing without a slot ring.
     */
    public final void invalidate(int cacheIdx) {
        for (int i = 0; i < this.cacheSize; i++)
            if ((this.cacheSlots != null) && (this.cacheSlots[i] >> 16 == cacheIdx)) {
                if (65280 == (this.cacheSlots[i] & 0xff00))
                    this.cacheSlots[i] = ((this.cacheSlots[i] & 0xffff0000) + 257);
                else
                    this.cacheSlots[i] += 256;
                return;
            }
    }
}

/*
 * Loads a packed binary sprite resource into parallel arrays of cells, composite elements, frames
 * and sequences, and draws them through MIDP Graphics; the same elements also serve as glyphs for
 * bitmap-font text and digits. load must run first: it reads the byte stream section by section in
 * a fixed order, and either keeps one shared template image or keeps per-cell encoded pixels with
 * one palette per frame. drawFrame resolves a sequence frame to an element, and drawElements walks
 * that element's child entries, recursing into nested elements and ending in drawCell. drawCell
 * uses Images cached by buildImages, or decodes the cell through decodeCell with the palette
 * chosen by frameIndex. For text, initTable must fill the static character table first, then
 * layoutText fills the static line arrays that drawWrappedText reads back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds one loaded sprite resource; several fields are package-visible and static line-layout
 * results are shared by every instance.
 */
final class SpriteSheet {
    /**
     * Number of cells read by load; it stays 0 when flag bit 1 is clear, and load then returns
     * before the image section.
     */
    int cellCount;
    /**
     * 8-bit x and y of each cell inside the shared template image, allocated only when flag bit 2
     * is set.
     */
    private byte[] srcXs;
    private byte[] srcYs;
    /**
     * 16-bit x and y of each cell inside the template image, allocated only when flag bit 0x20 is
     * set; drawCell reads these only when bit 2 is clear.
     */
    private short[] srcXs16;
    private short[] srcYs16;
    /**
     * Cell sizes in pixels, read as unsigned through & 0xff (0..255) by every path except the
     * rectangle drawing in drawCell.
     */
    byte[] cellWidths;
    byte[] cellHeights;
    /**
     * Number of child entries of each element; drawElements loops over that many entries starting
     * at elementOffsets.
     */
    private byte[] elementCounts;
    /**
     * Index of each element's first child entry, counted in entries, so it is multiplied by 5 or 4
     * depending on isPacked to get a byte offset.
     */
    short[] elementOffsets;
    /**
     * Four bytes per element: signed min x, signed min y, unsigned width and unsigned height, used
     * for bounds and as glyph advance widths.
     */
    private byte[] elementBounds;
    /**
     * Raw child entries, 5 bytes each when isPacked and 4 otherwise: child index low byte, dx, dy,
     * in packed form a palette frame byte, and a last byte of flags whose top two bits extend the
     * child index.
     */
    byte[] elementData;
    /**
     * Frame count of each sequence, and the index of its first 5-byte entry in frameData.
     */
    byte[] sequenceLengths;
    short[] sequenceStarts;
    /**
     * Five bytes per frame: element index low byte, a flags byte returned by getFrameFlags, signed
     * x offset, signed y offset, and a byte holding transform bits 0-3 plus element index bits 8-9
     * in its top two bits.
     */
    byte[] frameData;
    /**
     * One ARGB palette per frame, selected by frameIndex when decoding cells.
     */
    private int[][] colorTables;
    int frameCount;
    /**
     * Current palette frame; decodeCell and the image cache read it, and setFrame, buildImages and
     * packed element entries change it.
     */
    private int frameIndex;
    /**
     * Set by load once any palette entry is transparent, and passed to createRGBImage so the alpha
     * channel is processed.
     */
    private boolean hasAlpha;
    private int paletteSize;
    private byte[] imageData; // per-frame image data, indexed by [frameIndex * ((paletteSize*3 + 4) + (paletteSize + 4))]
    /**
     * Selects the pixel decoding branch in decodeCell; a value with no branch leaves pixelBuffer
     * untouched.
     */
    private short codec;
    /**
     * In template mode the template image bytes, patched per frame by buildImages; otherwise every
     * cell's encoded pixels back to back, located through pixelOffsets.
     */
    private byte[] pixelData;
    private short[] pixelOffsets;
    /**
     * Image cache indexed [frame][cell]; in template mode each frame row holds a single Image of
     * the whole sheet at index 0.
     */
    Image[][] images;
    /**
     * Flag bit 0x4000; selects 5-byte element entries that carry a palette frame per child.
     */
    boolean isPacked;
    /**
     * Header bits from load: 1 cells present, 2 and 0x20 coordinate widths, 0x4000 packed entries,
     * 0x20000000 template mode.
     */
    private int flags;
    /**
     * Maps a 3-bit transform to a Sprite transform constant for drawRegion in template mode.
     */
    private static int[] transformMap;
    /**
     * Per-cell kind: 0 image tile, 1 filled rectangle, 2 outlined rectangle.
     */
    private byte[] elementTypes;
    /**
     * Rectangle colors per cell; null when every cell is an image tile, which is safe because
     * drawCell reads it only for rectangle types.
     */
    private int[] fillColors;
    /**
     * Output buffer shared by all instances; decodeCell writes into it without allocating, so it
     * must be sized before any decode, and each decode overwrites the previous result.
     */
    static int[] pixelBuffer;
    /**
     * Widest line and total visible height produced by the last layoutText call on any instance.
     */
    static int maxWidth;
    static int totalHeight;
    /**
     * Extra vertical pixels between lines of text.
     */
    private int spacing = 0;
    /**
     * Extra horizontal pixels after each glyph or digit.
     */
    private int extraSpacing = 0;
    /**
     * Per-line character count and pixel width from the last layout, for at most 50 lines.
     */
    static byte[] lineCharCounts;
    static short[] lineWidths;
    /**
     * Character-code hash table from initTable: tableSize buckets, each an array of alternating
     * code and element index.
     */
    private static short tableSize;
    private static short[][] table;

    /**
     * The flags and cell count are taken from fixed indexes 2-7 of the array while pos is only
     * advanced past them, so the stream is expected to start at index 0. All counts are 16-bit
     * little-endian, and the sections follow in order: header, cells, elements, sequence
     * definitions, frame definitions, sequences, then images.
     */
    final void load(byte packedData[], int pos) {
        /* Parse flags and dimensions; the header is read from fixed offsets */
        pos += 6;
        // Little-endian 32-bit value from bytes 2 to 5.
        flags = ((packedData[2] & 0xff) | ((packedData[3] & 0xff) << 8) | ((packedData[4] & 0xff) << 16) | ((packedData[5] & 0xff) << 24));

        if ((flags & 0x4000) != 0) {
            isPacked = true;
        } else {
            isPacked = false;
        }

        /* Read cells */
        if ((flags & 1) != 0) {
            // The 16-bit cell count is present only when flag bit 1 is set.
            pos += 2;
            cellCount = ((packedData[6] & 0xff) | ((packedData[7] & 0xff) << 8));

            if (cellCount > 0) {
                // Allocate source coordinate arrays based on flags
                if ((flags & 2) != 0) { // 8-bit source coords
                    // If both coordinate flags are set both array pairs exist, but cell records
                    // are read in the 8-bit layout because that branch is tested first.
                    srcXs = new byte[cellCount];
                    srcYs = new byte[cellCount];
                }

                if ((flags & 0x20) != 0) { // 16-bit source coords
                    srcXs16 = new short[cellCount];
                    srcYs16 = new short[cellCount];
                }

                cellWidths = new byte[cellCount];
                cellHeights = new byte[cellCount];
                elementTypes = new byte[cellCount];
                fillColors = new int[cellCount];
                // Stays true only while every cell is an image tile.
                boolean nullFillColors = true;

                for (int i = 0; i < cellCount; i++) {
                    // check if this cell is a plain rectangle
                    byte b;
                    // A first byte of 0xff marks an outlined rectangle and 0xfe a filled one; each
                    // rectangle record is 7 bytes: marker, 32-bit little-endian color, width,
                    // height. Any other first byte begins an image tile, so a tile can never start
                    // with those two values.
                    if ((b = packedData[pos++]) == (byte) 0xffffffff) { // outlined rectangle
                        int color = (packedData[pos++] & 0xff) | ((packedData[pos++] & 0xff) << 8)
                                | ((packedData[pos++] & 0xff) << 16) | ((packedData[pos++] & 0xff) << 24);
                        cellWidths[i] = packedData[pos++];
                        cellHeights[i] = packedData[pos++];
                        elementTypes[i] = 2;
                        fillColors[i] = color;
                        nullFillColors = false;
                    } else if (b == (byte) 0xfffffffe) { // FillRect
                        int color = (packedData[pos++] & 0xff) | ((packedData[pos++] & 0xff) << 8)
                                | ((packedData[pos++] & 0xff) << 16) | ((packedData[pos++] & 0xff) << 24);
                        cellWidths[i] = packedData[pos++];
                        cellHeights[i] = packedData[pos++];
                        elementTypes[i] = 1;
                        fillColors[i] = color;
                        nullFillColors = false;
                    } else { // ImageTile
                        // Image tile records are 4 bytes with 8-bit coordinates (x, y, w, h), 6
                        // bytes with 16-bit coordinates, or 2 bytes without coordinates, where the
                        // byte already read is the width.
                        if ((flags & 2) != 0) { // 8bit
                            srcXs[i] = b;
                            srcYs[i] = packedData[pos++];
                            cellWidths[i] = packedData[pos++];
                            cellHeights[i] = packedData[pos++];
                        } else if ((flags & 0x20) != 0) { // 16bit
                            srcXs16[i] = (short) ((b & 0xff) | ((packedData[pos++] & 0xff) << 8));
                            srcYs16[i] = (short) ((packedData[pos++] & 0xff) | ((packedData[pos++] & 0xff) << 8));
                            cellWidths[i] = packedData[pos++];
                            cellHeights[i] = packedData[pos++];
                        } else { // No source coords
                            cellWidths[i] = b;
                            cellHeights[i] = packedData[pos++];
                        }
                        elementTypes[i] = 0;
                    }
                }
                // Dropping the array when no rectangle exists saves memory; drawCell never reads
                // it for image tiles.
                if (nullFillColors)
                    fillColors = null;
            }
        }

        /* Read elements */
        int elementCount;

        // Element entries are copied raw; the count is multiplied by 5 or 4 bytes depending on
        // isPacked, e.g. 10 entries take 50 or 40 bytes.
        if ((elementCount = ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8))) > 0) {
            if (isPacked) {
                elementData = new byte[elementCount * 5];
            } else {
                elementData = new byte[elementCount << 2];
            }

            System.arraycopy(packedData, pos, elementData, 0, elementData.length);
            pos += elementData.length;
        }

        /* Read sequence definitions */
        int animCount;

        // Each element header is 4 bytes: child count, a skipped byte, and a 16-bit first entry
        // index; all bounds follow after the headers, 4 bytes per element. For example 3 elements
        // read 12 header bytes, then 12 bounds bytes.
        if ((animCount = ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8))) > 0) {
            elementCounts = new byte[animCount];
            elementOffsets = new short[animCount];

            for (int i = 0; i < animCount; i++) {
                elementCounts[i] = packedData[pos++];
                pos++; // skip unused byte
                elementOffsets[i] = (short) ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8));
            }

            elementBounds = new byte[animCount << 2];

            for (int i = 0; i < (animCount << 2); i++) {
                elementBounds[i] = packedData[pos++];
            }
        }

        /* Read frame definitions */
        int frameDefCount;

        // Frame definitions are copied raw at 5 bytes each.
        if ((frameDefCount = ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8))) > 0) {
            frameData = new byte[frameDefCount * 5];
            System.arraycopy(packedData, pos, frameData, 0, frameData.length);
            pos += frameData.length;
        }

        /* Read frame sequences */
        int seqCount;

        // Each sequence record is 4 bytes: length, a skipped byte, and a 16-bit start index in
        // frameData entries.
        if ((seqCount = ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8))) > 0) {
            sequenceLengths = new byte[seqCount];
            sequenceStarts = new short[seqCount];

            for (int i = 0; i < seqCount; i++) {
                sequenceLengths[i] = packedData[pos++];
                pos++;
                sequenceStarts[i] = (short) ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8));
            }
        }

        // Without cells there is no image section, so nothing further is read.
        if (cellCount <= 0) {
            return;
        }

        // Template mode: one encoded image is stored once, followed by a frame count, a palette
        // size and, per frame, a block of paletteSize*3+4 bytes plus a block of paletteSize+4
        // bytes that buildImages patches into the template.
        if ((flags & 0x20000000) != 0) { // images are built from a shared template
            // Read the image template
            int size = (packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8);
            pixelData = new byte[size];
            System.arraycopy(packedData, pos, pixelData, 0, size);
            pos += size;
            // Read the per-frame image data: imageData
            frameCount = packedData[pos++] & 0xff;
            paletteSize = packedData[pos++] & 0xff;

            // The size byte can only hold 0..255, so 0 stands for 256 here; the palette-table path
            // below has no such rule.
            if (paletteSize == 0) {
                paletteSize = 256; // Default to 256 colors for palettized images
            }

            // Per-frame block size; e.g. paletteSize 16 gives 52 + 20 = 72 bytes, so frame 2
            // starts at byte 144.
            int sourceFrameSize = (paletteSize * 3 + 4) + (paletteSize + 4);
            imageData = new byte[frameCount * sourceFrameSize];
            System.arraycopy(packedData, pos, imageData, 0, (frameCount * sourceFrameSize));

            // Template mode leaves colorTables, codec and pixelOffsets unset, so decodeCell
            // returns null and drawCell draws regions of the patched image instead.
            return;
        }

        // Read image palettes
        short paletteFormat = (short) ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8));
        frameCount = packedData[pos++] & 0xff;
        paletteSize = packedData[pos++] & 0xff;

        // With no frames colorTables stays null.
        if (frameCount != 0) {
            colorTables = new int[frameCount][];
        }

        for (int i = 0; i < frameCount; i++) {
            colorTables[i] = new int[paletteSize];

            if (paletteFormat == 21781) {
                for (int j = 0; j < paletteSize; j++) {
                    // Five bits per channel are moved to the top of each 8-bit channel; e.g. t =
                    // 0xfc00 has bit 15 set, so alpha is 0xff and red is 0x7c00 << 9 = 0xf80000,
                    // giving 0xfff80000.
                    int t = (packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8);
                    int alpha = 0xff000000;

                    // An entry with bit 15 clear becomes fully transparent, and the whole sheet is
                    // then decoded with alpha.
                    if ((t & 0x8000) != 0x8000) {
                        alpha = 0x00000000;
                        hasAlpha = true;
                    }

                    colorTables[i][j] = alpha |
                            ((t & 0x7c00) << 9) | // red
                            ((t & 0x3e0) << 6) | // green
                            ((t & 0x1f) << 3); // blue
                }
            }
        }

        // Codec id read after the palettes and used by decodeCell for every cell.
        codec = (short) ((packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8));

        // Read image data
        if (cellCount > 0) {
            // The first pass only sums the sizes so pixelData can be allocated once. Offsets
            // are kept as shorts read back with & 0xffff, so the combined pixel data must stay
            // under 65536 bytes.
            pixelOffsets = new short[cellCount];
            int totalSize = 0;
            int p = pos;

            for (int i = 0; i < cellCount; i++) {
                // Each cell's pixel block is preceded by its 16-bit length; e.g. lengths 10 and 6
                // give offsets 0 and 10 and a total of 16 bytes.
                int size = (packedData[p++] & 0xff) + ((packedData[p++] & 0xff) << 8);
                pixelOffsets[i] = (short) totalSize;
                p += size;
                totalSize += size;
            }

            pixelData = new byte[totalSize];

            for (int i = 0; i < cellCount; i++) {
                int size = (packedData[pos++] & 0xff) + ((packedData[pos++] & 0xff) << 8);
                System.arraycopy(packedData, pos, pixelData, pixelOffsets[i] & 0xffff, size);
                pos += size;
            }
        }
    }

    /**
     * Drops the sheet's arrays for the garbage collector; cellCount and frameCount keep their
     * values, so the object must not be drawn afterwards. Which coordinate pair is cleared depends
     * on flag bit 2.
     */
    final void release() {
        if ((flags & 2) != 0) {
            srcXs = null;
            srcYs = null;
        } else {
            srcXs16 = null;
            srcYs16 = null;
        }
        cellWidths = null;
        cellHeights = null;
        elementCounts = null;
        elementOffsets = null;
        elementBounds = null;
        elementData = null;
        sequenceLengths = null;
        sequenceStarts = null;
        frameData = null;

        // Inner palettes and image rows are cleared, while the outer colorTables and images arrays
        // themselves stay allocated.
        if (colorTables != null) {
            for (int i = 0; i < colorTables.length; i++) {
                colorTables[i] = null;
            }
        }

        imageData = null;
        pixelData = null;
        pixelOffsets = null;

        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        elementTypes = null;
        fillColors = null;
    }

    /**
     * Frees the decoding inputs but keeps the geometry, so only cells whose Images buildImages
     * already cached can still be drawn; an uncached tile then makes decodeCell return null and is
     * skipped. In template mode every frame's image must be built before this call, because
     * building needs imageData.
     */
    final void unloadPixels() {
        pixelData = null;
        pixelOffsets = null;

        if (colorTables != null) {
            for (int i = 0; i < colorTables.length; i++) {
                colorTables[i] = null;
            }
        }
        colorTables = null;
        imageData = null;
        // Requests a garbage collection so the freed arrays can be reclaimed before the next
        // allocation.
        System.gc();
    }

    /**
     * Builds and caches Images for one frame. imageCount is the last cell index included, and -1
     * means all cells. A non-negative sourceFrame copies image references from that frame's row
     * instead of decoding.
     */
    final void buildImages(int frameIndex, int unused, int imageCount, int sourceFrame) {
        if (cellCount == 0) {
            return;
        }

        if (imageCount == -1) {
            imageCount = cellCount - 1;
        }

        // The outer array is sized by frameCount on first use, so frameIndex must be below
        // frameCount.
        if (images == null) {
            images = new Image[frameCount][];
        }

        // Template mode ignores imageCount and sourceFrame and yields a single Image per frame.
        if ((flags & 0x20000000) != 0) {
            if (images[frameIndex] == null) {
                images[frameIndex] = new Image[1];
            }

            // patch the frame's data into the template and create the image
            int paletteBlockSize = paletteSize * 3 + 4;
            // The frame's palette block goes to template offset 0x29, and its second block goes 8
            // bytes past the end of the first. pixelData is modified in place, so it always holds
            // the data of the last frame built.
            int dataSize = paletteSize + 4;
            // Copy the frame's palette block into the template
            System.arraycopy(imageData, frameIndex * (paletteBlockSize + dataSize), pixelData, 0x29, paletteBlockSize);
            // Copy the frame's second block into the template, past the next 8-byte header
            System.arraycopy(imageData, frameIndex * (paletteBlockSize + dataSize) + paletteBlockSize, pixelData, 0x29 + paletteBlockSize
                    + 8, dataSize);
            images[frameIndex][0] = Image.createImage(pixelData, 0, pixelData.length);
            return;
        }

        // The source frame's row must already exist with at least imageCount+1 entries; the Image
        // objects are shared, not duplicated.
        if (sourceFrame >= 0) {
            if (images[frameIndex] == null) {
                images[frameIndex] = new Image[cellCount];
            }

            for (int i = 0; i <= imageCount; i++) {
                images[frameIndex][i] = images[sourceFrame][i];
            }
        } else {
            int firstFrame = frameIndex;
            int lastFrame = frameIndex + 1;

            // Packed element entries can switch frameIndex in the middle of a draw, so packed
            // sheets build every frame at once.
            if (isPacked) {
                firstFrame = 0;
                lastFrame = frameCount;
            }

            // decodeCell reads this.frameIndex to choose the palette, so the loop sets it for each
            // frame and restores the caller's value afterwards.
            int oldframeIndex = this.frameIndex;

            for (frameIndex = firstFrame; frameIndex < lastFrame; frameIndex++) {
                if (images[frameIndex] == null) {
                    images[frameIndex] = new Image[cellCount];
                }

                this.frameIndex = frameIndex;

                for (int i = 0; i <= imageCount; i++) {
                    // When GameCanvas.cellFrameMasks exists, bit f of a cell's mask decides
                    // whether that cell is built for frame f; e.g. mask 0b101 builds it for frames
                    // 0 and 2 only. Only image tiles are decoded.
                    if ((GameCanvas.cellFrameMasks == null || ((GameCanvas.cellFrameMasks[i] >> frameIndex) & 1) != 0)
                            && elementTypes[i] == 0) {
                        int w = cellWidths[i] & 0xff;
                        int h = cellHeights[i] & 0xff;
                        int[] c;

                        // Zero-sized cells and cells without pixel data leave their slot null, and
                        // drawCell then decodes them on demand.
                        if (w <= 0 || h <= 0 || (c = decodeCell(i)) == null) {
                            continue;
                        }

                        // createRGBImage produces an immutable image from the array, so the shared
                        // pixelBuffer can be reused by the next decode.
                        images[frameIndex][i] = Image.createRGBImage(c, w, h, hasAlpha);
                    }
                }
            }

            this.frameIndex = oldframeIndex;
        }
    }

    /**
     * Reads byte 1 of the frame's 5-byte entry at index (sequenceStarts[sequence] + frame) * 5,
     * unsigned.
     */
    final int getFrameFlags(int sequence, int frame) {
        return frameData[(sequenceStarts[sequence] + frame) * 5 + 1] & 0xff;
    }

    final int getSequenceLength(int index) {
        return sequenceLengths[index] & 0xff;
    }

    /**
     * Width and height of an element are bytes 2 and 3 of its 4-byte bounds record, unsigned.
     */
    final int getElementWidth(int element) {
        return elementBounds[(element << 2) + 2] & 0xff;
    }

    final int getElementHeight(int element) {
        return elementBounds[(element << 2) + 3] & 0xff;
    }

    /**
     * Computes the bounding box of a sequence frame in 8.8 fixed point, using the same offsets and
     * flip rules as drawFrame. With flag 0x20, the frame's own offsets replace
     * frameOffsetX/frameOffsetY, negated unless the matching flip bit is set.
     */
    final void computeFrameBounds(int[] bounds, int sequence, int frame, int x, int y, int flags,
            int frameOffsetX, int frameOffsetY) {
        int entry = (sequenceStarts[sequence] + frame) * 5;
        // The element index has 10 bits: the low byte plus the top two bits of byte 4 moved to
        // bits 8-9; e.g. byte 0 = 0x05 and byte 4 = 0xc0 give 0x305 = 773.
        int element = (frameData[entry] & 0xff) | ((frameData[entry + 4] & 0xc0) << 2);

        if ((flags & 0x20) != 0) {
            if ((flags & 1) != 0) {
                frameOffsetX = frameData[entry + 2];
            } else {
                frameOffsetX = -frameData[entry + 2];
            }

            if ((flags & 2) != 0) {
                frameOffsetY = frameData[entry + 3];
            } else {
                frameOffsetY = -frameData[entry + 3];
            }
        }

        // Because & binds tighter than ^, this is flags ^ (byte4 & 0xf): the frame's own transform
        // bits toggle the caller's flip bits.
        computeElementBounds(bounds, element, x, y, flags ^ frameData[entry + 4] & 0xf, frameOffsetX, frameOffsetY);
    }

    /**
     * Results are in 8.8 fixed point: x and y arrive already scaled, and pixel offsets and sizes
     * are shifted left by 8. Without a flip the box starts minX pixels right of the anchor; with a
     * flip it is mirrored. For example, minX -4 and width 10 give offsetX 4 unflipped, so
     * bounds[0] = x - 1024 and bounds[2] = bounds[0] + 2560; flipped, offsetX is -4 + 10 = 6.
     */
    final void computeElementBounds(int[] bounds, int element, int x, int y, int flags, int frameOffsetX, int frameOffsetY) {
        int entry = element << 2;
        byte minX = elementBounds[entry++];
        byte minY = elementBounds[entry++];
        int width = elementBounds[entry++] & 0xff;
        int height = elementBounds[entry] & 0xff;
        int offsetX, offsetY;

        if ((flags & 1) != 0) {
            offsetX = frameOffsetX + (minX + width);
        } else {
            offsetX = frameOffsetX - minX;
        }

        if ((flags & 2) != 0) {
            offsetY = frameOffsetY + (minY + height);
        } else {
            offsetY = frameOffsetY - minY;
        }

        bounds[0] = x - (offsetX << 8);
        bounds[1] = y - (offsetY << 8);
        bounds[2] = bounds[0] + (width << 8);
        bounds[3] = bounds[1] + (height << 8);
    }

    /**
     * Box of one cell with its top-left at x, y, widths scaled to the same 8.8 units.
     */
    final void computeBounds(int bounds[], int index, int x, int y) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + ((cellWidths[index] & 0xff) << 8);
        bounds[3] = y + ((cellHeights[index] & 0xff) << 8);
    }

    /**
     * Offsets always come from the frame data here, negated unless the flip bit is set, then
     * subtracted from the position. For example, an x offset byte of 5 draws at x + 5 unflipped
     * and at x - 5 flipped.
     */
    final void drawFrame(Graphics graphics, int sequence, int frame, int x, int y, int flags, int frameOffsetX,
            int frameOffsetY) {
        int entry = (sequenceStarts[sequence] + frame) * 5;
        int element = (frameData[entry] & 0xff) | ((frameData[entry + 4] & 0xc0) << 2);

        int offsetX;
        if ((flags & 1) != 0) {
            offsetX = frameData[entry + 2];
        } else {
            offsetX = -frameData[entry + 2];
        }

        int offsetY;
        if ((flags & 2) != 0) {
            offsetY = frameData[entry + 3];
        } else {
            offsetY = -frameData[entry + 3];
        }

        drawElements(graphics, element, x - offsetX, y - offsetY, flags ^ frameData[entry + 4] & 0xf, offsetX, offsetY);
    }

    /**
     * Draws each child entry of an element at pixel x, y with the given transform (bit 0 flips x,
     * bit 1 flips y). Nested elements recurse, and plain children are drawn as cells through
     * drawCell.
     */
    final void drawElements(Graphics graphics, int element, int x, int y, int transform, int offsetX, int offsetY) {
        int childCount = elementCounts[element] & 0xff;

        for (int i = 0; i < childCount; i++) {
            // Byte offset of entry i; e.g. elementOffsets 3, i = 1 gives (3 + 1) * 5 = 20 when
            // packed and 16 otherwise.
            int offset = isPacked ? (elementOffsets[element] + i) * 5 : (elementOffsets[element] + i) << 2;

            // Last byte of the entry: bits 0-3 the child transform, bit 2 handled specially below,
            // bit 4 a nested element, bits 6-7 the child index high bits.
            int b = elementData[offset + (isPacked ? 4 : 3)] & 0xff;
            int child = (elementData[offset] & 0xff) | ((b & 0xc0) << 2);
            int x1 = x;
            int y1 = y;

            // A flip mirrors the child's offset around the anchor.
            if ((transform & 1) != 0) {
                x1 -= elementData[offset + 1];
            } else {
                x1 += elementData[offset + 1];
            }


            if ((transform & 2) != 0) {
                y1 -= elementData[offset + 2];
            } else {
                y1 += elementData[offset + 2];
            }

            // The palette choice persists after this call returns, so later draws of this sheet
            // use the last frame set here.
            if (isPacked) {
                frameIndex = elementData[offset + 3];
            }

            // Nested elements keep the offset point as their anchor, with no width correction, and
            // combine their transform bits with the current one.
            if ((b & 0x10) != 0) {
                drawElements(graphics, child, x1, y1, transform ^ b & 0xf, offsetX, offsetY);
                continue;
            }

            // Under a flip the cell's top-left must move by its size to mirror it; e.g. a flip on
            // x with dx 3 and width 8 gives x - 11, covering x-11..x-3 instead of x+3..x+11.
            if ((transform & 1) != 0) {
                x1 -= cellWidths[child] & 0xff;
            }

            if ((transform & 2) != 0) {
                y1 -= cellHeights[child] & 0xff;
            }

            // With bit 2 set and a single-axis transform, the opposite flip bit is toggled, e.g. b
            // = 4 with transform 1 becomes 6. Transform 0 leaves b unchanged, and transform 3
            // takes the plain XOR.
            if ((b & 4) != 0 && transform != 3) { // Mirror difference
                if (transform == 2) {
                    b ^= 1;
                } else if (transform == 1) {
                    b ^= 2;
                }
            } else {
                b ^= transform;
            }

            drawCell(graphics, child, x1, y1, b & 0xf);
        }
    }

    /**
     * Draws one cell at its top-left x, y according to its type; transform bit 0 flips x and bit 1
     * flips y.
     */
    final void drawCell(Graphics graphics, int iterator, int x, int y, int transform) {
        if (elementTypes[iterator] == 0) {
            if ((flags & 0x20000000) != 0) {
                int width = cellWidths[iterator] & 0xff;
                int height = cellHeights[iterator] & 0xff;
                Image sourceImage = null;

                if (width <= 0 || height <= 0) {
                    return;
                }

                // Template images are built lazily on first draw; buildImages ignores the cell and
                // source arguments in template mode.
                if (images == null || images[frameIndex] == null) {
                    buildImages(frameIndex, 0, 0, 0);
                }

                sourceImage = images[frameIndex][0];


                // draw image using drawregion
                if ((flags & 2) != 0) {
                    // drawRegion cuts the cell out of the frame's sheet image at its stored
                    // coordinates, with the low three transform bits selecting the Sprite
                    // transform.
                    graphics.drawRegion(sourceImage, srcXs[iterator] & 0xff, srcYs[iterator] & 0xff, width, height,
                            transformMap[(transform) & 0x07], x, y, 0);
                } else {
                    graphics.drawRegion(sourceImage, srcXs16[iterator] & 0xffff, srcYs16[iterator] & 0xffff, width,
                            height,
                            transformMap[(transform) & 0x07], x, y, 0);
                }

                return;
            }
            int width = cellWidths[iterator] & 0xff;
            int height = cellHeights[iterator] & 0xff;
            if (width <= 0 || height <= 0) {
                return;
            }

            int[] pixels = null;
            Image sourceImage = null;

            // A cached Image is used when present; otherwise the cell is decoded into a temporary
            // Image on every draw, without being cached.
            if (images != null && images[frameIndex] != null) {
                sourceImage = images[frameIndex][iterator];
            }

            if (sourceImage == null) {
                if ((pixels = decodeCell(iterator)) == null) {
                    return;
                }

                sourceImage = Image.createRGBImage(pixels, width, height, hasAlpha);
            }

            // Only bits 0 and 1 count in this path, so bit 2 has no effect on decoded cells.
            if ((transform & 1) != 0) {
                if ((transform & 2) != 0) { // FLIP_BOTH
                    graphics.drawRegion(sourceImage, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0);
                } else { // FLIP_X
                    graphics.drawRegion(sourceImage, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0);
                }
            } else {
                if ((transform & 2) != 0) { // FLIP_Y
                    // MIRROR_ROT180 is a vertical flip.
                    graphics.drawRegion(sourceImage, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
                } else { // SIMPLE COPY
                    graphics.drawRegion(sourceImage, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0);
                }
            }
        } else if (elementTypes[iterator] == 2) { // outlined rectangle
            // fillColors is non-null whenever a rectangle cell exists, because load keeps it in
            // that case.
            graphics.setColor(fillColors[iterator]);
            graphics.drawRect(x, y, cellWidths[iterator], cellHeights[iterator]);
        } else if (elementTypes[iterator] == 1) { // FillRect
            graphics.setColor(fillColors[iterator]);
            graphics.fillRect(x, y, cellWidths[iterator], cellHeights[iterator]);
        }
    }

    /**
     * Returns the shared pixelBuffer itself, not a copy, so the caller must use it before the next
     * decode. Returns null when pixel data was unloaded or the current frame has no palette; an
     * unknown codec returns the buffer unchanged.
     */
    private int[] decodeCell(int shell) {
        if (pixelData == null || pixelOffsets == null) {
            return null;
        }

        int width = cellWidths[shell] & 255;
        int height = cellHeights[shell] & 255;
        int[] pixels = SpriteSheet.pixelBuffer;
        int aux = 0;
        int[] palette;

        if ((palette = colorTables[frameIndex]) == null) {
            return null;
        }

        byte data[] = pixelData;
        int det;
        int counter = 0;

        int s = pixelOffsets[shell] & 0xffff;
        // The loops stop once counter reaches w, but the packed codecs write 2, 4 or 8 pixels per
        // byte, so the buffer needs room past w. For example a 3x3 cell with 4 colors has 9 pixels
        // but gets 12 writes.
        int w = width * height;

        if (codec == 10225) { // Run Length Encoding
            while (counter < w) {

                // A byte above 127 starts a run of (byte - 128) copies of the next index, e.g.
                // 0x83 0x05 gives three pixels of palette[5]; any other byte is itself the index
                // of a single pixel.
                if ((aux = data[s++] & 255) > 127) {
                    det = palette[data[s++] & 255];
                    aux -= 128;

                    while (aux-- > 0) {
                        pixels[counter++] = det;
                    }
                } else {
                    pixels[counter++] = palette[aux];
                }
            }
        } else if (codec == 22258) { // runs of literals or of one repeated color
            // The meaning is the reverse of the branch above: above 127, (byte - 128) literal
            // indices follow, e.g. 0x82 0x01 0x02; otherwise the byte is a repeat count for the
            // next index, e.g. 0x04 0x07 gives four pixels of palette[7].
            while (counter < w) {
                if ((aux = data[s++] & 255) > 127) {
                    aux -= 128;

                    while (aux-- > 0) {
                        pixels[counter++] = palette[data[s++] & 255];
                    }
                } else {
                    det = palette[data[s++] & 255];

                    while (aux-- > 0) {
                        pixels[counter++] = det;
                    }
                }
            }
        } else if (codec == 5632) { // 16 colors
            while (counter < w) {
                // Two 4-bit indices per byte, high nibble first; the & 15 after >> 4 strips the
                // sign extension of negative bytes.
                pixels[counter++] = palette[(det = data[s]) >> 4 & 15];
                pixels[counter++] = palette[det & 15];
                s++;
            }
        } else if (codec == 1024) { // 4 colors
            while (counter < w) {
                // Four 2-bit indices per byte, most significant pair first.
                pixels[counter++] = palette[data[s] >> 6 & 3];
                pixels[counter++] = palette[data[s] >> 4 & 3];
                pixels[counter++] = palette[data[s] >> 2 & 3];
                pixels[counter++] = palette[data[s] & 3];
                s++;
            }
        } else if (codec == 512) { // 2 colors
            while (counter < w) {
                // Eight 1-bit indices per byte, most significant bit first.
                pixels[counter++] = palette[data[s] >> 7 & 1];
                pixels[counter++] = palette[data[s] >> 6 & 1];
                pixels[counter++] = palette[data[s] >> 5 & 1];
                pixels[counter++] = palette[data[s] >> 4 & 1];
                pixels[counter++] = palette[data[s] >> 3 & 1];
                pixels[counter++] = palette[data[s] >> 2 & 1];
                pixels[counter++] = palette[data[s] >> 1 & 1];
                pixels[counter++] = palette[data[s] & 1];
                s++;
            }
        }

        return pixels;
    }

    /**
     * Clamps the palette frame to 0..frameCount-1; e.g. with 4 frames, 9 becomes 3 and -2 becomes
     * 0. For textFont the value is shifted down by one first, so the text escape \1 selects frame
     * 0.
     */
    final void setFrame(int newFrame) {
        if (this == GameCanvas.textFont) {
            newFrame = newFrame - 1;
        }

        if (newFrame >= frameCount) {
            newFrame = frameCount - 1;
        }

        if (newFrame < 0) {
            newFrame = 0;
        }

        frameIndex = newFrame;
    }

    final int getSpacing() {
        return spacing;
    }

    final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    final void setExtraSpacing(int extraSpacing) {
        this.extraSpacing = extraSpacing;
    }

    static {
        // Index bits match the cell transform bits: bit 0 mirrors, bit 1 flips vertically, both
        // together rotate 180 degrees, and bit 2 picks the rotated variants.
        transformMap = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
                Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
                Sprite.TRANS_ROT270};
        // Sized for the 50-line limit enforced by layoutText.
        lineCharCounts = new byte[50];
        lineWidths = new short[50];
    }

    /**
     * Word-wraps text into lineCharCounts and lineWidths using glyph element widths, and sets
     * maxWidth and totalHeight. Words are measured in wordWidth and committed at a space or a line
     * break. Character counts include escape characters, so drawWrappedText can replay the same
     * text. Only lines after firstLine and up to lineLimit add to totalHeight.
     */
    final void layoutText(String text, int wrapWidth, int firstLine, int lineLimit) {
        int lineIndex = 0;
        short wordWidth = 0;
        byte wordChars = 0;
        int cursor = 0;
        int textLength = text.length();
        // Difference between the first child x offsets of elements 0 and 1, read with 4-byte
        // entries; this narrows the wrap width through advanceOffset.
        int leftOverlap = elementData[(elementOffsets[0] << 2) + 1] - elementData[(elementOffsets[1] << 2) + 1];
        int advanceOffset = (getElementWidth(0) + extraSpacing) - leftOverlap;
        int lineHeight = getElementHeight(0);
        // Set by a backslash so that the next character is read as an escape.
        short escaped = 0;
        maxWidth = 0;
        totalHeight = 0;
        int wrapWidthAdjusted = wrapWidth - advanceOffset;
        int i;

        for (i = 0; i < 50; i++) {
            lineCharCounts[i] = 0;
            lineWidths[i] = 0;
        }

        // The extra pass at i == textLength acts as a newline that flushes the last word; it is
        // not counted in wordChars.
        for (i = 0; i <= textLength; i++) {
            char ch;

            if (i == textLength) {
                ch = '\n';
            } else {
                ch = text.charAt(i);
                wordChars = (byte) (wordChars + 1);
            }

            // Ordinary characters take this branch; \n, \t and the escapes \n and \t take the
            // line-break branch below.
            if (ch != '\t' && ch != '\n' && (ch != 'n' || escaped == 0) && (ch != 't' || escaped == 0)) {
                // The backslash is counted in wordChars but adds no width.
                if (ch == '\\' && escaped == 0) {
                    escaped = 1;
                    continue;
                }

                // Escaped characters other than n and t, such as the digit palette switches, are
                // counted without width.
                if (escaped == 0) { // measure the glyph
                    // Characters without a glyph are measured as a space and so also end the
                    // current word.
                    if ((cursor = lookupCode(ch)) >= elementOffsets.length || (elementCounts[cursor] == 0)) {
                        ch = ' ';
                        cursor = lookupCode(32);
                    }

                    if (ch == ' ') {
                        // If the word would overflow the line, the line is closed and the word,
                        // with its trailing space, starts the next line; e.g. with a wrap width of
                        // 50, a line of 40 and a word of 15 give 55 and wrap.
                        if ((lineWidths[lineIndex] + wordWidth) > wrapWidthAdjusted) {
                            if (lineWidths[lineIndex] > maxWidth) {
                                maxWidth = lineWidths[lineIndex];
                            }

                            // Overflow
                            lineWidths[lineIndex] -= getElementWidth(cursor) + extraSpacing;
                            lineIndex++;

                            if ((lineIndex > firstLine) && (lineIndex <= lineLimit)) {
                                totalHeight += (spacing + lineHeight);
                            }

                            if (lineIndex == 50) {
                                break;
                            }

                            lineCharCounts[lineIndex] = wordChars;
                            lineWidths[lineIndex] = (short) (wordWidth + getElementWidth(cursor) + extraSpacing);

                            if (lineIndex + 1 != 50) {
                                lineCharCounts[lineIndex + 1] = (byte) 0;
                                lineWidths[lineIndex + 1] = (short) 0;
                            }
                        } else {
                            // The word fits, so it and its space are appended to the current line.
                            lineWidths[lineIndex] = (short) (lineWidths[lineIndex] + wordWidth + getElementWidth(
                                    cursor) + extraSpacing);
                            lineCharCounts[lineIndex] = (byte) (lineCharCounts[lineIndex] + wordChars);
                        }

                        wordChars = (byte) 0;
                        wordWidth = (short) 0;
                    } else {
                        wordWidth = (short) (wordWidth + getElementWidth(cursor) + extraSpacing);
                    }
                }
            } else {
                // At a break, a word that overflows first opens a new line, so it lands on a line
                // of its own; then the break itself ends that line.
                if ((lineWidths[lineIndex] + wordWidth) > wrapWidthAdjusted) {
                    if (lineWidths[lineIndex] > maxWidth) {
                        maxWidth = lineWidths[lineIndex];
                    }

                    lineIndex++;
                    if ((lineIndex > firstLine) && (lineIndex <= lineLimit)) {
                        totalHeight += (spacing + lineHeight);
                    }


                    if (lineIndex == 50) {
                        break;
                    }

                    lineWidths[lineIndex] = (short) 0;
                    lineCharCounts[lineIndex] = (byte) 0;

                    if (lineIndex + 1 != 50) {
                        lineCharCounts[lineIndex + 1] = (byte) 0;
                        lineWidths[lineIndex + 1] = (short) 0;
                    }
                } else {
                    // The line stays on the current row here, so it is checked against the widest
                    // width so far.
                    if (((lineWidths[lineIndex] + wordWidth) > maxWidth)) {
                        maxWidth = lineWidths[lineIndex] + wordWidth;
                    }
                }

                lineWidths[lineIndex] = (short) (lineWidths[lineIndex] + wordWidth);
                lineCharCounts[lineIndex] = (byte) (lineCharCounts[lineIndex] + wordChars);
                wordChars = (byte) 0;
                wordWidth = (short) 0;
                lineIndex++;

                if ((lineIndex > firstLine) && (lineIndex <= lineLimit)) {
                    totalHeight += (spacing + lineHeight);
                }

                if (lineIndex == 50) {
                    break;
                }

                lineCharCounts[lineIndex] = (byte) 0;
                lineWidths[lineIndex] = (short) 0;

                if (lineIndex + 1 != 50) {
                    lineCharCounts[lineIndex + 1] = (byte) 0;
                    lineWidths[lineIndex + 1] = (short) 0;
                }

                if ((ch == '\t') || ((ch == 't') && (escaped != 0))) {
                    while (lineIndex % 3 != 0 && lineIndex < 50) {
                        lineCharCounts[lineIndex] = (byte) 0;
                        lineWidths[lineIndex] = (short) 0;
                        lineIndex++;

                        if ((lineLimit - firstLine != 3)) {
                            if ((lineIndex > firstLine) && (lineIndex <= lineLimit)) {
                                totalHeight += (spacing + lineHeight);
                            }
                        }
                    }

                    if (lineIndex == 50) {
                        break;
                    }
                }
            }

            // An escape covers only the character that directly follows the backslash.
            escaped = 0;
        }

        // Removes the spacing after the last line and the extra spacing after the last glyph; e.g.
        // one line yields (spacing + lineHeight) - spacing = lineHeight.
        totalHeight -= spacing;
        maxWidth -= extraSpacing;
    }

    /**
     * s[0] is the bucket count, followed by one (code, element) pair per bucket, then overflow
     * records of bucket index, pair count and that many pairs. For example {2, 66,8, 65,7, 0,1,
     * 70,9} gives table[0] = {66,8,70,9} and table[1] = {65,7}.
     */
    static void initTable(short s[]) {
        tableSize = s[0];
        table = new short[tableSize][];
        int pos = 1;
        int i;

        for (i = 0; i < tableSize; i++) {
            table[i] = new short[2];
            table[i][0] = s[pos++];
            table[i][1] = s[pos++];
        }

        while (pos < s.length) {
            i = s[pos++];
            int t = s[pos++];
            // The bucket's first pair is kept at the front, so the fast path in lookupCode still
            // finds it.
            short[] tmp = new short[(t << 1) + 2];
            tmp[0] = table[i][0];
            tmp[1] = table[i][1];

            for (int j = 1; j <= t; j++) {
                tmp[(j << 1)] = s[pos++];
                tmp[(j << 1) + 1] = s[pos++];
            }

            table[i] = tmp;
        }
    }

    /**
     * Hashes the code by remainder into a bucket, checks the first pair, then scans the even
     * positions. With the initTable example, lookupCode(70) goes to bucket 0, misses 66 and
     * returns 9. initTable must have run first.
     */
    private static int lookupCode(int i) {
        int lookup = i % tableSize;

        if (table[lookup][0] == i) {
            return table[lookup][1];
        }

        int p = 2;
        int pos = table[lookup].length;

        while (p < pos && table[lookup][p] != i) {
            p += 2;
        }

        // A code absent from its bucket maps to element 1.
        if (p > pos || table[lookup].length <= p + 1) {
            return 1;
        }

        return table[lookup][p + 1];
    }

    /**
     * Draws the digits from least significant to most significant, moving left from x, with digit
     * d drawn as element d + 2; it returns the x left of the last digit. The do-while draws a
     * single 0 for value 0. Both branches step left by the width minus the magnitude of
     * extraSpacing, e.g. width 6 and ±1 give 5.
     */
    final int drawNumber(Graphics graphics, int x, int y, int value) {
        int b;
        int remaining = value;

        do {
            b = remaining % 10;
            remaining = remaining / 10;
            drawElements(graphics, b + 2, x, y, 0, 0, 0);

            if (extraSpacing < 0) {
                x = x - getElementWidth(b + 2) - extraSpacing;
            } else {
                x = x - getElementWidth(b + 2) + extraSpacing;
            }
        } while (remaining > 0);
        return x;
    }

    /**
     * Looks only at the first character and draws its element at x, then moves left by the
     * element's width; it returns the new x, or 0 for an unlisted character.
     */
    final int drawSymbol(Graphics graphics, int x, int y, String txt) {
        char c = txt.charAt(0);

        if (c == '-') {
            drawElements(graphics, 30, x, y, 0, 0, 0);
            x -= getElementWidth(30);
        } else if (c == '$') {
            drawElements(graphics, 14, x, y, 0, 0, 0);
            x -= getElementWidth(14);
        } else if (c == '+') {
            drawElements(graphics, 28, x, y, 0, 0, 0);
            x -= getElementWidth(28);
        } else if (c == '/') {
            drawElements(graphics, 32, x, y, 0, 0, 0);
            x -= getElementWidth(32);
        } else {
            return 0;
        }

        return x;
    }

    final int drawCenteredText(Graphics graphics, int key, int x, int y, int alignment, int width) {
        // The x, alignment and width arguments are ignored; the text is always centered at x
        // 88 with width 166.
        return this.drawTextLayout(graphics, GameCanvas.getText(key), 88, y, Graphics.HCENTER | Graphics.VCENTER, 166, false);
    }

    /**
     * Centers on x 88 within width 166 whatever x and width are passed, but keeps the caller's
     * alignment anchors.
     */
    final int drawLabel(Graphics graphics, String str, int x, int y, int width, int alignment) {
        return this.drawTextLayout(graphics, str, 88, y, alignment, 166, false);
    }

    /**
     * Wraps at 176 pixels.
     */
    final int drawTextByKey(Graphics graphics, int key, int x, int y, int alignment) {
        return this.drawTextLayout(graphics, GameCanvas.getText(key), x, y, alignment, 176, false);
    }

    final int drawTextByKey(Graphics graphics, int key, int x, int y, int alignment, int width, boolean unused) {
        return this.drawTextLayout(graphics, GameCanvas.getText(key), x, y, alignment, width, false);
    }

    final int drawTextWidth(Graphics graphics, String text, int x, int y, int alignment) {
        return this.drawTextLayout(graphics, text, x, y, alignment, 176, false);
    }

    final int drawTextLayout(Graphics graphics, String text, int x, int y, int alignment, int wrapWidth, boolean drawBackground) {
        // Draws all lines from 0 up to the 50-line limit.
        return this.drawTextBlock(graphics, text, x, y, alignment, wrapWidth, 0, 50, drawBackground);
    }

    final int drawTextBlock(Graphics graphics, String text, int x, int y, int alignment, int wrapWidth, int startLine, int endLine, boolean drawBackground) {
        // Lines stay clamped to the 1..175 range.
        return this.drawWrappedText(graphics, text, x, y, alignment, wrapWidth, startLine, endLine, drawBackground, false);
    }

    /**
     * Draws lines startLine up to endLine (exclusive) of the laid-out text, aligned by the Graphics
     * anchors HCENTER, RIGHT, VCENTER and BOTTOM. Lines are kept within x 1..175 unless
     * unclamped is set. Returns totalHeight.
     */
    final int drawWrappedText(Graphics g, String text, int x, int y, int alignment, int wrapWidth, int startLine, int endLine, boolean drawBackground, boolean unclamped) {
        if (this == GameCanvas.textFont && text == GameCanvas.wideLineText) {
            // The wide-line text is laid out with spacing 3 and keeps it in line_height; the field is
            // set back to 1 right after layout.
            setSpacing(3);
        }

        int curElement = 0;
        int letter_height = getElementHeight(0);
        int line_height = spacing + getElementHeight(0);
        int sy = y;
        int sx = x;
        int string_index = 0;
        int line_index = 0;

        // Layout fills the static line arrays, so another layout call on any instance replaces
        // them.
        layoutText(text, wrapWidth, startLine, endLine);

        if ((this == GameCanvas.textFont) && (text == GameCanvas.wideLineText)) {
            setSpacing(1);
        }

        // Vertical anchoring uses the totalHeight from layout, which counts only the lines in the
        // startLine..endLine window.
        if ((alignment & Graphics.BOTTOM) != 0) {
            sy -= totalHeight;
        } else if ((alignment & Graphics.VCENTER) != 0) {
            sy -= totalHeight >> 1;
        }

        if (drawBackground) {
            // The background band spans from 4 pixels above the text to 3 below it.
            GameCanvas.drawTextBackground(sy - 4, sy + totalHeight + 3);
        }

        // Sums the counts of the skipped lines so string_index points at the first character of
        // startLine.
        for (line_index = 0; line_index < startLine; line_index++) {
            string_index += lineCharCounts[line_index];
        }

        // Lines up to endLine are visited even if layout produced fewer; such lines have count 0
        // and only advance sy.
        for (line_index = startLine; line_index < endLine; line_index++) {
            int lineTextIndex = 0;
            boolean hasEscape = false;
            sx = x;

            // E.g. RIGHT with a 60-pixel line at x 170 starts at 110, and HCENTER at x 88 starts
            // at 58.
            if ((alignment & Graphics.RIGHT) != 0) {
                sx -= lineWidths[line_index];
            } else if ((alignment & Graphics.HCENTER) != 0) {
                sx -= lineWidths[line_index] >> 1;
            }

            if (!unclamped) {
                if (sx < 1) {
                    sx = 1;
                }

                // E.g. a 40-pixel line at sx 150 would reach 190, so it is moved to 135.
                if (sx + lineWidths[line_index] >= 176) {
                    sx = 175 - lineWidths[line_index];
                }
            }

            for (lineTextIndex = 0; lineTextIndex < (lineCharCounts[line_index] & 0xff); lineTextIndex++) {
                char code;

                // A newline ends this line's loop early and is consumed.
                if ((code = text.charAt(string_index)) == '\n'
                        || (code == 'n' && hasEscape)) {
                    string_index++;
                    break;
                } else if (code == '\t'
                        || (code == 't' && hasEscape)) {
                    // With a three-line window, a tab ends the whole draw as a page break.
                    if (endLine - startLine == 3) {
                        return totalHeight;
                    }

                    string_index++;
                    break;
                } else if (code == '\\' && !hasEscape) {
                    string_index++;
                    hasEscape = true;
                } else if (hasEscape) {
                    // A digit escape selects a palette frame through setFrame. For textFont in
                    // state 12, \1 passes 3 instead, which setFrame shifts to 2 before clamping.
                    // Other escaped characters are consumed without being drawn.
                    if ((code >= '0') && (code <= '9')) {
                        setFrame(code - '0');

                        if ((this == GameCanvas.textFont) && (GameCanvas.state == 12) && (code == '1')) {
                            setFrame(3);
                        }
                    }

                    string_index++;
                    hasEscape = false;
                } else {
                    // Uses the same fallback to a space as layoutText, so the drawn widths match
                    // the measured ones.
                    if ((curElement = lookupCode(code)) >= elementOffsets.length || (elementCounts[curElement] == 0)) {
                        code = ' ';
                        curElement = lookupCode(32); // lookup space
                    }

                    // A space that ends a line is skipped, matching layoutText, which removed its
                    // width from the wrapped line.
                    if (code == ' ' && lineTextIndex == (lineCharCounts[line_index] & 0xff) - 1) {
                        string_index++; // don't print space if it is the last char on a line
                    } else {
                        // glyph 0 is not drawn
                        if (curElement != 0) {
                            // Glyph 0 only advances the pen. Glyphs are drawn from their baseline
                            // at sy plus the letter height.
                            drawElements(g, curElement, sx, sy + letter_height, 0, 0, 0);
                        }

                        sx += getElementWidth(curElement) + extraSpacing;
                        string_index++;
                    }
                }
            }

            // Every visited line, including an empty one, advances by the line height captured
            // before spacing was restored.
            sy += line_height;
        }

        return totalHeight;
    }

}

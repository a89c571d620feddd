/*
 * Tests SpriteSheet by building sheet bytes in memory with Bytes, loading them, drawing into a
 * 176x64 mutable Image and reading single pixels back through px. The device is set up and one
 * GameCanvas is constructed once per class; that constructor sets SpriteSheet.pixelBuffer and
 * loads the game's font, texts and sprite. Before each test, setUp replaces the image, clears
 * GameCanvas's static switches, installs a fresh test font as GameCanvas.textFont and reloads
 * TABLE, because tests change these statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    // 1-5-5-5 palette entries; CLEAR has bit 15 clear but keeps its red bits.
    static final int R = 0xfc00, G = 0x83e0, B = 0x801f, CLEAR = 0x7c00;
    /**
     * ARGB values as getRGB returns them; WHITE is the colour a new mutable MIDP image starts
     * with, so it marks a pixel nothing was drawn on.
     */
    static final int RED = 0xfff80000, GREEN = 0xff00f800, BLUE = 0xff0000f8, WHITE = 0xffffffff;
    // Two buckets; bucket 0 chains the space after 'b'. 'a' is element 2, 'b' the empty element 33.
    static final short[] TABLE = {2, 'b', 33, 'a', 2, 0, 1, ' ', 0};
    /**
     * Shared by all tests, because the constructor loads resources and starts a repaint thread
     * that never ends by itself.
     */
    static GameCanvas canvas;
    Image image;
    Graphics g;
    SpriteSheet font;

    /** Little-endian sheet bytes: b writes bytes, s writes 16-bit values. */
    static final class Bytes {
        /**
         * Bytes are kept in write order, and load parses them from offset 0.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so a value of -3 is written as
         * 0xFD.
         */
        Bytes b(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        /**
         * Low byte first: s(0x1234) writes 0x34 then 0x12. Bits above 16 are lost, which is why
         * sheet writes its flags in two halves.
         */
        Bytes s(int... values) {
            for (int v : values) {
                b(v, v >> 8);
            }
            return this;
        }

        /** The header with flags | 1 and the cell count. */
        static Bytes sheet(int flags, int cells) {
            // For sheet(0x20000002, 1) this writes 00 00, then 03 00 (the low half with bit 0
            // set), then 00 20 (the high half), then 01 00.
            return new Bytes().b(0, 0).s(flags | 1, flags >>> 16, cells);
        }

        SpriteSheet load() {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(out.toByteArray(), 0);
            return sheet;
        }
    }

    @BeforeClass
    public static void start() {
        Phone.setUp();
        // Created after Phone.setUp, because its constructor already builds images from the loaded
        // sheets.
        canvas = new GameCanvas();
    }

    @Before
    public void setUp() {
        // The width matches the 176 pixels that drawTextBackground fills.
        image = Image.createImage(176, 64);
        g = image.getGraphics();
        // Reset here because individual tests set these fields, so no test depends on the order
        // the tests run in.
        GameCanvas.cellFrameMasks = null;
        GameCanvas.wideLineText = null;
        font = font();
        GameCanvas.textFont = font;
        // Replaces the table the canvas loaded from /font.tbl.
        SpriteSheet.initTable(TABLE);
    }

    int px(int x, int y) {
        int[] pixel = new int[1];
        // Reads one pixel into a one-element array, with a scan length of 1.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /**
     * 8-bit source coordinates, codec 5632. Cell 0 is 2x2 (red blue / green green), cell 1 has
     * width 0, cell 2 is 1x1. Group 0: cell 0 at (1,1), cell 1 at (5,5), group 1 at (10,0); group
     * 1: cell 0 at (0,2); group 2: cell 2. Sequence 0 is group 0 offset by (3,4) with flags 0xA5;
     * sequence 1 has two frames. Palette frame 1 swaps the colours.
     */
    static SpriteSheet standard() {
        return Bytes.sheet(2, 3).b(0, 0, 2, 2, 0, 0, 0, 2, 0, 0, 1, 1)
                .s(5).b(0, 1, 1, 0, 1, 5, 5, 0, 1, 10, 0, 0x10, 0, 0, 2, 0, 2, 0, 0, 0)
                .s(3).b(3, 0).s(0).b(1, 0).s(3).b(1, 0).s(4).b(-1, -2, 4, 6, 0, 2, 2, 2, 0, 0, 1, 1)
                .s(3).b(0, 0xa5, 3, 4, 0, 2, 0, 0, 0, 0, 2, 7, 0, 0, 0)
                .s(2).b(1, 0).s(0).b(2, 0).s(1)
                .s(21781).b(2, 4).s(CLEAR, R, G, B, CLEAR, B, R, G)
                .s(5632, 2).b(0x13, 0x22).s(0, 1).b(0x10).load();
    }

    /**
     * A font of 34 elements, codec 512: 0 is the space (width 2, line height 4), 1 the 2x3 unknown
     * glyph (width 3), 2..32 a 1x3 glyph of width e, 33 empty. Palette frame 1 draws blue.
     */
    static SpriteSheet font() {
        Bytes bytes = Bytes.sheet(0, 2).b(2, 3, 1, 3).s(32).b(0, 0, -3, 0);

        // Writes one 4-byte record for each of the 31 elements 2..32.
        for (int e = 2; e <= 32; e++) {
            bytes.b(1, 0, -3, 0);
        }

        bytes.s(34).b(0, 0).s(0);

        // Writes one entry for each element 1..33; element 33 gets zeros where the others get 1
        // and e - 1.
        for (int e = 1; e <= 33; e++) {
            bytes.b(e == 33 ? 0 : 1, 0).s(e == 33 ? 0 : e - 1);
        }

        bytes.b(0, -4, 2, 4, 0, -3, 3, 3);

        // The third byte is e, so each element 2..33 gets its own value in this record.
        for (int e = 2; e <= 33; e++) {
            bytes.b(0, -3, e, 3);
        }

        return bytes.s(0, 0, 21781).b(2, 2).s(CLEAR, R, CLEAR, B).s(512, 1).b(0xfc).s(1).b(0xe0).load();
    }

    @Test
    public void drawsFramesWithFlipsNestedGroupsAndEmptyCells() {
        SpriteSheet sheet = standard();
        sheet.drawFrame(g, 0, 0, 20, 20, 0, 0, 0);
        // The group stands at (23,24); its cell 0 at (24,25), the nested group's at (33,26).
        assertEquals(RED, px(24, 25));
        assertEquals(BLUE, px(25, 25));
        assertEquals(GREEN, px(24, 26));
        // The group stands at (23,24), so cell 1 at (5,5) would start at (28,29); because its
        // width is 0, that pixel stays white.
        assertEquals(WHITE, px(28, 29));
        assertEquals(RED, px(33, 26));
        assertEquals(BLUE, px(34, 26));

        sheet.drawFrame(g, 0, 0, 80, 20, 1, 0, 0);
        // Mirrored: the group stands at (77,24), cell 0 ends at x 76, the nested one at x 67.
        assertEquals(BLUE, px(74, 25));
        assertEquals(RED, px(75, 25));
        assertEquals(BLUE, px(65, 26));
        assertEquals(RED, px(66, 26));

        sheet.drawFrame(g, 0, 0, 120, 50, 2, 0, 0);
        // Upside down: the group stands at (123,46), cell 0 ends at y 44.
        assertEquals(GREEN, px(124, 43));
        assertEquals(RED, px(124, 44));
        assertEquals(BLUE, px(125, 44));
    }

    @Test
    public void eachCodecDecodesPaletteColoursAndKeepsClearEntriesTransparent() {
        // Each row holds a codec number followed by its data bytes; row length minus one is the
        // byte count written before them.
        int[][] codecs = {
                {10225, 0x83, 1, 2, 3, 0, 2, 1},
                {22258, 3, 1, 0x85, 2, 3, 0, 2, 1},
                {5632, 0x11, 0x12, 0x30, 0x21},
                {1024, 0x56, 0xc9},
                {512, 0xe9}};
        int[] colours = {WHITE, RED, GREEN, BLUE};

        for (int c = 0; c < codecs.length; c++) {
            // Every codec is wrapped in the same one-cell sheet and four-entry palette, so only
            // the pixel data differs from row to row.
            Bytes bytes = Bytes.sheet(0, 1).b(4, 2).s(0, 0, 0, 0).s(21781).b(1, 4).s(CLEAR, R, G, B)
                    .s(codecs[c][0], codecs[c].length - 1);

            for (int i = 1; i < codecs[c].length; i++) {
                bytes.b(codecs[c][i]);
            }

            // Gives each codec a fresh white image, so pixels from the previous row cannot pass
            // the checks.
            setUp();
            bytes.load().drawCell(g, 0, 0, 0, 0);
            // Values are palette indices. Codec 512 expects only 0 and 1; the other rows expect
            // the full 0..3 pattern. Index 0 is CLEAR, so it must read back as WHITE.
            int[] expected = c == 4 ? new int[]{1, 1, 1, 0, 1, 0, 0, 1} : new int[]{1, 1, 1, 2, 3, 0, 2, 1};

            for (int i = 0; i < 8; i++) {
                // Pixel i lies in row-major order across a 4-wide cell: i = 5 is checked at (1,1).
                assertEquals("codec " + codecs[c][0] + " pixel " + i, colours[expected[i]], px(i % 4, i / 4));
            }
        }
    }

    @Test
    public void packedRecordsPickFramesAndAllFramesAreBuiltButMaskedCells() {
        SpriteSheet sheet = Bytes.sheet(0x4000, 2).b(1, 1, 1, 1)
                .s(3).b(0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 1, 4, 0, 1, 0)
                .s(1).b(3, 0).s(0).b(0, 0, 5, 1).s(0, 0)
                .s(21781).b(2, 2).s(CLEAR, R, CLEAR, B).s(5632, 1).b(0x10).s(1).b(0x10).load();
        GameCanvas.cellFrameMasks = new int[]{1, 3};
        sheet.buildImages(0, 0, -1, -1);
        // Drawing after unloadPixels can only use images that buildImages already made.
        sheet.unloadPixels();
        sheet.drawElements(g, 0, 10, 10, 0, 0, 0);
        assertEquals(RED, px(10, 10));
        // The gap between the two drawn records stays white.
        assertEquals(WHITE, px(12, 10));
        assertEquals(BLUE, px(14, 10));
    }

    @Test
    public void drawsRectangleCellsAfterSixteenBitSourceCoordinates() {
        SpriteSheet sheet = Bytes.sheet(0x20, 3).b(2, 1, 4, 3, 1, 1)
                .b(0xfe, 0, 0xff, 0, 0xff, 3, 2).b(0xff, 0xff, 0, 0, 0xff, 3, 2)
                .s(3).b(0, 0, 0, 0, 1, 2, 0, 0, 2, 6, 0, 0).s(1).b(3, 0).s(0).b(0, 0, 10, 3).s(0, 0)
                .s(21781).b(1, 2).s(CLEAR, R).s(5632, 1).b(0x10).s(0, 0).load();
        sheet.drawElements(g, 0, 10, 10, 0, 0, 0);
        assertEquals(RED, px(10, 10));
        // Full-intensity 0xff00ff00 and 0xff0000ff, unlike GREEN and BLUE, which leave the low 3
        // bits of each channel at zero.
        assertEquals(0xff00ff00, px(12, 10));
        assertEquals(0xff00ff00, px(14, 11));
        assertEquals(WHITE, px(15, 10));
        assertEquals(0xff0000ff, px(16, 10));
        assertEquals(0xff0000ff, px(19, 12));
        assertEquals(WHITE, px(17, 11));
    }

    /**
     * PNG chunk layout, written big-endian by DataOutputStream: length, type, data, then a CRC-32
     * computed over the type and data.
     */
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /** A palette block as a frame stores it: the chunk's data and CRC, without length and type. */
    static byte[] block(String type, int... data) throws IOException {
        byte[] b = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            b[i] = (byte) data[i];
        }

        byte[] c = chunk(type, b);
        // Drops the 4 length and 4 type bytes: a 9-byte PLTE makes a 21-byte chunk and a 13-byte
        // block.
        byte[] block = new byte[c.length - 8];
        System.arraycopy(c, 8, block, 0, block.length);
        return block;
    }

    @Test
    public void templateFramesSpliceTheirPalettesAndCellsCutTheImage() throws IOException {
        // A 3x1 indexed PNG of pixels 0, 1, 2.
        Deflater deflater = new Deflater();
        // One PNG scanline: a filter-type byte of 0, then pixel indices 0, 1, 2.
        deflater.setInput(new byte[]{0, 0, 1, 2});
        deflater.finish();
        byte[] idat = new byte[64];
        // 64 bytes hold the compressed 4 bytes; copyOf trims the array to the length deflate
        // returned.
        idat = Arrays.copyOf(idat, deflater.deflate(idat));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        // IHDR declares width 3, height 1, bit depth 8 and colour type 3, which is indexed. The
        // embedded PLTE and tRNS are all zero, so the expected colours come from the frame blocks
        // written after the image.
        byte[][] chunks = {chunk("IHDR", new byte[]{0, 0, 0, 3, 0, 0, 0, 1, 8, 3, 0, 0, 0}),
                chunk("PLTE", new byte[9]), chunk("tRNS", new byte[3]), chunk("IDAT", idat),
                chunk("IEND", new byte[0])};

        for (byte[] c : chunks) {
            png.write(c, 0, c.length);
        }

        // Flags 0x20000002 need the high half that sheet writes separately; png.size() is written
        // as the image's byte length.
        Bytes bytes = Bytes.sheet(0x20000002, 1).b(1, 0, 2, 1).s(1).b(0, 0, 0, 0).s(1).b(1, 0).s(0)
                .b(0, 0, 2, 1).s(0, 0, png.size());
        bytes.out.write(png.toByteArray(), 0, png.size());
        bytes.b(2, 3);
        // Frame 0 maps indices 0, 1, 2 to red, green, blue and frame 1 maps them to blue, red,
        // green; every alpha is 255.
        byte[][] frames = {block("PLTE", 255, 0, 0, 0, 255, 0, 0, 0, 255), block("tRNS", 255, 255, 255),
                block("PLTE", 0, 0, 255, 255, 0, 0, 0, 255, 0), block("tRNS", 255, 255, 255)};

        for (byte[] f : frames) {
            bytes.out.write(f, 0, f.length);
        }

        SpriteSheet sheet = bytes.load();
        sheet.setFrame(0);
        sheet.drawElements(g, 0, 10, 10, 0, 0, 0);
        // Green then blue at x 10 and 11 under frame 0 show that the cell starts at image pixel 1.
        assertEquals(0xff00ff00, px(10, 10));
        assertEquals(0xff0000ff, px(11, 10));
        sheet.setFrame(1);
        sheet.drawElements(g, 0, 20, 10, 1, 0, 0);
        // Under frame 1, index 1 is red and index 2 is green; the mirror flag 1 puts green left at
        // 18 and red at 19.
        assertEquals(0xff00ff00, px(18, 10));
        assertEquals(0xffff0000, px(19, 10));
    }

    @Test
    public void computesBoundsAndAnswersQueries() {
        SpriteSheet sheet = standard();
        int[] b = new int[4];
        sheet.computeFrameBounds(b, 0, 0, 1000, 2000, 0, 0, 0);
        assertEquals("[744, 1488, 1768, 3024]", Arrays.toString(b));
        // Flag 1 mirrors the box about x 1000: 2000 - 1768 = 232 and 2000 - 744 = 1256.
        sheet.computeFrameBounds(b, 0, 0, 1000, 2000, 1, 0, 0);
        assertEquals("[232, 1488, 1256, 3024]", Arrays.toString(b));
        // Flag 0x20 moves every bound by 768 in x and 1024 in y. Flag 0x21 then mirrors that box
        // about x 1000, giving 1000 - 1536 = -536.
        sheet.computeFrameBounds(b, 0, 0, 1000, 2000, 0x20, 0, 0);
        assertEquals("[1512, 2512, 2536, 4048]", Arrays.toString(b));
        sheet.computeFrameBounds(b, 0, 0, 1000, 2000, 0x21, 0, 0);
        assertEquals("[-536, 2512, 488, 4048]", Arrays.toString(b));
        sheet.computeBounds(b, 0, 1000, 2000);
        assertEquals("[1000, 2000, 1512, 2512]", Arrays.toString(b));
        assertEquals(0xa5, sheet.getFrameFlags(0, 0));
        assertEquals(7, sheet.getFrameFlags(1, 1));
        assertEquals(2, sheet.getSequenceLength(1));
    }

    @Test
    public void wrapsWordsAndBreaksLines() {
        // Three lines of height 4 return 12: within width 10, "aa aa aa" wraps one word per line.
        assertEquals(12, font.drawTextLayout(g, "aa aa aa", 10, 0, 0, 10, false));
        assertEquals(RED, px(10, 1));
        assertEquals(RED, px(12, 1));
        assertEquals(WHITE, px(14, 1));
        assertEquals(RED, px(12, 5));
        assertEquals(RED, px(12, 9));

        // The two-character escape \n breaks a line just like a real newline, again giving three
        // lines and 12.
        assertEquals(12, font.drawTextLayout(g, "a\na\\na", 40, 0, 0, 100, false));
        assertEquals(RED, px(40, 1));
        assertEquals(RED, px(40, 5));
        assertEquals(RED, px(40, 9));
        assertEquals(WHITE, px(42, 1));

        // The last word overflows past line 49, the last one kept.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 49; i++) {
            lines.append("a\n");
        }
        // 200 is 50 lines of 4 pixels.
        assertEquals(200, font.drawTextLayout(g, lines + "aa aa", 10, 0, 0, 10, false));
    }

    @Test
    public void alignsAndKeepsLinesOnTheScreen() {
        // MIDP anchors: 1 is HCENTER, so the 4-pixel "aa" starts at 18; 8 | 32 is RIGHT | BOTTOM
        // and 2 is VCENTER.
        font.drawTextLayout(g, "aa", 20, 0, 1, 100, false);
        assertEquals(RED, px(18, 1));
        assertEquals(RED, px(20, 1));
        font.drawTextLayout(g, "aa", 60, 20, 8 | 32, 100, false);
        assertEquals(RED, px(56, 17));
        assertEquals(RED, px(58, 17));
        font.drawTextLayout(g, "aa", 80, 40, 2, 100, false);
        assertEquals(RED, px(80, 39));
        // Anchored at x -5 and x 174, the glyphs still land at 1 and at 171..173, inside the
        // 176-pixel image.
        font.drawTextLayout(g, "aa", -5, 50, 0, 100, false);
        assertEquals(RED, px(1, 51));
        font.drawTextLayout(g, "aa", 174, 50, 0, 100, false);
        assertEquals(RED, px(171, 51));
        assertEquals(RED, px(173, 51));
    }

    @Test
    public void drawsPalettesUnknownAndEmptyGlyphs() {
        // 'c' is not in TABLE, so it draws the unknown glyph; the blue at x 15 comes from the 'a'
        // after the \2 escape, drawn in the font's blue palette frame.
        font.drawTextLayout(g, "cb\\2a", 10, 0, 0, 100, false);
        assertEquals(RED, px(10, 1));
        assertEquals(RED, px(11, 1));
        assertEquals(WHITE, px(13, 1));
        assertEquals(BLUE, px(15, 1));
    }

    @Test
    public void drawsTheBackgroundBoxWhenAsked() {
        // paint stores g in GameCanvas's static graphics, which drawTextBackground draws through;
        // the white fill then wipes out the canvas's own drawing.
        canvas.paint(g);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 64);
        font.drawTextLayout(g, "a a", 10, 20, 0, 100, true);
        assertEquals(WHITE, px(100, 15));
        assertEquals(0xff203060, px(100, 16));
        assertEquals(0xff203060, px(100, 26));
        assertEquals(WHITE, px(100, 27));
        assertEquals(RED, px(10, 21));
    }

    @Test
    public void tabsPadToThreeLinesAndEndAThreeLinePage() {
        font.drawTextLayout(g, "a\ta", 10, 0, 0, 100, false);
        assertEquals(RED, px(10, 1));
        assertEquals(WHITE, px(10, 5));
        assertEquals(RED, px(10, 13));

        font.drawTextBlock(g, "a\na\na\ta", 30, 0, 0, 100, 1, 4, false);
        assertEquals(RED, px(30, 1));
        assertEquals(RED, px(30, 5));
        assertEquals(WHITE, px(30, 9));

        // A tab on line 48 pads past line 49, the last one kept.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            lines.append("a\n");
        }
        // Again 200, that is 50 lines of 4 pixels.
        assertEquals(200, font.drawTextLayout(g, lines + "a\ta", 10, 0, 0, 100, false));
    }

    @Test
    public void drawsTheWideLineTextWithSpacingThree() {
        GameCanvas.wideLineText = "a\na";
        // 11 = 4 + 3 + 4: two lines with 3 pixels between them, so the second 'a' is at y 8.
        // getSpacing is still 1 afterwards.
        assertEquals(11, font.drawTextLayout(g, GameCanvas.wideLineText, 10, 0, 0, 100, false));
        assertEquals(WHITE, px(10, 5));
        assertEquals(RED, px(10, 8));
        assertEquals(1, font.getSpacing());
    }

    /**
     * Redraws on a fresh image and returns every pixel, so two drawings can be compared whole.
     */
    int[] drawn(Runnable draw) {
        setUp();
        draw.run();
        int[] pixels = new int[176 * 64];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 64);
        return pixels;
    }

    @Test
    public void keyWrappersDrawTheGameText() {
        String text = GameCanvas.getText(0);
        // Each pair is a wrapper and the drawTextLayout call it must match pixel for pixel; the
        // RED check stops two blank images from passing.
        Runnable[][] pairs = {
                {() -> font.drawCenteredText(g, 0, 5, 30, 0, 50), () -> font.drawTextLayout(g, text, 88, 30, 3, 166, false)},
                {() -> font.drawTextByKey(g, 0, 10, 0, 0), () -> font.drawTextLayout(g, text, 10, 0, 0, 176, false)},
                {() -> font.drawTextByKey(g, 0, 10, 0, 0, 120, true), () -> font.drawTextLayout(g, text, 10, 0, 0, 120, false)}};

        for (Runnable[] pair : pairs) {
            int[] drawn = drawn(pair[0]);
            assertTrue(Arrays.stream(drawn).anyMatch(p -> p == RED));
            assertArrayEquals(drawn(pair[1]), drawn);
        }
    }

    @Test
    public void drawsNumbersAndSigns() {
        // Digit d is element d + 2, drawn right to left from x.
        assertEquals(91, font.drawNumber(g, 100, 10, 120));
        assertEquals(RED, px(100, 7));
        assertEquals(WHITE, px(101, 7));
        assertEquals(RED, px(98, 7));
        assertEquals(WHITE, px(96, 7));
        assertEquals(RED, px(94, 7));
        assertEquals(48, font.drawNumber(g, 50, 10, 0));
        assertEquals(RED, px(50, 7));
        assertEquals(WHITE, px(48, 7));

        assertEquals(70, font.drawSymbol(g, 100, 30, "-"));
        assertEquals(86, font.drawSymbol(g, 100, 30, "$"));
        assertEquals(72, font.drawSymbol(g, 100, 30, "+"));
        assertEquals(68, font.drawSymbol(g, 100, 30, "/"));
        assertEquals(RED, px(100, 27));
        // An unknown symbol returns 0 and leaves its pixel white.
        assertEquals(0, font.drawSymbol(g, 120, 30, "x"));
        assertEquals(WHITE, px(120, 27));
    }

    @Test
    public void setFrameClampsAndCountsFromOneForTheFont() {
        SpriteSheet sheet = standard();
        // Frame 5 clamps to the last frame, whose swapped colours draw cell 2 blue; frame -2
        // clamps to frame 0, which draws it red.
        sheet.setFrame(5);
        sheet.drawCell(g, 2, 0, 0, 0);
        sheet.setFrame(-2);
        sheet.drawCell(g, 2, 1, 0, 0);
        assertEquals(BLUE, px(0, 0));
        assertEquals(RED, px(1, 0));

        // Once this sheet is GameCanvas.textFont, frame 1 draws like frame 0 (red) and frame 2
        // like frame 1 (blue).
        GameCanvas.textFont = sheet;
        sheet.setFrame(1);
        sheet.drawCell(g, 2, 2, 0, 0);
        sheet.setFrame(2);
        sheet.drawCell(g, 2, 3, 0, 0);
        assertEquals(RED, px(2, 0));
        assertEquals(BLUE, px(3, 0));
    }

    @Test
    public void unloadPixelsKeepsBuiltImagesAndReleaseDropsAll() {
        SpriteSheet sheet = standard();
        // After this build, cell 0 still draws once the pixels are unloaded, while cell 2 leaves x
        // 4 white.
        sheet.buildImages(0, 0, 0, -1);
        sheet.unloadPixels();
        sheet.drawCell(g, 0, 0, 0, 0);
        sheet.drawCell(g, 2, 4, 0, 0);
        assertEquals(RED, px(0, 0));
        assertEquals(WHITE, px(4, 0));

        sheet.release();
        // release keeps the images array, one slot for each of the two palette frames, but nulls
        // its entries.
        assertEquals(2, sheet.images.length);
        assertNull(sheet.images[0]);
        assertNull(sheet.cellWidths);
        assertNull(sheet.elementData);
        assertNull(sheet.frameData);
    }

    @Test
    public void sharedFrameDrawsTheSourceFramesImages() {
        SpriteSheet sheet = standard();
        sheet.buildImages(0, 0, -1, -1);
        // Frame 1 then draws red and blue, frame 0's colours rather than its own swapped ones.
        sheet.buildImages(1, 0, -1, 0);
        sheet.setFrame(1);
        sheet.drawCell(g, 0, 0, 0, 0);
        assertEquals(RED, px(0, 0));
        assertEquals(BLUE, px(1, 0));
    }
}

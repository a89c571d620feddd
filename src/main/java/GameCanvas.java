import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. It loads the font, the texts and one sprite sheet at start, and paints text 0
 * on its background box above the current frame of the sprite's sequence 0, which its thread
 * advances.
 */
final class GameCanvas extends Canvas implements Runnable {
    static SpriteSheet textFont;
    static String wideLineText;
    static int state;
    static int[] cellFrameMasks;
    private static String[] texts;
    private static Graphics graphics;
    private final SpriteSheet sprite;
    private int frame;

    GameCanvas() {
        // The largest cell a sheet can hold, plus the slack of the 1-bit codec.
        SpriteSheet.pixelBuffer = new int[255 * 255 + 7];
        textFont = loadSheet("/font.bin");
        byte[] data = readResource("/font.tbl");
        // Two bytes make one entry, so an odd last byte is dropped.
        short[] table = new short[data.length >> 1];

        for (int i = 0; i < table.length; i++) {
            // Little-endian: the bytes 0x34, 0x12 give 0x1234.
            table[i] = (short) ((data[i << 1] & 0xff) | ((data[(i << 1) + 1] & 0xff) << 8));
        }

        SpriteSheet.initTable(table);
        texts = split(readResource("/texts.txt"));
        sprite = loadSheet("/sprite.bin");
        // Started last because run reads sprite, which is only set on the line above.
        new Thread(this).start();
    }

    /** Loads a sheet and builds the images of each of its palette frames. */
    private static SpriteSheet loadSheet(String name) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(readResource(name), 0);

        // Every palette frame gets its images now, so later draws need no pixel decoding.
        for (int i = 0; i < sheet.frameCount; i++) {
            sheet.buildImages(i, 0, -1, -1);
        }

        return sheet;
    }

    private static byte[] readResource(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }

            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    /** One text a line of UTF-8; escapes such as \n stay as the two characters. */
    private static String[] split(byte[] data) {
        String all;

        try {
            all = new String(data, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("UTF-8");
        }

        int count = 0;

        // Only text ended by '\n' counts as a line, so anything after the last newline is dropped
        // and the file must end with one.
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
        }

        String[] lines = new String[count];
        int start = 0;

        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            lines[i] = all.substring(start, end);
            start = end + 1;
        }

        return lines;
    }

    static String getText(int key) {
        return texts[key];
    }

    /** Fills a box across the screen from top to bottom, under the text being painted. */
    static void drawTextBackground(int top, int bottom) {
        graphics.setColor(0x203060);
        // Uses the Graphics stored by the last paint, so this works only during or after a paint;
        // the box is always 176 pixels wide.
        graphics.fillRect(0, top, 176, bottom - top);
    }

    protected void paint(Graphics g) {
        // Kept for drawTextBackground, which text layout calls when asked for a box.
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // 88 is the middle of a 176-pixel screen, and 166 leaves a 5-pixel margin on each side.
        textFont.drawTextLayout(g, getText(0), 88, 8, Graphics.HCENTER, 166, true);
        sprite.drawFrame(g, 0, frame, 88, getHeight() - 40, 0, 0, 0);
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                return;
            }

            // Wraps to the start of sequence 0, one frame every 400 ms.
            frame = (frame + 1) % sprite.getSequenceLength(0);
            repaint();
        }
    }
}

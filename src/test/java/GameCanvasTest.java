import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class GameCanvasTest {
    @Test
    public void paintsWrappedTextOnItsBoxAndTheSprite() {
        // The device must exist before Image.createImage can be called.
        Phone.setUp();
        GameCanvas canvas = new GameCanvas();
        Image image = Image.createImage(176, 176);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[176 * 176];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 176);
        // getRGB reports the opaque form of the 0x203060 box colour.
        int box = 0xff203060;

        // Text 0 wraps to several lines of 9 pixels, so its box reaches well below one line.
        assertEquals(box, pixels[5 * 176]);
        assertEquals(box, pixels[40 * 176]);
        assertEquals(0xff000000, pixels[60 * 176]);
        boolean white = false;
        boolean yellow = false;

        // Rows 0 to 59 hold the text area; the sprite lies lower.
        for (int i = 0; i < 60 * 176; i++) {
            white |= pixels[i] == 0xfff8f8f8;
            yellow |= pixels[i] == 0xfff8f800;
        }

        assertTrue(white && yellow);
        // Frame 0 of sequence 0 stands on (88, 136), 40 pixels above the 176-pixel screen's foot.
        assertEquals(0xfff80000, pixels[118 * 176 + 88]);
        assertEquals(0xff0000f8, pixels[130 * 176 + 88]);
    }
}

/*
 * Draws Sprite output into off-screen MIDP images and checks single pixels read back with getRGB.
 * A MicroEmulator device is installed once before all tests, since images cannot be created
 * without it. The small helpers build the byte input, fill an image white and read one pixel row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {
    private static final int W = 0xFFFFFFFF, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLACK = 0xFF000000;

    // MIDP images need a MicroEmulator device with a display and a font manager.
    @BeforeClass
    public static void initDevice() {
        // The context supplies only a display and a font manager; every other hook returns null or
        // false.
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
        // Sprite draws through this shared buffer, so it is allocated before any test runs.
        Sprite.tempBuffer = new int[10000];
    }

    private static byte[] bytes(int... v) {
        // The int-to-byte cast lets values such as 255 be written plainly and stored as -1.
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static int[] row(Image img, int y) {
        int[] rgb = new int[img.getWidth()];
        img.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
        return rgb;
    }

    private static Image blank(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(W);
        g.fillRect(0, 0, w, h);
        return img;
    }

    @Test
    public void drawsParsedFrameFlippedInX() {
        // Module 0 is 2x1 (red, green); frame 0 holds it at x 1; animation 0 is frame 0.
        Sprite s = new Sprite();
        s.load(bytes(9, 0, 1, 2, 1, 1, 3, 0, 0, 0, 0, 255, 255, 0, 0, 255, 0, 255, 0, 1, 2,
                0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 0), 1, 0, -1);
        assertEquals(2, s.getFrameWidth(s.getFrame(0, 0)));
        Image img = blank(4, 1);
        // The last argument flips the frame, so red, green ends up as green, red in columns 0 and
        // 1 while column 2 stays white.
        s.drawFrame(img.getGraphics(), 0, 3, 0, 1);
        assertEquals(GREEN, row(img, 0)[0]);
        assertEquals(RED, row(img, 0)[1]);
        assertEquals(W, row(img, 0)[2]);
    }

    @Test
    public void measuresAndWrapsText() {
        // Glyph 'A' is 2 px wide, 'B' 3 px with a transparent middle; line height 2, space 1.
        Sprite font = new Sprite();
        font.load(bytes(0, 2, 2, 1, 3, 1, 1, 2, 0, 0, 0, 0, 255, 0, 0, 0, 1, 1, 1, 0, 1,
                0, 2, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0), 0, 0, -1);
        // The index is looked up by character code; entries left at 0, including 'A', use glyph 0.
        font.glyphIndex = new short[560];
        font.glyphIndex['B'] = 1;
        font.metrics = new short[] {0, 2, 0, 1};
        font.measureSubstring("AB A", 0, 4);
        // The width adds up as 2 for A, 3 for B, 1 for the space and 2 for A, which makes 8.
        assertEquals(8, Sprite.lastWidth);
        Image img = blank(6, 4);
        // Returns 4, the height of two lines of 2 px each, because the newline starts a second
        // line.
        assertEquals(4, font.drawWrapped(img.getGraphics(), "AB\nA", 0, 0, Graphics.TOP | Graphics.LEFT));
        // B is drawn from x 2, so column 2 is inked and column 3, its transparent middle, stays
        // white.
        assertEquals(BLACK, row(img, 0)[2]);
        assertEquals(W, row(img, 0)[3]);
        // The second line starts at y 2, where A covers columns 0 and 1 only.
        assertEquals(BLACK, row(img, 2)[1]);
        assertEquals(W, row(img, 2)[2]);
    }
}

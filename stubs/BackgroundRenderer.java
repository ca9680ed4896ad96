/*
 * STAND-IN for an outside promotion (advertising) service. The service itself is not part of
 * this project and is not rebuilt. This plain stand-in only lets the game's promotion screen
 * run: it paints the images and text it was handed, takes keys and taps, and reports itself
 * finished on select or back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BackgroundRenderer {
    static int width = 640, height = 360;   // set by ScreenSetup.init
    private static Image logo, leftSoftkey, rightSoftkey, softkeyBack, softkeyBackBlink;
    private static Image arrowLeft, arrowRight, arrowLeftBlink, arrowRightBlink;
    private static String text;
    private static int frame, lastKey, tapKey;
    private static boolean shown, pointerDown;

    static boolean isEnabled() { return true; }

    /** 0: the menu entry keeps its own label. */
    static int getVariant() { return 0; }

    static void setLogo(Image img) { logo = img; }

    static void setSoftkeys(Image left, Image right) { leftSoftkey = left; rightSoftkey = right; }

    static void setSoftkeyBackground(Image img, boolean blink) {
        if (blink) softkeyBackBlink = img; else softkeyBack = img;
    }

    static void setArrows(Image left, Image right, boolean blink) {
        if (blink) { arrowLeftBlink = left; arrowRightBlink = right; }
        else { arrowLeft = left; arrowRight = right; }
    }

    static void setText(String s, int language) { text = s; tapKey = 0; }

    static void paint(Graphics g) {
        shown = true;
        frame++;
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        if (logo != null) g.drawImage(logo, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        draw(g, lastKey == 21 ? arrowLeftBlink : arrowLeft, 4, height >> 1, Graphics.VCENTER | Graphics.LEFT);
        draw(g, lastKey == 32 ? arrowRightBlink : arrowRight, width - 4, height >> 1, Graphics.VCENTER | Graphics.RIGHT);
        Image back = (frame & 8) != 0 && softkeyBackBlink != null ? softkeyBackBlink : softkeyBack;
        draw(g, back, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        draw(g, back, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        draw(g, leftSoftkey, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        draw(g, rightSoftkey, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        if (text != null) drawText(g, text, width - 120);
    }

    private static void draw(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) g.drawImage(img, x, y, anchor);
    }

    /** Word-wrapped lines, centred on the screen. */
    private static void drawText(Graphics g, String s, int maxWidth) {
        Font f = Font.getDefaultFont();
        g.setFont(f);
        g.setColor(0);
        StringBuffer lines = new StringBuffer();
        int count = 1, start = 0, lastSpace = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.append(s.substring(start, i)).append('\n');
                count++; start = i + 1; lastSpace = -1;
            } else {
                if (c == ' ') lastSpace = i;
                if (f.stringWidth(s.substring(start, i + 1)) > maxWidth && lastSpace > start) {
                    lines.append(s.substring(start, lastSpace)).append('\n');
                    count++; start = lastSpace + 1; lastSpace = -1;
                }
            }
        }
        lines.append(s.substring(start));
        String all = lines.toString();
        int y = (height - count * f.getHeight()) >> 1;
        start = 0;
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                g.drawString(all.substring(start, i), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += f.getHeight();
                start = i + 1;
            }
        }
    }

    /** Key codes: 21 left, 32 right, 23 up, 24 down, 25 select, 26 back, 0 none. True when finished. */
    static boolean handleKey(int key) {
        if (key == 0 && tapKey != 0) key = tapKey;
        tapKey = 0;
        lastKey = key;
        if (key == 25 || key == 26) {
            shown = false;
            lastKey = 0;
            return true;
        }
        return false;
    }

    static void onPointerPressed(int x, int y) { pointerDown = true; }

    static void onPointerDragged(int x, int y) { pointerDown = true; }

    /** A tap released on the bottom-left softkey area selects, on the bottom-right one goes back. */
    static void onPointerReleased(int x, int y) {
        pointerDown = false;
        if (!shown || y < height - 64) return;
        if (x < 79) tapKey = 25;
        else if (x >= width - 79) tapKey = 26;
    }

    static boolean isTouched() { return pointerDown; }
}

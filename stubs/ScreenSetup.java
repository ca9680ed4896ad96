/*
 * STAND-IN for the set-up call of an outside promotion (advertising) service, which is not part
 * of this project and is not rebuilt. It only passes the screen size to the BackgroundRenderer
 * stand-in.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

final class ScreenSetup {
    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
        BackgroundRenderer.width = width;
        BackgroundRenderer.height = height;
    }
}

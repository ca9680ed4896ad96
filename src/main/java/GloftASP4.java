import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one GameScreen, shows it and runs its loop on a thread. */
public final class GloftASP4 extends MIDlet {
  static GloftASP4 midlet;
  static GameScreen canvas;
  private boolean destroyed;

  public GloftASP4() {
    midlet = this;
  }

  protected void startApp() {
    if (canvas == null) {
      canvas = new GameScreen();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected void pauseApp() {
  }

  /** No throws clause: GameScreen.run() calls this outside any try once its loop ends. */
  public void destroyApp(boolean unconditional) {
    GameScreen.stopGame();
    synchronized (this) {
      if (destroyed) {
        return;
      }
      destroyed = true;
    }
    notifyDestroyed();
  }
}

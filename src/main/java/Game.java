/*
 * Acts as the MIDlet entry point: it builds the canvas, shows it and starts a thread that runs the
 * canvas's game loop. The lifecycle callbacks only set pause and quit flags on the canvas, which
 * the loop reads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
    public GameCanvas gameCanvas;
    public Thread gameThread;


    public Game() {
        System.gc();
        this.gameCanvas = new GameCanvas(this);
        System.gc();
        Display.getDisplay(this).setCurrent(this.gameCanvas);
        this.gameThread = new Thread(this);
        System.gc();
        this.gameThread.start();
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(this.gameCanvas);
        this.gameCanvas.paused = false;
    }

    public final void pauseApp() {
        this.gameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        // Asks the running loop to stop before the MIDlet reports that it is destroyed.
        this.gameCanvas.quitRequested = true;
        this.notifyDestroyed();
    }

    public final void run() {
        this.gameCanvas.runGameLoop();
    }

}

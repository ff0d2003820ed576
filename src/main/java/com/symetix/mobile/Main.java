/*
 * Drives the MIDlet lifecycle: the first startApp builds the display and canvas, later starts and
 * pauses toggle the canvas's paused state, and exit stops the canvas before notifying the
 * platform.
 */
package com.symetix.mobile;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application MIDlet. Creates the canvas on the first start and pauses or
 * resumes it afterwards.
 */
public class Main extends MIDlet {

    public static final int ALERT_TIMEOUT = 2000;

    private Display display;
    private NavCanvas canvas;

    protected void destroyApp(boolean unconditional) {
        exitMIDlet();
    }

    public void exitMIDlet() {
        if (canvas != null)
            canvas.requestStop();
        notifyDestroyed();
    }

    public Display getDisplay() {
        return display;
    }

    protected void pauseApp() {
    	if (display != null)
        canvas.setPaused(true);
    }

    protected void startApp() {
        // A null display marks the first start, so later calls only unpause the existing canvas.
        if (display == null) {
            try {
                display = Display.getDisplay(this);
                canvas = new NavCanvas(this);
                display.setCurrent(canvas);
            } catch (IOException e) {
                e.printStackTrace();
                // The canvas is still null here, which the null check in exitMIDlet allows for.
                exitMIDlet();
            }
        } else
            canvas.setPaused(false);
    }

}

/*
 * Stand-in for the Nokia UI API, which no registry serves: only what the reader uses.
 * A full-screen Canvas, the base of garvador.NokiaCanvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

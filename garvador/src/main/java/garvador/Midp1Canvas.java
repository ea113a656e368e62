/*
 * Canvas that forwards paint and key events to a TxtCanvasDrawer; it has no light control, so
 * switchLight does nothing.
 */
package garvador;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for CLDC 1.0, MIDP 1.0
 */
public class Midp1Canvas extends Canvas implements MyCanvas {
	
	private TxtCanvasDrawer txtCanvasDrawer;
	
	/**
	 * Must be called before the canvas receives events, since every handler uses this field.
	 */
	public void setTxtCanvasDrawer(TxtCanvasDrawer txtCanvasDrawer) {
		this.txtCanvasDrawer = txtCanvasDrawer;
	}

	public void switchLight(boolean on) {}
	
	public void keyPressed(int keyCode) {
		txtCanvasDrawer.keyPressed(keyCode);
	}
	
	public void keyReleased(int keyCode) {
		txtCanvasDrawer.keyReleased(keyCode);
	}
	
	public void paint(Graphics g) {
		txtCanvasDrawer.paint(g);
	}
}

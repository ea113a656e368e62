/*
 * Full-screen Nokia canvas that hands key presses, key releases and painting to a TxtCanvasDrawer,
 * and switches the display backlight through the Nokia DeviceControl API.
 */
package garvador;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

//Nokia Canvas
public class NokiaCanvas extends FullCanvas implements MyCanvas {

	private TxtCanvasDrawer txtCanvasDrawer;

	/**
	 * Must be called before the canvas receives any key or paint event, since each handler calls
	 * the drawer without a null check.
	 */
	public void setTxtCanvasDrawer(TxtCanvasDrawer txtCanvasDrawer) {
		this.txtCanvasDrawer = txtCanvasDrawer;
	}

	/*Switches backlight on/off*/
	public void switchLight(boolean on) {
		if (on)
			DeviceControl.setLights(0, 100);
		else
			DeviceControl.setLights(0, 0);
	}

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

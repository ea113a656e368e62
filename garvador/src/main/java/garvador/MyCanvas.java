/*
 * Operations a canvas offers beyond Canvas: light switching and attaching its drawer.
 */
package garvador;

public interface MyCanvas {
	
    public void switchLight(boolean light);
    public void setTxtCanvasDrawer(TxtCanvasDrawer txtCanvasDrawer);
}

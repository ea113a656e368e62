package garvador;

/**
 * Full screen canvas for MIDP 2.0
 */
public class Midp2Canvas extends Midp1Canvas {
	public Midp2Canvas() {
		super();
		// Full screen mode uses the MIDP 2.0 Canvas API, so this class needs a MIDP 2.0 device.
		setFullScreenMode(true);
	}
}

/*
 * Shows the progress of a search as a non-interactive gauge. Its Cancel command asks the parent to
 * stop the search and then show the book again.
 */
package garvador;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class ProgressForm extends Form implements CommandListener {
	private GarvaDor parent;

	private Gauge gaugePosition;

	public ProgressForm(GarvaDor parent, int maxPosition, int position) {
		super("searching...");

		this.parent = parent;
		// Gauge maximum is one less than maxPosition, so positions 0 to maxPosition-1 span the
		// bar; for example, 10 positions give maximum 9. Zero or negative values are passed on
		// unchanged.
		if (maxPosition > 0) {
			maxPosition--;
		}
		gaugePosition = new Gauge(null, false, maxPosition, position);
		append(gaugePosition);

		addCommand(new Command("Cancel", Command.CANCEL, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable displayable) {
		if (c.getCommandType() == Command.CANCEL) {
			parent.cancelSearch();
			parent.showBook();
		}
	}

	public void setValue(int value) {
		gaugePosition.setValue(value);
	}

	public void setLabel(String text) {
		gaugePosition.setLabel(text);
	}
}

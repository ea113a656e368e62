/*
 * Takes a search string of up to 17 characters. On OK it passes the string to the parent's
 * gotoString; any other command returns to the book view.
 */
package garvador;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SearchForm extends Form implements CommandListener {
	private TextField tfSearch = new TextField("search", "",
			17, TextField.ANY);

	private GarvaDor parent;

	public SearchForm(GarvaDor parent) {
		super(null);
		this.parent = parent;
		this.append(tfSearch);

		addCommand(new Command("Cancel", Command.CANCEL, 0));
		addCommand(new Command("OK", Command.OK, 0));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable displayable) {
		if (c.getCommandType() == Command.OK) {
			// The text is passed on as typed, so an empty field sends an empty string.
			String key = tfSearch.getString();
			parent.gotoString(key);
		} else
			parent.showBook();
	}

}

/*
 * Lets the user pick a target position on an interactive gauge, either as a percentage (0..100) or
 * as a character index (0..bookMaxPos), and passes it to GarvaDor.gotoChar on OK. GarvaDor calls
 * setCurrentValue before showing the form, recording the current position and first line that "Add
 * bookmark" hands to BkmkList. The three bookmark commands only set the list's mode and display
 * it; BkmkList then calls back show or showBook.
 */
package garvador;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class GotoForm extends Form implements CommandListener {
	
	private Gauge gaugeSize;
	/**
	 * Parsed from the book-size string minus one; stays 0 if that string is not a number.
	 */
	private int bookMaxPos; // chars count - 1
	private GarvaDor garvaDor;
	private boolean showChars;
	private int charPosInitial; // orig. file position 
	private String firstLine; // first line (pointed by charPosInitial)
	
	private static final String LABEL_CHARS = "goto(char):";
	private static final String LABEL_PERCENT = "goto(%):";
	private Command percCharsCommand = new Command("% / chars", Command.ITEM, 0);
	private Command addBkmkCommand = new Command("Add bookmark", Command.ITEM, 2);
	private Command rstBkmkCommand = new Command("Restore bookmark", Command.ITEM, 2);
	private Command rmvBkmkCommand = new Command("Remove bookmark", Command.ITEM, 2);
	private BkmkList bkmkList;

	public GotoForm(GarvaDor garvaDor, String bookSizeString) {
		super(null);
		
		this.garvaDor = garvaDor;
		bkmkList = new BkmkList(this);

		try { bookMaxPos = Integer.parseInt(bookSizeString) - 1; } catch (NumberFormatException nfe) {nfe.printStackTrace();}
		// Starts in percent mode, range 0..100; setCurrentValue sets the range for the saved mode
		// before each display.
		gaugeSize = new Gauge(LABEL_PERCENT, true, 100, 0);
		append(gaugeSize);
		
		addCommand(new Command("Back", Command.BACK, 0));
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(percCharsCommand);
		addCommand(addBkmkCommand);
		addCommand(rstBkmkCommand);
		addCommand(rmvBkmkCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		switch (c.getCommandType()) {
		case Command.BACK:
			garvaDor.showBook();	
			break;
		case Command.OK:
			int charPos;
			// In percent mode the gauge value is scaled to a character index, e.g. 50% with
			// bookMaxPos 999 gives 500.
			if (showChars)
				charPos = gaugeSize.getValue();
			else
				charPos = getCharFromPerc(gaugeSize.getValue());
			garvaDor.gotoChar(charPos);
			break;
		default:
			if (c == percCharsCommand) {
			    showChars = !showChars;
				// Read before setType because Gauge.setMaxValue lowers a current value above the
				// new maximum; char 500 would become 100 on switching to percent.
				int value = gaugeSize.getValue();
				setType(showChars);
				gaugeSize.setValue(showChars ? getCharFromPerc(value) : getPercFromChar(value));
			}
			else if (c == addBkmkCommand) {
				// Bookmarks the position the form was opened with, not the gauge value.
				bkmkList.add(charPosInitial, firstLine);
				showBookmarks();
			}
			else if (c == rstBkmkCommand) {
				bkmkList.restore();
				showBookmarks();
			}
			else if (c == rmvBkmkCommand) {
				bkmkList.remove();
				showBookmarks();
			}
			break;
		}
	}
	
	/**
	 * Shows the bookmarks list.
	 */
	private void showBookmarks() {
		bkmkList.refreshBookmarks();
		Display disp = Display.getDisplay(garvaDor);
		disp.setCurrent(bkmkList);
	}
	
	/**
	 * Refresh the label and the range of the gauge:
	 * either showChars or % is displayed in the gauge.
	 * @param showChars if true, show character number; if false, show %
	 */
	private void setType(boolean showChars) {
		if (showChars) {
			gaugeSize.setLabel(LABEL_CHARS);
			gaugeSize.setMaxValue(bookMaxPos);
		}
		else {
			gaugeSize.setLabel(LABEL_PERCENT);
			gaugeSize.setMaxValue(100);
		}
	}
	
	public void setCurrentValue(int charPos, String firstLine) {
		this.charPosInitial = charPos;
		this.firstLine = firstLine;
		// Range is set before the value, so a character index is not cut down to the percent
		// maximum by Gauge.setValue.
		setType(showChars);
		if (showChars)
			gaugeSize.setValue(charPos);
		else
			gaugeSize.setValue(getPercFromChar(charPos));
	}
	
	public void setShowChars(boolean showChars) {
		this.showChars = showChars;
	}

	public boolean isShowChars() {
		return showChars;
	}
	
	public void show() {
		Display disp = Display.getDisplay(garvaDor);
		disp.setCurrent(this);
	}
	
	public void showBook() {
		garvaDor.showBook();
	}
	
	/**
	 * Used when restoring a bookmark: moves the book first, then shows the canvas.
	 */
	public void showBook(int charPos) {
		garvaDor.gotoChar(charPos);
		garvaDor.showBook();
	}
	
	private int getCharFromPerc(int perc) {
		return resizeValue(perc, 100, bookMaxPos);
	}
	
	private int getPercFromChar(int charPos) {
		return resizeValue(charPos, bookMaxPos, 100);
	}
	
	/**
	 * Resizes a val from (0..max1) to (0..max2) 
	 * @param val value to be resized
	 * @param max1
	 * @param max2
	 * @return resized value
	 */
	private int resizeValue(int val, int max1, int max2) {
		// E.g. getPercFromChar(500) with bookMaxPos 999: 50000 / 999 is 50 remainder 50, below 999
		// / 2 = 499, so the result stays 50.
		int i = val*max2;

		
		// round
		int remainder = i%max1, result = i/max1;
		// Rounds half up: a remainder of at least half of max1 adds one; 50% of 999 is 49950 / 100
		// = 499 remainder 50, giving 500.
		if (remainder >= max1/2)	
			result++;
		
		return result;
	}
	
}

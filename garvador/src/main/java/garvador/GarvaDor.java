package garvador;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GarvaDor extends MIDlet {
	
	/**
	 * This is read during field initialization, before the constructor body runs. It is null when
	 * the property is absent.
	 */
	private String bookSize = getAppProperty("Book-Size");
	private TxtCanvasDrawer txtCanvasDrawer;
	private GotoForm gotoForm;
	private SearchForm searchForm;
	private ProgressForm progressForm;
	private Alert alert;
	private Alert about;
	/** Set by showAlert, cleared by showProgressDlg. */
	private boolean alertShown;
	
	/**
	 * Run through callSerially, so the canvas becomes current only after the event currently being
	 * processed completes. An alert shown since the progress form stays on screen.
	 */
	private Runnable showBookLater = new Runnable() {
		public void run() {
			Display disp = Display.getDisplay(GarvaDor.this);
			if (!alertShown)
				disp.setCurrent(txtCanvasDrawer.getCanvas());
		}
	};
	
	/**
	 * Queued like the forms shown before it, so the alert comes after them: the host sets an alert
	 * at once but queues other screens.
	 */
	private Runnable showAlertLater = new Runnable() {
		public void run() {
			Display disp = Display.getDisplay(GarvaDor.this);
			// After the alert is dismissed, the book canvas becomes current again.
			disp.setCurrent(alert, txtCanvasDrawer.getCanvas());
		}
	};
	
	public GarvaDor() {
	    // set class members
		txtCanvasDrawer = new TxtCanvasDrawer(this);
		gotoForm = new GotoForm(this, bookSize);
		searchForm = new SearchForm(this);
		
		// read global settings from the MIDlet suite from manifest
	    String bookEncoding = getAppProperty("Book-Encoding");
	    String autosaveString = getAppProperty("Book-Autosave");
	    if (autosaveString != null && autosaveString.length() > 0) {
	        // A non-numeric Book-Autosave value throws NumberFormatException out of the
	        // constructor.
	        short autosave = Short.parseShort(autosaveString);
	        txtCanvasDrawer.setAutosaveMinutes(autosave);
	    }
	    txtCanvasDrawer.setEncoding(bookEncoding);
		
		// initialize the alerts
		about = new Alert("About", "GarvaDor "
	            + getAppProperty("MIDlet-Version")
	            + "\n" + "Made by Jane Doe" + "\n"
				+ "www.books.example/~jdoe\n" + "jdoe@books.example."
				+ "\n\nCommands:\n" 
				+ "1/softkey1: about dialog\n" 
				+ "2/Up: line up (increase autoscroll value)\n" 
				+ "8/Down: line down (decrease autoscroll value)\n"
    			+ "4/Left: page up\n" 
    		    + "6/Right: page down\n"
    		    + "0: goto char pos, managing bookmarks\n"
    		    + "7: search string\n"
    		    + "#: change font\n"
    		    + "*: switch light (only nokia version)\n" 
    		    + "3: show autoscroll lines/time\n"
    		    + "5: start/stop autoscroll or scroll manually\n"
    		    + "9: inverse colors/show clock/show cover\n\n" 
			    + "device encoding: " + System.getProperty("microedition.encoding") + "\n"
			    + "canvas used: " + txtCanvasDrawer.getCanvas().getClass().getName()
			    , null, AlertType.INFO);
		alert = new Alert("Alert");
		// The alert stays on screen until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		
		// start the reading of the book with the saved position from the RecordStore
		showBook();
		int charPos = 0;
		try {
	        RecordStore recordStore = RecordStore.openRecordStore("GarvaDor", true);
	        // The settings record is 13 bytes: int position, byte font size, boolean light, byte
	        // scroll lines, int scroll time, byte paint mode, boolean showChars. The read order
	        // must match saveSettings.
	        byte[] buffer = new byte[4+1+1+1+4+1+1];
	        // On the first run a zero-filled record is added, so saveSettings has a record to
	        // overwrite. The default settings stay in effect.
	        if (recordStore.getNumRecords() == 0) 
	            // first record
	            recordStore.addRecord(buffer, 0, buffer.length);
	        else {
	            // read last record in the storage
	            int lastRecordIdx = recordStore.getNextRecordID() - 1;
	            buffer = recordStore.getRecord(lastRecordIdx);
	            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
	            DataInputStream dis = new DataInputStream(bais);
	            charPos = dis.readInt();
	            txtCanvasDrawer.setFontSize(dis.readByte());
	            txtCanvasDrawer.setLight(dis.readBoolean());
                txtCanvasDrawer.setScrollLines(dis.readByte());
                txtCanvasDrawer.setScrollTime(dis.readInt());
                txtCanvasDrawer.setPaintMode(dis.readByte());
	            gotoForm.setShowChars(dis.readBoolean());
	        }
	        recordStore.closeRecordStore();
        } catch (Exception e) 
        {
            e.printStackTrace();
            // The record that failed to parse is deleted, so it is not read again at the next
            // start.
            try {
                RecordStore recordStore = RecordStore.openRecordStore("GarvaDor", true);
                int lastRecordIdx = recordStore.getNextRecordID() - 1;
                recordStore.deleteRecord(lastRecordIdx);
                recordStore.closeRecordStore();
            }
            catch (Exception ee) { }
        } 
		// This stays 0 when Book-Size is absent or not numeric.
		int realBookSize = 0;
		if (bookSize != null && bookSize.length() > 0) {
			try { realBookSize = Integer.parseInt(bookSize); } catch (NumberFormatException nfe) {nfe.printStackTrace();}
		}
		progressForm = new ProgressForm(this, realBookSize, charPos);
		
		// read the book from the JAR resource, and position
		// at the position saved in the record (charPos)
		txtCanvasDrawer.setResource("/book.txt");
        // The resource must be set before positioning, since gotoChar reads from it.
        txtCanvasDrawer.gotoChar(charPos);
	}

	protected void startApp() throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		txtCanvasDrawer.shutdown();
		saveSettings();
	}

	
	public void saveSettings() {
        // save settings to record store
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GarvaDor", true);
            
            // int charPos: current
            int charPos = txtCanvasDrawer.getFirstCharOnPageIdx();
            // A position before the first character is stored as 0.
            if (charPos < 0)
                charPos = 0;
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4+1+1+1+4+1+1);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(charPos);
            dos.writeByte(txtCanvasDrawer.getFontSize());
            dos.writeBoolean(txtCanvasDrawer.getLight());
            dos.writeByte(txtCanvasDrawer.getScrollLines());
            dos.writeInt(txtCanvasDrawer.getScrollTime());
            dos.writeByte(txtCanvasDrawer.getPaintMode());
            dos.writeBoolean(gotoForm.isShowChars());
            byte[] data = baos.toByteArray();
            
            // This overwrites the same record that the constructor reads at startup.
            int lastRecordIndex = recordStore.getNextRecordID() - 1;
            recordStore.setRecord(lastRecordIndex, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
	}
	
	public void stop() {
		try {
			// destroyApp is called directly so the current position and settings are saved.
			destroyApp(true);
		} catch (MIDletStateChangeException mse) {mse.printStackTrace();}
	}

	/** 
	 * Sets the current display as current form, 
	 * and shows goto position dialog in specified
     * mode (file content position, percentage)
	 */
	public void showGoto(int charPos, String firstLine) {
		gotoForm.setCurrentValue(charPos, firstLine);
		Display disp = Display.getDisplay(this);
		disp.setCurrent(gotoForm);
	}

	public void showBook() {
		Display disp = Display.getDisplay(this);
		disp.setCurrent(txtCanvasDrawer.getCanvas());
	}

    public void showBookLater() {
        Display disp = Display.getDisplay(this);
        // This is queued rather than set directly, because callers such as skipWithFillCache are
        // still in the middle of an operation.
        disp.callSerially(showBookLater);
    }

	/**
	 * Shows a search dialog.
	 */
	public void showSearchDialog() {
		Display disp = Display.getDisplay(this);
		disp.setCurrent(searchForm);
	}

	/**
	 * Shows an alert with the passed text, then returns to the book.
	 * @param text Text of the Alert
	 */
	public void showAlert(String text) {
		alert.setString(text);
		alertShown = true;
		Display disp = Display.getDisplay(this);
		disp.callSerially(showAlertLater);
	}
	
	/**
	 * Moves the book to the given character position.
	 * 
	 * @param charPos position in the stream, where -1 is before the initial position (before first char)
	 */
	public void gotoChar(int charPos) {
		txtCanvasDrawer.gotoChar(charPos);
	}
	
	/** 
	 * Searches the book for the given string.
	 */
	public void gotoString(String string) {
		txtCanvasDrawer.gotoString(string);
	}
	
	/**
	 * Shows the "about" window.
	 */
	public void showAbout() {
		Display disp = Display.getDisplay(this);
		disp.setCurrent(about, txtCanvasDrawer.getCanvas());
	}
	
	/**
	 * Prepares and shows a progress dialog with the given value and label.
	 */
	public void showProgressDlg(int limit, String label) {
		// The label and starting value are set before the form is shown.
		progressForm.setValue(limit);
		progressForm.setLabel(label);
		alertShown = false;
	    Display disp = Display.getDisplay(this);
		disp.setCurrent(progressForm);
	}
	
	/**
	 * Sets the value to the Progress form.
	 */
	public void setProgressValue(int value) {
		progressForm.setValue(value);
	}

	/**
	 * Cancels the pending search.
	 */
	public void cancelSearch() {
		txtCanvasDrawer.cancelSearch();
	}
}

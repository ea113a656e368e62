/*
 * Keeps ten bookmarks, each a character position and up to 20 characters of text, as a selectable
 * list backed by a record store with one record per slot. GotoForm first calls add, restore or
 * remove to set a mode, then shows the list. Selecting an item then stores, clears or jumps to
 * that slot's bookmark and hands control back to GotoForm. List items and the bookMarks array
 * share indices, and slot i is stored in record i + 1.
 */
package garvador;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * BkmkList maintains the bookmarks list of the book.
 */
public class BkmkList extends List implements CommandListener {
	
	/**
	 * Record store holding one record per bookmark slot.
	 */
	private static final String RS_NAME = "bkmks";
	
	private static final int MODE_ADD = 0;
	private static final int MODE_RST = 1;
	private static final int MODE_RMV = 2;
	
	private GotoForm gotoForm;
	/**
	 * Its length sets both the number of list items and the number of records read and created.
	 */
	private BookMark[] bookMarks = new BookMark[10]; 
    /**
     * Set by add, restore or remove, and read only when an item is selected.
     */
    private int mode;
    /**
     * Pending position and text from add(), written into the chosen slot only when an item is
     * selected in MODE_ADD.
     */
    private int charPos;
    private String text;
	
	private static final int STRING_MAX_LEN = 20; // max number of characters
	/**
	 * With the int position this gives record buffers of 4 + 62 = 66 bytes.
	 */
	private static final int STRING_BYTES_LEN = STRING_MAX_LEN * 3 + 2; // max len =3 bytes per char + 2 bytes UTF length prefix
	class BookMark {
	    int charPos;
	    String text = "";
	    
	    /**
	     * Decodes the layout written by write: an int position followed by a length-prefixed UTF
	     * string. On failure the stack trace is printed and whatever was read so far stays set.
	     */
	    void read(byte[] buffer) {
	        try { 
		        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		        DataInputStream dis = new DataInputStream(bais);
		        charPos = dis.readInt();
		        text = dis.readUTF();
		        dis.close();
	        } catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * Overwrites record idx + 1 because record IDs start at 1. The record must already exist,
	     * which readBookmarks ensures at construction; errors are only printed.
	     */
	    void write(int idx) {
	        try {
		        ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + STRING_BYTES_LEN);
		        DataOutputStream dos = new DataOutputStream(baos);
		        dos.writeInt(charPos);
		        dos.writeUTF(text);
		        dos.close();
		        byte[] data = baos.toByteArray();
		        
		        RecordStore recordStore = RecordStore.openRecordStore(RS_NAME, true);
		        recordStore.setRecord(idx + 1, data, 0, data.length);
		        recordStore.closeRecordStore();
	        } catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * Text is cut to STRING_MAX_LEN characters so the encoded record fits the 66-byte buffers;
	     * e.g. a 35-character line keeps its first 20.
	     */
	    void set(int charPos, String text) {
	        this.charPos = charPos;
	        if (text.length() > STRING_MAX_LEN)
	            this.text = text.substring(0, STRING_MAX_LEN);
	        else
	            this.text = text;
	    }
	}
    

	public BkmkList(GotoForm gotoForm) {
		super("Bookmarks", Choice.IMPLICIT);
		this.gotoForm = gotoForm;
		addCommand(new Command("Back", Command.BACK, 0));
		
    	// One empty item per slot is appended so refreshBookmarks can later replace items by
    	// index.
    	for (int i=0; i < bookMarks.length; i++) {
    		bookMarks[i] = new BookMark();
    		append("", null);
    	}
    	// Loading must come before refresh, which copies each slot's text into the list.
    	readBookmarks();
    	refreshBookmarks();
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		switch (c.getCommandType()) {
		case Command.BACK:
			gotoForm.show();	
			break;
		default:
			if (c == List.SELECT_COMMAND) {
				// The selected list index is also the slot index, and one less than its record ID.
				BookMark bm = bookMarks[getSelectedIndex()];
				switch (this.mode) {
				case MODE_ADD:
			        // Stores the pending position and line, persists them, and returns to the book
			        // without moving it.
			        bm.set(charPos, text);
			        bm.write(getSelectedIndex());
					gotoForm.showBook();
					break;
				case MODE_RMV:
				    // Clearing writes position 0 and empty text, so the item shows blank.
				    bm.set(0, "");
			        bm.write(getSelectedIndex());
			        gotoForm.show();
					break;
				case MODE_RST:
					// Moves the book to the stored position, then shows it through GotoForm.
					gotoForm.showBook(bm.charPos); // for RST
					break;
				}
			}
			break;
		}
	}
	
	/**
	 * Switches the list to MODE_ADD mode. 
	 */
	public void add(int charPos, String text) {
		mode = MODE_ADD;
	    // remember position for use in commandAction()
	    this.charPos = charPos;
	    this.text = text;
	}

	/**
	 * Switches the list to MODE_RST mode. 
	 */
	public void restore() {
		mode = MODE_RST;
	}

	/**
	 * Switches the list to MODE_RMV mode. 
	 */
	public void remove() {
		mode = MODE_RMV;
	}
	
	/**
	 * Reads bookmarks from the RecordStore.
	 */
	private void readBookmarks() {
		try { 
	        RecordStore recordStore = RecordStore.openRecordStore(RS_NAME, true);
	        
	        // read bookmarks from the bkmks record storage
		    for (int i=0; i < bookMarks.length; i++) {
		        // A new buffer for each slot, so one slot's record bytes are never decoded for
		        // another.
		        byte[] buffer = new byte[4 + STRING_BYTES_LEN];
		        
		        // Missing records are added in slot order, so on a fresh store slot i gets record
		        // ID i + 1; the zero-filled buffer just added is then decoded as that slot's
		        // value.
		        if (recordStore.getNumRecords() <= i) // new initial record
		            recordStore.addRecord(buffer, 0, buffer.length);
		        else
		            recordStore.getRecord(i + 1, buffer, 0);
		        bookMarks[i].read(buffer);
		    }
	        
		    recordStore.closeRecordStore();
		    
        } catch (Exception e) 
        {
            e.printStackTrace();
        } 
	}
	
	/**
	 * Refreshes the list items from the bookmarks.
	 */
	public void refreshBookmarks() {
		// GotoForm calls this before every display, so slots written on selection show up in the
		// list.
		for (int i=0; i < bookMarks.length; i++)
			set(i, bookMarks[i].text, null);
	}
}

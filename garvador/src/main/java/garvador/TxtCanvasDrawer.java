package garvador;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the book page on the chosen canvas. Key handlers only set currentRun or lineMove and call
 * doNotify; the thread in run does the moving, jumping, searching and autoscrolling.
 */
public class TxtCanvasDrawer implements Runnable {
	private GarvaDor garvaDor;
	
	private String encoding;

	private MyCanvas myCanvas;
	private Canvas canvas;
	// holds lines to be represented on display
	private Vector linesOnScreen = new Vector();
	// light is on/off
	private boolean light = true;
	// can have values of 0,1,2
	private byte fontSize = 1;
	
	// file name
	private String resource;
	// reads file
	private CachedInputStream cachedIS;
	// represents how your text will look on display
	private Font f;
	// maximum lines per page (depending on fontSize)
	private byte linesPerScreen;
	// display width
	private int screenWidth;
	// cache size of the input stream
	private final int CACHE_SIZE = 4096;
	// keep runnin' data
	private int lineMove = 0; // lines still to move (plus = forward, minus = back)
	private boolean shutdown = false;
	private Thread threadReader;
	private static final int RUN_IDLE = 0;
	private static final int RUN_LINES = 1;
	private static final int RUN_GOTO = 2;
	private static final int RUN_SEARCH = 3;
	private static final int RUN_AUTOSCROLL = 4;
	private int currentRun = RUN_IDLE;
	// set by doNotify, cleared when the reader thread takes its next job
	private boolean notified = false;
	private int gotoChar = 0;
	private String searchString = null;
	private boolean cancelSearch = false;
	private byte scrollLines = 1;
	private int scrollTime = 0;
	private boolean scrollActive = false;
	// what to show on the display above the text
	private static final byte SCROLL_SHOW_NONE = 0;
	private static final byte SCROLL_SHOW_LINES = 1;
	private static final byte SCROLL_SHOW_TIME = 2;
	private byte scrollShow = SCROLL_SHOW_NONE;
	
	private static final byte PAINT_NORMAL = 0;
	private static final byte PAINT_INVERSE = 1;
	private static final byte PAINT_CLOCK = 2;
	/*non final*/ private static byte PAINT_COVER = 3;
	/**
	 * PAINT_COVER is also the top of the key 9 cycle. The constructor lowers it to PAINT_CLOCK
	 * when the cover image is missing.
	 */
	private byte paintMode = PAINT_COVER;
	
	private static final String COVER_PATH = "/cover.png";

	// timer for autosave and screensaver activation
	private ScreensaverTimerTask stt = new ScreensaverTimerTask(this);
	// sreensaver activates after this many millis (1 minute)
	private static final long screensaverWait = 60000;
	private Timer timerScreenSaver = new Timer();

	boolean appActiveThisCycle = true;
	private Random random = new Random();
	boolean screenSaverActive = false;

	/**
	 * Canvas classes are loaded by name, so this class never links to FullCanvas or GameCanvas
	 * directly. The order is NokiaCanvas, then Midp2Canvas, then Midp1Canvas.
	 */
	public TxtCanvasDrawer(GarvaDor garvaDor) {
		this.garvaDor = garvaDor;
		try
		{
			Class.forName("com.nokia.mid.ui.FullCanvas");
			// FullCanvas class has been found
			myCanvas = (MyCanvas)Class.forName("garvador.NokiaCanvas").newInstance();
		}
		catch (Exception e)
		{
			// FullCanvas class not available
		}
		
		if (myCanvas==null) {
			try
			{
				Class.forName("javax.microedition.lcdui.game.GameCanvas");
				// GameCanvas class has been found
				myCanvas = (MyCanvas)Class.forName("garvador.Midp2Canvas").newInstance();
			}
			catch (Exception e)
			{
				// GameCanvas class not available
			}
		}
		
		if (myCanvas==null)
			myCanvas = new Midp1Canvas();

		myCanvas.setTxtCanvasDrawer(this);
		canvas = (Canvas) myCanvas;
		
		// Must come after canvas is set, because setFontSize reads the canvas size to get
		// linesPerScreen and screenWidth.
		setFontSize((byte) 1);
		
		// start screensaver timer
		timerScreenSaver.scheduleAtFixedRate(stt, 0, screensaverWait);
		// no cover if COVER_PATH not found
		InputStream cover = getClass().getResourceAsStream(COVER_PATH);
		if (cover == null)
			PAINT_COVER = PAINT_CLOCK;
		else
			try { cover.close(); } catch (IOException e) { e.printStackTrace(); }
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	/**
	 * Sets both the period and the countdown, so the first save comes a full period later. Zero
	 * turns autosave off in the timer task.
	 */
	public void setAutosaveMinutes(short autosaveMinutes) {
		stt.setAutosaveMinutes(autosaveMinutes);
		stt.setMinutesToAutosave(autosaveMinutes);
	}

	// get canvas
	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Needs setResource to have been called first, since cachedIS is created there.
	 */
	public String getStreamEncoding() {
		return cachedIS.getEncoding();
	}
	
	// set file name and starts running thread
	public void setResource(String resource)
	{
		this.resource = resource;
		resetBook();
		if (threadReader==null) {
			threadReader = new Thread(this);
			threadReader.start();
		}
	}
	
	// initialize cachedIS if needed and reset linesOnScreen
	private void resetBook() {
        if (cachedIS==null)
			cachedIS = new CachedInputStream(garvaDor, CACHE_SIZE, resource, encoding);
		else
			cachedIS.resetStream();
		resetScreen();
	}
	
	// clears the linesOnScreen vector and repopulates with linesPerScreen number of blank textlines
	private void resetScreen() {
		linesOnScreen.removeAllElements();
		for (int i=linesOnScreen.size();i<linesPerScreen;i++)
			linesOnScreen.addElement(new TxtLine("",0));
	}

	// change fontsize and set character index to first char on current page
	public void changeFontSize()
	{
		// Cycles font size 0, 1, 2, 0 and re-flows the page from its first char. gotoChar runs
		// here on the caller's thread, not on the reader thread.
		if (!linesOnScreen.isEmpty()) {
			fontSize = (byte) ((fontSize + 1) % 3);
			int startCharIdx = ((TxtLine) linesOnScreen.elementAt(0))
					.getStartLineCharIdx();
			setFontSize(fontSize);
			gotoChar = startCharIdx;
			gotoChar(); // gotoChar = get to this Character _Index_, so if fontSize changes, the next line returned would still be that line with the selected charIdx in it
		}
	}

	/**
	 * Reads from the current stream position up to '\n' or until the text is wider than
	 * screenWidth, wrapping at the last space. The '\n' is consumed but not kept. Afterwards the
	 * stream sits on the first char of the following line. A current char of -2 means the stream
	 * is before the start, so it steps forward once.
	 */
	public TxtLine getNextLine()
	{
		StringBuffer b = new StringBuffer();
        int lineWidth = 0;
        int lastSpacePos = -1;
        int lineStart = -1;
        if (cachedIS!=null) {
			try {
			    int c = cachedIS.currChar();
			    if (c==-1) {
			        // end of stream: line starts at the current char idx
			        lineStart = cachedIS.getCurrCharIdx();
			    }
			    else if (c==-2) {
				    c = cachedIS.next();
			    }
			    
			    while (c != -1) {
			        if (lineStart < 0 && b.length () == 0) 
			            lineStart = cachedIS.getCurrCharIdx();
			        
				if (c>=0) {
			            if (c=='\n') {
   		                        cachedIS.next();
                                        break;
				    }
			            else {
			                if (c==' ')
			                    lastSpacePos = b.length();
								
							b.append((char) c);
			                lineWidth += f.charWidth((char) c);
			                
							// Rewinds the stream to the first char after the last space. For "zzzz
							// pq" overflowing on 'q', there is one prev() back to 'p'; for "zzzz
							// p" there is none. With no space at all, the overflowing char is
							// dropped and begins the next line.
							if (lineWidth>screenWidth) {
							    if (lastSpacePos!=-1) {
								    // return stream position to last saved pos ("zzzz " -> 'p')
								    if (c!=' ')
								        for (int i=b.length()-1; i>lastSpacePos+1; i--)
								            cachedIS.prev();
								    else
								        cachedIS.next(); // without space, we're on next char
								    b.delete(lastSpacePos, b.length());
								}
								else
								    b.deleteCharAt(b.length()-1);
								break;
			                }
			            }
					c = cachedIS.next();
			        }
                }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		TxtLine line = new TxtLine(b.toString(), lineStart);
		return line;
	}
	
	/**
	 * Builds the line ending just before the page's first char by reading backwards to the
	 * previous '\n' or until the width overflows. Trailing spaces are skipped until a non-space
	 * char is added.
	 */
	public TxtLine getPrevLine()
	{
		StringBuffer b = new StringBuffer();
        int lineWidth = 0;
        int lastSpacePos = -1;
        int currCharIdx = ((TxtLine) linesOnScreen
                .elementAt(linesOnScreen.size() - 1)).getStartLineCharIdx();
        int lineStart = 0;

		try {
		    // go to previous char of current page's first char
		    cachedIS.gotoChar(getFirstCharOnPageIdx()-1);
		    // current char
		    int c = cachedIS.currChar();
		    if (c=='\n') {
		        // we're on '\n' goto prev char
		        c = cachedIS.prev();
		    }
		    
		    while (c>=0) {
	            if (c == '\n') {
	                // stream position is on '\n', firstStartCharPos = streampos+1
	                lineStart = cachedIS.getCurrCharIdx()+1;
					break;
				}
	            if (c != ' ' || b.length()>0) {
	                lineWidth += f.charWidth((char) c);
					b.insert(0, (char) c);
			    }

			    if (c == ' ' && b.length() > 0)
                    lastSpacePos = b.length();

                if (lineWidth > screenWidth) {
					// The space sits at b index length-lastSpacePos, so the line starts one past
					// it. For "ab cd" overflowing on 'a' at 10, the start is 10+5-3+1 = 13, which
					// is 'c'.
					if (lastSpacePos > 0) {
					    // set startStreamPos = streampos - (b.length()-lastSpacePos)
			            if (c == ' ')
			                lineStart = cachedIS.getCurrCharIdx()+1;
			            else
							lineStart = cachedIS.getCurrCharIdx()
	                                + b.length() - lastSpacePos + 1;
			            
			            b.delete(0, b.length() - lastSpacePos + 1);
					} else {
						b.deleteCharAt(0);
						lineStart = cachedIS.getCurrCharIdx() + 1;
					}
					break;
				}
				
				c = cachedIS.prev();
				lineStart = cachedIS.getCurrCharIdx();
		    }
		    // -2 means the walk went past the start of the stream.
		    if (c==-2)
			        // at start of the stream -> start line is 0
			        lineStart = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		TxtLine line = new TxtLine(b.toString(), lineStart);
		
		// Puts the stream back at the start of the current bottom line. moveLines then drops that
		// line, so the next getNextLine reads it again.
		if (currCharIdx > 0)
			try {
				// restore stream position to original position
				cachedIS.gotoChar(currCharIdx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return line;
	}
	
	// this gets called from MyCanvas on key release
	public void keyReleased(int keyCode)
	{
		// put light on previous state
		myCanvas.switchLight(light);
	}
	
	/**
	 * Maps d-pad game actions onto number keys so both drive the same handlers. Other keys pass
	 * through unchanged.
	 */
	public int getUniversalKeyPressed(Canvas gameCanvas, int keyCode)
	{
		int universalKey;
		switch (gameCanvas.getGameAction(keyCode)) {
		case Canvas.UP:
			universalKey = Canvas.KEY_NUM2;
			break;
		case Canvas.LEFT:
			universalKey = Canvas.KEY_NUM4;
			break;
		case Canvas.RIGHT:
			universalKey = Canvas.KEY_NUM6;
			break;
		case Canvas.DOWN:
			universalKey = Canvas.KEY_NUM8;
			break;
		default:
			universalKey = keyCode;
			break;
		}
		return universalKey;
	}
	
	// handles key pressing event, (move, lightOn, menu, about,...)
	public synchronized void keyPressed(int keyCode) {
		myCanvas.switchLight(light);
		
		// flag that app has been active during this timer cycle
		appActiveThisCycle = true;
		
		// if screensaver is activated give it priority
		if (screenSaverActive) {
			screenSaverActive = false;
			canvas.repaint();
		}
		// any button should just close cover
		else if (paintMode == PAINT_COVER || (paintMode == PAINT_CLOCK && keyCode != Canvas.KEY_NUM9)) {
			// paint cover - any key should close it (valid after screensaver updates)
			paintMode = PAINT_NORMAL;
			canvas.repaint();
		}
		else {
			switch (getUniversalKeyPressed(canvas,keyCode)) {
			case Canvas.KEY_NUM0:
				String currLine = "";
				if (linesOnScreen.size()>0)
					currLine = ((TxtLine) linesOnScreen.elementAt(0)).getLine();
				garvaDor.showGoto(getFirstCharOnPageIdx(),currLine);
				break;
			case Canvas.KEY_NUM1:
				garvaDor.showAbout();
				break;
			case Canvas.KEY_NUM2:
				switch (scrollShow) {
				case SCROLL_SHOW_LINES:
					changeScrollLines(true);
					break;
				case SCROLL_SHOW_TIME:
					changeScrollTime(true);
					break;
				default:
					lineMove--;
					currentRun = RUN_LINES;
				}
				break;
			case Canvas.KEY_NUM3:
				scrollShow++;
				if (scrollShow>SCROLL_SHOW_TIME) scrollShow = SCROLL_SHOW_NONE;
				// repaint
				canvas.repaint();
				break;
			case Canvas.KEY_NUM4:
				lineMove -= linesPerScreen;
				currentRun = RUN_LINES;
				break;
			case Canvas.KEY_NUM5:
				// With scrollTime 0, key 5 does a single manual step of scrollLines. Otherwise it
				// toggles autoscroll.
				if (scrollTime == 0) {
					lineMove = scrollLines;
					currentRun = RUN_LINES;
				}
				else {
					scrollActive = !scrollActive;
					if (scrollActive) {
						currentRun = RUN_AUTOSCROLL;
					}
					else
						currentRun = RUN_IDLE;
				}
				break;
			case Canvas.KEY_NUM6:
				lineMove += linesPerScreen;
				currentRun = RUN_LINES;
				break;
			case Canvas.KEY_NUM7:
				garvaDor.showSearchDialog();
				break;
			case Canvas.KEY_NUM8:
				switch (scrollShow) {
				case SCROLL_SHOW_LINES:
					changeScrollLines(false);
					break;
				case SCROLL_SHOW_TIME:
					changeScrollTime(false);
					break;
				default:
					lineMove++;
					currentRun = RUN_LINES;
				}
				break;
			case Canvas.KEY_STAR:
				light = !light;
				break;
			case Canvas.KEY_POUND:
				changeFontSize();
				break;
			case Canvas.KEY_NUM9:
				// Cycles normal, inverse, clock, then cover when the cover image exists.
				paintMode++;
				if (paintMode > PAINT_COVER) paintMode = PAINT_NORMAL;
				canvas.repaint();
				break;
			}

			// Refills the page after a jump or search has emptied linesOnScreen.
			int linesToAdd = linesPerScreen
					- linesOnScreen.size();
			for (int i = 0; i < linesToAdd; i++) {
				linesOnScreen.addElement(getNextLine());
				if (linesOnScreen.size() > linesPerScreen)
					linesOnScreen.removeElementAt(0);
			}
		}
		
		// notify run to continue
		doNotify();
	}
	
	/**
	 * Gives white when the two flags match and black otherwise. Callers pass false for the fill
	 * and true for the text.
	 */
	private void setColor(Graphics g, boolean isBackground, boolean inversed) {
		// inversed: false = normal color for the part
		if (isBackground == inversed)
			g.setColor(255,255,255);
		else
			g.setColor(0,0,0);
	}
	
	public void paint(Graphics graphics)
	{
		// clock overrides all
		if (screenSaverActive || paintMode == PAINT_CLOCK) {
			byte fontSizeBCK = getFontSize();
			setFontSize((byte) 2);
			int h = f.getHeight();

			graphics.setFont(f);
			drawClock(graphics, h);
			
			setFontSize(fontSizeBCK);
			return;
		}
		
		if (paintMode != PAINT_COVER) {
			int h = f.getHeight();

			graphics.setFont(f);
			setColor(graphics, false, paintMode == PAINT_INVERSE);
			graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			setColor(graphics, true, paintMode == PAINT_INVERSE);

			// if there are not enough lines on screen, spread the available
			for (int i = linesOnScreen.size(); i < linesPerScreen; i++)
				linesOnScreen.addElement(getNextLine());
			
			// Locks the vector while drawing, since the reader thread changes it.
			synchronized (linesOnScreen) {
				for (int i = 0; i < linesOnScreen.size(); i++)
					graphics.drawString(((TxtLine) linesOnScreen.elementAt(i))
							.getLine(), 0, h * i, Graphics.TOP | Graphics.LEFT);
			}

			switch (scrollShow) {
			case SCROLL_SHOW_LINES:
				drawScrollLines(graphics, h);
				break;
			case SCROLL_SHOW_TIME:
				drawScrollTime(graphics, h);
				break;
			}
		}
		else {
			drawCover(graphics);
		}
	}
	
	private void drawScrollLines(Graphics graphics, int h) {
		StringBuffer b = new StringBuffer("lines: ");
		b.append(scrollLines);

		setColor(graphics, true, paintMode == PAINT_INVERSE);
		graphics.fillRect(0, 0, canvas.getWidth(), h * 2);
		setColor(graphics, false, paintMode == PAINT_INVERSE);
		graphics.drawString("Autoscroll", 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(b.toString(), 0, h, Graphics.TOP | Graphics.LEFT);
	}

	private void drawScrollTime(Graphics graphics, int h) {
		String show;
		// Zero means autoscroll is off.
		if (scrollTime == 0) {
			show = "off (manual)";
		}
		else {
			StringBuffer b = new StringBuffer();
			// Milliseconds shown as seconds with one decimal for multiples of 100. For example,
			// 1500 shows as "1.5 secs".
			b
					.append(scrollTime / 1000).append(".").append(
							String.valueOf(scrollTime % 1000).charAt(0))
					.append(" secs");
			show = b.toString();
		}

		setColor(graphics, true, paintMode == PAINT_INVERSE);
		graphics.fillRect(0, 0, canvas.getWidth(), h * 2);
		setColor(graphics, false, paintMode == PAINT_INVERSE);
		graphics.drawString("Autoscroll", 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(show, 0, h, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawClock(Graphics g, int h) {
		setColor(g, true, false);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		setColor(g, false, false);
		
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		StringBuffer b = new StringBuffer();
		
		if (hour<10)
			b.append(0);
		b.append(hour).append(':');
		if (min<10)
			b.append(0);
		b.append(min);
		
		int sw = f.stringWidth(b.toString());
		// A random spot per paint that keeps the text inside the canvas, from 0 to width-sw-1.
		int x = Math.abs(random.nextInt() % (canvas.getWidth()-sw));
		int y = Math.abs(random.nextInt() % (canvas.getHeight()-h));
		
		g.drawString(b.toString(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// fill the canvas and draw the COVER_PATH image centered on it
	private void drawCover(Graphics g) {
		Image cover;
		try {
			setColor(g, false, false);
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			g.fillRect(0, 0, w, h);
			setColor(g, true, false);
			// The image is loaded again on every cover paint.
			cover = Image.createImage(COVER_PATH);
			g.drawImage(cover, w/2, h/2, Graphics.HCENTER | Graphics.VCENTER);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void gotoString(String searchString)
	{
		this.searchString = searchString;
		// The search starts from the page's first char and runs on the reader thread.
		garvaDor.showProgressDlg(getFirstCharOnPageIdx(), this.searchString);
		currentRun = RUN_SEARCH;
		doNotify();
	}
	
	public synchronized void gotoChar(int charIdx)
	{
		gotoChar = charIdx;
		currentRun = RUN_GOTO;
		doNotify();
	}
	
	// gets char index of current screen top line (index of first char on current page)
	public int getFirstCharOnPageIdx() {
		int startCharIdx = -1;
		if (!linesOnScreen.isEmpty()) {
			startCharIdx = ((TxtLine) linesOnScreen.elementAt(0))
				.getStartLineCharIdx();
		}
		return startCharIdx;
	}
	
	// "light" get property
	public boolean getLight()
	{
		return light;
	}

	// "light" set property
	public void setLight(boolean light)
	{
		this.light = light;
		myCanvas.switchLight(this.light);
	}
	
// regular get/set accesors
	
	public byte getFontSize()
	{
		return fontSize;
	}

	/**
	 * Any value other than 0 or 2 gives the medium font. linesPerScreen is canvas height over font
	 * height; for example, 320/20 = 16.
	 */
	public void setFontSize(byte fontSize)
	{
		this.fontSize = fontSize;
		switch (fontSize) {
		case 0:
			f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			break;
		case 2:
			f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			break;
		default:
			f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
		}
		linesPerScreen = (byte) (canvas.getHeight() / f.getHeight());
		screenWidth = canvas.getWidth();
	}

	public byte getScrollLines()
	{
		return scrollLines;
	}

	public void setScrollLines(byte scrollLines)
	{
		this.scrollLines = scrollLines;
		checkScrollLines();
	}

	public int getScrollTime()
	{
		return scrollTime;
	}

	public void setScrollTime(int scrollTime)
	{
		this.scrollTime = scrollTime;
		checkScrollTime();
	}
	
	public byte getPaintMode() {
		return paintMode;
	}

	public void setPaintMode(byte paintMode) {
		this.paintMode = paintMode;
	}
	
	public void shutdown() {
		shutdown = true; // we're quitting
	}

//	 "class Runnable" interface method
	public void run() {
		while (!shutdown) { // if we are, stop run() method
			switch (takeRun()) {
			case RUN_LINES: // handles lineMove up and down
				moveLines();
				break;
			case RUN_GOTO: // handles goto given char index
				scrollActive = false;
				gotoChar();
				break;
			case RUN_SEARCH: // handles search (from current position)
				scrollActive = false;
				cancelSearch = false;
				searchString();
				break;
			case RUN_AUTOSCROLL: // handles automatic lines scrolling
				// Each autoscroll tick queues scrollLines forward moves, and counts as reading.
				appActiveThisCycle = true;
				lineMove += scrollLines; // modify lines to scroll (we're "scrolling DOWN")
				moveLines();
				// Sleeping in 200 ms slices lets turning autoscroll off take effect within 200 ms.
				// A scrollTime of 1000 is 5 slices.
				try { // wait scrollTime in 200 ms steps, stop early if autoscroll is turned off
					int i=0;
					while (i<(scrollTime/200) && scrollActive) {
						Thread.sleep(200);
						i++;
					}
                }
                catch (InterruptedException e) {
                	e.printStackTrace();
                }
				break;
			}
			
			// After a one-off job, autoscroll resumes if it is still active; otherwise the thread
			// waits for doNotify. A job asked for while this one ran is taken next instead.
			synchronized (this) {
				if (!notified && currentRun!=RUN_AUTOSCROLL) {
					if (scrollActive) {
						currentRun = RUN_AUTOSCROLL;
					}
					else {
						currentRun = RUN_IDLE;
						doWait(); // stop this thread
					}
				}
			}
		}
	}
	
	/**
	 * Forward moves add at the bottom and drop the top line. Back moves insert at the top and drop
	 * the bottom line. The stream stays in step because getPrevLine restores it. Moves stop at the
	 * end of the book and on its first page.
	 */
	private void moveLines() {
		while (lineMove>0 && cachedIS.currChar() != CharStack.AL) { // move forward
			linesOnScreen.addElement(getNextLine());
			if (linesOnScreen.size()>linesPerScreen)
				linesOnScreen.removeElementAt(0); // if the buffer has more lines -> delete first line
			lineMove--;
		}
		while (lineMove<0 && getFirstCharOnPageIdx() > 0) { // move back
			linesOnScreen.insertElementAt(getPrevLine(),0); // insert new prev. line at position 0
			if (linesOnScreen.size()>linesPerScreen)
				linesOnScreen.removeElementAt(linesPerScreen); // if the buffer has more lines -> delete last line
			lineMove++;
		}
		lineMove = 0;
		canvas.repaint();
	}
	
	private void gotoChar() {
		int actualGoto = -1;
		try {
			// goto stream char position
			actualGoto = cachedIS.gotoChar(gotoChar);
			linesOnScreen.removeAllElements();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (actualGoto!=gotoChar)
			garvaDor.showAlert(new StringBuffer("Can't goto pos ").append(gotoChar).append(", jumped to pos ").append(actualGoto).toString());
		else
			garvaDor.showBook();
		canvas.repaint();
	}
	
	private void searchString() {
		int pageStart = getFirstCharOnPageIdx();
		int pos = findString(searchString);

		boolean found = pos>=0;
		try {
			cachedIS.gotoChar(found ? pos : pageStart);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Emptying the page makes the refill start at the stream position: the match on a hit, or
		// the old page start on a miss.
		linesOnScreen.removeAllElements();
		
		if (!found) {
			garvaDor.showAlert(new StringBuffer("String '").append(searchString).append("' not found!").toString());
		}
		else {
			garvaDor.showBook(); // get back to the book
		}
	}

	// compares current and search string character-by-character
	private int findString(String s) {
		// Matching is case-insensitive, from the page's first char to the end of the stream, and
		// stops early when cancelSearch is set.
		s = s.toLowerCase();
		int pos = -1;
		if (linesOnScreen.size() > 0 && s != null && s.length() > 0) {

			int currCharIdx = ((TxtLine) linesOnScreen.elementAt(0))
					.getStartLineCharIdx();
			int currCharOnStrIdx = 0;
			int currCharPos = 0;
			try {
				// go to first char on page
				cachedIS.gotoChar(currCharIdx);
				// get current stream position
				currCharPos = currCharIdx;
				// current char
				int cc = cachedIS.currChar();
				// while not end of stream, not found string or not canceled
				while (cc != -1 && pos == -1 && !cancelSearch) {
					currCharPos++; // increase current character position
					// Progress counts chars from where the search started.
					if (currCharPos % 1000 == 0) // set progress every 1000 chars
						garvaDor.setProgressValue(currCharPos);
					cc = Character.toLowerCase((char) cc);
					// search the hard string character-by-character
					if (s.charAt(currCharOnStrIdx) == cc) {
						currCharOnStrIdx++;
						if (s.length() == currCharOnStrIdx) {
							// bingo! we've found it
							pos = cachedIS.getCurrCharIdx() - currCharOnStrIdx
									+ 1;
						}
					} else if (currCharOnStrIdx > 0) { // restart one char after the partial match began
						cachedIS.gotoChar(cachedIS.getCurrCharIdx() - currCharOnStrIdx);
						currCharOnStrIdx = 0;
					}
					cc = cachedIS.next();
				}
				garvaDor.setProgressValue(currCharPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return pos;
	}

	// stops a running search
	public void cancelSearch() {
		cancelSearch = true;
	}

	private void changeScrollLines(boolean plus) {
		if (plus)
			scrollLines++;
		else
			scrollLines--;
		
		checkScrollLines();
		canvas.repaint();
	}

	private void checkScrollLines() {
		// Wraps scrollLines within 1..linesPerScreen.
		if (scrollLines>linesPerScreen) scrollLines = 1;
		if (scrollLines<1) scrollLines = linesPerScreen;
	}
	
	private void changeScrollTime(boolean plus) {
		// Steps are 200 ms below 1 s, 500 ms up to 4 s, 1 s up to 10 s, and 2 s above that.
		if (plus) {
			if (scrollTime<1000) scrollTime += 200;
			else if (scrollTime<4000) scrollTime += 500;
			else if (scrollTime<10000) scrollTime += 1000;
			else scrollTime += 2000;
		}
		else {
			if (scrollTime>10000) scrollTime -= 2000;
			else if (scrollTime>4000) scrollTime -= 1000;
			else if (scrollTime>1000) scrollTime -= 500;
			else scrollTime -= 200;
		}
			
		checkScrollTime();
		canvas.repaint();
	}

	private void checkScrollTime() {
		// Wraps within 0..20000, so 200 minus 200 below zero becomes 20000. Zero also stops
		// autoscroll.
		if (scrollTime<0)
			scrollTime = 20000;
		else if (scrollTime>20000) scrollTime = 0;
		// if scroll time is reset (manual scroll) set scroll to inactive
		if (scrollTime == 0) {
			scrollActive = false;
			currentRun = RUN_IDLE;
		}
	}
	
	/**
	 * doWait and doNotify both lock this drawer, which wait and notify require. The key and goto
	 * handlers lock it too, so a job they set is never overwritten by the reader thread, and a
	 * notify that comes while no one waits is kept in notified.
	 */
	private synchronized int takeRun() {
		notified = false;
		return currentRun;
	}

	private synchronized void doWait() {
		try {
			wait();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	private synchronized void doNotify() {
		notified = true;
		notify();
	}

	// timer that auto saves book position on regular intervals
	static class AutosaveTimerTask extends TimerTask {	
		final TxtCanvasDrawer drawer;
		
		AutosaveTimerTask(TxtCanvasDrawer drawer) {
			super();
			this.drawer = drawer;
		}
		
		public void run() {
			// save only if the app has been active during this cycle
			if (drawer.appActiveThisCycle) {
				drawer.garvaDor.saveSettings();
			}
		}
	}

	static class ScreensaverTimerTask extends TimerTask {	
		private short autosaveMinutes, minutesToAutosave;
		final TxtCanvasDrawer drawer;
		
		ScreensaverTimerTask(TxtCanvasDrawer drawer) {
			super();
			this.drawer = drawer;
		}

		// if too much time has passed w/o user interracting with the app,
		// activate screensaver (canvas paint 'time' mode), turn of light
		public void run() {
			if (!drawer.appActiveThisCycle) {
				drawer.screenSaverActive = true;
				drawer.myCanvas.switchLight(false);
				drawer.canvas.repaint();
			}
			else if (autosaveMinutes!=0) {
				// if no auto save then doesn't matter
				minutesToAutosave--;
				if (minutesToAutosave <= 0) {
					drawer.garvaDor.saveSettings();
					minutesToAutosave = autosaveMinutes;
				}
			}

			// Clearing the flag starts a new minute, which the next key press marks active again.
			drawer.appActiveThisCycle = false;
		}
		
		public void setMinutesToAutosave(short minutesToAutosave) {
			this.minutesToAutosave = minutesToAutosave;
		}
		
		public void setAutosaveMinutes(short autosaveMinutes) {
			this.autosaveMinutes = autosaveMinutes;
		}
	}
}

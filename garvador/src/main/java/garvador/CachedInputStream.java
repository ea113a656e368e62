package garvador;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Cached input stream with ability to goto previous, next, 
 * and with ability of positioning the cursor within the stream 
 * to any position.
 * <p> 
 * The size of the cache is CachedInputStream.cacheSize.  
 */
public class CachedInputStream {
    
	/**
	 * Splitting long skips into chunks lets the progress dialog update between reader.skip calls.
	 */
	private static final int MAX_SKIP_AT_ONCE = 100000; // max number of characters skipped at once
	
    private InputStreamReader reader;
    
    private int cacheSize;
    private CharStack charStack; 
    // charStack caches the last cacheSize characters read from the stream;
    // it gets filled in next() and emptied in resetStream()
    private boolean eof;
    private String resourcePath;
    private String encoding;
    /**
     * Counts characters consumed from the reader since the last reset, including skipped ones.
     * getCurrCharIdx derives the cursor index from it.
     */
    private int charsRead;

    private GarvaDor garvaDor;
    
    /**
     * Constructor allocates the cache and opens the stream at its start.
     *  
     * @param garvaDor GarvaDor midlet class. Used here for displaying the progress dialog, because progress dialog is 
     * 				 used to show when long time events happen, like goto(char) function.
     * @param cacheSize size of the cache
     * @param resourcePath path to the resource where is the stream
     * @param encoding the encoding of the characters in the resource. If it is not supported, 
     * the default encoding is used.
     */
    public CachedInputStream(GarvaDor garvaDor, int cacheSize, String resourcePath, String encoding) {
    	this.garvaDor = garvaDor;
        this.cacheSize = cacheSize;
        this.resourcePath = resourcePath;
        this.encoding = encoding;
        charStack = new CharStack(cacheSize);
        resetStream();
    }
    
    /**
     * Returns encoding set in the constructor, or null if it is not supported.
     */
    public String getEncoding() {
    	return encoding;
    }
    
    /**
     * The cached input stream is reset to it's first position, and the cache is erased.
     * Called from the constructor and when going to a position before the cache.
     */
    public void resetStream() {
    	// A resource stream cannot be rewound, so a reset closes the reader and opens the resource
    	// again from its start.
    	try {
        	if (reader != null)
        		reader.close();
    	}
        catch (IOException ioe) {
            ioe.printStackTrace();
        }    		
		reader = null;
        // If the encoding is unsupported, it is cleared and the platform default is used, so
        // getEncoding returns null afterwards.
        if (encoding != null && encoding.length() > 0)
            try {
            	reader = new InputStreamReader(getClass().getResourceAsStream(resourcePath), encoding);
            } catch (UnsupportedEncodingException uee) { // encoding not supported by j2me
                encoding = null;
            }
        if (reader == null)
        	reader = new InputStreamReader(getClass().getResourceAsStream(resourcePath));
		eof = false;
		charsRead = 0;
		charStack.reset();
    }
    
    /**
     * Returns value of the character pointed by the cursor,
     * or CharStack.BF when the cursor is before the first cached character, 
     * and CharStack.AL when the cursor is after the last cached character. 
     * @return int value of the character or CharStack.BF/AL
     */
    public int currChar() {
    	return charStack.current();
    }
 
    /**
     * Gets next character. When there are no more unread characters in the cache, 
     * the next block of characters is read from the stream into the cache.
     * 
     * @return next character or CharStack.AL 
     * @throws IOException raised in reading from a stream.
     */
    public int next() throws IOException {
    	int c = charStack.next();
    	
        // no more unread data in the cache, load more data into cache if the stream is not over
        if (!eof && c == CharStack.AL) {
        	
            // After add(), the old after-last slot holds tmp[0] and the cursor is already on it,
            // which is why tmp[0] is returned as the current character.
            char[] tmp = new char[256];
            int tmpLen = readFully(reader, tmp);
            // readFully returns -1 only when no character at all could be read. A short final
            // block still counts as data.
            if (tmpLen < 0)
                eof = true;
            else {
            	charsRead += tmpLen;
            	charStack.add(tmp, tmpLen);
            	c = tmp[0];
            }
        }
        if (c != CharStack.AL)
        	eof = false;
        return c;
    }
    
    /**
     * Replacement for InputStreamReader.read(array[]), which always returns all expected data, 
     * not only if available.
     * Reads as many characters onto buffer as necessary to fill it, until an EOF is reached 
     * on the stream; returns the number of characters placed into buffer, or -1 if at end 
     * of stream where not any character could be read.
     * @param source the stream source to read from
     * @param buffer buffer to put characters in
     * @return number of characters placed into buffer, or -1 if at end of stream where not any character could be read.
     * @throws IOException raised in reading from a stream.
     */
    private int readFully(InputStreamReader source, char[] buffer) throws IOException {
    	// A single read may return fewer characters than requested, so reading repeats until the
    	// buffer is full or the stream ends. For example, reads of 100 then 156 fill a 256 buffer.
    	int totalRead = source.read(buffer);
    	int lastRead = totalRead;
    	while (totalRead < buffer.length && lastRead != -1) {
    		lastRead = source.read(buffer, totalRead, buffer.length - totalRead);
    		if (lastRead != -1)
    			totalRead += lastRead;
    	}
        return totalRead;
    }
    
    /**
     * Returns previous character, or CharStack.BF when 
     * reached before the first character. 
     * If the cache start is reached, the stream is repositioned 
     * to the character before the current one.
     * @return previous character or CharStack.BF
     * @throws IOException raised in reading from a stream.
     */
    public int prev() throws IOException {
    	int c = charStack.prev();
    	
    	// Stepping left past the cache start repositions through gotoChar, which refills the cache
    	// from the stream. On the before-first mark getCurrCharIdx() is already the previous char.
    	if (c == CharStack.BF && getCurrCharIdx() >= 0) { 
    		gotoChar(getCurrCharIdx());
    		c = charStack.current();
    	}
		
    	return c;
    }
    
    /**
     * Returns number of characters read or skipped in the stream since the last reset.
     * 
     * @return number of characters read from the stream.
     */
    public int getCharsRead() {
    	return charsRead;
    }
    
    /**
     * Returns index (number of previous characters in the book) of the current character.
     */
    public int getCurrCharIdx() {
    	// With charsRead 300 and the cursor on the last cached character (charsToEnd 0), the index
    	// is 299. On AL (charsToEnd -1) it is 300.
    	return (charsRead - 1 - charStack.getCharsToEnd()); 
    }
    
    /**
     * Sets the current character to the given index.  
     * Index -1 is before the first character.
     * Updates charsRead in case of forward cursor movement.
     * @return index of the character reached
     */
    public int gotoChar(int charIdx) throws IOException {
    	// Every index below -1 is treated as before the first character.
    	if (charIdx < -1) {
    		charIdx = -1;
    	}
    	
    	int delta = 0;
    	int realIdx;
    	
    	
    	// in cache
    	if (charIdx == -1 && charsRead == charStack.getCharsInCache()) {
    		realIdx = -1;
    		charStack.gotoChar(-1);
    	} 
    	// in stream, before cache
    	else if (charIdx < (charsRead - charStack.getCharsInCache())) {
        	resetStream();
        	// after the reset the cursor stands before the first char, one step before char 0
        	realIdx = skipWithFillCache(0, charIdx + 1) - 1;
    	}
    	// in cache
    	else if (charIdx < charsRead) {
    		realIdx = charIdx;
        	charStack.gotoChar(charIdx - charsRead + charStack.getCharsInCache());
    	} 
    	// in stream, after cache
    	else {
    		int currIdx = getCurrCharIdx();
        	delta = charIdx - currIdx; 
   	
        	// skip within the cache first, then in the stream
    		int charsSkipped = charStack.skip(delta);
				charsSkipped += skipWithFillCache(currIdx, delta - charsSkipped);
			
			realIdx = currIdx + charsSkipped;
    	}

		return realIdx;
    }
    
    /**
     * Skip method which will fill the cache after the skip.
     * Used by gotoChar() when skipping to the  position which is not 
     * in the cache.
     * Used stream's skip for performance.
     * 
     * @param charIdx current position in the stream 
     * @param charsToSkip number of chars to skip.
     * @throws IOException
     */
    private int skipWithFillCache(int charIdx, int charsToSkip) throws IOException {
    	
    	int cacheSize = this.cacheSize;
    	// All but the last cacheSize characters are skipped without caching, and the rest are read
    	// through next() so the cache ends at the target. With cacheSize 500 and 2000 to skip,
    	// 1500 are skipped raw and 500 are read. Below cacheSize, nothing is skipped raw.
    	int charsToSkipBeforeCache = charsToSkip - cacheSize;
    	if (charsToSkipBeforeCache < 0) {
        	charsToSkipBeforeCache = 0;
        	cacheSize = charsToSkip;
    	}
    		
    	// show a progress dialog
    	garvaDor.showProgressDlg(charIdx, "goto");
    	
    	// Don't skip more than MAX_SKIP_AT_ONCE at once
    	int skipAtOnce = MAX_SKIP_AT_ONCE;
    	
		int charsSkipped = 0;
		// the stream ends where skip moves no further
		int lastSkipped = 1;
    	while (charsSkipped < charsToSkipBeforeCache && lastSkipped > 0) {
    		if (charsToSkipBeforeCache - charsSkipped < skipAtOnce)
    			skipAtOnce = charsToSkipBeforeCache - charsSkipped;
    		
    		lastSkipped = (int)reader.skip(skipAtOnce);
    		charsSkipped += lastSkipped;
    		garvaDor.setProgressValue(charIdx + charsSkipped);
    	}
		// charsRead is updated before next() runs, because next() adds its own block counts on
		// top.
		this.charsRead += charsSkipped;
		
		int c = 0;
		// next() returns a negative value at the end of the stream, which stops filling, and only
		// the characters actually read are counted.
		for (int i=0; i < cacheSize && c >= 0; i++) {
			c = next();
			if (c >= 0) charsSkipped++;
		}

		// show the main book canvas instead of the progress dialog
		garvaDor.showBookLater();
		
    	return charsSkipped;
    }
}

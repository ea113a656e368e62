package garvador;

/**
 * Ring character cache 
 * 
 * This class implements a simple ring cache for characters.
 * The CharStack is used to cache data in CachedInputStream. 
 * It gets filled in CachedInputStream.next().
 * The cache array holds two more positions than the number of 
 * characters it can cache.
 * 
 * currIdx points to the current character
 * beforeFirst points to the EMPTY character before the first
 * afterLast points to the EMPTY character after the last
 */
public class CharStack {
	
	/**
	 * Both markers are negative, so they never collide with a char value returned as an int.
	 */
	public static final int AL = -1;
	public static final int BF = -2;
    
	private char[] cache;
    private int currIdx;
    private int beforeFirst;
    private int afterLast;
    private int charsInCache;
    
    public CharStack(int size) {
        // Two extra slots hold the before-first and after-last markers and never count as cached
        // characters. For example, size 500 gives a 502-slot array.
        cache = new char[size + 2];
        reset();
    }
    
    /**
     * Resets the char stack to be used with a new input stream
     * (marks all positions to BF)
     */
    public void reset() {
    	// Empty state: before-first at slot 0, after-last at slot 1, cursor on before-first.
    	charsInCache = 0;
        currIdx = 0;
        beforeFirst = 0;
        afterLast = 1;
    }
    
    /**
     * Adds charsToAdd characters from cs after the last cached character.
     * @param cs characters to add
     * @param charsToAdd number of characters to add
     */
    public void add(char[] cs, int charsToAdd) {
    	
    	// New characters are written from the after-last slot onward, wrapping to slot 0.
    	// afterLast ends on the slot after the last written character.
    	int ctr = 0;
    	
    	// between first and (cache.length - 1)
    	while (afterLast < cache.length && ctr < charsToAdd) {
            cache[afterLast] = cs[ctr];
            ctr++;
    		afterLast++;
    	}
    	
    	// continue at position 0
    	if (afterLast == cache.length) {
    		afterLast = 0;
        	while (ctr < charsToAdd) {
                cache[afterLast] = cs[ctr];
                ctr++;
        		afterLast++;
        	}
    	}

    	
    	// cache is not full
    	if (charsInCache < (cache.length - 2)) {
        	charsInCache += charsToAdd;
        	// cache just got full
        	if (charsInCache > (cache.length - 2))
        		charsInCache = cache.length - 2;
    	} 
    	// cache is full: beforeFirst follows afterLast
    	if (charsInCache == (cache.length - 2)) {
    		beforeFirst = afterLast + 1;
    		if (beforeFirst == cache.length)
    			beforeFirst = 0;
    	}
    }
    
    /**
     * Returns number of non-EMPTY characters which are after curr.
     * (for AL, -1 returned).
     * @return number of characters from curr to afterLast
     */
    public int getCharsToEnd() {
    	// When afterLast is 10 and currIdx is 7, slots 8 and 9 remain, giving 2.
    	int charsToEnd;
    	if (currIdx == afterLast) 
    		charsToEnd = -1;
    	else if (currIdx == beforeFirst)
    		charsToEnd = charsInCache;
    	else if (currIdx < afterLast)
    		charsToEnd = afterLast - currIdx - 1;
    	else // afterLast has wrapped around
    		charsToEnd = charsInCache - currIdx + afterLast + 1;
    	
    	return charsToEnd;
    }

    /**
     * Returns current character or BF/AL.
     */
	public int current() {
		int c;
		if (currIdx == beforeFirst) 
			c = BF;
		else if (currIdx == afterLast)
			c = AL;
		else 
			c = cache[currIdx];
		return c;
	}

	/**
	 * Returns next character or BF/AL,
	 * and set curr one position right
	 */
	public int next() {
		// The cursor never moves past after-last, and it wraps from the array end to slot 0.
		if (currIdx != afterLast)
			currIdx++;
		if (currIdx == cache.length)
			currIdx = 0;
		return current();
	}

	/**
	 * Returns previous character or BF,
	 * and set curr one position left
	 */
	public int prev() {
		// The cursor never moves before before-first, and it wraps from slot 0 to the array end.
		if (currIdx != beforeFirst)
			currIdx--;
		if (currIdx == -1)
			currIdx = cache.length - 1;
		return current();
	}

	/**
	 * Skips forwards the given number of characters 
	 * (with correction if cache reading reached AL).
	 * Returns number of characters actually skipped, which equals 
	 * charsToSkip(parameter) if the skip is not longer then the 
	 * number of characters from the present position to the last 
	 * character in the cache. 
	 * @param charsToSkip
	 */
	public int skip(int charsToSkip) {
		int charsSkipped = 0;
		
		int charsToEnd = getCharsToEnd();
		// The skip is clamped to the characters after the cursor, so it stops on the last cached
		// character rather than on after-last. From after-last that is one step back (-1), which
		// wraps to the array end when after-last is slot 0.
		if (charsToSkip <= charsToEnd)
			charsSkipped = charsToSkip;
		else 
			charsSkipped = charsToEnd;
		
		currIdx += charsSkipped;
		if (currIdx >= cache.length)
			currIdx -= cache.length;
		if (currIdx < 0)
			currIdx += cache.length;
		
		return charsSkipped;
	}
	
	public int getCharsInCache() {
		return charsInCache;
	}

	/**
	 * Sets the current character from the position in the cache, where -1 
	 * is before the cached postion.
	 * Skip() checks validity of the charIndex and the skip length
	 * 
	 * @param charIdx position in the cache, where -1 is before the cached postion
	 */
	public void gotoChar(int charIdx) {
		if (charIdx < 0) {
			currIdx = beforeFirst;
		}
		else {
			// Position 0 is the slot right after before-first, wrapping at the array end.
			currIdx = beforeFirst + 1;
			if (currIdx == cache.length)
				currIdx = 0;
			skip(charIdx);
		}
	}
	
    /**
     * Utility method for debugging.
     * Prints the cache contents.
     */
    public void print() {
        System.out.println("cache:");
        for (int i = 0; i < cache.length; i++) {
            System.out.print(cache[i]);
        }
        System.out.println();
    }
}

/*
 * Pairs one wrapped line's text with the stream index of its first character; the drawer reads the
 * top line's index as the page position.
 */
package garvador;

public class TxtLine {
	/**
	 * Is 0 for blank placeholder lines and stays -1 when the line was built with no stream open.
	 */
	private int startLineCharIdx;
	private String line;
	
	public TxtLine(String line, int startLineCharIdx) {
		this.line = line;
		this.startLineCharIdx = startLineCharIdx;
	}

	public String getLine()
	{
		return line;
	}

	public int getStartLineCharIdx()
	{
		return startLineCharIdx;
	}
}

package garvador;

/**
 * One display line plus the stream char index it starts at.
 */
public class TxtLine {
	private int startLineByteIdx;
	private String line;
	
	public TxtLine(String l, int start) {
		line = l;
		startLineByteIdx = start;
	}

	public String getLine()
	{
		return line;
	}

	public int getStartLineCharIdx()
	{
		return startLineByteIdx;
	}
}

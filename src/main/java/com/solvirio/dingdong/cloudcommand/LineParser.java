package com.solvirio.dingdong.cloudcommand;

import java.util.ArrayList;

public final class LineParser {
	// Collects complete lines; returns how many trailing chars were moved to the buffer start
	public static int parseLines(char[] chars, int count, boolean flushRemainder, ArrayList<String> lines) {
		int offset = 0;
		int startIdx = -1;
		int curIdx = 0;
		// Only the first count chars are scanned.
		while (curIdx < count) {

			char curChar = chars[curIdx];
			// CR, LF and NUL all end a line, and runs of them produce no empty lines.
			boolean isBlankChar = ((curChar == '\r') || (curChar == '\n') || (curChar == 0));
			if ((!isBlankChar) && (startIdx < 0)) {
				startIdx = curIdx;
			} else if (isBlankChar && (startIdx >= 0)) {
				lines.add(new String(chars, startIdx, curIdx - startIdx));
				startIdx = -1;
			}
			curIdx++;
		}
		// When flushing, a trailing partial line is added and 0 is returned. Otherwise the partial
		// line is kept for the next read. For example, "ab\ncd" with count 5 adds "ab", moves
		// "cd" to index 0 and returns 2.
		if (flushRemainder) {
			if (startIdx >= 0) {
				lines.add(new String(chars, startIdx, count - startIdx));
			}
		} else if (startIdx < 0) {
			offset = 0;
		} else {
			offset = count - startIdx;
			if (offset > 0) {
				System.arraycopy(chars, startIdx, chars, 0,
						offset);
			}
		}
        return offset;
	}
}

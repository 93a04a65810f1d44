/*
 * Stand-in for outside code that can't be had: a syntax error, over ANTLR 2.7.7's
 * RecognitionException. b() is its line and a() its column.
 */
package cloverantlr;

import antlr.RecognitionException;

public class br extends RecognitionException {
    public br(final String message, final String fileName, final int line, final int column) {
        super(message, fileName, line, column);
    }

    public int b() {
        return getLine();
    }

    public int a() {
        return getColumn();
    }
}

/*
 * Stand-in for outside code that can't be had: a lexical error, over ANTLR 2.7.7's
 * TokenStreamException.
 */
package cloverantlr;

import antlr.TokenStreamException;

public class bA extends TokenStreamException {
    public bA(final String message) {
        super(message);
    }
}

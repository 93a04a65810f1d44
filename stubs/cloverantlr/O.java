/*
 * Stand-in for outside code that can't be had: the lexer base class, a thin subclass of ANTLR 2.7.7's
 * CharScanner. e(String) selects the class of the tokens the lexer makes.
 */
package cloverantlr;

import antlr.CharScanner;
import antlr.LexerSharedInputState;

public abstract class O extends CharScanner {
    public O(final LexerSharedInputState state) {
        super(state);
    }

    public void e(final String tokenClassName) {
        setTokenObjectClass(tokenClassName);
    }
}

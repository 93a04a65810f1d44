/*
 * Stand-in for outside code that can't be had: a token, a thin subclass of ANTLR 2.7.7's
 * CommonHiddenStreamToken. b() is its type, e() its text and f() its line.
 */
package cloverantlr;

import antlr.CommonHiddenStreamToken;

public class bC extends CommonHiddenStreamToken {
    public int b() {
        return getType();
    }

    public String e() {
        return getText();
    }

    public int f() {
        return getLine();
    }
}

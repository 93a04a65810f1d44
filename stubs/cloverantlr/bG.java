/*
 * Stand-in for outside code that can't be had: the hidden-token filter, a thin subclass of ANTLR
 * 2.7.7's TokenStreamHiddenTokenFilter. The parser's nextToken() goes through e(), so a subclass
 * sees every token. a(int) hides a token type and b() gives the hidden tokens before the first token.
 */
package cloverantlr;

import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamHiddenTokenFilter;

public class bG extends TokenStreamHiddenTokenFilter {
    public bG(final O lexer) {
        super(lexer);
    }

    public void a(final int tokenType) {
        hide(tokenType);
    }

    public A b() {
        return (A) getInitialHiddenToken();
    }

    public bC e() throws bA {
        try {
            return (bC) super.nextToken();
        } catch (bA e) {
            throw e;
        } catch (TokenStreamException e) {
            throw new bA(e.getMessage());
        }
    }

    public Token nextToken() throws TokenStreamException {
        return e();
    }
}

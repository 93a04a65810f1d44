package com.norralio.tools.clover;

import antlr.CharScanner;
import antlr.CommonHiddenStreamToken;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamHiddenTokenFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Records every token in the order it is read so writeInstrumented can reproduce the source, and
 * tracks ///CLOVER: directive state along the way.
 */
public class FileInstrumenter extends TokenStreamHiddenTokenFilter {
    private static final Logger log = Logger.getLogger(FileInstrumenter.class.getName());
    /**
     * Tokens in the order nextToken() returned them; writeInstrumented prints them in this same
     * order.
     */
    final public LinkedList tokens = new LinkedList();
    public boolean fileInstrumented = true;
    /**
     * Set by ON or OFF. fileInstrumented takes instrumentEnabled only at the start of the next
     * nextToken() call, so a directive applies from the following token on.
     */
    private boolean directiveSeen = false;
    public boolean instrumentEnabled = true;
    public boolean flushPending = false;
    public boolean innerHolderClass = false;
    public boolean classDeclared = false;
    /**
     * Wraps the lexer, records every token it returns and applies Clover directives found in hidden tokens.
     */
    public FileInstrumenter(final CharScanner lex){
        super(lex);
        // tokens are created as InstrumentedToken instances
        lex.setTokenObjectClass(InstrumentedToken.class.getName());
        // hide these token types
        hide(JavaTokenTypes.WS);
        hide(JavaTokenTypes.SL_COMMENT);
        hide(JavaTokenTypes.ML_COMMENT);
    }
    /**
     * Handles every ///CLOVER: marker in the token text, in order, so a later ON or OFF overrides
     * an earlier one. The text after a marker is matched by prefix only, so "ONE" counts as ON.
     */
    private void applyDirectives(final InstrumentedToken tok) {
        String text = tok.getText();
        if(text == null) {
            return;
        }
        int textlen = text.length();
        int ix = text.indexOf("///CLOVER:");
        while(ix >= 0) {
            Checks.assertTrue(textlen > ix + "///CLOVER:".length());
            text = text.substring(ix + "///CLOVER:".length());
            if(text.startsWith("ON")) {
                log.debug("switching Clover instrumentation ON as per directive, line " + tok.getLine());
                instrumentEnabled = true;
                directiveSeen = true;
            }
            else if(text.startsWith("OFF")) {
                log.debug("switching Clover instrumentation OFF as per directive, line " + tok.getLine());
                instrumentEnabled = false;
                directiveSeen = true;
            }
            else if(text.startsWith("FLUSH")) {
                log.debug("inserting flush as per directive, line " + tok.getLine());
                flushPending = true;
            }
            else
                if(text.startsWith("USECLASS")) {
                    if(classDeclared) {
                        log.debug("ignoring directive on line " + tok.getLine() + ": must occur before class declaration.");
                    }
                    else {
                        log.debug("using static inner holder class for instrumentation var as per directive, line " + tok.getLine());
                        innerHolderClass = true;
                    }
                }
                else {
                    log.warn("ignoring unknown Clover directive on line " + tok.getLine());
                }
            // The search runs on the text after the previous marker, so each directive is handled
            // once.
            ix = text.indexOf("///CLOVER:");
        }
    }
    /**
     * Starts with tok itself and follows getHiddenAfter() to the end; only comments are checked for
     * directives.
     */
    private void scanDirectives(InstrumentedToken tok) {
        while(tok != null) {
            final int ttype = tok.getType();
            if(JavaTokenTypes.SL_COMMENT == ttype || JavaTokenTypes.ML_COMMENT == ttype) {
                applyDirectives(tok);
            }
            tok = (InstrumentedToken)tok.getHiddenAfter();
        }
    }
    /**
     * A pending ON or OFF is applied before the next token is fetched. The token is then recorded
     * and its chain scanned, so directives found now take effect on the following call.
     */
    public Token nextToken() throws TokenStreamException {
        if(directiveSeen) {
            fileInstrumented = instrumentEnabled;
            directiveSeen = false;
        }
        final Token tok = super.nextToken();
        if(tokens.isEmpty()) {
            scanDirectives((InstrumentedToken)getInitialHiddenToken());	// hidden tokens before the first token
        }
        tokens.add(tok);
        scanDirectives((InstrumentedToken)tok);
        return tok;
    }
    /**
     * Writes a marker comment, then each recorded token with its getPrefix(), getText() and
     * getSuffix() text and the chain after it. A token's getText() text is skipped when null.
     * PrintWriter records write errors in checkError rather than throwing them.
     */
    public void writeInstrumented(final Writer writer) throws IOException {
        final PrintWriter printer = new PrintWriter(writer);
        printer.print("/* $$ Clover has instrumented this file $$ */");
        printTokens(printer, getInitialHiddenToken());	// hidden tokens before the first token
        final Iterator i = tokens.iterator();
        while(i.hasNext()) {
            final InstrumentedToken tok = (InstrumentedToken)i.next();
            printer.print(tok.getPrefix());
            String text = tok.getText();
            if(text != null) {
                printer.print(text);
            }
            printer.print(tok.getSuffix());
            printTokens(printer, tok.getHiddenAfter());	// hidden tokens following this one
        }
    }
    private void printTokens(final PrintWriter writer, CommonHiddenStreamToken tok) throws IOException {
        while(tok != null) {
            writer.print(tok.getText());
            tok = tok.getHiddenAfter();
        }
    }
}

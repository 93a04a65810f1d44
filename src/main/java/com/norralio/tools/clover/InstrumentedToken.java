package com.norralio.tools.clover;

import antlr.CommonHiddenStreamToken;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A token of the Java lexer. The instrumenter attaches the text it inserts to the tokens:
 * getPrefix() is written before the token and getSuffix() after it. The parts are kept as objects
 * and turned into text only when the file is written, so that counters can take the indices the
 * session gives them after the whole file has been parsed.
 */
public class InstrumentedToken extends CommonHiddenStreamToken {
    /**
     * Null until the first part is added, and hasPrefix relies on that.
     */
    private LinkedList before;
    private LinkedList after;
    /** whether the token lies where instrumentation is on (FileInstrumenter.fileInstrumented). */
    boolean instrumented = true;
    /** how many ///CLOVER:FLUSH directives came before this token. */
    int flushes;

    /** Adds a part in front of those already written before the token. */
    void prepend(Object part) {
        if (before == null) {
            before = new LinkedList();
        }
        // Parts added later go in front: a counter prepended and then "{" is written "{" followed
        // by the counter.
        before.addFirst(part);
    }

    /** Adds a part after those already written after the token. */
    void append(Object part) {
        if (after == null) {
            after = new LinkedList();
        }
        after.addLast(part);
    }

    /**
     * True once any part was prepended, even a part whose text turns out empty.
     */
    boolean hasPrefix() {
        return before != null;
    }

    public String getPrefix() {
        return join(before);
    }

    public String getSuffix() {
        return join(after);
    }

    private static String join(LinkedList parts) {
        if (parts == null) {
            return "";
        }
        StringBuffer text = new StringBuffer();
        for (Iterator i = parts.iterator(); i.hasNext();) {
            // toString runs here, at write time, so counter indices set after parsing are the ones
            // written.
            text.append(i.next());
        }
        return text.toString();
    }
}

/*
 * Holds one conditional's location, its inverted flag and its slot in CoverageDatabase2's true and
 * false hit arrays. Those arrays are read on each call, so the hit getters need merged recordings.
 * write emits the bracketed record that ClassInfo.read parses.
 */
package com.norralio.tools.clover;

import java.io.IOException;
import java.io.PrintWriter;

class ConditionalInfo {
    public int startLine;
    public int endLine;
    public int startColumn;
    public boolean inverted;
    public int index;

    public ConditionalInfo(int startLine,
                           int startColumn,
                           int endLine,
                           boolean inverted,
                           int index) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.inverted = inverted;
        this.index = index;
    }

    /**
     * Total hits are true plus false evaluations; for example, 3 true and 5 false give 8.
     */
    public int getHits() {
        return getTrueHits() + getFalseHits();
    }

    public int getTrueHits() {
        return CoverageDatabase2.getConditionalTrueHits()[index];
    }

    public int getFalseHits() {
        return CoverageDatabase2.getConditionalFalseHits()[index];
    }

    public void write(PrintWriter out) throws IOException {
        out.print("[" + startLine
                  + ":" + startColumn
                  + ":" + endLine
                  + ":" + inverted
                  + ":" + index + "]");
    }
}

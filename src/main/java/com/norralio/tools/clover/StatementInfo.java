/*
 * Holds one statement's start line, column, end line and slot in the global statement hit array.
 * getHits reads that array, which is null until recordings are merged. write emits the
 * "[start:column:end:index]" record that ClassInfo.read parses.
 */
package com.norralio.tools.clover;

import java.io.IOException;
import java.io.PrintWriter;

class StatementInfo {
    public int startLine;
    public int column;
    public int endLine;
    public int index;

    public StatementInfo(int startLine,
                         int column,
                         int endLine,
                         int index) {
        this.startLine = startLine;
        this.column = column;
        this.endLine = endLine;
        this.index = index;
    }

    public int getHits() {
        return CoverageDatabase2.getStatementHits()[index];
    }

    public void write(PrintWriter out) throws IOException {
        out.print("[" + startLine
                  + ":" + column
                  + ":" + endLine
                  + ":" + index + "]");
    }
}

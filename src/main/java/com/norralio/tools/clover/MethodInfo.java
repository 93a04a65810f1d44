/*
 * Holds one method's start and end lines and its slot in the global method hit array. write emits
 * the "[start:end:index]" record that ClassInfo.read parses, and getHits needs merged recordings.
 */
package com.norralio.tools.clover;

import java.io.IOException;
import java.io.PrintWriter;

class MethodInfo {
    public int startLine;
    public int endLine;
    public int index;

    public MethodInfo(int startLine, int endLine, int index) {
        this.startLine = startLine;
        this.endLine = endLine;
        this.index = index;
    }

    public void write(PrintWriter out) throws IOException {
        out.print("[" + startLine
                  + ":" + endLine
                  + ":" + index + "]");
    }

    public int getHits() {
        return CoverageDatabase2.getMethodHits()[index];
    }
}

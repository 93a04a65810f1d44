/*
 * Read-only view of one class's coverage: its name and start line, then methods, statements and
 * conditionals, each read by an index below the matching count. FilteredClassData implements it
 * over another ClassData and keeps only the entries whose flags fit a mask.
 */
package com.norralio.tools.clover;

public interface ClassData {
    String getPackageName();
    String getClassName();
    int getStartLine();
    int getMethodCount();
    int getMethodHits(int ix);
    int getMethodStartLine(int ix);
    /**
     * FilteredClassData filters these entry counts and the per-index getters below; getStartLine
     * and getMethodCount stay unfiltered.
     */
    int getStatementCount();
    int getStatementFlags(int ix);
    int getStatementStartLine(int ix);
    int getStatementEndLine(int ix);
    int getStatementHits(int ix);
    int getConditionalCount();
    int getConditionalFlags(int ix);
    int getConditionalStartLine(int ix);
    int getConditionalFalseHits(int ix);
    int getConditionalTrueHits(int ix);
    int getConditionalHits(int ix);
    int getConditionalEndLine(int ix);
    boolean isConditionalInverted(int ix);
}

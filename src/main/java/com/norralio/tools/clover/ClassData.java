package com.norralio.tools.clover;

public interface ClassData {
    String getName();
    String getSignature();
    int getMethodCount();
    int getStatementCount();
    int getBranchHits(int ix);
    int getBranchLine(int ix);
    /**
     * FilteredClassData filters these entry counts and the per-index getters below; getMethodCount
     * and getStatementCount stay unfiltered.
     */
    int getMethodEntryCount();
    int getMethodFlags(int ix);
    int getMethodStartLine(int ix);
    int getMethodEndLine(int ix);
    int getMethodHits(int ix);
    int getStatementEntryCount();
    int getStatementFlags(int ix);
    int getStatementLine(int ix);
    int getStatementEndLine(int ix);
    int getStatementColumn(int ix);
    int getStatementHitCount(int ix);
    int getStatementKind(int ix);
    boolean isStatementBranch(int ix);
}

package com.norralio.tools.clover;

/**
 * Keeps only the method and statement entries whose flags all lie within the filter flags.
 */
class FilteredClassData implements ClassData {
    private final ClassData delegate;
    private final int filterFlags;
    // filtered data:
    private int filteredMethodCount;
    private int[] methodFlags;
    private int[] methodStartLines;
    private int[] methodEndLines;
    private int[] methodHits;
    private int filteredStatementCount;
    private int[] statementFlags;
    private int[] statementLines;
    private int[] statementEndLines;
    private int[] statementColumns;
    private int[] statementHits;
    /**
     * Holds the value from getStatementKind, not a count.
     */
    private int[] statementCounts;
    private boolean[] statementBranch;
    public FilteredClassData(final ClassData delegate, final int filterFlags) {
        this.delegate = delegate;
        this.filterFlags = filterFlags;
        // Entries are copied once here, so later changes in the delegate are not seen.
        filter();
    }
    private void filter() {
        // filter methods
        final int methodCount = delegate.getMethodEntryCount();
        methodFlags = new int[methodCount];
        methodStartLines = new int[methodCount];
        methodEndLines = new int[methodCount];
        methodHits = new int[methodCount];
        filteredMethodCount = 0;
        for(int ix=0; ix<methodCount; ix++) {
            final int flags = delegate.getMethodFlags(ix);
            // Keeps an entry only if it has no flag outside filterFlags. Example: with filterFlags
            // 6, flags 4 give (4|6)^6 = 0 and are kept, while flags 12 give 14^6 = 8 and are
            // dropped. Flags 0 are always kept, and filterFlags 0 keeps only entries with flags 0.
            if(0 == ((flags | filterFlags) ^ filterFlags)) {
                // Kept entries are packed to the front and stay in the delegate's order.
                methodFlags[filteredMethodCount] = flags;
                methodStartLines[filteredMethodCount] = delegate.getMethodStartLine(ix);
                methodEndLines[filteredMethodCount] = delegate.getMethodEndLine(ix);
                methodHits[filteredMethodCount] = delegate.getMethodHits(ix);
                filteredMethodCount += 1;
            }
        }
        // filter statements
        final int statementCount = delegate.getStatementEntryCount();
        statementFlags = new int[statementCount];
        statementLines = new int[statementCount];
        statementEndLines = new int[statementCount];
        statementColumns = new int[statementCount];
        statementHits = new int[statementCount];
        statementCounts = new int[statementCount];
        statementBranch = new boolean[statementCount];
        filteredStatementCount = 0;
        for(int ix=0; ix<statementCount; ix++) {
            final int flags = delegate.getStatementFlags(ix);
            // Uses the same subset test as for methods.
            if(0 == ((flags | filterFlags) ^ filterFlags)) {
                statementFlags[filteredStatementCount] = flags;
                statementLines[filteredStatementCount] = delegate.getStatementLine(ix);
                statementEndLines[filteredStatementCount] = delegate.getStatementEndLine(ix);
                statementColumns[filteredStatementCount] = delegate.getStatementColumn(ix);
                statementHits[filteredStatementCount] = delegate.getStatementHitCount(ix);
                statementCounts[filteredStatementCount] = delegate.getStatementKind(ix);
                statementBranch[filteredStatementCount] = delegate.isStatementBranch(ix);
                filteredStatementCount += 1;
            }
        }
    }
    public String getName() {
        return delegate.getName();
    }
    public String getSignature() {
        return delegate.getSignature();
    }
    /**
     * Unfiltered delegate count, which can differ from getMethodEntryCount.
     */
    public int getMethodCount() {
        return delegate.getMethodCount();
    }
    public int getStatementCount() {
        return delegate.getStatementCount();
    }
    /**
     * Branch data uses the delegate's indices and is not filtered.
     */
    public int getBranchHits(final int ix) {
        return delegate.getBranchHits(ix);
    }
    public int getBranchLine(final int ix) {
        return delegate.getBranchLine(ix);
    }
    public int getMethodEntryCount() {
        return filteredMethodCount;
    }
    public int getMethodFlags(final int ix) {
        // Valid indices run from 0 to getMethodEntryCount()-1 in filtered order, not the
        // delegate's. Any other index throws AssertionFailedException.
        Checks.assertTrue(ix >= 0 && ix < filteredMethodCount);
        return methodFlags[ix];
    }
    public int getMethodStartLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredMethodCount);
        return methodStartLines[ix];
    }
    public int getMethodEndLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredMethodCount);
        return methodEndLines[ix];
    }
    public int getMethodHits(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredMethodCount);
        return methodHits[ix];
    }
    public int getStatementEntryCount() {
        return filteredStatementCount;
    }
    public int getStatementFlags(final int ix) {
        // Valid indices run from 0 to getStatementEntryCount()-1 in filtered order; any other
        // index throws.
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementFlags[ix];
    }
    public int getStatementLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementLines[ix];
    }
    public int getStatementEndLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementEndLines[ix];
    }
    public int getStatementColumn(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementColumns[ix];
    }
    public int getStatementHitCount(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementHits[ix];
    }
    public int getStatementKind(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementCounts[ix];
    }
    public boolean isStatementBranch(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementBranch[ix];
    }
}

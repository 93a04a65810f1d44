/*
 * Wraps a ClassData and copies the statement and conditional entries whose flag bits are a subset
 * of filterFlags, once, in the constructor. Kept entries are packed at the front of parallel
 * arrays in their original order. Package, class, start-line and method queries go to the delegate
 * on every call. Statement and conditional getters read only the snapshot, so later changes in the
 * delegate are not seen there. Filtered getters check the index against the filtered count and
 * throw AssertionFailedException through Checks when it is out of range.
 */
package com.norralio.tools.clover;

/**
 * Keeps only the statement and conditional entries whose flags all lie within the filter flags.
 */
class FilteredClassData implements ClassData {
    /**
     * The source of all data. filter() reads it once for statements and conditionals, and the
     * pass-through getters read it on each call.
     */
    private final ClassData delegate;
    /**
     * Mask of allowed bits: an entry survives only if it sets no bit outside this mask. A mask of
     * 0 keeps only entries whose flags are 0.
     */
    private final int filterFlags;
    // filtered data:
    private int filteredStatementCount;
    /**
     * Index i across these four arrays describes one kept statement.
     */
    private int[] statementFlags;
    private int[] statementStartLines;
    private int[] statementEndLines;
    private int[] statementHits;
    /**
     * Index i across the seven conditional arrays below describes one kept conditional.
     */
    private int filteredConditionalCount;
    private int[] conditionalFlags;
    private int[] conditionalStartLines;
    private int[] conditionalFalseHits;
    private int[] conditionalTrueHits;
    private int[] conditionalHits;
    private int[] conditionalEndLines;
    private boolean[] conditionalInverted;
    /**
     * Filtering runs here, so the delegate must already hold its data. A null delegate fails with
     * NullPointerException inside filter().
     */
    public FilteredClassData(final ClassData delegate, final int filterFlags) {
        this.delegate = delegate;
        this.filterFlags = filterFlags;
        filter();
    }
    private void filter() {
        // filter statements
        final int statementCount = delegate.getStatementCount();
        // The arrays are sized to the full count, so every entry fits even if all pass, and no
        // second counting pass is needed.
        statementFlags = new int[statementCount];
        statementStartLines = new int[statementCount];
        statementEndLines = new int[statementCount];
        statementHits = new int[statementCount];
        filteredStatementCount = 0;
        for(int ix=0; ix<statementCount; ix++) {
            final int flags = delegate.getStatementFlags(ix);
            // (flags | filterFlags) ^ filterFlags leaves only the bits of flags that lie outside
            // the mask, so zero means subset. Example with filterFlags 768: flags 256 gives 768 ^
            // 768 = 0 and is kept, while flags 257 gives 769 ^ 768 = 1 and is dropped.
            if(0 == ((flags | filterFlags) ^ filterFlags)) {
                // Writes at filteredStatementCount rather than ix, which packs entries in delegate
                // order. For example, keeping delegate entries 0 and 2 stores them at 0 and 1.
                statementFlags[filteredStatementCount] = flags;
                statementStartLines[filteredStatementCount] = delegate.getStatementStartLine(ix);
                statementEndLines[filteredStatementCount] = delegate.getStatementEndLine(ix);
                statementHits[filteredStatementCount] = delegate.getStatementHits(ix);
                filteredStatementCount += 1;
            }
        }
        // filter conditionals
        final int conditionalCount = delegate.getConditionalCount();
        // Same layout as the statement arrays: sized to the full count and filled from the front.
        conditionalFlags = new int[conditionalCount];
        conditionalStartLines = new int[conditionalCount];
        conditionalFalseHits = new int[conditionalCount];
        conditionalTrueHits = new int[conditionalCount];
        conditionalHits = new int[conditionalCount];
        conditionalEndLines = new int[conditionalCount];
        conditionalInverted = new boolean[conditionalCount];
        filteredConditionalCount = 0;
        for(int ix=0; ix<conditionalCount; ix++) {
            final int flags = delegate.getConditionalFlags(ix);
            // Uses the same subset test as for statements.
            if(0 == ((flags | filterFlags) ^ filterFlags)) {
                // Every per-conditional field is copied at the same index, including the inverted
                // flag, so all seven arrays stay aligned.
                conditionalFlags[filteredConditionalCount] = flags;
                conditionalStartLines[filteredConditionalCount] = delegate.getConditionalStartLine(ix);
                conditionalFalseHits[filteredConditionalCount] = delegate.getConditionalFalseHits(ix);
                conditionalTrueHits[filteredConditionalCount] = delegate.getConditionalTrueHits(ix);
                conditionalHits[filteredConditionalCount] = delegate.getConditionalHits(ix);
                conditionalEndLines[filteredConditionalCount] = delegate.getConditionalEndLine(ix);
                conditionalInverted[filteredConditionalCount] = delegate.isConditionalInverted(ix);
                filteredConditionalCount += 1;
            }
        }
    }
    public String getPackageName() {
        return delegate.getPackageName();
    }
    public String getClassName() {
        return delegate.getClassName();
    }
    /**
     * Taken from the delegate as is, even when every statement has been filtered out.
     */
    public int getStartLine() {
        return delegate.getStartLine();
    }
    /**
     * Methods are not filtered: their count and data come from the delegate, with its indices.
     */
    public int getMethodCount() {
        return delegate.getMethodCount();
    }
    public int getMethodHits(final int ix) {
        return delegate.getMethodHits(ix);
    }
    public int getMethodStartLine(final int ix) {
        return delegate.getMethodStartLine(ix);
    }
    public int getStatementCount() {
        // Count of kept statements, 0 when none pass. It is at most the delegate's count at
        // construction, since filter() adds at most one per entry.
        return filteredStatementCount;
    }
    public int getStatementFlags(final int ix) {
        // Valid indices run from 0 to getStatementCount()-1 in filtered order, not the
        // delegate's. Any other index throws AssertionFailedException.
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementFlags[ix];
    }
    public int getStatementStartLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementStartLines[ix];
    }
    public int getStatementEndLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementEndLines[ix];
    }
    public int getStatementHits(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredStatementCount);
        return statementHits[ix];
    }
    public int getConditionalCount() {
        // Count of kept conditionals. Every conditional getter requires an index below it.
        return filteredConditionalCount;
    }
    public int getConditionalFlags(final int ix) {
        // Valid indices run from 0 to getConditionalCount()-1 in filtered order; any other
        // index throws.
        Checks.assertTrue(ix >= 0 && ix < filteredConditionalCount);
        return conditionalFlags[ix];
    }
    public int getConditionalStartLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredConditionalCount);
        return conditionalStartLines[ix];
    }
    public int getConditionalFalseHits(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredConditionalCount);
        return conditionalFalseHits[ix];
    }
    public int getConditionalTrueHits(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredConditionalCount);
        return conditionalTrueHits[ix];
    }
    public int getConditionalHits(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredConditionalCount);
        return conditionalHits[ix];
    }
    public int getConditionalEndLine(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredConditionalCount);
        return conditionalEndLines[ix];
    }
    public boolean isConditionalInverted(final int ix) {
        Checks.assertTrue(ix >= 0 && ix < filteredConditionalCount);
        return conditionalInverted[ix];
    }
}

package com.norralio.tools.clover;

/**
 * Only class data is filtered; the name and all counts, including getLoc, come straight
 * from the delegate.
 */
class FilteredFileData implements FileData {
    private final FileData delegate;
    private final int filterFlags;
    public FilteredFileData(final FileData delegate, final int filterFlags) {
        this.delegate = delegate;
        this.filterFlags = filterFlags;
    }
    public String getName() {
        return delegate.getName();
    }
    public int getClassCount() {
        return delegate.getClassCount();
    }
    public int getNcloc() {
        return delegate.getNcloc();
    }
    public int getLoc() {
        return delegate.getLoc();
    }
    /**
     * Each call builds a new FilteredClassData, which copies and filters the delegate's entries
     * again.
     */
    public ClassData getClassData(final int ix) {
        return new FilteredClassData(delegate.getClassData(ix), filterFlags);
    }
}

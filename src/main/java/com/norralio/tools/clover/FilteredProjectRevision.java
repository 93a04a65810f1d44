package com.norralio.tools.clover;

/**
 * Wraps a revision so that the class data of its files is filtered by the given flags.
 */
public class FilteredProjectRevision implements ProjectRevision {
    private final ProjectRevision delegate;
    private final int filterFlags;
    public FilteredProjectRevision(final ProjectRevision delegate, final int filterFlags) {
        this.delegate = delegate;
        this.filterFlags = filterFlags;
    }
    /**
     * File count and indices pass through unchanged, so index ix names the same file as in the
     * wrapped revision.
     */
    public int getFileCount() {
        return delegate.getFileCount();
    }
    public long getTimestamp() {
        return delegate.getTimestamp();
    }
    /**
     * A new wrapper is built on every call, so class data is filtered again on each access to the
     * same file.
     */
    public FileData getFile(final int ix) {
        return new FilteredFileData(delegate.getFile(ix), filterFlags);
    }
}

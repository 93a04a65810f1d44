package com.norralio.tools.clover;

/**
 * FilteredProjectRevision wraps a revision to filter class data by flags.
 */
public interface ProjectRevision {
    int getFileCount();
    long getTimestamp();
    FileData getFile(int ix);
}

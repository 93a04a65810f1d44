package com.norralio.tools.clover;

/**
 * FilteredPackageData wraps a revision to filter class data by flags.
 */
public interface ProjectRevision {
    int getFileCount();
    long getTimestamp();
    FileData getFile(int ix);
}

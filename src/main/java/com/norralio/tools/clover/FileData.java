package com.norralio.tools.clover;

/**
 * FilteredFileData passes these counts through unchanged and filters only the class data.
 */
public interface FileData {
    String getName();
    int getClassCount();
    int getLineCount();
    int getMethodCount();
    public ClassData getClassData(int ix);
}

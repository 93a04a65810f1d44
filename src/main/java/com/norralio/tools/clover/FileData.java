/*
 * Read-only view of one source file: its name, its two line counts, and its classes by index.
 */
package com.norralio.tools.clover;

public interface FileData {
    String getName();
    int getClassCount();
    int getNcloc();
    int getLoc();
    public ClassData getClassData(int ix);
}

package com.norralio.tools.clover;

/**
 * Write side of a coverage store, as returned by CoverageStoreFactory.openSession: the instrumenter
 * registers each file's elements here and save writes them to the database.
 */
public interface CoverageSession {
    /**
     * The ids these methods return are the fileId and classId the later calls take.
     */
    int addFile(String name, long lastModified);
    int addClass(int fileId, int context, String packageName, String name, int start);
    /**
     * The indices returned by addMethod, addStatement and addConditional are the hit array indices
     * the recorder counts under.
     */
    int addMethod(int fileId, int classId, int start, int end);
    int addConditional(int fileId, int classId, int startLine, int startColumn, int endLine, boolean inverted);
    int addStatement(int fileId, int classId, int startLine, int column, int endLine);
    void setLoc(int fileId, int loc);
    void setNcloc(int fileId, int ncloc);
    void save();
}

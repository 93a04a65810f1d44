/*
 * Accumulates size counts for a report node labelled by type. A file-level Metrics copies one
 * SourceFile's counts, and plus adds either a file or a child Metrics into a running total.
 */
package com.norralio.tools.clover;

public class Metrics {
    private String type;
    private int loc = 0;
    private int ncloc = 0;
    private int packageCount = 0;
    private int fileCount = 0;
    private int classCount = 0;
    private int methodCount = 0;
    public Metrics(String type) {
        this.type = type;
    }
    /**
     * fileCount stays 0 here; only plus(SourceFile) increments it.
     */
    public Metrics(SourceFile file) {
        this.type = "file";
        this.loc = file.getLineCount();
        this.ncloc = file.getNCLineCount();
        this.classCount = file.getNumClasses();
        this.methodCount = file.getNumMethods();
    }
    /**
     * Each added SourceFile counts as one file and leaves packageCount untouched.
     */
    public void plus(SourceFile f) {
        this.fileCount++;
        this.loc += f.getLineCount();
        this.ncloc += f.getNCLineCount();
        this.classCount += f.getNumClasses();
        this.methodCount += f.getNumMethods();
    }
    /**
     * Each added Metrics counts as exactly one package, whatever its own package count. Its file,
     * class, method and line totals are summed in.
     */
    public void plus(Metrics r) {
        this.packageCount++;
        this.loc += r.getLOC();
        this.ncloc += r.getNCLOC();
        this.fileCount += r.getNumFiles();
        this.classCount += r.getNumClasses();
        this.methodCount += r.getNumMethods();
    }
    public String getType() {
        return type;
    }
    public int getLOC() {
        return loc;
    }
    public int getNCLOC() {
        return ncloc;
    }
    public int getNumPackages() {
        return packageCount;
    }
    public int getNumFiles() {
        return fileCount;
    }
    public int getNumClasses() {
        return classCount;
    }
    public int getNumMethods() {
        return methodCount;
    }
}

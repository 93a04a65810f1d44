/*
 * Holds the method, statement and conditional counts of one coverage scope, with the totals beside
 * the counts that were hit. forClass fills a new stats from one class's hit counts. plus then
 * rolls class stats into file, package and project stats by adding the six counters. The element
 * and percentage getters derive their values from those counters on every call.
 */
package com.norralio.tools.clover;

/**
 * Coverage of a project, a package, a file or a class. A conditional counts twice, once per
 * outcome; elements are methods, statements and conditionals together.
 */
public class CoverageStats {
    private final String name;
    private final String packageName;
    private final String containingFile;
    private final int startLine;
    private final boolean isClass;

    /**
     * Each counter starts at zero and changes only through forClass or plus.
     */
    private int totalMethods;
    private int methodsCovered;
    private int totalStmts;
    private int stmtsCovered;
    private int totalConds;
    private int condsCovered;

    public CoverageStats(String name, String packageName, String containingFile, int startLine,
                         boolean isClass) {
        this.name = name;
        this.packageName = packageName;
        this.containingFile = containingFile;
        this.startLine = startLine;
        this.isClass = isClass;
    }

    /**
     * The coverage of one class, read through ClassData: its methods, its statements (the method
     * entries) and its conditionals (the statement entries).
     */
    public static CoverageStats forClass(ClassData data, String packageName, String containingFile) {
        CoverageStats stats = new CoverageStats(data.getClassName(), packageName, containingFile,
                                                data.getStartLine(), true);

        stats.totalMethods = data.getMethodCount();
        for (int i = 0; i < stats.totalMethods; i++) {
            // Each method adds at most one covered method however often it ran.
            stats.methodsCovered += covered(data.getMethodHits(i));
        }
        stats.totalStmts = data.getStatementCount();
        for (int i = 0; i < stats.totalStmts; i++) {
            stats.stmtsCovered += covered(data.getStatementHits(i));
        }
        // Each conditional gives two elements, one per outcome. For example, 3 conditionals where
        // one took both outcomes, one only true and one neither give 6 total and 3 covered.
        stats.totalConds = 2 * data.getConditionalCount();
        for (int i = 0; i < data.getConditionalCount(); i++) {
            stats.condsCovered += covered(data.getConditionalTrueHits(i)) + covered(data.getConditionalFalseHits(i));
        }
        return stats;
    }

    /**
     * An element counts as covered once it has at least one hit; a higher hit count adds nothing
     * more.
     */
    private static int covered(int hits) {
        return hits > 0 ? 1 : 0;
    }

    /**
     * Only the counts are summed; the name, package, file, start line and class flag of this stats
     * stay as they were.
     */
    public void plus(CoverageStats other) {
        totalMethods += other.totalMethods;
        methodsCovered += other.methodsCovered;
        totalStmts += other.totalStmts;
        stmtsCovered += other.stmtsCovered;
        totalConds += other.totalConds;
        condsCovered += other.condsCovered;
    }

    public String getName() {
        return name;
    }

    public String getPackage() {
        return packageName;
    }

    public String getContainingFile() {
        return containingFile;
    }

    public int getStartLine() {
        return startLine;
    }

    public boolean isClass() {
        return isClass;
    }

    public int getTotalMethods() {
        return totalMethods;
    }

    public int getMethodsCovered() {
        return methodsCovered;
    }

    public int getTotalStmts() {
        return totalStmts;
    }

    public int getStmtsCovered() {
        return stmtsCovered;
    }

    public int getTotalConds() {
        return totalConds;
    }

    public int getCondsCovered() {
        return condsCovered;
    }

    public int getTotalElements() {
        return totalMethods + totalStmts + totalConds;
    }

    public int getElementsCovered() {
        return methodsCovered + stmtsCovered + condsCovered;
    }

    /**
     * Covered elements as a fraction from 0 to 1, or -1 when there is nothing to cover.
     */
    public float getPercentCovered() {
        // For example, 7 of 10 elements covered gives 0.7. The float cast keeps the division from
        // being integer division, which would give 0.
        return getTotalElements() == 0 ? -1 : getElementsCovered() / (float) getTotalElements();
    }
}

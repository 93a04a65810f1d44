package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.reporters.util.ReportFormats;

/**
 * The user object of every node of the viewer's tree: the coverage of the project, a package (or
 * a part of a package name) or a class, shown as its name and covered percentage.
 */
public class CoverageNode {
    private final String name;
    private final CoverageStats stats;

    /**
     * The stats object is kept, not copied, so whatever is added to it later changes the label.
     */
    public CoverageNode(String name, CoverageStats stats) {
        this.name = name;
        this.stats = stats;
    }

    public CoverageStats getStats() {
        return stats;
    }

    /**
     * The tree's label, e.g. "Foo 66.7%".
     */
    public String toString() {
        // The percentage is a fraction, e.g. 4 of 6 covered shows as "Foo 66.7%".
        return name + " " + ReportFormats.formatPercent(stats.getPercentCovered());
    }
}

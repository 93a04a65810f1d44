package com.norralio.tools.clover;

/**
 * One file's coverage, line by line. The per-line arrays are indexed from 0 (line 1 is index 0)
 * and hold, for each kind, the elements that start on that line; classes holds the class that
 * starts on a line.
 */
public class SourceFile {
    private final String filename;
    private final int lineCount;
    private final int ncLineCount;
    private final CoverageStats[] classStats;
    private final CoverageStats fileCoverage;

    public final LineCoverage[] statementLines;
    public final LineCoverage[] methodLines;
    public final LineCoverage[] conditionalLines;
    public final CoverageStats[] classes;

    private boolean showMethods = true;
    private boolean showStatements = true;
    private boolean showConditionals = true;

    public SourceFile(FileData data, String packageName) {
        filename = data.getName();
        lineCount = data.getLoc();
        ncLineCount = data.getNcloc();
        // The arrays are sized by the file's line count; elements starting outside 1..lineCount
        // get throwaway entries but still count in fileCoverage.
        statementLines = new LineCoverage[lineCount];
        methodLines = new LineCoverage[lineCount];
        conditionalLines = new LineCoverage[lineCount];
        classes = new CoverageStats[lineCount];
        classStats = new CoverageStats[data.getClassCount()];
        // For the file, name and containing file are both the file name, and its start line is 1.
        fileCoverage = new CoverageStats(filename, packageName, filename, 1, false);

        for (int c = 0; c < classStats.length; c++) {
            ClassData cd = data.getClassData(c);

            classStats[c] = CoverageStats.forClass(cd, packageName, filename);
            fileCoverage.plus(classStats[c]);
            if (inFile(cd.getStartLine())) {
                // When two classes start on the same line, the later one takes the slot.
                classes[cd.getStartLine() - 1] = classStats[c];
            }
            for (int i = 0; i < cd.getMethodCount(); i++) {
                int hits = cd.getMethodHits(i);

                // A method's hits stand for both outcomes, so any hit makes it complete.
                entry(methodLines, cd.getMethodStartLine(i), "method").add(hits, hits > 0, hits > 0);
            }
            for (int i = 0; i < cd.getStatementCount(); i++) {
                int hits = cd.getStatementHits(i);

                entry(statementLines, cd.getStatementStartLine(i), "statement").add(hits, hits > 0, hits > 0);
            }
            for (int i = 0; i < cd.getConditionalCount(); i++) {
                // A conditional is complete only if it was hit both when true and when false.
                entry(conditionalLines, cd.getConditionalStartLine(i), "conditional")
                    .add(cd.getConditionalHits(i), cd.getConditionalTrueHits(i) > 0, cd.getConditionalFalseHits(i) > 0);
            }
        }
    }

    private boolean inFile(int line) {
        return line >= 1 && line <= lineCount;
    }

    /**
     * The entry of the given 1-based line, made on first use; lines outside the file get a
     * throwaway entry.
     */
    private LineCoverage entry(LineCoverage[] lines, int line, String kind) {
        if (!inFile(line)) {
            return new LineCoverage(kind);
        }
        if (lines[line - 1] == null) {
            lines[line - 1] = new LineCoverage(kind);
        }
        return lines[line - 1];
    }

    public String getFilename() {
        return filename;
    }

    /**
     * All lines of the file.
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * The lines holding code.
     */
    public int getNCLineCount() {
        return ncLineCount;
    }

    public int getNumClasses() {
        return classStats.length;
    }

    public int getNumMethods() {
        return fileCoverage.getTotalMethods();
    }

    public CoverageStats[] getClasses() {
        return classStats;
    }

    public CoverageStats getFileCoverage() {
        return fileCoverage;
    }

    /**
     * Chooses the kinds that getLine and getMsg look at.
     */
    public void setBrowseFilter(boolean methods, boolean statements, boolean conditionals) {
        showMethods = methods;
        showStatements = statements;
        showConditionals = conditionals;
    }

    /**
     * The entry of a line among the kinds the browse filter keeps, statements before methods
     * before conditionals, preferring one that is not fully covered; null when there is none.
     */
    public LineCoverage getLine(int lineIndex) {
        // lineIndex is 0-based; an index outside 0..lineCount-1 throws
        // ArrayIndexOutOfBoundsException.
        LineCoverage[] kept = new LineCoverage[] {
            showStatements ? statementLines[lineIndex] : null,
            showMethods ? methodLines[lineIndex] : null,
            showConditionals ? conditionalLines[lineIndex] : null
        };
        LineCoverage found = null;

        for (int i = 0; i < kept.length; i++) {
            // The first kept entry stays unless a later one is incomplete while it is complete;
            // with a complete statement and a conditional that was never false, the conditional is
            // returned.
            if (kept[i] != null && (found == null || kept[i].isNavigable() && !found.isNavigable())) {
                found = kept[i];
            }
        }
        return found;
    }

    public String getMsg(int lineIndex) {
        LineCoverage line = getLine(lineIndex);

        return line == null ? "" : line.getMessage();
    }

    /**
     * The elements of one kind that start on one line: the lowest hit count among them, and
     * whether every one of them was fully covered (for a conditional, both outcomes).
     */
    public static class LineCoverage {
        private final String kind;
        /**
         * -1 means nothing has been added yet; entry() always adds right after creating one.
         */
        private int count = -1;
        private boolean trueHit = true;
        private boolean falseHit = true;

        LineCoverage(String kind) {
            this.kind = kind;
        }

        void add(int hits, boolean whenTrue, boolean whenFalse) {
            // The lowest count is kept: elements hit 5 and 0 times give 0, and the line reads "not
            // executed".
            count = count < 0 ? hits : Math.min(count, hits);
            // A single element missing an outcome makes the whole line incomplete.
            trueHit &= whenTrue;
            falseHit &= whenFalse;
        }

        public int getCount() {
            return count;
        }

        public boolean isCovered() {
            return count > 0;
        }

        public boolean isComplete() {
            return trueHit && falseHit;
        }

        public boolean isNavigable() {
            return !isComplete();
        }

        public String getMessage() {
            // Order of precedence: not executed, then never true, then never false, then the
            // count, as in "statement executed 3 times".
            if (count == 0) {
                return kind + " not executed";
            }
            if (!trueHit) {
                return kind + " never true";
            }
            if (!falseHit) {
                return kind + " never false";
            }
            return kind + " executed " + count + " time" + (count != 1 ? "s" : "");
        }
    }
}

/*
 * Holds one class's coverage metadata: its name, package, start line and a context value, plus
 * ordered lists of method, statement and conditional records added during instrumentation or
 * rebuilt by read. The positional getters index these lists and take hit counts from the records,
 * which look them up in CoverageDatabase2's shared hit arrays, so hit getters only work after
 * recordings have been merged. write and read form a text round trip: four header lines, then for
 * methods, statements and conditionals in turn a label line followed by one line of bracketed
 * records.
 */
package com.norralio.tools.clover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class ClassInfo implements ClassData {
    private final String name;
    private final String packageName;
    private final int startLine;
    /**
     * Position of the class within its file, set by FileInfo when the class is registered.
     */
    private int index;
    /**
     * Reported as the flags of every statement and conditional in the class; the three-argument
     * constructor starts it at 0, and read restores it with setContext.
     */
    private int context;

    /**
     * Records keep insertion order, and that order is both the position the getters use and the
     * order write emits.
     */
    private final List statements = new ArrayList();
    private final List methods = new ArrayList();
    private final List conditionals = new ArrayList();

    ClassInfo(int context, int index,
              String packageName,
              String name,
              int start) {
        this.packageName = packageName;
        this.name = name;
        this.startLine = start;
        this.context = context;
        this.index = index;
    }

    /**
     * Used by read, which supplies the context afterwards and leaves the index to the caller.
     */
    ClassInfo(String packageName,
              String name,
              int start) {
        this(0, 0, packageName, name, start);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return name;
    }

    public int getStartLine() {
        return startLine;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setContext(int context) {
        this.context = context;
    }

    public int getStatementCount() {
        return statements.size();
    }

    public int getMethodCount() {
        return methods.size();
    }

    /**
     * Indexed by method position: getMethodHits gives the method's hit count, and getMethodStartLine
     * gives its start line.
     */
    public int getMethodHits(int methodNum) {
        return ((MethodInfo) methods.get(methodNum)).getHits();
    }

    public int getMethodStartLine(int methodNum) {
        return ((MethodInfo) methods.get(methodNum)).startLine;
    }

    /**
     * These three read the statement list: start line, end line and hit count of the statement at
     * that position.
     */
    public int getStatementStartLine(int statementNum) {
        return ((StatementInfo) statements.get(statementNum)).startLine;
    }

    public int getStatementEndLine(int statementNum) {
        return ((StatementInfo) statements.get(statementNum)).endLine;
    }

    public int getStatementHits(int statementNum) {
        return ((StatementInfo) statements.get(statementNum)).getHits();
    }

    /**
     * Statements and conditionals both carry the context the class was declared in.
     */
    public int getConditionalFlags(int conditionalNum) {
        // The position argument is not consulted, so every conditional and statement reports the
        // class-wide context.
        return context;
    }

    public int getStatementFlags(int statementNum) {
        return context;
    }

    /**
     * The remaining accessors read the conditional list: its size, then start line, end line,
     * total hits, true hits, false hits and the inverted flag.
     */
    public int getConditionalCount() {
        return conditionals.size();
    }

    public int getConditionalStartLine(int conditionalNum) {
        return ((ConditionalInfo) conditionals.get(conditionalNum)).startLine;
    }

    public int getConditionalEndLine(int conditionalNum) {
        return ((ConditionalInfo) conditionals.get(conditionalNum)).endLine;
    }

    public int getConditionalHits(int conditionalNum) {
        return ((ConditionalInfo) conditionals.get(conditionalNum)).getHits();
    }

    public int getConditionalTrueHits(int index) {
        return ((ConditionalInfo) conditionals.get(index)).getTrueHits();
    }

    public int getConditionalFalseHits(int index) {
        return ((ConditionalInfo) conditionals.get(index)).getFalseHits();
    }

    public boolean isConditionalInverted(int conditionalNum) {
        return ((ConditionalInfo) conditionals.get(conditionalNum)).inverted;
    }

    /**
     * The index is the record's slot in the global hit arrays, not its place in this list; for
     * example, a class's first method has index 7 if seven methods were registered before it
     * anywhere.
     */
    public void addMethod(int start, int end, int index) {
        methods.add(new MethodInfo(start, end, index));
    }

    public void addStatement(int start, int col, int end, int index) {
        statements.add(new StatementInfo(start, col, end, index));
    }

    public void addConditional(int start, int col, int end, boolean inverted, int index) {
        conditionals.add(new ConditionalInfo(start, col, end, inverted, index));
    }

    /**
     * The package and the element lists are left out of this summary.
     */
    public String toString() {
        StringBuffer out = new StringBuffer();

        out.append("ClassInfo[");
        out.append("name=" + name + ";");
        out.append("start=" + startLine + ";");
        out.append("context=" + context + "");

        out.append("]");
        return out.toString();
    }

    /**
     * Records are printed with print, so all records of one kind share a line, and the println
     * after each loop ends that line even when the list is empty and the line is blank.
     */
    public void write(PrintWriter out) throws IOException {
        out.println(packageName);
        out.println(name);
        out.println(startLine);
        out.println(context);
        Iterator iter = methods.iterator();

        out.println("Methods:");
        for (; iter.hasNext();) {
            MethodInfo element = (MethodInfo) iter.next();

            element.write(out);
        }
        out.println();
        iter = statements.iterator();
        out.println("Statements:");
        for (; iter.hasNext();) {
            StatementInfo element = (StatementInfo) iter.next();

            element.write(out);
        }
        out.println();
        iter = conditionals.iterator();
        out.println("Conditionals:");
        for (; iter.hasNext();) {
            ConditionalInfo element = (ConditionalInfo) iter.next();

            element.write(out);
        }
        out.println();
    }

    /**
     * Expects exactly the layout write produces, including the label lines, which are read and
     * discarded.
     */
    public static ClassInfo read(BufferedReader in) throws IOException {
        String packageName = null;
        String name = null;

        try {
            packageName = in.readLine();
            name = in.readLine();
            // readLine returns null at end of input, and Integer.parseInt(null) throws
            // NumberFormatException, so a truncated entry ends up as the IOException below.
            int line = Integer.parseInt(in.readLine());
            ClassInfo retval = new ClassInfo(packageName, name, line);

            retval.setContext(Integer.parseInt(in.readLine()));
            // Discards the "Methods:" label line.
            String tmp = in.readLine();

            tmp = in.readLine();
            // Splitting on brackets and colons turns "[3:10:0][12:20:1]" into 3,10,0,12,20,1,
            // consumed three at a time as start line, end line and index; a blank line gives no
            // tokens and no methods.
            StringTokenizer st = new StringTokenizer(tmp, "[]:");

            while (st.hasMoreTokens()) {
                retval.addMethod(Integer.parseInt(st.nextToken()),
                                 Integer.parseInt(st.nextToken()),
                                 Integer.parseInt(st.nextToken()));
            }
            tmp = in.readLine();
            tmp = in.readLine();
            st = new StringTokenizer(tmp, "[]:");
            while (st.hasMoreTokens()) {
                // A statement record takes four tokens: start line, column, end line and global
                // index.
                int start = Integer.parseInt(st.nextToken());
                int col = Integer.parseInt(st.nextToken());
                int end = Integer.parseInt(st.nextToken());
                int count = Integer.parseInt(st.nextToken());

                retval.addStatement(start, col, end, count);
            }
            tmp = in.readLine();
            tmp = in.readLine();
            st = new StringTokenizer(tmp, "[]:");
            while (st.hasMoreTokens()) {
                int start = Integer.parseInt(st.nextToken());
                int col = Integer.parseInt(st.nextToken());
                int end = Integer.parseInt(st.nextToken());
                // Boolean.valueOf yields true only for "true", ignoring case, so any other token
                // reads as not inverted.
                boolean inv = Boolean.valueOf(st.nextToken()).booleanValue();
                int count = Integer.parseInt(st.nextToken());

                retval.addConditional(start, col, end, inv, count);
            }
            return retval;
        } catch (NoSuchElementException nsee) {
            CoverageDatabase2.getLog().debugCause(
                "Problem reading database. Attempting to read class info for '" + packageName + name
                + "' but got ", nsee);
            throw new IOException(
                "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.");
        } catch (NumberFormatException nfe) {
            CoverageDatabase2.getLog().debugCause(
                "Problem reading database. Attempting to read class info for '" + packageName + name
                + "' but got ", nfe);
            throw new IOException(
                "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.");
        }
    }
}

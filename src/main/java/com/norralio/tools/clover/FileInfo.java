/*
 * Holds one source file's name, id, line counts and classes, and tracks the first global index and
 * count of the methods, statements and conditionals added to it. The add methods pass each element
 * to the class at the given position. write prints a header and summary line followed by each
 * class's block. read rebuilds a file from that text and returns null at end of input, so
 * CoverageDatabase2.readFiles can loop until then.
 */
package com.norralio.tools.clover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class FileInfo implements FileData {
    private String fileName;
    private int fileId;
    private int classCount;
    /**
     * -1 means no element of that kind has been added yet; the first add stores its global index
     * here.
     */
    private int methodStart = -1;
    private int statementStart = -1;
    private int conditionalStart = -1;
    private int methodCount = 0;
    private int statementCount = 0;
    private int conditionalCount = 0;
    private int loc;
    private int ncloc;
    /**
     * classCount and classes.size() grow together through registerClass.
     */
    private final List classes = new ArrayList();

    FileInfo(String fileName) {
        this.fileName = fileName;
        this.classCount = 0;
        this.fileId = 0;
        this.loc = 0;
        this.ncloc = 0;
    }

    public String getName() {
        return fileName;
    }

    public void setLoc(int loc) {
        this.loc = loc;
    }

    public int getClassCount() {
        return classes.size();
    }

    public int getLoc() {
        return loc;
    }

    public void setNcloc(int ncloc) {
        this.ncloc = ncloc;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getNcloc() {
        return ncloc;
    }

    public int getFileId() {
        return fileId;
    }

    public ClassData getClassData(int classId) {
        return (ClassData) classes.get(classId);
    }

    /**
     * Returns the class's position in the list; for example, the third class registered gets 2.
     */
    public int registerClass(ClassInfo cinfo) {
        classCount++;
        classes.add(cinfo);
        return classCount - 1;
    }

    public int addClass(int context, String packageName, String name, int start) {
        // classCount is read before registerClass increments it, so the index given to the class
        // equals the id returned.
        return registerClass(new ClassInfo(context, classCount, packageName, name, start));
    }

    /**
     * write reports this file's methods as the range from methodStart to methodStart plus
     * methodCount minus one.
     */
    public void addMethod(int clazz, int start, int end, int index) {
        ((ClassInfo) getClassData(clazz)).addMethod(start, end, index);
        methodCount++;
        if (methodStart < 0) {
            methodStart = index;
        }
    }

    public void addConditional(int clazz, int start, int col, int end, boolean inv, int index) {
        ((ClassInfo) getClassData(clazz)).addConditional(start, col, end, inv, index);
        conditionalCount++;
        if (conditionalStart < 0) {
            conditionalStart = index;
        }
    }

    public void addStatement(int clazz, int start, int col, int end, int index) {
        ((ClassInfo) getClassData(clazz)).addStatement(start, col, end, index);
        statementCount++;
        if (statementStart < 0) {
            statementStart = index;
        }
    }

    public String toString() {
        StringBuffer out = new StringBuffer();

        out.append("FileInfo[");
        out.append("name=" + fileName + ";");
        out.append("loc=" + loc + ";");
        out.append("ncloc=" + ncloc + ";");
        out.append("classes=" + classCount + "]");
        return out.toString();
    }

    public void write(PrintWriter out) throws IOException {
        out.println(fileName);
        out.println(fileId);
        out.println(loc);
        out.println(ncloc);
        // The summary line looks like "C=2:M=4-6:S=10-19:B=3-3", and read uses only the class
        // count before the first colon.
        out.print("C=" + classCount);
        out.print(":M=" + methodStart + "-" + (methodStart + methodCount - 1));
        out.print(":S=" + statementStart + "-" + (statementStart + statementCount - 1));
        out.println(":B=" + conditionalStart + "-" + (conditionalStart + conditionalCount - 1));
        for (Iterator iter = classes.iterator(); iter.hasNext();) {
            ClassInfo element = (ClassInfo) iter.next();

            element.write(out);
        }
    }

    public static FileInfo read(BufferedReader in) throws IOException {
        String name = null;

        try {
            name = in.readLine();
            // A null name means the input is exhausted, not that the entry is corrupt.
            if (name == null) {
                return null;
            }
            FileInfo info = new FileInfo(name);

            info.setFileId(Integer.parseInt(in.readLine()));
            info.setLoc(Integer.parseInt(in.readLine()));
            info.setNcloc(Integer.parseInt(in.readLine()));
            String counts = in.readLine();
            // the counts line starts with "C=<classes>:"
            int clazzcount = Integer.parseInt(counts.substring(2, counts.indexOf(":")));

            for (int i = 0; i < clazzcount; i++) {
                ClassInfo clazz = ClassInfo.read(in);

                // The position returned by registerClass becomes the class's index, matching what
                // addClass assigns.
                clazz.setIndex(info.registerClass(clazz));
            }
            return info;
        } catch (NoSuchElementException nsee) {
            CoverageDatabase2.getLog().debugCause(
                "Problem reading database. Attempting to read file info for '" + name + "' but got ",
                nsee);
            throw new IOException(
                "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.");
        } catch (NumberFormatException nfe) {
            CoverageDatabase2.getLog().debugCause(
                "Problem reading database. Attempting to read file info for '" + name + "' but got ",
                nfe);
            throw new IOException(
                "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.");
        }
    }
}

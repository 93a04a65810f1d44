package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.reporters.util.ReportFormats;

import java.io.File;

/**
 * Provides simple formatting for the HTML reports.
 */
public class ReportFormatter {

    /**
     * Converts/formats a float (value between 0 and 1.0) into a String.
     * @param percent The value to format
     * @return The formatted String.
     */
    public String getPercentStr(float percent) {
        return ReportFormats.formatPercent(percent);
    }

    /**
     * Returns the package URL path (determines the location of the package's
     * detailed report.
     * @param pkg The package
     * @return The relative path
     */
    public String getPkgURLPath(String pkg) {
        return pkg.replace('.', '/') + "/";
    }

    /**
     * Returns the package URL path (determines the location of the package's
     * detailed report.
     * @param pkg The package
     * @param file The file
     * @return The relative path
     */
    public String getPkgURLPath(String pkg, String file) {
        return pkg.replace('.', '/') + "/" + file;
    }

    /**
     * Returns the relative path that leads from a package's directory
     * back up to the report root.
     * @param path The package name
     * @return The relative path
     */
    public String getRootRelPath(String path) {
        // Emits one "../" for the package directory and one more per dot, so "com.foo.bar" gives
        // "../../../". An empty name is the report root and needs none.
        final int numChars = path.length();

        if (numChars == 0) {
            return "";
        }

        StringBuffer ret = new StringBuffer(numChars);

        ret.append("../");
        for (int i = 0; i < numChars; i++) {
            if (path.charAt(i) == '.') {
                ret.append("../");
            }
        }

        return ret.toString();
    }

    /**
     * Returns the given path, with each level broken up by whitespace
     * so it can wrap properly.
     * @param path  The path
     * @return The wrappable path
     */
    public String getWrappablePath(String path) {
        // A space after each separator lets the browser wrap the line there. Every other character
        // is copied unchanged.
        final int numChars = path.length();
        StringBuffer ret = new StringBuffer(numChars);

        for (int i = 0; i < numChars; i++) {
            if (path.charAt(i) == File.separatorChar) {
                ret.append("" + File.separatorChar + " ");
            } else {
                ret.append(path.charAt(i));
            }
        }
        return ret.toString();
    }

    /**
     * Returns the source file URL path (determines the location of the source
     * code file's detailed report.
     * @param isClass  Whether to prefix the link with the package path
     * @param stats   The coverage stats of the class or file
     * @return The relative URL for a source file/class
     */
    public String getSrcFileLink(boolean isClass, CoverageStats stats) {
        final String name = stats.getName();
        String url = isClass ? getPkgURLPath(stats.getPackage()) : "";
        final String filePath = stats.getContainingFile();
        // Base name between the last separator and the last dot, so "src/a/Foo.java" gives "Foo".
        // The path must have a dot after its last separator, or lastIndexOf returns -1 and
        // substring throws.
        final String fileName =
                filePath.substring(filePath.lastIndexOf(File.separator) + 1,
                filePath.lastIndexOf("."));

        url += fileName + ".html";
        // for java files containing *multiple* classes, anchor the link
        // to the position that represents the class
        if (!fileName.equals(name)) {
            // Drops everything up to the first dot of the class name, so "Outer.Inner" anchors
            // "#Inner". A name without a dot is used whole, since indexOf returns -1.
            url += "#" + name.substring(name.indexOf(".") + 1);
        }

        return url;
    }

    /**
     * The filled length is truncated toward zero: a bar of 100 at 0.456 gives 45.
     */
    public int getWidth(int barWidth, float percent) {
        return (int) (barWidth * percent);
    }

    /**
     * The unfilled rest, so the two parts always add up to barWidth: 100 at 0.456 gives 55.
     */
    public int getRemainder(int barWidth, float percent) {
        return barWidth - getWidth(barWidth, percent);
    }

    /**
     * Returns a formatted integer.
     * @param v The value to format.
     * @return The formatted String.
     */
    public String formatInt(int v) {
        return ReportFormats.formatCount(v);
    }

}

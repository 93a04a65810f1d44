/*
 * Builds a coverage report model from a ProjectRevision by grouping its files into packages and
 * summing their coverage. The constructor walks every file once. It builds a SourceFile for each
 * file with classes, files it under the package of its first class, and adds the file's coverage
 * to that package's stats and to the project total. The getters then read this fixed grouping,
 * with packages in name order, while the Metrics methods sum file metrics per package and package
 * metrics per project.
 */
package com.norralio.tools.clover;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a ProjectRevision into the coverage of its packages, files and classes. A file belongs to
 * the package of its first class; classes in no package are reported in the package "default",
 * a name no real package can have.
 */
public class CoverageQuery {
    /**
     * Orders coverage stats by name alone, as String.compareTo does, so upper case sorts before
     * lower case.
     */
    public static final Comparator ALPHA_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return ((CoverageStats) a).getName().compareTo(((CoverageStats) b).getName());
        }
    };

    /**
     * Least covered first; equal coverage falls back to the name.
     */
    public static final Comparator ASC_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            // A stats with nothing to cover reports -1, so it sorts ahead of every real fraction:
            // -1, then 0.25, then 0.9.
            int order = Float.compare(((CoverageStats) a).getPercentCovered(),
                                      ((CoverageStats) b).getPercentCovered());
            return order != 0 ? order : ALPHA_ORDER.compare(a, b);
        }
    };

    /**
     * Swapping the arguments also reverses the name fallback, so ties come out in reverse name
     * order.
     */
    public static final Comparator DESC_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return ASC_ORDER.compare(b, a);
        }
    };

    /**
     * Only the counts of the total matter; its name, package and file are left empty.
     */
    private final CoverageStats total = new CoverageStats("", "", "", 0, false);
    /**
     * Package name to its Package, in name order.
     */
    private final Map packages = new TreeMap();

    private static class Package {
        CoverageStats stats;
        List files = new ArrayList();
        List classes = new ArrayList();
    }

    public CoverageQuery(ProjectRevision revision) {
        for (int f = 0; f < revision.getFileCount(); f++) {
            FileData data = revision.getFile(f);

            // A file with no classes has no package to join, so it counts in neither a package nor
            // the total.
            if (data == null || data.getClassCount() == 0) {
                continue;
            }
            String packageName = data.getClassData(0).getPackageName();
            if (packageName == null || packageName.length() == 0) {
                packageName = "default";
            }
            Package pkg = (Package) packages.get(packageName);
            if (pkg == null) {
                pkg = new Package();
                // The package name is also stored as the stats' package, which is how get() finds
                // this Package again from the stats that getPackages returns.
                pkg.stats = new CoverageStats(packageName, packageName, "", 0, false);
                packages.put(packageName, pkg);
            }
            SourceFile file = new SourceFile(data, packageName);
            CoverageStats[] classes = file.getClasses();

            pkg.files.add(file);
            for (int c = 0; c < classes.length; c++) {
                pkg.classes.add(classes[c]);
            }
            // The file's coverage already sums all of its classes, so the classes are not added
            // one by one.
            pkg.stats.plus(file.getFileCoverage());
            total.plus(file.getFileCoverage());
        }
    }

    /**
     * The stats must carry a package key from this query, as those from getPackages do; any other
     * name yields null and the callers throw NullPointerException.
     */
    private Package get(CoverageStats pkg) {
        return (Package) packages.get(pkg.getPackage());
    }

    public CoverageStats[] getPackages() {
        CoverageStats[] result = new CoverageStats[packages.size()];
        int i = 0;

        // The index advances with the iterator, and the TreeMap yields packages in name order.
        for (Iterator it = packages.values().iterator(); it.hasNext(); i++) {
            result[i] = ((Package) it.next()).stats;
        }
        return result;
    }

    public SourceFile[] getFiles(CoverageStats pkg) {
        return (SourceFile[]) get(pkg).files.toArray(new SourceFile[0]);
    }

    /**
     * The classes of a package.
     */
    public CoverageStats[] getClasses(CoverageStats pkg) {
        return (CoverageStats[]) get(pkg).classes.toArray(new CoverageStats[0]);
    }

    public CoverageStats getTotal() {
        return total;
    }

    /**
     * Project metrics are the sum of each package's metrics, taken in package name order.
     */
    public Metrics getProjectMetrics() {
        Metrics metrics = new Metrics("project");
        CoverageStats[] all = getPackages();

        for (int i = 0; i < all.length; i++) {
            metrics.plus(getPackageMetrics(all[i]));
        }
        return metrics;
    }

    public Metrics getPackageMetrics(CoverageStats pkg) {
        Metrics metrics = new Metrics("package");
        SourceFile[] files = getFiles(pkg);

        for (int i = 0; i < files.length; i++) {
            metrics.plus(files[i]);
        }
        return metrics;
    }

    public Metrics getFileMetrics(SourceFile file) {
        return new Metrics(file);
    }
}

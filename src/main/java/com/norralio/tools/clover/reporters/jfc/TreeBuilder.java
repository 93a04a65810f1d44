package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageQuery;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.Logger;
import com.norralio.tools.clover.SourceFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Builds the viewer's tree from the last revision of a coverage database: the project, its
 * packages, their classes. Each build reads the revision again, through the filter last set.
 */
public class TreeBuilder {
    private static final Logger LOG = Logger.getLogger(TreeBuilder.class.getName());

    private final CoverageDatabase db;
    // every context flag set, as the viewer starts: nothing is filtered out
    private int filter = 16383;
    /**
     * The query of the last build; getFile reads its files.
     */
    private CoverageQuery query;

    /**
     * @param fragmented the shape of the viewer's first tree; build is told the shape each time,
     *                   so nothing of it is kept here
     */
    public TreeBuilder(CoverageDatabase db, boolean fragmented) {
        this.db = db;
    }

    /**
     * @param fragmented true for one node per dotted part of the package names, false for one
     *                   node per package
     * @return the project's node
     */
    public DefaultMutableTreeNode build(boolean fragmented) {
        // Uses the last revision, narrowed by the filter. The query is kept, so getFile answers
        // for the most recent build.
        query = new CoverageQuery(db.getFilteredRevision(db.getRevisionCount() - 1, filter));

        DefaultMutableTreeNode root =
                new DefaultMutableTreeNode(new CoverageNode("project", query.getTotal()));
        // the fragmented nodes made so far, by the dotted prefix they stand for
        Map parts = new HashMap();
        CoverageStats[] packages = query.getPackages();

        for (int p = 0; p < packages.length; p++) {
            DefaultMutableTreeNode pkgNode;

            if (fragmented) {
                pkgNode = root;
                String prefix = null;
                // e.g. "com.a" gives "com" then "a". An empty name gives one part with an empty
                // name.
                String[] names = packages[p].getName().split("\\.");

                for (int i = 0; i < names.length; i++) {
                    // Parts are keyed by the full prefix, so an "a" under com and an "a" under org
                    // stay separate nodes.
                    prefix = prefix == null ? names[i] : prefix + "." + names[i];
                    DefaultMutableTreeNode part = (DefaultMutableTreeNode) parts.get(prefix);

                    // Each part is created empty once per prefix and filled by plus below.
                    if (part == null) {
                        // sums every package at or below this part
                        part = new DefaultMutableTreeNode(new CoverageNode(names[i],
                                new CoverageStats(prefix, prefix, "", 0, false)));
                        parts.put(prefix, part);
                        pkgNode.add(part);
                    }
                    ((CoverageNode) part.getUserObject()).getStats().plus(packages[p]);
                    pkgNode = part;
                }
            } else {
                pkgNode = new DefaultMutableTreeNode(
                        new CoverageNode(packages[p].getName(), packages[p]));
                root.add(pkgNode);
            }

            // Classes hang under the deepest part, or under the package's own node.
            CoverageStats[] classes = query.getClasses(packages[p]);
            for (int c = 0; c < classes.length; c++) {
                pkgNode.add(new DefaultMutableTreeNode(
                        new CoverageNode(classes[c].getName(), classes[c])));
            }
        }
        return root;
    }

    /**
     * The coverage of a file as of the last build, or null if it holds none.
     */
    public SourceFile getFile(String fileName) {
        // Searches every package's files in turn. It also returns null when no file has this name.
        CoverageStats[] packages = query.getPackages();

        for (int p = 0; p < packages.length; p++) {
            SourceFile[] files = query.getFiles(packages[p]);

            for (int f = 0; f < files.length; f++) {
                if (files[f].getFilename().equals(fileName)) {
                    return files[f];
                }
            }
        }
        return null;
    }

    /**
     * Takes effect at the next build.
     *
     * @param mask the context flags to keep
     */
    public void setFilter(int mask) {
        filter = mask;
    }

    /**
     * Re-reads the database and its recordings; the next build shows them.
     */
    public void reload() {
        try {
            // A failed reload is only logged; the next build shows what was read before.
            db.reload();
        } catch (IOException e) {
            LOG.error("Unable to reload the coverage database: " + e.getMessage());
        }
    }
}

package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.reporters.util.ReportFormats;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The coverage of the node selected in the tree: its name, then covered of total and the
 * percentage for elements, methods, statements and conditionals.
 */
public class SummaryPanel extends JPanel {
    private static final String[] KINDS = {"elements", "methods", "statements", "conditionals"};

    /**
     * The single space keeps the label's height before the first update.
     */
    private JLabel nameLabel = new JLabel(" ");
    private JLabel[] countLabels = new JLabel[KINDS.length];
    private JLabel[] percentLabels = new JLabel[KINDS.length];

    /**
     * @param treeBuilder the builder of the nodes this panel summarises
     */
    public SummaryPanel(TreeBuilder treeBuilder) {
        // One row per kind: its label, "covered of total", then the percentage.
        JPanel grid = new JPanel(new GridLayout(KINDS.length, 3, 10, 4));

        for (int i = 0; i < KINDS.length; i++) {
            countLabels[i] = new JLabel();
            percentLabels[i] = new JLabel();
            grid.add(new JLabel(KINDS[i] + ":"));
            grid.add(countLabels[i]);
            grid.add(percentLabels[i]);
        }
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        nameLabel.setForeground(ColorPalette.NAVY);

        // kept at the top, so the rows don't stretch with the panel
        JPanel top = new JPanel(new BorderLayout(0, 8));
        top.add(nameLabel, BorderLayout.NORTH);
        top.add(grid, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(top, BorderLayout.NORTH);
    }

    public void update(CoverageStats stats) {
        // Same order as KINDS.
        int[] covered = {stats.getElementsCovered(), stats.getMethodsCovered(),
                         stats.getStmtsCovered(), stats.getCondsCovered()};
        int[] total = {stats.getTotalElements(), stats.getTotalMethods(),
                       stats.getTotalStmts(), stats.getTotalConds()};

        // the project's coverage has no name
        nameLabel.setText(stats.getName().length() == 0 ? "project" : stats.getName());
        for (int i = 0; i < KINDS.length; i++) {
            countLabels[i].setText(covered[i] + " of " + total[i]);
            // A kind with nothing to count passes -1 rather than dividing by zero. Otherwise,
            // e.g., 4 of 6 passes 0.667, shown as 66.7%.
            percentLabels[i].setText(ReportFormats.formatPercent(
                    total[i] == 0 ? -1 : covered[i] / (float) total[i]));
        }
    }
}

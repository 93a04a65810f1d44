/*
 * Wraps a CoverageView in a scroll pane whose viewport paints white behind and below the rows.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;

import javax.swing.JScrollPane;

/**
 * The scroll pane around a CoverageView.
 */
public class CoverageContainer extends JScrollPane {
    public CoverageContainer(CoverageView view) {
        super(view);
        getViewport().setBackground(Color.WHITE);
    }
}

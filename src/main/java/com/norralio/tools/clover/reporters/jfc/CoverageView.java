/*
 * Shows a source file as a two-column table: each line's count, then its text. The text is read
 * from disk into a list, and each row's coverage entry comes from the SourceFile. setFile stores
 * the file and replaces the list. The model and the renderer both look up entries through that
 * stored file on every call. refreshRows redraws the existing rows in place without reading the
 * file again.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.SourceFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * One row per line of a source file, read from disk: the line's count, then its text. A line
 * whose entry is not fully covered is marked; only the kinds the file's browse filter keeps count.
 */
public class CoverageView extends JTable {
    /**
     * Null until setFile. Before then the line list is empty, so no row exists and getEntry is
     * never reached.
     */
    private SourceFile file;
    /**
     * The text of the file's lines, as Strings.
     */
    private List lines = new ArrayList();

    /**
     * Reads the list and the file on every call, so setFile only has to replace them and fire the
     * change.
     */
    private final AbstractTableModel model = new AbstractTableModel() {
        public int getRowCount() {
            return lines.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "count" : "source";
        }

        public Object getValueAt(int row, int column) {
            if (column == 1) {
                return lines.get(row);
            }
            SourceFile.LineCoverage entry = getEntry(row);
            return entry == null ? "" : "" + entry.getCount();
        }
    };

    public CoverageView() {
        setModel(model);
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        setShowGrid(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        getColumnModel().getColumn(0).setMaxWidth(60);
        getColumnModel().getColumn(0).setPreferredWidth(60);
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean selected, boolean focused, int row, int column) {
                // Focus is passed as false so the focused cell looks like the others. The colours
                // are set on every call because the one renderer component is reused for every
                // cell.
                super.getTableCellRendererComponent(table, value, selected, false, row, column);
                SourceFile.LineCoverage entry = getEntry(row);
                // The text column shows the marking. The count column is instead red when the
                // entry is not covered.
                boolean marked = entry != null && entry.isNavigable();

                if (column == 0) {
                    setHorizontalAlignment(RIGHT);
                    setForeground(entry != null && !entry.isCovered() ? ColorPalette.RED : ColorPalette.NAVY);
                    setBackground(selected ? ColorPalette.LAVENDER : ColorPalette.LIGHT_GRAY);
                } else {
                    setHorizontalAlignment(LEFT);
                    setForeground(Color.BLACK);
                    // Selection wins over marking, so a selected marked row is lavender, not pink.
                    setBackground(selected ? ColorPalette.LAVENDER : marked ? ColorPalette.PINK : Color.WHITE);
                }
                return this;
            }
        });
    }

    /**
     * Shows a file, reading its text from disk; an unreadable file shows the lines read so far.
     */
    public void setFile(SourceFile file) {
        this.file = file;
        // A new list each time, so a previous file's lines never mix in. The loop ends when
        // readLine returns null at the end of the file.
        lines = new ArrayList();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file.getFilename()));

            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            in.close();
        } catch (IOException e) {
            // On a read error the lines read so far stay, and one more row holds the message. That
            // row gets an entry only if the file's coverage reaches that far.
            lines.add("unable to read " + file.getFilename() + ": " + e.getMessage());
        }
        // Tells the table that the row count and every cell may have changed, so it reads them
        // again from the model.
        model.fireTableDataChanged();
    }

    /**
     * Redraws every row, after the browse filter changed.
     */
    void refreshRows() {
        // An empty list would give the range 0 to -1, so nothing is fired then.
        if (lines.size() > 0) {
            model.fireTableRowsUpdated(0, lines.size() - 1);
        }
    }

    private SourceFile.LineCoverage getEntry(int row) {
        // The 0-based row goes straight to getLine. Rows at or past the file's line count have no
        // entry and draw as plain lines with a blank count.
        return row < file.getLineCount() ? file.getLine(row) : null;
    }
}

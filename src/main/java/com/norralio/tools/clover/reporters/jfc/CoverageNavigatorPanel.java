/*
 * Shows a Swing panel for stepping through the navigable coverage lines of one source file. The
 * panel holds a file name bar, first/previous/next/last buttons, three filter checkboxes and a
 * message bar. showFile loads a SourceFile, applies the method/statement/conditional filter to it
 * and works out the first and last navigable lines. The buttons then move currentLine through
 * findNextLine/findPrevLine, and gotoLine passes the new line to the controller on the event
 * thread. Line numbers held in currentLine, firstLine and lastLine are 1-based, while the per-kind
 * line arrays of SourceFile are indexed from 0.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.SourceFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class CoverageNavigatorPanel extends JPanel implements ActionListener, ItemListener {
	private JTextArea fileNameArea;
	private JTextArea messageArea;
	private JPanel buttonPanel;

	/**
	 * The controller is read from the Runnable that gotoLine posts and refreshed on every filter
	 * change; view is only set later through setView.
	 */
	private final CoverageController controller;
	private CoverageView view;
	private final CoverageContainer container;

	private SourceFile fileCoverage;

	private JButton firstButton;
	private JButton prevButton;
	private JButton nextButton;
	private JButton lastButton;

	private JCheckBox methodsBox;
	private JCheckBox statementsBox;
	private JCheckBox conditionalsBox;

	/**
	 * Stays -1 until showFile sets a line, so updateNavButtons and the searches treat the panel as
	 * having no position.
	 */
	private int currentLine = -1;
	private int lineCount = 0;

	/**
	 * Both stay -1 when no line of the file is navigable under the current filters, which makes
	 * the first and last buttons do nothing.
	 */
	private int firstLine = -1;
	private int lastLine = -1;

	/**
	 * These start true to match the initial checkbox states, and are pushed into the SourceFile by
	 * showFile and by every checkbox change.
	 */
	private boolean showMethods = true;
	private boolean showStatements = true;
	private boolean showConditionals = true;

	public CoverageNavigatorPanel(final CoverageController controller, CoverageContainer container) {
        super();

        this.controller = controller;
        this.container = container;

        setLayout(new BorderLayout());

        fileNameArea = new JTextArea();
	    fileNameArea.setEditable(false);
	    fileNameArea.setMargin(new Insets(0, 5, 0, 0));

	    messageArea = new JTextArea();
	    messageArea.setEditable(false);

	    messageArea.setBackground(new Color(255, 255, 90));
	    messageArea.setFont(messageArea.getFont().deriveFont(Font.BOLD));
	    messageArea.setMargin(new Insets(0, 5, 0, 0));

	    buttonPanel = new JPanel();

	    // Must run after buttonPanel exists, because buildButtons adds every control to it.
	    buildButtons();

        add(fileNameArea, BorderLayout.NORTH);
        add(buttonPanel, BorderLayout.CENTER);
        add(messageArea, BorderLayout.SOUTH);
	}

    private ImageIcon loadIcon(String filename, String description) {
        String fname = "/jfc_res/" + filename;
        return new ImageIcon(getClass().getResource(fname), description);
    }

	private void buildButtons() {
		firstButton = new JButton(loadIcon("nav_first_live.gif", "first"));
		firstButton.setDisabledIcon(loadIcon("nav_first_dead.gif", "first"));
		firstButton.addActionListener(this);
		// The one-letter commands "f", "p", "n" and "l" are matched in actionPerformed, so
		// renaming one here needs the same change there.
		firstButton.setActionCommand("f");
		firstButton.setFocusPainted(false);
		firstButton.setMargin(new Insets(0, 0, 0, 0));

		prevButton = new JButton(loadIcon("nav_prev_live.gif", "prev"));
		prevButton.setDisabledIcon(loadIcon("nav_prev_dead.gif", "prev"));
		prevButton.addActionListener(this);
		prevButton.setActionCommand("p");
		prevButton.setFocusPainted(false);
		prevButton.setMargin(new Insets(0, 0, 0, 0));

		nextButton = new JButton(loadIcon("nav_next_live.gif", "next"));
		nextButton.setDisabledIcon(loadIcon("nav_next_dead.gif", "next"));
		nextButton.addActionListener(this);
		nextButton.setActionCommand("n");
		nextButton.setFocusPainted(false);
		nextButton.setMargin(new Insets(0, 0, 0, 0));

		lastButton = new JButton(loadIcon("nav_last_live.gif", "last"));
		lastButton.setDisabledIcon(loadIcon("nav_last_dead.gif", "last"));
		lastButton.addActionListener(this);
		lastButton.setActionCommand("l");
		lastButton.setFocusPainted(false);
		lastButton.setMargin(new Insets(0, 0, 0, 0));

		// Each box starts from its show flag and reports changes to itemStateChanged, which tells
		// the boxes apart by source.
		methodsBox = new JCheckBox("methods", showMethods);
		methodsBox.addItemListener(this);

		statementsBox = new JCheckBox("statements", showStatements);
		statementsBox.addItemListener(this);

		conditionalsBox = new JCheckBox("conditionals", showConditionals);
		conditionalsBox.addItemListener(this);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(firstButton);
		buttonPanel.add(prevButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(lastButton);
		buttonPanel.add(methodsBox);
		buttonPanel.add(statementsBox);
		buttonPanel.add(conditionalsBox);
	}

	public void showFile(SourceFile fileCoverage, String className, int line) {
		this.fileCoverage = fileCoverage;
		fileNameArea.setText(fileCoverage.getFilename());
        messageArea.setText("Class: " + className);
		// lineCount must be set before recomputeBounds, since both searches stop at it.
		lineCount = fileCoverage.getLineCount();
		fileCoverage.setBrowseFilter(showMethods, showStatements, showConditionals);

		// Set directly instead of through gotoLine, so opening a file neither changes the message
		// text nor calls the controller.
		currentLine = line;
		recomputeBounds();
		updateNavButtons();
	}

	public void actionPerformed(ActionEvent ae) {
	  //called on nav button click
		int newLine = currentLine;

	  if (ae.getActionCommand().equals("f")) {
	    newLine = firstLine;
	  } else if (ae.getActionCommand().equals("p")) {
	    newLine = findPrevLine(currentLine);
	  } else if (ae.getActionCommand().equals("n")) {
	    newLine = findNextLine(currentLine);
	  } else if (ae.getActionCommand().equals("l")) {
	    newLine = lastLine;
	  }

	  // A -1 from a search or an unset bound means there is no line to move to, and the click is
	  // then ignored.
	  if (newLine >= 0) {
	    // Passing true makes gotoLine scroll the table view instead of only selecting the line.
	    gotoLine(newLine, true);
	    currentLine = newLine;
	    updateNavButtons();
	  }
	}

  private int findNextLine(int line) {
    for (int i=line; i>=0 && i < lineCount; i++) {
      if (showMethods && fileCoverage.methodLines[i] != null &&
          fileCoverage.methodLines[i].isNavigable()) {
        return i+1;
      }

      if (showStatements && fileCoverage.statementLines[i] != null &&
          fileCoverage.statementLines[i].isNavigable()) {
        return i+1;
      }

      if (showConditionals && fileCoverage.conditionalLines[i] != null &&
          fileCoverage.conditionalLines[i].isNavigable()) {
        return i+1;
      }
    }
    return -1;
  }

  private int findPrevLine(int line) {
    // line-2 is the 0-based index one before the current 1-based line; e.g. from line 5 the scan
    // starts at index 3, i.e. line 4. Passing lineCount + 1 therefore starts at the last line.
    for (int i=line-2; i>=0; i--) {
      if (showMethods && fileCoverage.methodLines[i] != null &&
          fileCoverage.methodLines[i].isNavigable()) {
        return i+1;
      }

      if (showStatements && fileCoverage.statementLines[i] != null &&
          fileCoverage.statementLines[i].isNavigable()) {
        return i+1;
      }

      if (showConditionals && fileCoverage.conditionalLines[i] != null &&
          fileCoverage.conditionalLines[i].isNavigable()) {
        return i+1;
      }
    }
    // Reached when no earlier line is navigable, including when line is 1 or less so the loop
    // never runs.
    return -1;

  }

  /**
   * lastLine uses findPrevLine(lineCount + 1) so the search begins at the final line rather than one
   * before it.
   */
  private void recomputeBounds() {
    lastLine = findPrevLine(lineCount + 1);
    firstLine = findNextLine(0);
  }

  public void setView(CoverageView view) {
    this.view = view;
  }

	public void gotoLine(final int line, final boolean scrollTableView) {
		// Ignores a move to the line already shown and any line outside 1..lineCount.
		if ( line == currentLine || line <= 0 || line > lineCount ) {
			return;
		}

		// getMsg takes the 0-based index of the line.
		messageArea.setText(fileCoverage.getMsg(line - 1));

		//hand the line change to the controller on the event thread
		SwingUtilities.invokeLater(
          new Runnable() {
			public void run() {
				if ( scrollTableView ) {
					getController(CoverageNavigatorPanel.this).scrollToLine(line);
				} else {
					getController(CoverageNavigatorPanel.this).selectLine(line);
				}
			}
		} );

		currentLine = line;
	}

	private void updateNavButtons() {
    // All four buttons are enabled first, then the pair facing the bound the current line has
    // reached is disabled. With firstLine 3 and lastLine 20, currentLine 3 disables first and
    // previous, and currentLine 20 disables next and last.
    lastButton.setEnabled(true);
    nextButton.setEnabled(true);
    firstButton.setEnabled(true);
    prevButton.setEnabled(true);

    if (currentLine <= firstLine) {
      firstButton.setEnabled(false);
      prevButton.setEnabled(false);
    } else if (currentLine >= lastLine) {
      lastButton.setEnabled(false);
      nextButton.setEnabled(false);
    }


	}

	public void itemStateChanged(ItemEvent ie) {
		ItemSelectable src = ie.getItemSelectable();
		// true when the box was ticked, false when it was cleared.
		boolean flag = ie.getStateChange() == ItemEvent.SELECTED;

		if (src == methodsBox) {
			showMethods = flag;
		} else if (src == statementsBox) {
			showStatements = flag;
		} else if (src == conditionalsBox) {
			showConditionals = flag;
		}

    // fileCoverage and view are used here, so showFile and setView must have run before a box
    // changes. The filter is reapplied before the refresh and repaints so they draw with it, and
    // the bounds are rebuilt before the buttons are updated.
    fileCoverage.setBrowseFilter(showMethods, showStatements, showConditionals);
    controller.refresh();
    container.repaint();
    view.repaint();
    recomputeBounds();
    updateNavButtons();
	}

  /**
   * Gives the anonymous Runnable in gotoLine access to the controller through the enclosing panel.
   */
  static CoverageController getController(CoverageNavigatorPanel panel) {
    return panel.controller;
  }
}

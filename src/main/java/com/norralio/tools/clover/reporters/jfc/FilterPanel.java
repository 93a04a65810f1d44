package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.Checks;
import com.norralio.tools.clover.KeywordFlags;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One check box per keyword. A ticked box means that context is left out of the coverage mask.
 */
public class FilterPanel extends JPanel {

  private JLabel label = new JLabel("Select the block contexts to ignore in coverage calculations");
  private JPanel checkBoxPanel = new JPanel();

  private HashMap checkBoxes = new HashMap();

  /**
   *Constructor for the FilterPanel object
   *
   *@param  mask  The initial mask value
   */
  public FilterPanel(int mask){

    // The boxes must exist before setMask, which asserts that every keyword has one.
    buildCheckBoxes();
    setMask(mask);

    setLayout(new BorderLayout());
    add(label, BorderLayout.NORTH);
    add(checkBoxPanel, BorderLayout.CENTER);
  }

  /**
   *Sets the mask attribute of the FilterPanel object
   *
   *@param  mask  The new mask value
   */
  public void setMask(int mask){
    List keywords = KeywordFlags.getKeywordNames();
    for (Iterator i = keywords.iterator(); i.hasNext();){
      String keyword = (String) i.next();
      int flag = KeywordFlags.getFlag(keyword);
      // True only when the flag's bits are clear in the mask, so a ticked box means "ignored".
      boolean selected = (mask | flag) != mask;

      JCheckBox c = (JCheckBox) checkBoxes.get(keyword);
      Checks.assertTrue(c != null);
      c.setSelected(selected);
    }
  }

  /**
   *Gets the mask attribute of the FilterPanel object
   *
   *@return    The mask value
   */
  public int getMask(){
    // start with every flag set and clear the ones selected for ignoring
    int mask = 16383;
    // Each ticked keyword's flag is removed from the all-set starting value. Unticked keywords
    // keep their bits.
    List keywords = KeywordFlags.getKeywordNames();
    for (Iterator i = keywords.iterator(); i.hasNext();){
      String keyword = (String) i.next();
      int flag = KeywordFlags.getFlag(keyword);
      JCheckBox c = (JCheckBox) checkBoxes.get(keyword);
      Checks.assertTrue(c != null);
      if (c.isSelected()){
        mask -= flag;
      }
    }
    return mask;
  }


  	private void buildCheckBoxes(){
    	List keywords = KeywordFlags.getKeywordNames();

		// Four rows are fixed. GridLayout adds columns if there are more than 16 keywords.
		checkBoxPanel.setLayout(new GridLayout(4,4));

    	for (Iterator i = keywords.iterator(); i.hasNext();){
      	String keyword = (String) i.next();
      	// Boxes start unticked. The constructor then applies the real mask through setMask.
      	JCheckBox cb = new JCheckBox(keyword, false);
      	checkBoxes.put(keyword, cb);
      	checkBoxPanel.add(cb);
    	}

	}

}

/*
 * Shows a row of five checkboxes that turn display options on and off for the single ResultsGraph
 * passed to the constructor. Each click copies the box's state into the matching public flag on
 * that graph and repaints it. The boxes start unchecked and nothing sends that initial state to
 * the graph, so the graph's own flag values apply until the first click.
 */
package com.dalsabex.common;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * ResultsGraphControlPanel control panel placed above ResultsGraph.  Lets user
 * control which elements show on graph.
 */
public class ResultsGraphControlPanel extends JPanel implements ActionListener {

   /**
    * Each label is also the checkbox's action command, and actionPerformed matches it exactly,
    * trailing space included, so editing a label here edits the match too.
    */
   final String EXPENSES_CHECKBOX_TEXT = new String("% expenses funded ");
   final String YEARLY_RESULTS_CHECKBOX_TEXT = new String("yearly results ");
   final String FAILURES_CHECKBOX_TEXT = new String("failures (times money ran out) ");
   final String PORTFOLIO_BANDS_CHECKBOX_TEXT = new String("portfolio value bands (10%-90%) ");
   final String AGE_ON_XAXIS_CHECKBOX_TEXT = new String("age on x-axis");

   JCheckBox yearlyResultsCheckbox;
   JCheckBox expensesCheckbox;
   JCheckBox failuresCheckbox;
   JCheckBox portfolioBandsCheckbox;
   JCheckBox ageOnXAxisCheckbox;

   /**
    * The graph whose flags this panel writes; each graph gets its own control panel, as the
    * summary tab and the history frame each build one.
    */
   ResultsGraph resultsGraph;

   public ResultsGraphControlPanel(ResultsGraph rg) {
      resultsGraph = rg;
      setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      setOpaque(true);
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 20));

      JPanel graphControlPanel = new JPanel();
      // Unlike the other sizes in this panel, the 5-pixel horizontal and 1-pixel vertical gaps are
      // not DPI-scaled.
      graphControlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
      graphControlPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

      // create checkboxes to show options on graph
      Font controlTextFont = ScaleDPI.font((new JLabel()).getFont(), 11f, Font.PLAIN);

      yearlyResultsCheckbox = new JCheckBox(YEARLY_RESULTS_CHECKBOX_TEXT, false);
      yearlyResultsCheckbox.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      yearlyResultsCheckbox.setFont(controlTextFont);
      yearlyResultsCheckbox.setFocusable(false);
      yearlyResultsCheckbox.addActionListener(this);

      expensesCheckbox = new JCheckBox(EXPENSES_CHECKBOX_TEXT, false);
      expensesCheckbox.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      expensesCheckbox.setFont(controlTextFont);
      expensesCheckbox.setFocusable(false);
      expensesCheckbox.addActionListener(this);

      failuresCheckbox = new JCheckBox(FAILURES_CHECKBOX_TEXT, false);
      failuresCheckbox.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      failuresCheckbox.setFont(controlTextFont);
      failuresCheckbox.setFocusable(false);
      failuresCheckbox.addActionListener(this);

      portfolioBandsCheckbox = new JCheckBox(PORTFOLIO_BANDS_CHECKBOX_TEXT, false);
      portfolioBandsCheckbox.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      portfolioBandsCheckbox.setFont(controlTextFont);
      portfolioBandsCheckbox.setFocusable(false);
      portfolioBandsCheckbox.addActionListener(this);

      ageOnXAxisCheckbox = new JCheckBox(AGE_ON_XAXIS_CHECKBOX_TEXT, false);
      ageOnXAxisCheckbox.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      ageOnXAxisCheckbox.setFont(controlTextFont);
      ageOnXAxisCheckbox.setFocusable(false);
      ageOnXAxisCheckbox.addActionListener(this);

      // add checkboxes to panel
      JLabel graphControlsLabel = new JLabel("Graph Controls - Show: ");
      graphControlsLabel.setFont(controlTextFont);
      graphControlPanel.add(graphControlsLabel);
      graphControlPanel.add(yearlyResultsCheckbox);
      graphControlPanel.add(expensesCheckbox);
      graphControlPanel.add(failuresCheckbox);
      graphControlPanel.add(portfolioBandsCheckbox);
      graphControlPanel.add(ageOnXAxisCheckbox);

      add(graphControlPanel);
   }

   /************************* ActionListener for checkbox events **************************/
   public void actionPerformed(ActionEvent evt) {
      String op = evt.getActionCommand();
      Object source = evt.getSource();

      if (source.equals(expensesCheckbox) && op.equals(EXPENSES_CHECKBOX_TEXT)) {
         resultsGraph.showPercentFunded = expensesCheckbox.isSelected();
         resultsGraph.repaint();
      } else if (source.equals(failuresCheckbox) && op.equals(FAILURES_CHECKBOX_TEXT)) {
         resultsGraph.showPercentFailed = failuresCheckbox.isSelected();
         resultsGraph.repaint();
      } else if (source.equals(yearlyResultsCheckbox) && op.equals(YEARLY_RESULTS_CHECKBOX_TEXT)) {
         resultsGraph.showYearlyResults = yearlyResultsCheckbox.isSelected();
         resultsGraph.repaint();
      } else if (source.equals(portfolioBandsCheckbox) && op.equals(PORTFOLIO_BANDS_CHECKBOX_TEXT)) {
         resultsGraph.showPortfolioBands = portfolioBandsCheckbox.isSelected();
         resultsGraph.repaint();
      } else if (source.equals(ageOnXAxisCheckbox) && op.equals(AGE_ON_XAXIS_CHECKBOX_TEXT)) {
         // When checked, the graph shows age rather than year on its x-axis.
         resultsGraph.showAgeInsteadOfYear = ageOnXAxisCheckbox.isSelected();
         resultsGraph.repaint();
      }
   }
}

/*
 * Keeps a row per simulation run, showing its ages, portfolio values, spending and success
 * figures, beside a private copy of that run. The copy is added to runs in the same step as its
 * row is added to the model, so a model row index is also an index into runs; the TableSorter sits
 * between the model and the JTable, so view rows must be mapped to model rows before runs is read.
 * The optional Scenario column is left out of the model, the column widths and each row alike, so
 * the three stay aligned.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.TableHideShowColumnHandler;
import com.dalsabex.utilities.TableSorter;

import java.awt.Font;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
 * Table of every simulation run since the last Clear, a row per run with its main inputs
 * and results.  Each row keeps its own copy of the run, since the program re-uses its
 * simulation objects.
 */
public class HistoryTable extends JPanel
{
   private static final int NAME_COLUMN = 1;
   private static final String[] COLUMN_NAMES = {" \nRun\n ", "Scenario", "Current\nAge", "Retirement\nAge", "Life\nExpectancy",
      "Starting\nPortfolio\nValue", "Investment\nReturn\n(Std Dev)", "Annual\nRetirement\nSpending", "Portfolio\nValue At\nRetirement",
      "Initial\nWithdrawal\n(% Portfolio)", "Ending\nPortfolio\nValue", "Probability\nOf\nSuccess", "Percent\nExpenses\nFunded"};
   /**
    * Widths are parallel to COLUMN_NAMES, one per name, including the Scenario column even when it
    * is left out.
    */
   private static final int[] COLUMN_WIDTHS = {35, 90, 55, 55, 55, 90, 90, 80, 90, 110, 90, 70, 75};

   private DefaultTableModel model;
   private TableSorter sorter;
   private JTable table;
   private boolean includeNameColumn;
   private ArrayList<RetirementSim> runs = new ArrayList<RetirementSim>();

   public HistoryTable(boolean _includeNameColumn)
   {
      includeNameColumn = _includeNameColumn;

      setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      model = new DefaultTableModel()
                        {
                           public boolean isCellEditable(int rowIndex, int mColIndex)
                           {
                              return false;
                           }
                        };

      for (int i = 0; i < COLUMN_NAMES.length; i++)
         if (i != NAME_COLUMN || includeNameColumn)
            model.addColumn(COLUMN_NAMES[i]);

      // The table doesn't exist yet, so the sorter gets a placeholder header and is pointed at the
      // table's own header right after.
      sorter = new TableSorter(model, new JTableHeader(), CustomizationMgr.SIM_HEADER_COLOR);
      table = new JTable(sorter);
      sorter.setTableHeader(table.getTableHeader());

      table.setShowHorizontalLines(false);
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(false);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      table.setSelectionForeground(java.awt.Color.black);
      table.setSelectionBackground(java.awt.Color.white);
      table.getTableHeader().setReorderingAllowed(false);
      table.setFont(ScaleDPI.font(new Font("Lucida Sans Oblique", Font.PLAIN, 11)));
      // The row height follows the DPI-scaled font so enlarged text isn't clipped.
      table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight());
      table.getTableHeader().addMouseListener(new TableHideShowColumnHandler(table));

      // col counts only the columns actually added, so without the Scenario column model column 1
      // is "Current Age" and still gets its own width, 55.
      for (int i = 0, col = 0; i < COLUMN_NAMES.length; i++)
         if (i != NAME_COLUMN || includeNameColumn)
            table.getColumnModel().getColumn(col++).setPreferredWidth(COLUMN_WIDTHS[i]);

      JScrollPane sp = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      sp.getViewport().setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      sp.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
      add(sp);
   }

   public JTable getTable()
   {
      return table;
   }

   public synchronized void addRow(RetirementSim rs, InputForm inf, AdditionalInputForm aiform)
   {
      RetirementSim run;
      try
      {
         // The clone keeps this row's figures fixed when the program runs the same simulation
         // object again; a run that can't be cloned is not added at all.
         run = (RetirementSim)rs.clone();
      }
      catch (CloneNotSupportedException e)
      {
         return;
      }

      // Money shows whole units; pf shows at least one decimal, e.g. 95.2%, while pf0 keeps the
      // default percent format.
      NumberFormat cf = NumberFormat.getCurrencyInstance();
      cf.setMinimumFractionDigits(0);
      cf.setMaximumFractionDigits(0);
      NumberFormat pf = NumberFormat.getPercentInstance();
      pf.setMinimumFractionDigits(1);
      NumberFormat pf0 = NumberFormat.getPercentInstance();

      // The investment return shown is the one in force in the retirement start year.
      RetirementSim.YearlyInputs retirementInputs = run.yearlyInputs[run.retirementStartYear];
      ArrayList<String> row = new ArrayList<String>();
      row.add("" + run.runCounter);
      if (includeNameColumn)
         row.add("  " + run.name);
      row.add("  " + run.currentAge);
      // The plan's first year is year 1, so with current age 40 and retirementStartYear 26 the
      // retirement age is 40 + 26 - 1 = 65.
      row.add("  " + (run.currentAge + run.retirementStartYear - 1));
      // Likewise 50 plan years from age 40 end at age 89.
      row.add("  " + (run.currentAge + run.yearsInPlan - 1));
      row.add("  " + cf.format(run.getStartingPortfolioValue()));
      row.add("  " + pf.format(retirementInputs.ReturnAvg) + " (" + pf.format(retirementInputs.ReturnStdev) + ")");
      row.add("  " + cf.format(run.baseAnnualWithdrawal));
      row.add("  " + cf.format(run.getPortfolioValueAtRetirement()));
      row.add("  " + cf.format(run.getInitialWithdrawalAmount()) + " (" + pf.format(run.getInitialWithdrawalPercent()) + ")");
      row.add("  " + cf.format(run.getTotalPortfolioValue(run.yearsInPlan)));
      row.add("  " + pf.format(run.probabilityOfSuccess));
      row.add("  " + pf0.format(run.lowestMedianPPMaintained) + " - " + pf0.format(run.highestMedianPPMaintained));

      runs.add(run);
      model.addRow(row.toArray());

      // The new run's model index is runs.size() - 1, mapped to its sorted position so the
      // selection and scrolling land on its row.
      int viewIndex = sorter.viewIndex(runs.size() - 1);
      table.getSelectionModel().setSelectionInterval(viewIndex, viewIndex);
      table.scrollRectToVisible(new Rectangle(table.getCellRect(viewIndex, 0, true)));
   }

   /** The run of the selected row, or null when no row is selected. */
   public RetirementSim getSim()
   {
      // runs is in model order, so the selected view row is mapped back before indexing; a
      // negative model row means nothing is selected.
      int modelRow = sorter.modelIndex(table.getSelectedRow());
      return (modelRow < 0) ? null : runs.get(modelRow);
   }

   public synchronized void clear()
   {
      // Rows and runs are emptied together to keep their indexes matched.
      model.setRowCount(0);
      runs.clear();
   }
}

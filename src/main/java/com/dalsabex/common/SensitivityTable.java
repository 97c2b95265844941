/*
 * Shows one row per sensitivity-analysis run in a read-only sortable table and offers detail,
 * copy, export and print actions from a right-click menu. addRow turns a finished RetirementSim
 * and its input forms into formatted summary strings and appends them, numbering runs from 1;
 * clear empties the table and restarts the numbering. Because rows are only appended or all
 * cleared, a run's model row index matches its position in the owning frame's run data. The sorter
 * converts between that index and the row the user sees, and getSim uses this to fetch the
 * selected run's simulation.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.TableExporter;
import com.dalsabex.utilities.TableHideShowColumnHandler;
import com.dalsabex.utilities.TableSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class SensitivityTable extends JPanel
{

   private SensitivityAnalysisFrame sensitivityAnalysis;
   private DefaultTableModel model;
   /**
    * Sorts only the view, so a row's model index keeps equalling its run index.
    */
   private TableSorter sorter;
   private JTable table;
    
   JPopupMenu popupMenu;
   
   /**
    * Label for the next appended row; it is 1-based while model rows are 0-based, so run label n
    * sits at model row n-1.
    */
   private int runNumber = 1;
   
   
   public SensitivityTable(SensitivityAnalysisFrame _sensitivityAnalysis)
   {
      sensitivityAnalysis = _sensitivityAnalysis;

      this.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      
      //setup tables
      model = new DefaultTableModel()
                        {
                           // Every cell is read-only, so the table only displays data.
                           public boolean isCellEditable(int rowIndex, int mColIndex)
                            {
                              return false;
                           }                      
                        };                        
                        
      // Column order here must match the value order in addRow; embedded line breaks split the
      // headings across lines.
      model.addColumn(" \nRun\n ");
      model.addColumn("Parameter 1");
      model.addColumn("Parameter 2");
      model.addColumn("Investment\nReturn\n(Std Dev)");
      model.addColumn("Starting\nPortfolio\nValue");
      model.addColumn("Portfolio\nValue At\nRetirement");
      model.addColumn("Initial\nWithdrawal\n(% Portfolio)");
      model.addColumn("Ending\nPortfolio\nValue");
      model.addColumn("Median Ending\nWithdrawal\nAmount");
      model.addColumn("Probability\nOf\nSuccess");
      model.addColumn("Average\nShortfall\nPercent");
      model.addColumn("Percent\nExpenses\nFunded");                  
                        
      // The model is still empty here, so this only resets the run counter.
      clear();
   
      final JTableHeader header = new JTableHeader();
      sorter = new TableSorter(model, header);
      table = new JTable(sorter);
      // The sorter needs a header before the table exists, so it starts with a detached one and is
      // then attached to the table's own header, the one the user clicks.
      sorter.setTableHeader(table.getTableHeader());

      table.setShowVerticalLines(true);
      table.setShowHorizontalLines(false);
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(false);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR); 
      table.setSelectionForeground(java.awt.Color.black);
      table.setSelectionBackground(java.awt.Color.white);
      table.getTableHeader().setReorderingAllowed(false);
      
      table.setFont( ScaleDPI.font( new Font("Lucida Sans Oblique", Font.PLAIN, 11)) );
      // Row height follows the scaled font's line height so enlarged text is not clipped.
      table.setRowHeight( table.getFontMetrics(table.getFont()).getHeight() );
      
      JScrollPane sp = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      sp.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      sp.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
      sp.getViewport().setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      sp.getViewport().setOpaque(true);
      sp.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));  
                     
           
      add(sp, BorderLayout.CENTER);
 
      // Widths are unscaled pixels; columns not listed keep the default width.
      table.getColumnModel().getColumn(0).setPreferredWidth(23);  // run number 
      table.getColumnModel().getColumn(1).setPreferredWidth(95);  // param 1
      table.getColumnModel().getColumn(2).setPreferredWidth(95);  // param 2
      
      table.getColumnModel().getColumn(3).setPreferredWidth(83);  // return avg  (std dev)
      table.getColumnModel().getColumn(6).setPreferredWidth(90);  // withdrawal / percent
                                      
      table.getTableHeader().addMouseListener(new TableHideShowColumnHandler(table));
      table.addMouseListener(new TablePopupHandler(table));
                        
   }
        
  
   
  
   
   public synchronized void clear()
   {
      int rowcount = model.getRowCount();

      // Removing row 0 once per original row empties the model whatever its size. clear and addRow
      // are both synchronized on this panel, so a clear cannot interleave with an append and its
      // counter update.
      for (int i=1; i<=rowcount; i++)
         model.removeRow(0);            
      
      runNumber = 1;      
   }
   
   
   public void setParam1Name(String name)
   {
      table.getColumnModel().getColumn(1).setHeaderValue("Parameter 1\n" + name );
   }
   
   
   public void setParam2Name(String name)
   {
      table.getColumnModel().getColumn(2).setHeaderValue("Parameter 2\n" + name );
   }
   
   public synchronized void addRow(RetirementSim rs, InputForm inf, AdditionalInputForm aiform,
                                   String param1Str, String param2Str)
   {  
      String scenarioName = rs.name;            
      // Ending balance sums the three median account balances at index yearsInPlan, so
      // yearlyOutputs must have yearsInPlan+1 entries.
      double avgTotalBalance     = rs.yearlyOutputs[rs.yearsInPlan].medianTaxableBalance + rs.yearlyOutputs[rs.yearsInPlan].medianTaxDeferredBalance
                                   + rs.yearlyOutputs[rs.yearsInPlan].medianTaxFreeBalance;
      double startingTotalBalance = inf.parseDouble(inf.taxableInvestment) + inf.parseDouble(inf.taxFreeInvestment) + inf.parseDouble(inf.taxDeferredInvestment);                                                               
      double retirementStartBalance = rs.yearlyOutputs[rs.retirementStartYear].medianTaxableBalance + 
                                      rs.yearlyOutputs[rs.retirementStartYear].medianTaxFreeBalance + rs.yearlyOutputs[rs.retirementStartYear].medianTaxDeferredBalance;                                                                     

      double initialWithdrawalAmount  = rs.yearlyOutputs[rs.retirementStartYear].medianWithdrawal;
      double initialWithdrawalPercent = 0.0;
      // The percent stays 0 when the balance at retirement is 0; otherwise, e.g., 40,000 withdrawn
      // from 1,000,000 gives 0.04, shown as 4.0%.
      if (retirementStartBalance != 0.0) {
         initialWithdrawalPercent = initialWithdrawalAmount / retirementStartBalance;
      }      
      double averageEndingWithdrawal = rs.yearlyOutputs[rs.yearsInPlan].medianWithdrawal; 
      double returnAvg   = rs.yearlyInputs[rs.retirementStartYear].ReturnAvg;
      double returnStdev = rs.yearlyInputs[rs.retirementStartYear].ReturnStdev;             
      
      NumberFormat cf = NumberFormat.getCurrencyInstance();
      // Currency is rounded to whole units with no cents.
      cf.setMinimumFractionDigits(0);
      cf.setMaximumFractionDigits(0);
      NumberFormat pf = NumberFormat.getPercentInstance();   
      NumberFormat pf2 = NumberFormat.getPercentInstance();
      pf.setMinimumFractionDigits(0);
      // The funded range is formatted while pf still shows whole percents, e.g. 0.85 and 1.0 give
      // "85% - 100%". pf then switches to one decimal for the return, withdrawal and success
      // columns, while pf2 keeps whole percents for shortfall.
      String   PPMaintained = pf.format(rs.lowestMedianPPMaintained) + " - " + pf.format(rs.highestMedianPPMaintained);
      pf.setMinimumFractionDigits(1);
      pf2.setMinimumFractionDigits(0);
      
      // The post-increment labels this row with the current run number before advancing it.
      model.addRow(new Object[]{
         "" + runNumber++, 
         "   " + param1Str,                
         "   " + param2Str,
         "  " + pf.format(returnAvg) + " (" + pf.format(returnStdev) + ")",      
         "  " + cf.format(startingTotalBalance),
         "  " + cf.format(retirementStartBalance),
         "  " + cf.format(initialWithdrawalAmount) + " (" + pf.format(initialWithdrawalPercent) + ")",
         "  " + cf.format(avgTotalBalance),
         "  " + cf.format(averageEndingWithdrawal), 
         "  " + pf.format(rs.probabilityOfSuccess),
         "  " + pf2.format(rs.averageShortfallPercent),
         "  " + PPMaintained
         }
      );
            
      // Selects and scrolls to the last row in view order, which is the new row while the table is
      // unsorted.
      table.getSelectionModel().setSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);
      table.scrollRectToVisible(new Rectangle( table.getCellRect(table.getRowCount()-1, 0, true) )); // scroll down      
      
   }
   
   
   public void selectRowFromRunIndex(int runIndex)
   {
      // Indices past the last row are ignored; the run index is a model index and is converted to
      // its current view position.
      if (runIndex >= table.getRowCount()) return;
      int viewIndex = sorter.viewIndex(runIndex);
      table.getSelectionModel().setSelectionInterval(viewIndex, viewIndex);
      table.scrollRectToVisible(new Rectangle( table.getCellRect(viewIndex, 0, true) )); // scroll down
   }
   
      
   public int getRunIndexForSelectedTableRow()
   {
      int index;
 
      // A selected view row is converted back to its model index, which is the run index; -1 means
      // nothing is selected.
      if (table.getSelectedRow() != -1)
         index = sorter.modelIndex( table.getSelectedRow() );
      else
         return -1;      

      return index;      
   }   
   
   
   public RetirementSim getSim() {
      int idx = getRunIndexForSelectedTableRow();
      if (idx == -1) return null;
      // Fetches the selected run's simulation from the owning frame's run data.
      return sensitivityAnalysis.getRunData().getSimFromRunData( idx );
   }
   
   public JTable getTable()
   {
      return table;
   }
   
   
   /**
    * Standalone window with the detailed results of one run; it becomes visible as soon as it is
    * constructed.
    */
   class DetailedResultsPopup extends JFrame
   {
      DetailedResultsPopup(RetirementSim sim) {
         URL url = DetailedResultsPopup.class.getClassLoader().getResource("frp.png");
         if (url != null)
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
         setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
         setTitle(CustomizationMgr.programTitle + " - Detailed Results View");
         
         JPanel boxPanel = new JPanel();
         boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
         boxPanel.setBorder(BorderFactory.createCompoundBorder(
                                    BorderFactory.createEmptyBorder(0,0,0,0),
                                    BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
         
         DetailedResultsPanel resultsPanel = new DetailedResultsPanel();      
         resultsPanel.setTitleAndSim(false, sim);
         
         boxPanel.add(resultsPanel);
         
         JPanel fillerPanel = new JPanel();
         fillerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
         fillerPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);         
         // Width stays unbounded because dimension passes Integer.MAX_VALUE through, while the
         // 10-pixel height is scaled, keeping the filler a thin strip.
         fillerPanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 10));
         boxPanel.add(fillerPanel);         
         
         this.getContentPane().add(boxPanel);
         // For example, 950 x 620 becomes 1425 x 930 at scale 1.5.
         this.setPreferredSize(ScaleDPI.dimension(950, 620));
         pack();
         setLocationRelativeTo(null);
         setVisible(true);
      } 
      
      @Override
      protected void processWindowEvent(WindowEvent e)
      {
         if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Each popup disposes itself on close because its default close operation does
            // nothing.
            dispose();
         }
      }
   }
   
   
   /**
    * Builds the menu once and dispatches items by their text, so a label changed in the
    * constructor must also change in actionPerformed.
    */
   class TablePopupHandler extends MouseAdapter implements ActionListener
   {
      JTable table;
      JPopupMenu popupMenu;
      
      private TablePopupHandler(JTable _table)
      {
         table = _table;
         popupMenu = new JPopupMenu();
         popupMenu.add(createPopupMenuItem("Show Details..."));
         // In an applet the clipboard and export entries are left out.
         if (!CustomizationMgr.isApplet) {
            popupMenu.add(createPopupMenuItem("Copy Table To Clipboard"));
            popupMenu.add(createPopupMenuItem("Export Table Data..."));
         }         
        
         // table printing is only offered on Java 1.5 and later
         if (System.getProperty("java.version").compareTo("1.5") >= 0)
            popupMenu.add(createPopupMenuItem("Print Table..."));
      }
      
      private JMenuItem createPopupMenuItem(String text)
      {
         JMenuItem menuItem = new JMenuItem(text);
         menuItem.setFont(ScaleDPI.font(menuItem.getFont(), 12, Font.PLAIN));

         menuItem.addActionListener(this);
         return menuItem;
      }
      
      public void mouseReleased(MouseEvent e)
      {
         // The menu opens at the pointer on right-button release without changing the selection,
         // so Show Details acts on the row already selected.
         if (SwingUtilities.isRightMouseButton(e)) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
         }
      }
      
      public void actionPerformed(ActionEvent e)
      {
         String op = e.getActionCommand();
         if( op.equals("Export Table Data..."))
         {
            new TableExporter(table);
         } 
         else if (op.equals("Copy Table To Clipboard"))
         {
            new TableExporter(table,true);
         }
         else if (op.equals("Show Details..."))
         {
            // Nothing opens when no row is selected.
            if (table.getSelectedRow() >= 0) {
               new DetailedResultsPopup( getSim() );
            }
         }
         else if (op.equals("Print Table..."))
         {
            MessageFormat header = new MessageFormat( CustomizationMgr.programTitle + " Sensitivity Analysis Table" );
            try {
               // Prints scaled to page width with the program title as page header and no footer;
               // a printer failure is shown in a dialog.
               table.print(JTable.PrintMode.FIT_WIDTH, header, null);
            } catch (PrinterException ex) {
               JOptionPane.showMessageDialog(null, "Cannot print " + ex.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      }
   }
   
   
}

package com.dalsabex.common;

import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Detailed view of one simulation: a title, the graph of the yearly results and a table
 * with a row per plan year, either the yearly results table or the extended one.  The
 * selected table row and the year selected in the graph are kept in step.
 */
public class DetailedResultsPanel extends JPanel implements ListSelectionListener
{
   private static final String YEARLY_TABLE = "yearly";
   private static final String EXTENDED_TABLE = "extended";

   private JLabel title;
   private ResultsGraph graph;
   private DetailedResultsTable yearlyTable;
   private DetailedResultsTable extendedTable;
   private DetailedResultsTable shownTable;
   private JPanel tablePanel;

   public DetailedResultsPanel()
   {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      setOpaque(true);

      JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      titlePanel.setOpaque(false);
      // BoxLayout stretches children up to their maximum size. Capping the title at 30 and the
      // graph at 300 leaves the extra height to the tables.
      titlePanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 30));
      title = new JLabel();
      title.setFont(ScaleDPI.font(title.getFont(), 15f, Font.PLAIN));
      titlePanel.add(title);
      add(titlePanel);

      graph = new ResultsGraph();
      graph.showYearlyResults = true;
      graph.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
      graph.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 300));
      graph.getBarGraphPanel().addMouseListener(new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            // Both a click and a drag on the bar graph move the table selection.
            selectRowOfGraphYear();
         }
      });
      graph.getBarGraphPanel().addMouseMotionListener(new MouseAdapter()
      {
         @Override
         public void mouseDragged(MouseEvent e)
         {
            selectRowOfGraphYear();
         }
      });
      add(graph);

      yearlyTable = new DetailedResultsTable();
      extendedTable = new DetailedResultsTable(true);
      // Both tables report here, but valueChanged reads only the table that is shown.
      yearlyTable.getTable().getSelectionModel().addListSelectionListener(this);
      extendedTable.getTable().getSelectionModel().addListSelectionListener(this);
      tablePanel = new JPanel(new CardLayout());
      tablePanel.add(yearlyTable, YEARLY_TABLE);
      tablePanel.add(extendedTable, EXTENDED_TABLE);
      add(tablePanel);

      // Starts in the cleared state, with the yearly table shown.
      setTitleAndSim(false, null);
   }

   /**
    * Shows a simulation.
    *
    * @param showExtendedData true shows the extended yearly results table, false the yearly results table
    * @param sim simulation to show, or null
    */
   public void setTitleAndSim(boolean showExtendedData, RetirementSim sim)
   {
      // Set before populate() and setSelectedRow(), because the selection event reads shownTable.
      shownTable = showExtendedData ? extendedTable : yearlyTable;
      ((CardLayout)tablePanel.getLayout()).show(tablePanel, showExtendedData ? EXTENDED_TABLE : YEARLY_TABLE);

      graph.setSim(sim);
      // The year is reset before the sim is checked, so a null or invalid sim leaves no year
      // selected.
      graph.setDisplayYear(0);
      if (sim == null || !sim.outputValid)
      {
         clear();
         return;
      }

      // An empty name adds nothing. Otherwise it gives e.g. "Yearly results of run 3 - Base".
      String name = sim.name.equals("") ? "" : " - " + sim.name;
      title.setText((showExtendedData ? "Extended yearly results" : "Yearly results") + " of run " + sim.runCounter + name);
      yearlyTable.populate(sim);
      extendedTable.populate(sim);
      // Plan years start at 1 and rows at 0. Retirement start year 21 selects row 20.
      shownTable.setSelectedRow(sim.retirementStartYear - 1);
      repaint();
   }

   public void setPaintEnabled(boolean enabled)
   {
      graph.setPaintEnabled(enabled);
   }

   public void clear()
   {
      title.setText("Run the simulation to see its results year by year");
      yearlyTable.clear();
      extendedTable.clear();
      graph.clear();
   }

   // the graph's year follows the selected table row
   public void valueChanged(ListSelectionEvent e)
   {
      // Clearing a table leaves no selected row (-1). That must not move the graph.
      if (shownTable.getTable().getSelectedRow() < 0)
         return;
      graph.setDisplayYear(shownTable.getSelectedPlanYear());
      graph.repaint();
   }

   // the table's row follows the year clicked in the graph
   private void selectRowOfGraphYear()
   {
      int year = graph.getSelectedYear();
      // A graph year of 0, or one past the last row, leaves the selection unchanged.
      if (year > 0 && year <= shownTable.getTable().getRowCount())
         shownTable.setSelectedRow(year - 1);
   }
}

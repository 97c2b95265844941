/*
 * GUI tests of the Detailed View tab, run against a plan built from the input form. Before each
 * test, a MainGUIPanel goes into a visible frame with an $800,000 taxable investment.
 * RetirementSim is then set up from both input forms and run, passed to the panel with setSim, and
 * the detailed results tab is selected. The table that is showing there becomes the subject of
 * each test. The tests check row count, the selection link between table and ResultsGraph, the
 * split of width between the graph's columns, numeric sorting from the header, and that a hidden
 * column is left out of clipboard copy and CSV export. Every window is closed after each test.
 */
package com.dalsabex.common;

import static com.dalsabex.Gui.choose;
import static com.dalsabex.Gui.click;
import static com.dalsabex.Gui.clickHeader;
import static com.dalsabex.Gui.closeAllWindows;
import static com.dalsabex.Gui.find;
import static com.dalsabex.Gui.later;
import static com.dalsabex.Gui.onEdt;
import static com.dalsabex.Gui.popup;
import static com.dalsabex.Gui.run;
import static com.dalsabex.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsabex.utilities.TableExporter;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Detailed View tab of a panel the way the program joins it, showing a run of the input form's plan. */
class DetailedViewTest
{
   /**
    * Rebuilt before every test, so a test may change selection, sorting or hidden columns freely.
    */
   MainGUIPanel gui;
   RetirementSim sim;
   JTable table;

   @BeforeEach
   void runPlan()
   {
      gui = onEdt(() -> {
         MainGUIPanel panel = new MainGUIPanel();
         panel.getInputForm().taxableInvestment.setText("$800,000");
         JFrame frame = new JFrame();
         frame.add(panel);
         frame.pack();
         frame.setVisible(true);
         return panel;
      });
      sim = onEdt(() -> {
         RetirementSim s = new RetirementSim();
         gui.getInputForm().SetupSimulationInputs(s);
         gui.getAdditionalInputForm().setupAdditionalSimInputs(s);
         s.run();
         gui.setSim(s, gui.getInputForm().convertFormDataToXML(), gui.getAdditionalInputForm().convertFormDataToXML());
         gui.getTabbedPane().setSelectedComponent(gui.detailedResultsPanel);
         return s;
      });
      // The isShowing filter passes over tables that are not on screen, so the one found is the
      // table of the selected tab.
      table = onEdt(() -> find(gui.detailedResultsPanel, JTable.class, JTable::isShowing));
   }

   @AfterEach
   void close()
   {
      closeAllWindows();
   }

   @Test
   void tableShowsARowPerPlanYearAndFollowsTheGraph()
   {
      assertEquals(sim.yearsInPlan, onEdt(table::getRowCount));
      // the retirement year is selected at first, in the table and the graph alike
      assertEquals(sim.retirementStartYear - 1, onEdt(table::getSelectedRow));
      assertEquals(sim.retirementStartYear, onEdt(() -> find(gui.detailedResultsPanel, ResultsGraph.class, g -> true).getSelectedYear()));
      ResultsGraph graph = onEdt(() -> find(gui.detailedResultsPanel, ResultsGraph.class, g -> true));
      run(() -> table.setRowSelectionInterval(4, 4));
      assertEquals(5, onEdt(graph::getSelectedYear));

      // a click in the graph selects the clicked year's row
      run(() -> {
         JPanel bars = graph.getBarGraphPanel();
         bars.paintImmediately(0, 0, bars.getWidth(), bars.getHeight());
         // The press lands three quarters of the way across the bars, so the year clicked should
         // be later than year 5. The check below can then tell that the click moved the selection.
         bars.dispatchEvent(new MouseEvent(bars, MouseEvent.MOUSE_PRESSED, 0, 0, bars.getWidth() * 3 / 4, bars.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
      });
      int year = onEdt(graph::getSelectedYear);
      assertTrue(year > 5, "year " + year);
      assertEquals(year - 1, onEdt(table::getSelectedRow));

      // Clearing the simulation must also empty the table model.
      run(() -> gui.clearSimulationData());
      assertEquals(0, onEdt(table::getRowCount));
   }

   @Test
   void graphColumnsShareTheWidthByTheirScales()
   {
      ResultsGraph graph = onEdt(() -> find(gui.detailedResultsPanel, ResultsGraph.class, g -> true));
      int barGraph = onEdt(() -> graph.getBarGraphPanel().getWidth());
      // Component 1 of the graph is the panel beside the bar graph, and its width is the divisor
      // for the scale ratio.
      int rightPanel = onEdt(() -> graph.getComponent(1).getWidth());
      assertTrue(rightPanel > 0);
      assertEquals(2.0, (double)barGraph / rightPanel, 0.02);   // column scales 1.0 and 0.5
   }

   @Test
   void headerClicksSortByTheNumbersInTheCells()
   {
      int column = 3;   // "Median Portfolio Value": " $1,234,567"
      clickHeader(table, column);
      List<Double> ascending = columnNumbers(column);
      for (int i = 1; i < ascending.size(); i++)
         assertTrue(ascending.get(i - 1) <= ascending.get(i), "ascending at row " + i);

      // A second click on the same header reverses the order, so the same column is read again and
      // checked as descending.
      clickHeader(table, column);
      List<Double> descending = columnNumbers(column);
      for (int i = 1; i < descending.size(); i++)
         assertTrue(descending.get(i - 1) >= descending.get(i), "descending at row " + i);

      // "-" cells (years before retirement) are kept together, apart from the numbers
      clickHeader(table, 9);
      List<String> withdrawals = onEdt(() -> {
         ArrayList<String> cells = new ArrayList<>();
         for (int row = 0; row < table.getRowCount(); row++)
            cells.add(table.getModel().getValueAt(row, 9).toString().trim());
         return cells;
      });
      // Each year before retirement has a "-" withdrawal. With retirement in year 11, for
      // instance, that is 10 dashes, and the sort must put them all at the end, after every
      // number.
      int dashes = sim.retirementStartYear - 1;
      assertEquals(List.of("-"), withdrawals.subList(withdrawals.size() - dashes, withdrawals.size()).stream().distinct().toList());
      assertFalse(withdrawals.subList(0, withdrawals.size() - dashes).contains("-"));
   }

   @Test
   void hiddenColumnIsLeftOutOfCopyAndExport(@TempDir Path dir) throws Exception
   {
      JTableHeader header = onEdt(table::getTableHeader);
      assertEquals(12, onEdt(table::getColumnCount));   // "Inflation" starts hidden
      hideColumnThroughHeaderMenu(header, 1);           // "Avg. Return (Std Dev)"

      run(() -> new TableExporter(table, true));
      String copied = onEdt(() -> (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
      String[] lines = copied.split("\n");
      assertEquals(sim.yearsInPlan + 1, lines.length);
      assertTrue(lines[0].startsWith("Year\tMedian Portfolio Value\tBottom 10% Value"), lines[0]);
      // With "Inflation" hidden from the start and column 1 hidden here, 11 tab-separated cells
      // remain in each row. The copy has a header line plus one line per plan year.
      assertEquals(11, lines[1].split("\t").length);

      File file = dir.resolve("results").toFile();
      // Started with later rather than run, so that the file chooser the exporter opens can be
      // answered by choose below. The export then appears as results.csv, with ".csv" added to the
      // chosen name.
      later(() -> new TableExporter(table));
      choose(file);
      List<String> csv = waitFor(() -> Files.exists(dir.resolve("results.csv")) ? readLines(dir.resolve("results.csv")) : null);
      assertEquals(sim.yearsInPlan + 1, csv.size());
      String firstRow = csv.get(1);
      assertTrue(firstRow.startsWith("\"" + table.getValueAt(0, 0).toString().trim() + "\",\""), firstRow);
      // Money values such as "$1,234" contain commas, so the export must quote them for the CSV to
      // keep its column count.
      assertTrue(firstRow.contains("\"" + table.getValueAt(0, 1).toString().trim() + "\""), "money cells with commas are quoted: " + firstRow);
   }

   private void hideColumnThroughHeaderMenu(JTableHeader header, int modelColumn)
   {
      // The model index is turned into a view index because hidden columns shift the view
      // positions. The 5-pixel offset puts the popup point inside the header cell, not on its
      // edge.
      Point p = onEdt(() -> header.getHeaderRect(table.convertColumnIndexToView(modelColumn)).getLocation());
      p.translate(5, 5);
      click(popup(header, p), "Hide Column");
   }

   private List<Double> columnNumbers(int modelColumn)
   {
      return onEdt(() -> {
         ArrayList<Double> numbers = new ArrayList<>();
         for (int row = 0; row < table.getRowCount(); row++)
            numbers.add(Double.valueOf(table.getModel().getValueAt(row, modelColumn).toString().replaceAll("[^\\d.]", "")));
         return numbers;
      });
   }

   private static List<String> readLines(Path p)
   {
      // A read failure returns null, the same value as a file that does not exist yet.
      try { return Files.readAllLines(p); } catch (Exception e) { return null; }
   }
}

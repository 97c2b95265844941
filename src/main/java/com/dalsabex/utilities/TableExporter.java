/*
 * Writes what a JTable shows as plain text, header row first and then a line per row, each ending
 * in a newline. The constructor does all the work: with copyToClipboard it puts tab-separated text
 * on the system clipboard, otherwise it asks for a file and writes comma-separated text with every
 * field quoted. Columns and rows are read through the JTable, not its model, so hidden columns are
 * left out and rows follow the current sort order.
 */
package com.dalsabex.utilities;

import com.dalsabex.common.CustomizationMgr;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Exports the columns and rows of a table as they are shown (visible columns, sorted
 * order): "Export Table Data..." writes them to a CSV file the user chooses, "Copy Table
 * To Clipboard" puts them on the system clipboard, tab-separated.
 */
public class TableExporter
{
   public TableExporter(JTable table)
   {
      this(table, false);
   }

   public TableExporter(JTable table, boolean copyToClipboard)
   {
      if (copyToClipboard)
      {
         // The same StringSelection serves as the clipboard contents and as its owner.
         StringSelection text = new StringSelection(tableText(table, "\t", false));
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
         return;
      }

      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Export Table Data");
      chooser.setFileFilter(new FileNameExtensionFilter("CSV file (*.csv)", "csv"));
      if (chooser.showSaveDialog(table) != JFileChooser.APPROVE_OPTION)
         return;
      File file = chooser.getSelectedFile();
      // The check ignores case, so "Results.CSV" is kept as typed while "results" becomes
      // "results.csv".
      if (!file.getName().toLowerCase().endsWith(".csv"))
         file = new File(file.getPath() + ".csv");
      try
      {
         Files.write(file.toPath(), tableText(table, ",", true).getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
         JOptionPane.showMessageDialog(null, "Unable to export the table to\n" + file + "\n" + e.getMessage(),
                                       CustomizationMgr.programTitle, JOptionPane.ERROR_MESSAGE);
      }
   }

   private static String tableText(JTable table, String separator, boolean quote)
   {
      StringBuilder sb = new StringBuilder();
      for (int col = 0; col < table.getColumnCount(); col++)
      {
         Object header = table.getColumnModel().getColumn(col).getHeaderValue();
         // Multi-line headers become a single line, e.g. "Ending\nPortfolio\nValue" gives "Ending
         // Portfolio Value".
         String text = (header == null) ? "" : header.toString().trim().replaceAll("\\s*\n\\s*", " ");
         sb.append(col > 0 ? separator : "").append(quote ? quoted(text) : text);
      }
      for (int row = 0; row < table.getRowCount(); row++)
      {
         sb.append("\n");
         for (int col = 0; col < table.getColumnCount(); col++)
         {
            // getValueAt takes view indexes, which keeps the export in the order shown.
            Object value = table.getValueAt(row, col);
            String text = (value == null) ? "" : value.toString().trim();
            sb.append(col > 0 ? separator : "").append(quote ? quoted(text) : text);
         }
      }
      return sb.append("\n").toString();
   }

   private static String quoted(String text)
   {
      // Each field is wrapped in quotes and inner quotes are doubled, so a value such as "$1,000"
      // stays one CSV field and ab"c is written as "ab""c".
      return "\"" + text.replace("\"", "\"\"") + "\"";
   }
}

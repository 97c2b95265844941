/*
 * Wraps another TableModel and shows its rows through an index mapping that sort builds, without
 * changing the wrapped model. Header clicks choose the sort column and direction, re-sort, fire a
 * change and restore the selected row. The header renderer reads the same sortColumn and ascending
 * fields to draw an arrow. Every cell access turns the view row into a model row through
 * modelIndex, while column indexes pass through unchanged. Changes in the wrapped model reach
 * tableChanged, which re-sorts or clears the sort.
 */
package com.dalsabex.utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A TableModel that shows the rows of another model sorted by a column.  A click on a
 * column header sorts by that column, ascending, and a second click descending.  Cells
 * that hold a number (" $1,234", " 12.5% ( 3.4%)", " 2031 (Age: 45)") sort by that number;
 * the others ("-", "Various") are kept together after the numbers.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
   /**
    * An optional minus, one optional non-digit such as a currency sign, then digits with commas
    * and an optional fraction; parseNumber takes the first match, so " 12.5% ( 3.4%)" yields 12.5.
    */
   private static final Pattern NUMBER = Pattern.compile("-?\\D?\\d[\\d,]*(\\.\\d+)?");

   private TableModel model;
   private JTableHeader tableHeader;
   private MultiLineHeaderRenderer headerRenderer;
   private int sortColumn = -1;
   private boolean ascending = true;
   private Integer[] viewToModel;   // null while unsorted
   /**
    * Inverse of viewToModel: viewToModel [2, 0, 1] gives modelToView [1, 2, 0].
    */
   private int[] modelToView;

   private MouseAdapter headerClickHandler = new MouseAdapter()
   {
      @Override
      public void mouseClicked(MouseEvent e)
      {
         if (!SwingUtilities.isLeftMouseButton(e) || tableHeader.getTable() == null)
            return;
         int viewColumn = tableHeader.columnAtPoint(e.getPoint());
         if (viewColumn < 0)
            return;
         JTable table = tableHeader.getTable();
         int column = table.convertColumnIndexToModel(viewColumn);
         // Kept as a model row because its view position moves with the sort; -1 when nothing is
         // selected.
         int selectedRow = modelIndex(table.getSelectedRow());
         // A new column starts ascending and a repeat click flips the direction: clicking column 0
         // twice from unsorted gives true, then false, and a later click on column 2 gives true
         // again.
         ascending = (column != sortColumn) || !ascending;
         sortColumn = column;
         sort();
         // A data-changed event makes the JTable clear its selection, which the next step
         // restores.
         fireTableDataChanged();
         if (selectedRow != -1)   // the selected row stays selected at its sorted place
            table.setRowSelectionInterval(viewIndex(selectedRow), viewIndex(selectedRow));
         tableHeader.repaint();
      }
   };

   public TableSorter(TableModel model, JTableHeader header)
   {
      this(model, header, UIManager.getColor("TableHeader.background"));
   }

   public TableSorter(TableModel model, JTableHeader header, Color headerColor)
   {
      this.model = model;
      model.addTableModelListener(this);
      headerRenderer = new MultiLineHeaderRenderer(headerColor)
      {
         @Override
         public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                        boolean hasFocus, int row, int column)
         {
            String text = (value == null) ? "" : value.toString();
            // The renderer gets a view column, so it is converted before being compared with the
            // model-indexed sortColumn; only that header gets an up or down arrow.
            if (sortColumn != -1 && table != null && table.convertColumnIndexToModel(column) == sortColumn)
               text += ascending ? " \u25B2" : " \u25BC";
            return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
         }
      };
      setTableHeader(header);
   }

   public void setTableHeader(JTableHeader header)
   {
      // The old header is detached so that its clicks no longer re-sort this model; header must
      // not be null.
      if (tableHeader != null)
         tableHeader.removeMouseListener(headerClickHandler);
      tableHeader = header;
      tableHeader.addMouseListener(headerClickHandler);
      tableHeader.setDefaultRenderer(headerRenderer);
   }

   /** The table row that shows the given row of the wrapped model (-1 stays -1). */
   public int viewIndex(int modelRow)
   {
      if (viewToModel == null || modelRow < 0)
         return modelRow;
      return modelToView[modelRow];
   }

   /** The row of the wrapped model that the given table row shows (-1 stays -1). */
   public int modelIndex(int viewRow)
   {
      if (viewToModel == null || viewRow < 0)
         return viewRow;
      return viewToModel[viewRow];
   }

   private void sort()
   {
      if (sortColumn == -1)
         return;
      // Integer objects are used because Arrays.sort accepts a Comparator only for object arrays;
      // that sort is stable, so equal cells keep their model order in both directions.
      viewToModel = new Integer[model.getRowCount()];
      for (int i = 0; i < viewToModel.length; i++)
         viewToModel[i] = i;
      Comparator<Integer> byCell = (a, b) -> compareCells(model.getValueAt(a, sortColumn), model.getValueAt(b, sortColumn));
      // Reversing the whole comparator also flips the numbers-before-text rule, so a descending
      // sort puts cells such as "-" before the numbers.
      Arrays.sort(viewToModel, ascending ? byCell : byCell.reversed());
      modelToView = new int[viewToModel.length];
      for (int i = 0; i < viewToModel.length; i++)
         modelToView[viewToModel[i]] = i;
   }

   private static int compareCells(Object a, Object b)
   {
      String textA = (a == null) ? "" : a.toString().trim();
      String textB = (b == null) ? "" : b.toString().trim();
      Double numberA = parseNumber(textA);
      Double numberB = parseNumber(textB);
      if (numberA != null && numberB != null)
         return Double.compare(numberA, numberB);
      // When only one cell holds a number, that cell sorts first, e.g. "$5" before "Various"; null
      // cells become "" and compare as text.
      if (numberA != null || numberB != null)
         return (numberA != null) ? -1 : 1;
      return textA.compareTo(textB);
   }

   private static Double parseNumber(String text)
   {
      Matcher m = NUMBER.matcher(text);
      if (!m.find())
         return null;
      // Only digits, dots and minus signs are kept, so "$1,234" becomes "1234" and "-$5" becomes
      // "-5".
      return Double.valueOf(m.group().replaceAll("[^\\d.-]", ""));
   }

   public void tableChanged(TableModelEvent e)
   {
      // A header-row event marks a structure change, so the sort is dropped and listeners rebuild
      // their columns.
      if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
      {
         viewToModel = null;
         sortColumn = -1;
         fireTableStructureChanged();
      }
      else if (viewToModel == null)
      {
         // Unsorted rows map one to one, so the event is passed on with the same bounds and this
         // model as its source.
         fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
      }
      else
      {
         // While sorted, the whole mapping is rebuilt with the current column and direction, which
         // also covers inserted and deleted rows, and one full data change is fired.
         sort();
         fireTableDataChanged();
      }
   }

   public int getRowCount()
   {
      return model.getRowCount();
   }

   public int getColumnCount()
   {
      return model.getColumnCount();
   }

   @Override
   public String getColumnName(int column)
   {
      return model.getColumnName(column);
   }

   @Override
   public Class<?> getColumnClass(int column)
   {
      return model.getColumnClass(column);
   }

   @Override
   public boolean isCellEditable(int row, int column)
   {
      // Rows go through the mapping; JTable has already turned the column into a model index.
      return model.isCellEditable(modelIndex(row), column);
   }

   public Object getValueAt(int row, int column)
   {
      return model.getValueAt(modelIndex(row), column);
   }

   @Override
   public void setValueAt(Object value, int row, int column)
   {
      model.setValueAt(value, modelIndex(row), column);
   }
}

/*
 * Lets the user hide table columns from a header popup menu and bring them all back. The
 * constructor copies the column model's columns, in their order at that moment, into allColumns.
 * Hiding removes a column from the live model while the copy keeps it, so showAllColumns can put
 * every copied column back in that order. A popup trigger stores the clicked column's model index,
 * and actionPerformed reads it when the popup's items fire.
 */
package com.dalsabex.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Mouse listener for a table header: its popup menu hides the clicked column or shows
 * all columns again, in their first order.  Columns are known by their model index.
 */
public class TableHideShowColumnHandler extends MouseAdapter implements ActionListener
{
   private static final String HIDE_TEXT = "Hide Column";
   private static final String SHOW_ALL_TEXT = "Show All Columns";

   private JTable table;
   private ArrayList<TableColumn> allColumns;
   private JPopupMenu popupMenu = new JPopupMenu();
   private JMenuItem hideItem = new JMenuItem(HIDE_TEXT);
   /**
    * Model index of the column under the last popup trigger, or -1 when the pointer was outside
    * every column.
    */
   private int clickedColumn = -1;

   public TableHideShowColumnHandler(JTable table)
   {
      this.table = table;
      allColumns = Collections.list(table.getColumnModel().getColumns());
      JMenuItem showAllItem = new JMenuItem(SHOW_ALL_TEXT);
      hideItem.addActionListener(this);
      showAllItem.addActionListener(this);
      popupMenu.add(hideItem);
      popupMenu.add(showAllItem);
   }

   public void hideColumn(int modelIndex)
   {
      TableColumn column = findColumn(modelIndex);
      if (column != null && !isColumnHidden(modelIndex))
         table.getColumnModel().removeColumn(column);
   }

   public void showAllColumns()
   {
      TableColumnModel columnModel = table.getColumnModel();
      // Removing every column first and then adding them all back restores the first order, even
      // for columns the user dragged, and keeps a shown column from being added twice.
      for (TableColumn column : allColumns)
         columnModel.removeColumn(column);
      for (TableColumn column : allColumns)
         columnModel.addColumn(column);
   }

   public boolean isColumnHidden(int modelIndex)
   {
      // Any model index that no shown column carries counts as hidden, so an index the table never
      // had also returns true.
      for (TableColumn column : Collections.list(table.getColumnModel().getColumns()))
         if (column.getModelIndex() == modelIndex)
            return false;
      return true;
   }

   private TableColumn findColumn(int modelIndex)
   {
      for (TableColumn column : allColumns)
         if (column.getModelIndex() == modelIndex)
            return column;
      return null;
   }

   @Override
   public void mousePressed(MouseEvent e)
   {
      showPopup(e);
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      showPopup(e);
   }

   private void showPopup(MouseEvent e)
   {
      // Both press and release call this because platforms differ on which of the two is the popup
      // trigger.
      if (!e.isPopupTrigger())
         return;
      int viewColumn = table.getTableHeader().columnAtPoint(e.getPoint());
      clickedColumn = (viewColumn < 0) ? -1 : table.convertColumnIndexToModel(viewColumn);
      // The hide item is disabled when no column is under the pointer or only one column is left,
      // so the menu can't hide the last column.
      hideItem.setEnabled(clickedColumn != -1 && table.getColumnCount() > 1);
      popupMenu.show(e.getComponent(), e.getX(), e.getY());
   }

   public void actionPerformed(ActionEvent e)
   {
      // A JMenuItem's action command defaults to its text, so any command other than HIDE_TEXT
      // shows all columns.
      if (e.getActionCommand().equals(HIDE_TEXT))
         hideColumn(clickedColumn);
      else
         showAllColumns();
   }
}

package com.dalsabex.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;

/**
 * A grid of rows x cols cells, filled row by row, with gaps between the cells and
 * margins around them.  Rows share the height equally; columns share the width by
 * their relative scale (1.0 unless setColumnScale() changes it).  In its cell a
 * component is stretched (FILL) or keeps its preferred size at the top (TOP).
 */
public class SGLayout implements LayoutManager
{
   public static final int FILL = 0;
   public static final int TOP = 1;

   private int rows;
   private int cols;
   private int hAlign;
   private int vAlign;
   private int hgap;
   private int vgap;
   private int topMargin, leftMargin, bottomMargin, rightMargin;
   private double[] columnScale;

   public SGLayout(int rows, int cols, int hAlign, int vAlign, int hgap, int vgap)
   {
      this.rows = rows;
      this.cols = cols;
      this.hAlign = hAlign;
      this.vAlign = vAlign;
      this.hgap = hgap;
      this.vgap = vgap;
      columnScale = new double[cols];
      Arrays.fill(columnScale, 1.0);
   }

   public void setColumnScale(int col, double scale)
   {
      // col must be below the column count given to the constructor.
      columnScale[col] = scale;
   }

   public void setMargins(int top, int left, int bottom, int right)
   {
      topMargin = top;
      leftMargin = left;
      bottomMargin = bottom;
      rightMargin = right;
   }

   /**
    * Nothing is registered: a component's cell is its position among the parent's children.
    */
   public void addLayoutComponent(String name, Component comp) {}

   public void removeLayoutComponent(Component comp) {}

   public Dimension preferredLayoutSize(Container parent)
   {
      return layoutSize(parent, true);
   }

   public Dimension minimumLayoutSize(Container parent)
   {
      return layoutSize(parent, false);
   }

   // the grid is as wide as the column that needs most room for its share asks, and its rows as high as the highest cell
   private Dimension layoutSize(Container parent, boolean preferred)
   {
      double totalScale = totalColumnScale();
      double gridWidth = 0;
      int rowHeight = 0;
      Component[] comps = parent.getComponents();
      // Components beyond rows x cols are neither measured nor placed.
      for (int i = 0; i < comps.length && i < rows * cols; i++)
      {
         Dimension d = preferred ? comps[i].getPreferredSize() : comps[i].getMinimumSize();
         // The width the whole grid needs for this cell. A 100-pixel component in a column of
         // scale 1, out of a total of 4, needs a 400-pixel grid.
         gridWidth = Math.max(gridWidth, d.width * totalScale / columnScale[i % cols]);
         rowHeight = Math.max(rowHeight, d.height);
      }
      Insets insets = parent.getInsets();
      // Every row is as high as the highest cell.
      return new Dimension(insets.left + insets.right + leftMargin + rightMargin + (int)Math.ceil(gridWidth) + (cols - 1) * hgap,
                           insets.top + insets.bottom + topMargin + bottomMargin + rows * rowHeight + (rows - 1) * vgap);
   }

   public void layoutContainer(Container parent)
   {
      Insets insets = parent.getInsets();
      int x0 = insets.left + leftMargin;
      int y = insets.top + topMargin;
      int gridWidth = parent.getWidth() - x0 - insets.right - rightMargin - (cols - 1) * hgap;
      // Integer division: 100 pixels over 3 rows gives 33 each and leaves 1 pixel unused at the
      // bottom.
      int rowHeight = (parent.getHeight() - y - insets.bottom - bottomMargin - (rows - 1) * vgap) / rows;
      double totalScale = totalColumnScale();

      Component[] comps = parent.getComponents();
      int x = x0;
      for (int i = 0; i < comps.length && i < rows * cols; i++)
      {
         int col = i % cols;
         // Every cols components start a new row at the left margin.
         if (col == 0 && i > 0)
         {
            x = x0;
            y += rowHeight + vgap;
         }
         // Truncated, so the columns can fall short of the grid width by up to a pixel each.
         int cellWidth = (int)(gridWidth * columnScale[col] / totalScale);
         Dimension pref = comps[i].getPreferredSize();
         // Any value other than FILL keeps the preferred size, capped to the cell, at the cell's
         // top left.
         int width = (hAlign == FILL) ? cellWidth : Math.min(pref.width, cellWidth);
         int height = (vAlign == FILL) ? rowHeight : Math.min(pref.height, rowHeight);
         comps[i].setBounds(x, y, width, height);
         x += cellWidth + hgap;
      }
   }

   private double totalColumnScale()
   {
      double total = 0;
      for (double scale : columnScale)
         total += scale;
      return total;
   }
}

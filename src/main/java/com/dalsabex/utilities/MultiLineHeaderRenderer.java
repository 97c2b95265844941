/*
 * Renders a table header cell whose text holds "\n" breaks as stacked, centred lines. A single
 * renderer instance serves every header cell: getTableCellRendererComponent splits the cell's
 * value into the lines field and takes the header's font and colours, then getPreferredSize and
 * paintComponent measure and draw those lines. The size and painting therefore always reflect the
 * cell prepared last.
 */
package com.dalsabex.utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Table header renderer for header text with "\n" line breaks: one line each, centred,
 * on the given background colour.
 */
public class MultiLineHeaderRenderer extends JComponent implements TableCellRenderer
{
   private String[] lines = new String[0];

   public MultiLineHeaderRenderer(Color background)
   {
      setBackground(background);
      setOpaque(true);
      setFont(UIManager.getFont("TableHeader.font"));
      setForeground(UIManager.getColor("TableHeader.foreground"));
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
   }

   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                  boolean hasFocus, int row, int column)
   {
      JTableHeader header = (table == null) ? null : table.getTableHeader();
      if (header != null)
      {
         setFont(header.getFont());
         setForeground(header.getForeground());
      }
      // The limit of -1 keeps trailing empty strings, so "A\n" gives two lines and the header is
      // sized for both; null becomes one empty line.
      lines = ((value == null) ? "" : value.toString()).split("\n", -1);
      return this;
   }

   @Override
   public Dimension getPreferredSize()
   {
      FontMetrics fm = getFontMetrics(getFont());
      Insets insets = getInsets();
      int width = 0;
      for (String line : lines)
         width = Math.max(width, fm.stringWidth(line.trim()));
      // The width is that of the widest trimmed line plus the insets and 4 pixels of padding; the
      // height allows one font height per line.
      return new Dimension(width + insets.left + insets.right + 4, lines.length * fm.getHeight() + insets.top + insets.bottom);
   }

   @Override
   protected void paintComponent(Graphics g)
   {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(getForeground());
      g.setFont(getFont());
      FontMetrics fm = g.getFontMetrics();
      Insets insets = getInsets();
      // Spare height is split above and below the text block: 60 pixels with no insets and 3 lines
      // of 15 leave 15, so the first baseline sits at ascent + 7.
      int y = insets.top + fm.getAscent() + (getHeight() - insets.top - insets.bottom - lines.length * fm.getHeight()) / 2;
      for (String line : lines)
      {
         String text = line.trim();
         g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, y);
         y += fm.getHeight();
      }
   }
}

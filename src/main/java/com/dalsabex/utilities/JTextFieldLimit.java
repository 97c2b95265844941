package com.dalsabex.utilities;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field Document that keeps its text within a number of characters: what is
 * typed, pasted or set beyond the limit is cut off.
 */
public class JTextFieldLimit extends PlainDocument
{
   private int limit;

   public JTextFieldLimit(int limit)
   {
      this.limit = limit;
   }

   @Override
   public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
   {
      if (str == null)
         return;
      // The room left is measured from the current length. Limit 5 with "abc" present turns a
      // paste of "defg" into "de". With no room, the insert is dropped.
      int room = limit - getLength();
      if (room > 0)
         super.insertString(offset, str.length() > room ? str.substring(0, room) : str, attr);
   }
}

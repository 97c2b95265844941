/*
 * Helpers for tests that drive the Swing program. onEdt runs work on the event dispatch thread and
 * hands results and failures back to the caller, and the other helpers build on it. find walks a
 * component tree, window and waitFor poll until something appears, and click, menu, popup, answer
 * and choose act on what they find. Actions that may open a modal dialog go through later, so the
 * test thread stays free to answer that dialog with answer or choose.
 */
package com.dalsabex;

import com.dalsabex.application.FRPMain;
import com.dalsabex.common.LicenseMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/** Drives the program's Swing windows from a test, on the event thread. */
public final class Gui
{
   private Gui() {}

   public static <T> T onEdt(Callable<T> task)
   {
      // invokeAndWait may not be called from the event thread itself, so a call made there runs
      // the task directly.
      if (SwingUtilities.isEventDispatchThread())
      {
         try { return task.call(); } catch (Exception e) { throw new RuntimeException(e); }
      }
      AtomicReference<T> result = new AtomicReference<>();
      AtomicReference<Exception> failure = new AtomicReference<>();
      try
      {
         SwingUtilities.invokeAndWait(() -> {
            // The task's exception, checked or not, is carried out of the event thread and
            // rethrown below, wrapped in a RuntimeException.
            try { result.set(task.call()); } catch (Exception e) { failure.set(e); }
         });
      }
      catch (Exception e)
      {
         // Covers an interrupted wait and a failure escaping the runnable.
         throw new RuntimeException(e);
      }
      if (failure.get() != null)
         throw new RuntimeException(failure.get());
      return result.get();
   }

   public static void run(Runnable task)
   {
      onEdt(() -> { task.run(); return null; });
   }

   /** Starts an action that may open a modal dialog, without waiting for it. */
   public static void later(Runnable task)
   {
      SwingUtilities.invokeLater(task);
   }

   public static <T> T waitFor(Supplier<T> condition)
   {
      // Polls for up to 60 seconds, testing the condition on the event thread every 50 ms.
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end)
      {
         T value = onEdt(condition::get);
         // Any non-null value other than Boolean.FALSE ends the wait and is returned, so a
         // condition can yield true or the object it was looking for.
         if (value != null && !Boolean.FALSE.equals(value))
            return value;
         try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
      }
      throw new AssertionError("timed out waiting");
   }

   /** The first component of the type under root (root included) that matches. */
   public static <T> T find(Component root, Class<T> type, Predicate<T> match)
   {
      // Depth-first, with each parent tested before its children; a predicate that records
      // components and returns false makes the walk visit every component of the type.
      if (type.isInstance(root) && match.test(type.cast(root)))
         return type.cast(root);
      // A JMenu keeps its items in its popup menu, not among its own children, so
      // getMenuComponents is used to reach them.
      Component[] children = (root instanceof JMenu) ? ((JMenu)root).getMenuComponents()
                           : (root instanceof Container) ? ((Container)root).getComponents() : new Component[0];
      for (Component child : children)
      {
         T found = find(child, type, match);
         if (found != null)
            return found;
      }
      return null;
   }

   public static <T extends Window> T window(Class<T> type, Predicate<T> match)
   {
      return waitFor(() -> {
         for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isVisible() && match.test(type.cast(w)))
               return type.cast(w);
         return null;
      });
   }

   public static void click(Component root, String text)
   {
      AbstractButton button = onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
      if (button == null)
         throw new AssertionError("no button " + text);
      // doClick runs on the event thread and the test waits for it, so a click that opens a modal
      // dialog would block here; menu and later don't wait.
      run(button::doClick);
   }

   /** Chooses a menu item of the frame's menu bar, without waiting for what it opens. */
   public static void menu(JMenuBar bar, String text)
   {
      JMenuItem item = onEdt(() -> find(bar, JMenuItem.class, i -> text.equals(i.getText())));
      if (item == null)
         throw new AssertionError("no menu item " + text);
      later(item::doClick);
   }

   /** Left-clicks the header of the table's column (a model index). */
   public static void clickHeader(JTable table, int modelColumn)
   {
      run(() -> {
         JTableHeader header = table.getTableHeader();
         // The header rectangle is looked up by view column, and the point 5 pixels inside its
         // top-left corner lies within that header.
         Point p = header.getHeaderRect(table.convertColumnIndexToView(modelColumn)).getLocation();
         p.translate(5, 5);
         // A single left click with no modifiers, sent straight to the header's mouse listeners.
         header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
      });
   }

   /** Right-clicks the component at the point and returns the popup menu that shows. */
   public static JPopupMenu popup(Component target, Point p)
   {
      run(() -> {
         // A right-button press marked as the popup trigger, then an unmarked release.
         for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
            target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                                                p.x, p.y, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
      });
      // The popup may show up in any window, so every window is searched for a showing JPopupMenu.
      return waitFor(() -> {
         for (Window w : Window.getWindows())
         {
            JPopupMenu menu = find(w, JPopupMenu.class, JPopupMenu::isShowing);
            if (menu != null)
               return menu;
         }
         return null;
      });
   }

   /** Waits for a message dialog, returns its message and closes it with the given button. */
   public static String answer(String button)
   {
      JDialog dialog = window(JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null);
      // The message is read before the button closes the dialog.
      String message = onEdt(() -> String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage()));
      click(dialog, button);
      return message;
   }

   /** Waits for a file chooser and approves the file. */
   public static void choose(File file)
   {
      JDialog dialog = window(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
      run(() -> {
         JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
         chooser.setSelectedFile(file);
         // approveSelection closes the chooser with the chosen file, as its approve button would.
         chooser.approveSelection();
      });
   }

   /** Starts the desktop program the way main() does and leaves the evaluation licence window with Done. */
   public static FRPMain startProgram(String filename)
   {
      FRPMain main = onEdt(() -> new FRPMain(filename));
      // The licence window is closed with Done, then the test waits until the main frame is
      // visible.
      click(window(LicenseMgr.class, w -> true), "Done");
      waitFor(main::isVisible);
      return main;
   }

   public static void closeAllWindows()
   {
      // Disposes every window, hidden ones included, so the next test starts with none left over.
      run(() -> { for (Window w : Window.getWindows()) w.dispose(); });
   }
}

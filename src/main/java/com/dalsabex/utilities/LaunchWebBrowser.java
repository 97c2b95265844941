package com.dalsabex.utilities;

import com.dalsabex.applet.FRPWeb;
import com.dalsabex.common.CustomizationMgr;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Opens a web link: in the applet through the applet context of the hosting browser,
 * in the application with the desktop's browser (java.awt.Desktop, else xdg-open).
 * A failure is reported to the user, never thrown to the caller.
 */
public class LaunchWebBrowser
{
   public static void go(String url)
   {
      try
      {
         // In the applet the link opens in a new browser window.
         if (CustomizationMgr.isApplet)
            FRPWeb.getStaticAppletContext().showDocument(new URL(url), "_blank");
         else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            Desktop.getDesktop().browse(new URI(url));
         else
            new ProcessBuilder("xdg-open", url).start();
      }
      catch (Exception e)
      {
         // Every failure ends here, including a malformed URL or URI.
         JOptionPane.showMessageDialog(null, "Unable to open a web browser for\n" + url + "\n\n" + e,
                                       CustomizationMgr.programTitle, JOptionPane.ERROR_MESSAGE);
      }
   }
}

/*
 * Runs the applet inside a JFrame, with a dynamic proxy acting as both its AppletStub and its
 * AppletContext. The test checks that the display scale comes from the document base, that a run
 * adds a history row and enables Print, and that Clear Results empties the history. It also checks
 * that an activated help link reaches the host's showDocument.
 */
package com.dalsabex.applet;

import static com.dalsabex.Gui.click;
import static com.dalsabex.Gui.closeAllWindows;
import static com.dalsabex.Gui.find;
import static com.dalsabex.Gui.onEdt;
import static com.dalsabex.Gui.run;
import static com.dalsabex.Gui.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsabex.common.AboutFrame;
import com.dalsabex.common.MainGUIPanel;
import com.dalsabex.common.ScaleDPI;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The applet in a host that gives it a document base and records the documents it asks to show. */
@SuppressWarnings("removal")
class FRPWebTest
{
   /**
    * Arguments of each showDocument call the proxy receives, in order.
    */
   List<String> shownDocuments = new ArrayList<>();

   @AfterEach
   void close()
   {
      closeAllWindows();
   }

   FRPWeb startApplet(String documentBase) throws Exception
   {
      URL base = new URL(documentBase);
      // One handler serves both interfaces: both bases are the given URL, the context is the proxy
      // itself, and any other method returns null.
      Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class},
         (proxy, method, args) -> switch (method.getName()) {
            case "getDocumentBase", "getCodeBase" -> base;
            case "getAppletContext" -> proxy;
            // The boolean from add is returned and ignored, since showDocument returns nothing.
            case "showDocument" -> shownDocuments.add(args[0].toString());
            case "isActive" -> true;
            default -> null;
         });
      return onEdt(() -> {
         FRPWeb applet = new FRPWeb();
         // The stub is set before init so that the document base is available while init runs.
         applet.setStub((AppletStub)host);
         applet.setSize(900, 680);
         JFrame frame = new JFrame();
         frame.add(applet);
         applet.init();
         frame.pack();
         frame.setVisible(true);
         applet.start();
         return applet;
      });
   }

   @Test
   void appletRunsClearsAndOpensHelpLinksThroughItsBrowser() throws Exception
   {
      FRPWeb applet = startApplet("file:///frp.html?d=1.5");
      // 1.5 is the d parameter of the document base's query.
      assertEquals(1.5f, ScaleDPI.getDisplayScale());
      MainGUIPanel gui = onEdt(() -> find(applet, MainGUIPanel.class, p -> true));

      click(applet, "Run Simulation");
      assertTrue(onEdt(gui::getSim).outputValid);
      assertEquals(1, (int)onEdt(() -> gui.historyTable.getTable().getRowCount()));
      assertTrue(onEdt(() -> find(applet, JButton.class, b -> b.getText().trim().equals("Print")).isEnabled()));

      click(applet, "Clear Results");
      assertEquals(0, (int)onEdt(() -> gui.historyTable.getTable().getRowCount()));

      // The button text must match exactly, spaces included.
      click(applet, "   Help  ");
      AboutFrame about = window(AboutFrame.class, w -> true);
      URL help = new URL("https://www.vendor-site.example/wp/documentation/");
      // The link event is handed straight to the about window's listener.
      run(() -> about.hyperlinkUpdate(new HyperlinkEvent(about, HyperlinkEvent.EventType.ACTIVATED, help)));
      assertEquals(List.of(help.toString()), shownDocuments);
   }
}

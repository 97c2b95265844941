// Example applet host: no browser runs applets on Java 17, so this does the host's part for
// com.dalsabex.applet.FRPWeb and no more.  It shows the applet in a frame, hands it a document
// base (the first argument, so ?l=, ?n= and ?d= parameters reach the applet) and prints the
// URL of every document the applet asks its browser to show.
//
//   java -cp target/frp.jar examples/FRPWebHost.java ["file:///frp.html?d=1.0"]

import com.dalsabex.applet.FRPWeb;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The applet API is deprecated for removal, so every use of it would otherwise warn.
 */
@SuppressWarnings("removal")
public class FRPWebHost implements AppletStub, AppletContext {
    private final URL documentBase;
    private final FRPWeb applet = new FRPWeb();

    FRPWebHost(URL documentBase) {
        this.documentBase = documentBase;
    }

    public static void main(String[] args) throws Exception {
        // The query part of this URL is what the applet reads as its ?l=, ?n= and ?d= parameters.
        // A malformed argument throws here, before any window opens.
        URL documentBase = new URL(args.length > 0 ? args[0] : "file:///frp.html");
        // Swing components are built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new FRPWebHost(documentBase).start());
    }

    void start() {
        JFrame frame = new JFrame("Flexible Retirement Planner (applet)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The stub is set before init(), so the applet can already ask for its document base
        // there.
        applet.setStub(this);
        applet.setSize(900, 680);
        frame.getContentPane().add(applet);
        // Same order as a browser: init, then show, then start.
        applet.init();
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        applet.start();
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return documentBase; }
    /**
     * There are no <param> tags, so the applet gets its inputs only from the document base.
     */
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return java.awt.Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { System.out.println("showDocument: " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " (" + target + ")"); }
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

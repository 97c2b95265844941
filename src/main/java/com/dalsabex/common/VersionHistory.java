/*
 * Shows a window with the program title, version and build date, a centred "Version History"
 * heading, and the classpath page versionhistory.html in a scroll pane. The constructor builds
 * everything and leaves the frame hidden, so the caller must make it visible. programVersion and
 * buildDate are read only during construction, so changing them later does not update an existing
 * window.
 */
package com.dalsabex.common;

import com.dalsabex.applet.FRPWeb;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class VersionHistory extends JFrame {

    /**
     * These public static fields are not final. Their values are copied into the title label when
     * a VersionHistory is constructed.
     */
    public static String programVersion = "04.04.03-Beta";
    public static String buildDate = "<unknown>";

    public VersionHistory() {
        
          // Heading HTML whose point size is run through ScaleDPI.coord; the empty bold span
          // inside it adds no visible text.
          String versionHistoryHeaderStr =  "<p style=\"text-align: center;\" align=\"center\">" + "<b>" + 
                        "<span style=\"font-size: " + ScaleDPI.coord(14) + "pt;\">" + "<span style=\"font-weight: bold;\">" + 
                            "</span>" + "Version History" +
                        "</span>" + "</b>" + 
                      "</p>";

        URL imgURL = VersionHistory.class.getClassLoader().getResource("frp.png");
        if (imgURL != null) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(imgURL));
        }
        
        String titleEnding = " - Version History";
        getContentPane().setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        setTitle(CustomizationMgr.programTitle + titleEnding);
        
        // A fixed preferred size makes pack() use 900x700 scaled units rather than the size of the
        // HTML content; the scroll pane handles the overflow.
        setPreferredSize(ScaleDPI.dimension(900, 700));
          
        setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

        JPanel helpPanel = new JPanel();

        BoxLayout boxLayout = new BoxLayout(helpPanel, BoxLayout.Y_AXIS);
        helpPanel.setLayout(boxLayout);
        helpPanel.setBackground(Color.white);
        helpPanel.setOpaque(true);
        addTextPanel(CustomizationMgr.programTitle + " Version " + programVersion + " (Built on " + buildDate + ")", helpPanel, 5, 0, FlowLayout.CENTER, 16, true);
    
        JEditorPane htmlPane = new JEditorPane("text/html", versionHistoryHeaderStr);
        htmlPane.setEditable(false);
        // HONOR_DISPLAY_PROPERTIES makes the editor pane render unstyled text in the font set on
        // the component, here the scaled Label.font.
        htmlPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        htmlPane.setFont(ScaleDPI.font(UIManager.getFont("Label.font"), 14, Font.PLAIN));
        htmlPane.setBackground(Color.white);
        try {
            // Pauses the constructing thread for 20 ms; an interruption is only printed and
            // construction continues.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        helpPanel.add(htmlPane);
    
        loadHtmlPanel("versionhistory.html", helpPanel, true, 0);
    
        add(helpPanel);
        pack();
        setLocationRelativeTo(null);
        setVisible(false);
    }

    /**
     * Adds a one-line label in a flow panel with the given alignment. Vertical spacers are added
     * only for positive spacing values and are scaled. With useBold, the derived font keeps the
     * scaled size and changes only the style.
     */
    private void addTextPanel(String txt, Container c, int spacingBefore, int spacingAfter, int alignment, float fontSize, boolean useBold) {
        JLabel lab;
        JPanel panel;

        panel = new JPanel(new FlowLayout(alignment, 1, 1));
        lab = new JLabel(txt);
        Font font = lab.getFont();
        font = ScaleDPI.font(font, fontSize, Font.PLAIN);
        
        if (useBold) {
            font = font.deriveFont(Font.BOLD);
        }
        lab.setFont(font);
        panel.add(lab);
        panel.setOpaque(false);
    
        if (spacingBefore > 0) {
            c.add(Box.createRigidArea(ScaleDPI.dimension(1, spacingBefore)));
        }
        c.add(panel);
        if (spacingAfter > 0) {
            c.add(Box.createRigidArea(ScaleDPI.dimension(1, spacingAfter)));
        }
    }
    
    private void loadHtmlPanel(String resourceStr, JPanel panel, boolean includeScrollPane, int spacingAfter) {
        URL url;

        // When running as an applet, the resource is looked up through FRPWeb's class loader
        // instead of this class's.
        if (CustomizationMgr.isApplet) {
            url = FRPWeb.class.getClassLoader().getResource(resourceStr);
        } else {
            url = VersionHistory.class.getClassLoader().getResource(resourceStr);            
        }
        // A missing resource returns at once, with no page, no error message and no trailing
        // spacing.
        if (url == null) {
            return;
        }

        try {
            JEditorPane htmlPane = new JEditorPane();
            htmlPane.setEditable(false);
            htmlPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            htmlPane.setFont(ScaleDPI.font(UIManager.getFont("Label.font"), 13, Font.PLAIN));
            htmlPane.setPage(url);
            htmlPane.setBackground(Color.white);
            if (includeScrollPane) {
                htmlPane.setBorder(BorderFactory.createEmptyBorder());
                JScrollPane scrollPane = new JScrollPane(htmlPane);
                scrollPane.setBorder(BorderFactory.createEmptyBorder());
                panel.add(scrollPane);
            } else {
                panel.add(htmlPane);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException ioe) {
            System.err.println("Error displaying " + url);
        }
        if (spacingAfter != 0) {
            panel.add(Box.createVerticalStrut(ScaleDPI.coord(spacingAfter)));
        }
    }
}

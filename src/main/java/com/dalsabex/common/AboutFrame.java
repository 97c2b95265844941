package com.dalsabex.common;

import com.dalsabex.utilities.LaunchWebBrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutFrame extends JFrame implements ActionListener, HyperlinkListener {
	
	private JButton closeButton;
	private JButton versionInfoButton;
	private JTextArea	disclaimerText;
	private JLabel  copyrightLabel;
	private JLabel programTitle;
	/**
	 * Frame shown by the Release Notes button; when null, that button does nothing.
	 */
	VersionHistory versionHistoryFrame;
	
    public AboutFrame(VersionHistory versionHistoryFrame) {
    	
    	this.versionHistoryFrame = versionHistoryFrame;
    	
    	// The icon is looked up as a classpath resource, and when it is absent the frame keeps the
    	// default icon.
    	URL imgURL = PrintHandler.class.getClassLoader().getResource("frp.png");
    	if (imgURL != null) setIconImage(Toolkit.getDefaultToolkit().getImage(imgURL));	
		
    	// Hiding instead of disposing keeps the built frame so it can be shown again without
    	// rebuilding.
    	this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    	this.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
    	this.setTitle(CustomizationMgr.programTitle + " - About");

        JPanel topPanel = new JPanel();
		topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		topPanel.setOpaque(true);
		topPanel.setLayout(new GridBagLayout());	
		GridBagConstraints gbc = new GridBagConstraints();
		// Each component takes the next row by post-incrementing iRow, so rows stay contiguous
		// whichever optional rows are skipped; outside applet mode the disclaimer lands on row 3
		// and Close on row 5, while with every optional row present they land on rows 6 and 8.
		int iRow = 1;
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		// These insets stay in effect for every later component until the disclaimer row replaces
		// them.
		gbc.insets = new Insets(ScaleDPI.coord(10), ScaleDPI.coord(25), 0, ScaleDPI.coord(25));
	
		programTitle = new JLabel(CustomizationMgr.getProgramTitleWithLicenseType());
		programTitle.setFont(ScaleDPI.font(programTitle.getFont(), (float)14.0, Font.BOLD));
	    gbc.gridy = iRow++;
	    topPanel.add(programTitle, gbc);
		
		JLabel versionInfo = new JLabel("Version " + VersionHistory.programVersion + " - Build Date: " + VersionHistory.buildDate , JLabel.LEFT);
		versionInfo.setFont(ScaleDPI.font(versionInfo.getFont(), (float)14.0, Font.BOLD));
	    gbc.gridy = iRow++;
	    topPanel.add(versionInfo, gbc);

	    if (CustomizationMgr.isApplet) {
		    String endDateStr = LicenseMgr.getLicenseEndDate();
		    // An empty end date means no license row is added.
		    if (!endDateStr.equals("")) {
				int daysLeft = LicenseMgr.getProfessionalKeyDaysLeft();
				JLabel licenseInfo = 
				new JLabel(
					"Commercial license is valid until " + endDateStr +
						" (Key: " + LicenseMgr.getLicenseKey() + ")" , JLabel.LEFT);
				licenseInfo.setFont(ScaleDPI.font(licenseInfo.getFont(), (float)14.0, Font.BOLD));
				// The red warning depends on the day count from getProfessionalKeyDaysLeft, not on
				// endDateStr; 14 or fewer days turns the text red.
				if (daysLeft < 15) licenseInfo.setForeground(Color.RED);
			    gbc.gridy = iRow++;
			    topPanel.add(licenseInfo, gbc);
		    }
		    
		    if (CustomizationMgr.includeVersionHistoryInHelp) {
			    versionInfoButton = new JButton("Release Notes");
			    versionInfoButton.setFont(ScaleDPI.font(versionInfoButton.getFont(), (float)12.0, Font.PLAIN));
				versionInfoButton.addActionListener(this);
			    gbc.gridy = iRow++;
			    topPanel.add(versionInfoButton, gbc);
		    }
		    
		    gbc.gridy = iRow++;
		    gbc.fill = GridBagConstraints.BOTH;
		    topPanel.add(createHelpUrlPanel(), gbc);
	    }

	    disclaimerText = new JTextArea(
		    CustomizationMgr.getUsageDisclaimer() + "\n\n\n" + 
		    CustomizationMgr.getSoftwareDisclaimer());
	    disclaimerText.setEditable(false);
	    
	    // A throwaway label supplies the scaled 12-point plain font, so the disclaimer text
	    // matches the other labels.
	    JLabel label = new JLabel(" ");
	    label.setFont(ScaleDPI.font(label.getFont(), (float)12.0, Font.PLAIN));
	    disclaimerText.setFont(label.getFont());
	    disclaimerText.setLineWrap(true);
	    disclaimerText.setWrapStyleWord(true);
	    disclaimerText.setMargin(new Insets(0,0,0,0));
	    // Non-opaque so the panel background shows through the text area.
	    disclaimerText.setOpaque(false);
	    
	    // Outside applet mode the width is held to 590 scaled units; in applet mode the preferred
	    // width is 800.
	    if (!CustomizationMgr.isApplet) { 
	    	disclaimerText.setMaximumSize(ScaleDPI.dimension(590,1000));
	    	disclaimerText.setPreferredSize(ScaleDPI.dimension(590,400));
	    } else {	
	    	disclaimerText.setPreferredSize(ScaleDPI.dimension(800,400));
	    }
	    
	    
	    gbc.gridy = iRow++;
	    gbc.insets = new Insets(ScaleDPI.coord(25), ScaleDPI.coord(25), 0, ScaleDPI.coord(25));
	    topPanel.add(disclaimerText, gbc);
	
	    copyrightLabel = new JLabel(CustomizationMgr.getCopyrightTxt(), JLabel.CENTER);
	    copyrightLabel.setFont(ScaleDPI.font(copyrightLabel.getFont(), (float)12.0, Font.PLAIN));
	    gbc.gridy = iRow++;
	    topPanel.add(copyrightLabel, gbc);
		   
		closeButton = new JButton("Close");
		closeButton.setFont(ScaleDPI.font(closeButton.getFont(), (float)12.0, Font.PLAIN));
		closeButton.addActionListener(this);
	    gbc.gridy = iRow++;
	    gbc.insets = new Insets(ScaleDPI.coord(20), 0, ScaleDPI.coord(20), 0);
	    gbc.fill = GridBagConstraints.NONE;
	    topPanel.add(closeButton, gbc);

		getContentPane().add(topPanel);

		// pack sizes the frame from the preferred sizes, so it must run after every component is
		// added.
		pack();
		
	    setLocationRelativeTo(null);
	    
	    this.setVisible(false);
    }
    
    /**
     * Builds HTML with an intro paragraph, a one-row table holding a link cell for each
     * help-flagged URL item between scaled spacer cells, and a paragraph with a mailto link to the
     * support address.
     */
    private Component createHelpUrlPanel() {
		String textString = "<p style=\"padding-top:0px; padding-bottom:0px; padding-left:0px; padding-right:10px\">"; 
		textString +=
			"Click on the links below for addional information about this software:"; 
		textString +=
			"</p>"; 
    	textString += ("<table><tr>");
    	// Only items with helpFlag set produce cells, and they all share one row, so each extra
    	// item widens the panel.
    	for (int i = 0; i < CustomizationMgr.urlItemList.size(); i++) {
    		CustomizationMgr.UrlItem urlItem = CustomizationMgr.urlItemList.get(i);
    		if (urlItem.helpFlag) {
	    		textString += 
	    			"<td width=\"" + ScaleDPI.coord(80) + "\"></td><td><a href=" +
	    			urlItem.url + ">" + urlItem.textLabel + "</a></td>" +
	    			"<td width=\"" + ScaleDPI.coord(15) + "\"></td>";
    		}
    	}
    	textString += ("</tr></table>");
    	
		textString += "<p style=\"padding-left:0px; padding-top:0px; padding-right:10px\">"; 
		textString +=
			"If you have a question or" + " if you find a problem, "+ 
			"please send email to <a href=mailto:" +
			CustomizationMgr.supportEmailAddress + ">" +
			CustomizationMgr.supportEmailAddress + "</a>";
		textString +=
			"</p>"; 
		
		/* Use an editor pane for the text area */
        JEditorPane htmlPane = new JEditorPane("text/html", textString);
        htmlPane.setEditable(false);
        htmlPane.setOpaque(false);
        
        // With this property the pane renders in the font given by setFont instead of its own HTML
        // default.
        htmlPane.putClientProperty(
        	    JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        htmlPane.setFont(
        	    ScaleDPI.font(UIManager.getFont("Label.font"), (float)13.0, Font.PLAIN));

        htmlPane.addHyperlinkListener(this);
        
		/* Brief pause before handing back the pane */
        try { Thread.sleep(20); } catch (InterruptedException e1) { e1.printStackTrace(); }

		return htmlPane;
    }
    
    /**
     * Only ACTIVATED events, meaning clicks, open the browser; hover enter and exit events are
     * ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        	LaunchWebBrowser.go(event.getURL() + "");
        }
    }
    
    /**
     * No pack follows, so the frame keeps the size computed in the constructor even if the new
     * text is longer.
     */
    public void handleLicenseTypeUpdate() {
    	programTitle.setText(CustomizationMgr.getProgramTitleWithLicenseType());
	    disclaimerText.setText(
			    CustomizationMgr.getUsageDisclaimer() + "\n\n\n" + 
			    CustomizationMgr.getSoftwareDisclaimer());
	    copyrightLabel.setText(CustomizationMgr.getCopyrightTxt());
    }

	public void actionPerformed(ActionEvent evt) {

		Object fromObject = evt.getSource();
		// versionInfoButton stays null when it was never created, and equals then returns false,
		// so that branch is skipped.
		if (fromObject.equals(closeButton)) {
			setVisible(false);
		} else if (fromObject.equals(versionInfoButton)) {
			if (versionHistoryFrame != null) versionHistoryFrame.setVisible(true);
		}
		
	}

}

/*
 * Builds a retirement-simulation applet whose header row holds an icon, a title and four buttons
 * above a main input and results panel. All button clicks go through one action handler, which
 * tells the buttons apart by their label text. init applies customization, DPI scaling and the
 * system look and feel, then creates one RetirementSim that is reused and cleared on every run.
 * Run fills that sim from two input forms, runs it, numbers it and hands it to the panel. Clear
 * resets the sim, the numbering and the buttons, while Help and Print only show frames created in
 * init.
 */
package com.dalsabex.applet;

import com.dalsabex.common.AboutFrame;
import com.dalsabex.common.CustomizationMgr;
import com.dalsabex.common.InputForm;
import com.dalsabex.common.LicenseMgr;
import com.dalsabex.common.MainGUIPanel;
import com.dalsabex.common.PrintHandler;
import com.dalsabex.common.RetirementSim;
import com.dalsabex.common.ScaleDPI;
import com.dalsabex.common.VersionHistory;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

public class FRPWeb extends JApplet implements ActionListener {
	
	/*Constructor for the applet */
	public FRPWeb() {
		  // Any exception from jbInit is printed and construction carries on, so the applet is
		  // still created.
		  try {
		      jbInit();
		    }
		    catch (Exception e) {
		      e.printStackTrace();
		    }
	}
	
	/* Define some text strings for various GUI objects */
	final String RUN_BUTTON_TEXT = new String("Run Simulation");
	/**
	 * A JButton's action command defaults to its label, so actionPerformed compares against these
	 * exact strings, including the padding spaces in the Help and Print labels; changing a label
	 * changes the command it must match.
	 */
	final String CLEAR_BUTTON_TEXT = new String("Clear Results");
	final String HELP_BUTTON_TEXT = new String("   Help  ");
	final String PRINT_BUTTON_TEXT = new String("   Print  ");

	/* A pointer to the main GUI panel */
	private MainGUIPanel guiPanel;

	private RetirementSim sim;

	private PrintHandler printHandler;
	
	private JPanel topPanel;

	private JButton clearButton;
	private JButton printButton;
	
	/**
	 * Counts successful runs since the last Clear; each run copies it onto the sim, and Clear sets
	 * it back to 0.
	 */
	private int simRunCounter;
	
	/**
	 * Static so that getStaticAppletContext can reach the applet instance; it is assigned only in
	 * init.
	 */
	private static JApplet applet;
	
	/** A frame used to display the version history information. */
	VersionHistory versionHistoryFrame;
	
	/** The help/about frame, shown by the Help button. */
	AboutFrame helpAboutFrame;

	public void init() {
		String className;
		
		applet = this;
		
		CustomizationMgr.isApplet = true;
		CustomizationMgr.processIniFile(FRPWeb.class.getClassLoader());
		
		/* Setup scaling for high dpi displays */
	    ScaleDPI.setupDisplayScaling(this.getSize());
	    
		// URL parameters are read only when a document base is available; otherwise only the ini
		// file settings apply.
		if (getDocumentBase() != null) {
			CustomizationMgr.processAppletURLParams(this, getDocumentBase().toString());
		}
		
		// This is a trick to get the GUI to use the same look and feel as the local OS
	    className = UIManager.getSystemLookAndFeelClassName();
	    // If the system look and feel can't be set, the VM default stays; updateComponentTreeUI
	    // restyles the components that already exist.
	    try {
	      UIManager.setLookAndFeel(className);
	      SwingUtilities.updateComponentTreeUI(this);
	    } catch (Exception e) {
	      // Just ignore errors and use the VM default
	    }
		
		this.sim = new RetirementSim();
		
		simRunCounter = 0;
		
		topPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(topPanel, javax.swing.BoxLayout.Y_AXIS);
		topPanel.setLayout(boxLayout);
		topPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		topPanel.setOpaque(true);
		this.getContentPane().add(topPanel);
		
		topPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		
		// Put a horizontal box on the top to display the title and simulation buttons next to each other
		JPanel titleAndButtonPanel = new JPanel();
		titleAndButtonPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		BoxLayout buttonBoxLayout = new BoxLayout(titleAndButtonPanel, javax.swing.BoxLayout.X_AXIS);
		titleAndButtonPanel.setLayout(buttonBoxLayout);
		// A maximum width of Short.MAX_VALUE lets BoxLayout stretch the row across the applet
		// while keeping it 40 scaled pixels tall.
		titleAndButtonPanel.setMaximumSize(ScaleDPI.dimension(Short.MAX_VALUE, 40));
		titleAndButtonPanel.setPreferredSize(ScaleDPI.dimension(900, 40));

		// See if the jar file has been tampered with and display some text ....
		URL res = FRPWeb.class.getClassLoader().getResource("frp.png");
		
		JLabel iconLabel;
		// A blank label takes the icon's place when the integrity check reports an error or
		// frp.png is not on the classpath, so the title still has the same neighbours.
		if (CustomizationMgr.getJarIntegrityCheckError() || res == null) {
			iconLabel = new JLabel(" ");
		} else {
			iconLabel = new JLabel(new ImageIcon(res));
		}
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		titleAndButtonPanel.add(iconLabel);
		
		String licenseStr = LicenseMgr.getLicenseTypeString();
		// Shortens the header title, e.g. a license string ending in "Professional Edition" ends
		// in "Professional".
		licenseStr = licenseStr.replace("Professional Edition", "Professional");
		
		JLabel titleTxt = new JLabel(" " + CustomizationMgr.programTitle + " " + licenseStr);
		titleTxt.setAlignmentX(Component.CENTER_ALIGNMENT);
		titleTxt.setFont(ScaleDPI.font(titleTxt.getFont(), 24.0f, Font.PLAIN));
		titleAndButtonPanel.add(titleTxt);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		buttonPanel.setOpaque(true);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		JButton runButton = new JButton(RUN_BUTTON_TEXT);
		runButton.setFont(ScaleDPI.font(runButton.getFont(), 12.0f, Font.PLAIN));
		runButton.setOpaque(false);
		runButton.addActionListener(this);
		runButton.setFocusable(false);
		buttonPanel.add(runButton);
		
		printButton = new JButton(PRINT_BUTTON_TEXT);
		printButton.setFont(ScaleDPI.font(printButton.getFont(), 12.0f, Font.PLAIN));
		printButton.setOpaque(false);
		printButton.addActionListener(this);
		// Print and Clear stay disabled until a simulation has run successfully, and Clear
		// disables them again.
		printButton.setEnabled(false);
		buttonPanel.add(printButton);
		
		clearButton = new JButton(CLEAR_BUTTON_TEXT);
		clearButton.setFont(ScaleDPI.font(clearButton.getFont(), 12.0f, Font.PLAIN));
		clearButton.setOpaque(false);
		clearButton.addActionListener(this);
		clearButton.setEnabled(false);
		buttonPanel.add(clearButton);

		JButton helpButton = new JButton(HELP_BUTTON_TEXT);
		helpButton.setFont(ScaleDPI.font(helpButton.getFont(), 12.0f, Font.PLAIN));
		helpButton.setOpaque(false);
		helpButton.addActionListener(this);
		helpButton.setFocusable(false);
		buttonPanel.add(helpButton);
		
		titleAndButtonPanel.add(buttonPanel);

		/* Create the input dialogs and panels necessary */
		versionHistoryFrame = new VersionHistory();
		helpAboutFrame = new AboutFrame(versionHistoryFrame);

		guiPanel = new MainGUIPanel();
		
		printHandler = new PrintHandler(guiPanel);
		
		topPanel.add(titleAndButtonPanel);
		
		topPanel.add(guiPanel);
	}
	
	public static AppletContext getStaticAppletContext() {
		// Valid only after init has run, because applet is assigned there.
		return applet.getAppletContext();
	}


	public void actionPerformed(ActionEvent evt) {
		String op = evt.getActionCommand();

		if (op.equals(RUN_BUTTON_TEXT)) {
			
			/* Reset the sim object */
			sim.clear();
			
			// The sim is cleared first so that values from an earlier run don't carry into this
			// one; nothing more happens here unless the main form returns SUCCESS.
			if (guiPanel.getInputForm().SetupSimulationInputs(sim) == InputForm.SUCCESS) {
				/* Now get inputs from the additional parameters panel. */
				String errorMsg;
				// A null return means the additional inputs were accepted; any other value is an
				// error text, shown in the dialog below.
				if ((errorMsg = guiPanel.getAdditionalInputForm().setupAdditionalSimInputs(sim)) == null) {
					sim.run();
					
					// Incremented only after sim.run(), so the first successful run after start or
					// Clear is numbered 1.
					simRunCounter++;
					sim.runCounter = simRunCounter;
					
					sim.name = "";
					
					guiPanel.saveHistoricalResults(sim);
					
					guiPanel.setSim(sim, guiPanel.getInputForm().convertFormDataToXML(),
							guiPanel.getAdditionalInputForm().convertFormDataToXML());
					
					clearButton.setEnabled(true);
					printButton.setEnabled(true);
					
					topPanel.repaint();
					
					// Requests a garbage collection after each completed run.
					Runtime r = Runtime.getRuntime();
					r.gc();
				} else {
					JOptionPane.showMessageDialog(null,
							"Unable to run simulation because of invalid data in additional inputs.\n" + errorMsg,
							"Invalid Additional Inputs", JOptionPane.ERROR_MESSAGE);					
				}
			}
		} else if (op.equals(CLEAR_BUTTON_TEXT)) {
			// Resetting the counter here makes the next run start numbering at 1 again.
			sim.clear();
			simRunCounter = 0;
			clearButton.setEnabled(false);
			printButton.setEnabled(false);

			/* Also make sure the print window is hidden */
			printHandler.setVisible(false);
			
			/* Clear text area */
			guiPanel.clearSimulationData();
			
			// Stored historical results are discarded too, so earlier runs are not kept after a
			// Clear.
			guiPanel.clearHistoricalResults();
		} else if (op.equals(HELP_BUTTON_TEXT)) {
			helpAboutFrame.setVisible(true);
		} else if (op.equals(PRINT_BUTTON_TEXT)) {
			printHandler.setVisible(true);
		}
	}
	
	//Component initialization
	private void jbInit() throws Exception  {
	}
}

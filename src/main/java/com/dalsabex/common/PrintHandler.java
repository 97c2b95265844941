package com.dalsabex.common;

import com.dalsabex.utilities.CustomForm;
import com.dalsabex.utilities.JTextFieldLimit;
import com.dalsabex.utilities.TableHideShowColumnHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

/**
 * Print-settings window: collects report heading fields and option checkboxes, then builds a Book
 * of pages from hidden, packed frames and sends it to the printer.
 */
public class PrintHandler
	extends JFrame
	implements ActionListener
{
	MainGUIPanel guiPanel;						// our main GUI panel object
	JTextField preparedFor;
	JTextField preparedBy;
	JTextField description;
	JTextField datePrepared;
	JCheckBox preparedForCheckbox;
	JCheckBox preparedByCheckbox;
	JCheckBox descriptionCheckbox;
	JCheckBox datePreparedCheckbox;
	JCheckBox filenameCheckbox;
	JCheckBox scenarioNameCheckbox;
	JLabel filenameLabel;
	JLabel scenarioNameLabel;
	JCheckBox mainGUIScreenshotCheckbox;
	JCheckBox sensitivityAnalysisScreenshotCheckbox;
	JCheckBox yearlyResultsCheckbox;
	JCheckBox extendedYearlyResultsCheckbox;
	JCheckBox historicalResultsScreenshotCheckbox;
	JCheckBox printAllScenariosCheckbox;
	JCheckBox printPageNumbersCheckbox;
	JCheckBox printDisclaimerCheckbox;
	JFrame printDisclaimerWarningFrame;
	boolean printDisclaimerWarningViewed;
	JTextArea disclaimerText;
	TableColumnChooserFrame yearlyResultsColumnChooser;
	TableColumnChooserFrame extendedResultsColumnChooser;
	JButton yearlyResultsChooserButton;
	JButton extendedResultsChooserButton;
	ArrayList checkboxList;
	JButton clearAllButton;
	JButton selectAllButton;
	JButton printButton;
	List simInfoPagemakerList;

	public PrintHandler(MainGUIPanel _guiPanel)
	{
		// save reference to main GUI panel
		guiPanel = _guiPanel;

		// Must exist before the first createPrintCheckbox call, which adds to it.
		checkboxList = new ArrayList();
		
		// Set up main window
		URL url = PrintHandler.class.getClassLoader().getResource("frp.png");
		if (url != null)
			this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		this.setTitle(CustomizationMgr.programTitle + " - Print Settings");

		// Set up the top panel - we'll use this to hold all the GUI objects for layout reasons
		JPanel topPanel = new JPanel();
		topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		topPanel.setOpaque(true);
		
		// Create the box panel we'll use to hold everything in this frame
		JPanel boxPanel = new JPanel();
		boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
		boxPanel.setPreferredSize(ScaleDPI.dimension(600, 545));
		boxPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		boxPanel.setOpaque(true);
		boxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
		
		// Add intro text to the top of the box panel
		JPanel textPanel1 = new JPanel();
		textPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
		textPanel1.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		textPanel1.setOpaque(true);
		JLabel text = new JLabel("Select and configure report heading items", SwingConstants.LEFT);
		text.setFont(ScaleDPI.font(text.getFont(), 14, Font.BOLD));
		textPanel1.add(text);
		boxPanel.add(textPanel1);

		// get today's date as a string to use for default field
		Date todaysDate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
		String formattedDate = formatter.format(todaysDate);

		// Create fields to include in report heading
		preparedFor = new JTextField(17);
		preparedFor.setDocument(new JTextFieldLimit(40));  // limit to 40 characters
		preparedBy = new JTextField(17);
		preparedBy.setDocument(new JTextFieldLimit(40));  // limit to 40 characters

		datePrepared = new JTextField(formattedDate, 15);
		description = new JTextField(30);
		description.setDocument(new JTextFieldLimit(80));  // limit to 80 characters		
		// get last-saved "prepared by" value for applications
		if (!CustomizationMgr.isApplet)
		{
			// The name must be set before the key is built, because the key is made from
			// getName(). The window-close and Print handlers rebuild the same key.
			preparedBy.setName("preparedBy");
			preparedBy.addActionListener(this);		
			Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			preparedBy.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + "Print" + preparedBy.getName(), ""));
		}
		else
			preparedBy.setText(LicenseMgr.getLicensedUserName());
		
		// for filename text labels, create the label objects as blank strings.  They are set later through
		//  setFilename() and setScenarioName()
		filenameLabel = new JLabel();
		scenarioNameLabel = new JLabel();
		
		// create the settings checkboxes
		preparedForCheckbox = createPrintCheckbox("preparedForCheckbox", "", false);
		preparedByCheckbox = createPrintCheckbox("preparedByCheckbox", "", false);
		descriptionCheckbox = createPrintCheckbox("descriptionCheckbox", "", false);
		datePreparedCheckbox = createPrintCheckbox("datePreparedCheckbox", "", true);		
		filenameCheckbox = createPrintCheckbox("filenameCheckbox", "", false);
		scenarioNameCheckbox = createPrintCheckbox("scenarioNameCheckbox", "", false);

		// create a grid bag panel to hold the fields along with their checkboxes
		PrintHeadingForm printHeadingForm = new PrintHeadingForm();
		printHeadingForm.skipRow();
		printHeadingForm.addRow(preparedForCheckbox, "Prepared For", preparedFor);
		printHeadingForm.addRow(preparedByCheckbox, "Prepared By", preparedBy);
		printHeadingForm.addRow(datePreparedCheckbox, "Date Prepared", datePrepared);
		printHeadingForm.skipRow();
		printHeadingForm.addRow(descriptionCheckbox, "Description", description);
		if (!CustomizationMgr.isApplet)
		{
			printHeadingForm.addRow(filenameCheckbox, "File Name", filenameLabel);
			printHeadingForm.addRow(scenarioNameCheckbox, "Scenario Name", scenarioNameLabel);
		}
		printHeadingForm.skipRow();
		boxPanel.add(printHeadingForm);

		// create the main checkboxes that control what is printed
		yearlyResultsCheckbox = createPrintCheckbox("yearlyResultsCheckbox", "Yearly results table", true);
		extendedYearlyResultsCheckbox = createPrintCheckbox("extendedYearlyResultsCheckbox", "Extended yearly results", false);
		mainGUIScreenshotCheckbox = createPrintCheckbox("mainGUIScreenshotCheckbox", "Main window screenshot", false);
		sensitivityAnalysisScreenshotCheckbox = createPrintCheckbox("sensitivityAnalysisScreenshotCheckbox", "Sensitivity heatmap screenshot", false);
		historicalResultsScreenshotCheckbox = createPrintCheckbox("historicalResultsScreenshotCheckbox", "Show all runs table", false);
		printAllScenariosCheckbox = createPrintCheckbox("printAllScenariosCheckbox", "Include all active scenarios", false);
		printPageNumbersCheckbox = createPrintCheckbox("printPageNumbersCheckbox", "Print Page Numbers", true);
		printDisclaimerCheckbox = createPrintCheckbox("printDisclaimerCheckbox", "Print disclaimer page", true);

		// create the warning frame that we'll activate when a user unchecks the "print disclaimer" checkbox
		printDisclaimerWarningFrame = new PrintDisclaimerWarningFrame();
		printDisclaimerWarningViewed = false;
		
		// create a button for the yearly results table columns
		yearlyResultsChooserButton = new JButton("Choose Columns");
		yearlyResultsChooserButton.setFont(ScaleDPI.font(yearlyResultsChooserButton.getFont(), 12, Font.PLAIN));
		// The checkboxes have already restored their saved state, so the button starts enabled or
		// disabled to match it.
		yearlyResultsChooserButton.setEnabled(yearlyResultsCheckbox.isSelected());
		yearlyResultsChooserButton.addActionListener(this);

		// create a button for the extended yearly results table columns
		extendedResultsChooserButton = new JButton("Choose Columns");
		extendedResultsChooserButton.setFont(ScaleDPI.font(extendedResultsChooserButton.getFont(), 12, Font.PLAIN));
		extendedResultsChooserButton.setEnabled(extendedYearlyResultsCheckbox.isSelected());
		extendedResultsChooserButton.addActionListener(this);
		
		// create the frames that will be used to open the column chooser panels
		yearlyResultsColumnChooser = new TableColumnChooserFrame(new DetailedResultsTable(false, true), "Yearly Results Table");
		extendedResultsColumnChooser = new TableColumnChooserFrame(new DetailedResultsTable(true, true), "Extended Results Table");
		
		// add label for checkbox section
		JPanel checkboxHeaderPanel = new JPanel();
		checkboxHeaderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		checkboxHeaderPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		checkboxHeaderPanel.setOpaque(true);
		JLabel checkboxHeaderLabel = new JLabel("Select optional items to include in report", SwingConstants.LEFT);
		checkboxHeaderLabel.setFont(ScaleDPI.font(checkboxHeaderLabel.getFont(), 14, Font.BOLD));
		checkboxHeaderPanel.add(checkboxHeaderLabel);
		boxPanel.add(checkboxHeaderPanel);
		
		// add the checkbox subsection panel
		JPanel checkboxContainerPanel = new JPanel();
		checkboxContainerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		checkboxContainerPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		checkboxContainerPanel.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(10), 0, 0, 0));
		JPanel checkboxPanel = new JPanel();
		checkboxPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		checkboxPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		checkboxPanel.add(yearlyResultsCheckbox);
		JPanel btnP1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); 
		btnP1.add(Box.createRigidArea(ScaleDPI.dimension(30, 10)));
		btnP1.add(yearlyResultsChooserButton);
		btnP1.setOpaque(false);
		checkboxPanel.add(btnP1);
		checkboxPanel.add(Box.createRigidArea(ScaleDPI.dimension(200, 10)));
		checkboxPanel.add(sensitivityAnalysisScreenshotCheckbox);
		checkboxPanel.add(historicalResultsScreenshotCheckbox);
		checkboxPanel.add(printPageNumbersCheckbox);
		checkboxPanel.setPreferredSize(ScaleDPI.dimension(220, 150));
		checkboxContainerPanel.add(checkboxPanel);
				
		JPanel checkboxPanel2 = new JPanel();
		checkboxPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		checkboxPanel2.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		checkboxPanel2.add(extendedYearlyResultsCheckbox);
		JPanel btnP2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); 
		btnP2.add(Box.createRigidArea(ScaleDPI.dimension(30, 10)));
		btnP2.add(extendedResultsChooserButton);
		btnP2.setOpaque(false);
		checkboxPanel2.add(btnP2);
		checkboxPanel2.add(Box.createRigidArea(ScaleDPI.dimension(200, 10)));
		checkboxPanel2.add(mainGUIScreenshotCheckbox);
		// print-all-scenarios checkbox is NOT available in applet mode
		if (!CustomizationMgr.isApplet)
		{
			checkboxPanel2.add(printAllScenariosCheckbox);
			checkboxPanel2.add(printDisclaimerCheckbox);
		}
		else
		{
			checkboxPanel2.add(printDisclaimerCheckbox);
			// Fills the slot the print-all-scenarios box takes outside applet mode.
			checkboxPanel2.add(new JLabel(" "));  // add blank label to get horizontal spacing right	
		}
		checkboxPanel2.setPreferredSize(ScaleDPI.dimension(220, 150));
		checkboxContainerPanel.add(checkboxPanel2);
		boxPanel.add(checkboxContainerPanel);

		// add space between checkboxes and buttons
		boxPanel.add(Box.createVerticalStrut(10));
	
		// create the select all, clear all, and print buttons
		selectAllButton = new JButton("Select All");
		selectAllButton.setFont(ScaleDPI.font(selectAllButton.getFont(), 12, Font.PLAIN));
		selectAllButton.addActionListener(this);
		clearAllButton = new JButton("Clear All");
		clearAllButton.setFont(ScaleDPI.font(clearAllButton.getFont(), 12, Font.PLAIN));
		clearAllButton.addActionListener(this);
		printButton = new JButton("Print");
		printButton.setFont(ScaleDPI.font(printButton.getFont(), 12, Font.PLAIN));
		printButton.addActionListener(this);
		
		JPanel btnP = new JPanel();    
		btnP.setLayout(new FlowLayout(FlowLayout.CENTER));
		btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);        
		btnP.add(selectAllButton);
		btnP.add(clearAllButton);
		btnP.add(Box.createHorizontalStrut(50));
		btnP.add(printButton);
		boxPanel.add(btnP);		

		// add space at the bottom to separate buttons from edge of frame 
		boxPanel.add(Box.createVerticalStrut(10));

		// Add the boxPanel to the top panel
		topPanel.add(boxPanel);
		
		// add top panel to our content pane
		this.getContentPane().add(topPanel);		

		// resize the frame.  Place it in the center of the screen but make sure it is hidden for now.
		this.pack();
		this.setLocationRelativeTo(null);
		this.setVisible(false);

	}
	
	
// --- set the filename for the printout

	public void setFilename(String fname)
	{
		filenameLabel.setText(fname);
	}
	
	
// --- set the scenario name for the printout

	public void setScenarioName(String sname)
	{
		scenarioNameLabel.setText(sname);
	}
	
	
// --- class constructor for internal grid bag panel

	private class PrintHeadingForm
		extends JPanel
	{
		/**
		 * Three-column heading form: checkbox, right-aligned label, value. Rows are numbered from
		 * 1 in the order they are added.
		 */
		GridBagConstraints gbc;
		int RowCount;
		
		public PrintHeadingForm()
		{
			// First set up our grid bag layout
			this.setLayout(new GridBagLayout());		
			this.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			this.setOpaque(true);
			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, ScaleDPI.coord(10), 0, ScaleDPI.coord(10));
			RowCount = 1;			
		}

		public void addRow(Component comp1, String myStr, Component comp2)
		{
			// GridBagLayout copies the constraints on each add, so reusing and changing one gbc
			// between cells is safe. Each call takes the next grid row.
			gbc.gridy = RowCount++;
			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.CENTER;
			comp1.setFont(ScaleDPI.font(comp1.getFont(), 12, Font.PLAIN));
			// Pins the minimum to the preferred size so GridBagLayout, when short of room, doesn't
			// shrink text fields to their small minimum.
			comp1.setMinimumSize(comp1.getPreferredSize());
			add(comp1, gbc);

			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.EAST;
			JLabel label = new JLabel(myStr, SwingConstants.RIGHT);
			label.setFont(ScaleDPI.font(label.getFont(), 12, Font.PLAIN));
			add(label, gbc);
			
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 2;
			comp2.setFont(ScaleDPI.font(comp2.getFont(), 12, Font.PLAIN));
			comp2.setMinimumSize(comp2.getPreferredSize());
			add(comp2, gbc);
		}
		
		public void skipRow()
		{
			// Uses up a row index with blank labels so the gap has the height of a text row.
			gbc.gridy = RowCount++;
			gbc.gridx = 0;
			JLabel leftLabel = new JLabel(" ", SwingConstants.RIGHT);
			leftLabel.setFont(ScaleDPI.font(leftLabel.getFont(), 12, Font.PLAIN));
			JLabel rightLabel = new JLabel(" ");
			rightLabel.setFont(ScaleDPI.font(rightLabel.getFont(), 12, Font.PLAIN));
			add(leftLabel, gbc);
			gbc.gridx = 1;
			add(rightLabel, gbc);
		}		
	}

	
// --- generate a checkbox for a specific item

	private JCheckBox createPrintCheckbox(String name, String label, boolean isChecked)
	{
		JCheckBox pbox = new JCheckBox(label, isChecked);
		pbox.setName(name);
		pbox.setOpaque(false);
		pbox.setFocusable(false);
		pbox.setFont(ScaleDPI.font(pbox.getFont(), 12, Font.PLAIN));
		pbox.addActionListener(this);

		// save the last-selected checkbox state for retention across program invocations (not applets)
		if (!CustomizationMgr.isApplet && !pbox.getName().equals(""))
		{
			Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			String newIsChecked = prefs.get(CustomizationMgr.preferencesKeyPrefix + "Print" + pbox.getName(), String.valueOf(isChecked));   // default to the supplied default value 
			pbox.setSelected(Boolean.valueOf(newIsChecked));   // restore checked status to last-used value

			// Added after the restore above, so restoring does not write back. Every later change
			// is saved, including those from Select All and Clear All, since setSelected fires
			// item events.
			pbox.addItemListener(new ItemListener() {          // add listener to record any changes to current checked state
				public void itemStateChanged(ItemEvent e)
					{ JCheckBox item = (JCheckBox)e.getItem();
					  Preferences prefs = Preferences.userNodeForPackage(this.getClass());
					  prefs.put(CustomizationMgr.preferencesKeyPrefix + "Print" + item.getName(), String.valueOf(item.isSelected())); } });		
		}
	
		checkboxList.add(pbox);
		
		return pbox;
	}

	
// --- method to set all checkboxes to a specific state

	private void setAllCheckboxStates(boolean newState)
	{
		// Applies to every checkbox made by createPrintCheckbox, including the page-number and
		// disclaimer boxes.
		for (int i=0; i<checkboxList.size(); i++)
			((JCheckBox)checkboxList.get(i)).setSelected(newState);
		
		// if we're in applet mode, then we might have just selected some hidden checkboxes. We need to make sure they stay unchecked.
		if (CustomizationMgr.isApplet)
		{
			filenameCheckbox.setSelected(false);
			scenarioNameCheckbox.setSelected(false);
		}
	}
		
	
// --- create table column chooser frame

	private class TableColumnChooserFrame
		extends JFrame
		implements ActionListener
	{
		/**
		 * Hidden window listing one checkbox per table column, in model order. Its choices decide
		 * which columns the printed table shows.
		 */
		String tableName;
		ArrayList chooserCheckboxList;
		JButton clearAllButton;
		JButton selectAllButton;
		JButton closeButton;
		
		public TableColumnChooserFrame(DetailedResultsTable tbl, String _tableName)
		{
			tableName = _tableName;
			chooserCheckboxList = new ArrayList();
			
			// Set up main window
			URL url = PrintHandler.class.getClassLoader().getResource("frp.png");
			if (url != null)
				this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
			// Closing only hides the chooser, so its checkbox states last as long as the
			// PrintHandler.
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			this.setTitle(tableName + " Column Chooser");

			// Set up the top panel - we'll use this to hold all the GUI objects for layout reasons
			JPanel topPanel = new JPanel();
			topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			topPanel.setOpaque(true);
			
			// Create the box panel we'll use to hold everything in this frame
			JPanel boxPanel = new JPanel();
			boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
			boxPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			boxPanel.setOpaque(true);
			boxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),
				BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
			
			// add header panel to the top 
			JPanel checkboxHeaderPanel = new JPanel();
			checkboxHeaderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			checkboxHeaderPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
			checkboxHeaderPanel.setOpaque(true);
			JLabel headerLabel = new JLabel("Select " + tableName + " Columns to Show", SwingConstants.LEFT);
			headerLabel.setFont(ScaleDPI.font(headerLabel.getFont(), 14, Font.BOLD));
			checkboxHeaderPanel.add(headerLabel);
			boxPanel.add(checkboxHeaderPanel);
			boxPanel.add(Box.createRigidArea(ScaleDPI.dimension(600, 8)));

			// add the checkbox source panel, containing a sub-panel with two columns of checkboxes
			JPanel checkboxContainerPanel = new JPanel();
			checkboxContainerPanel.setLayout(new GridLayout(1,2));
			checkboxContainerPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			JPanel checkboxPanel = new JPanel();
			checkboxPanel.setOpaque(false);
			checkboxPanel.setLayout(new GridLayout(0,1));
			checkboxPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			checkboxContainerPanel.setBorder(BorderFactory.createEmptyBorder(2, ScaleDPI.coord(20), 2, ScaleDPI.coord(10)));
			JPanel checkboxPanel2 = new JPanel();
			checkboxPanel2.setLayout(new GridLayout(0,1));
			checkboxPanel2.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			
			// add each column checkbox to the checkbox panel
			for (int i=0; i <tbl.getModel().getColumnCount(); ++i)
			{
				String name = tbl.getModel().getColumnName(i);			// get the column name
				// The cleaned name is the checkbox label and also the preference key suffix.
				name = name.trim().replace("\n", " ");					// strip any leading/trailing spaces and embedded newlines
				boolean isHidden = tbl.getHideShowColumnHandler().isColumnHidden(i);			// get hidden status of this column
				
				// The first half of the columns (rounded down) go left and the rest go right. With
				// 7 columns, 0–2 go left and 3–6 go right, and the filler below brings the left
				// side to 4 rows too.
				if (i < (tbl.getModel().getColumnCount()/2))
					checkboxPanel.add(createColumnChooserCheckbox(name, name, !isHidden));
				else
					checkboxPanel2.add(createColumnChooserCheckbox(name, name, !isHidden));
			}

			// If we have an odd number for table column count, we need to add a blank label to the first panel column so the two panels match up
			if ((tbl.getModel().getColumnCount() & 1) != 0)
			{
				JLabel filler = new JLabel(" ");
				filler.setFont(ScaleDPI.font(filler.getFont(), 12, Font.PLAIN));
				checkboxPanel.add(filler);
			}

			// add the sub-panels to the container panel, add container panel to box panel
			checkboxContainerPanel.add(checkboxPanel);
			checkboxContainerPanel.add(checkboxPanel2);
			boxPanel.add(checkboxContainerPanel);
			
			// add spacing below table column checkboxes
			boxPanel.add(Box.createVerticalStrut(10));
		
			// create the select all, clear all, and close buttons
			selectAllButton = new JButton("Select All");
			selectAllButton.setFont(ScaleDPI.font(selectAllButton.getFont(), 12, Font.PLAIN));
			selectAllButton.addActionListener(this);
			clearAllButton = new JButton("Clear All");
			clearAllButton.setFont(ScaleDPI.font(clearAllButton.getFont(), 12, Font.PLAIN));
			clearAllButton.addActionListener(this);
			closeButton = new JButton("Close");
			closeButton.setFont(ScaleDPI.font(closeButton.getFont(), 12, Font.PLAIN));
			closeButton.addActionListener(this);
			
			JPanel btnP = new JPanel();    
			btnP.setLayout(new FlowLayout(FlowLayout.CENTER));
			btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);        
			btnP.add(selectAllButton);
			btnP.add(clearAllButton);
			btnP.add(Box.createHorizontalStrut(50));
			btnP.add(closeButton);
			boxPanel.add(btnP);		
	
			// add space below buttons
			boxPanel.add(Box.createVerticalStrut(10));

			// Add the boxPanel to the top panel
			topPanel.add(boxPanel);
			
			// add top panel to our content pane
			this.getContentPane().add(topPanel);		
	
			// resize the frame.  Place it in the center of the screen but make sure it is hidden for now.
			this.pack();
			this.setLocationRelativeTo(null);
			this.setVisible(false);
		}

		
		// --- generate a checkbox for a specific item
		
		private JCheckBox createColumnChooserCheckbox(String name, String label, boolean isChecked)
		{
			JCheckBox pbox = new JCheckBox(label, isChecked);
			pbox.setName(name);
			pbox.setOpaque(false);
			pbox.setFocusable(false);
			pbox.setFont(ScaleDPI.font(pbox.getFont(), 12, Font.PLAIN));
			pbox.addActionListener(this);

			// save the last-selected checkbox state for retention across program invocations (not applets)
			if (!CustomizationMgr.isApplet && !pbox.getName().equals(""))
			{
				Preferences prefs = Preferences.userNodeForPackage(this.getClass());
				String newIsChecked = prefs.get(CustomizationMgr.preferencesKeyPrefix + "Print" + tableName + pbox.getName(), String.valueOf(isChecked));   // default to the supplied default value 
				// A stored preference overrides the table's own hidden state passed in as
				// isChecked.
				pbox.setSelected(Boolean.valueOf(newIsChecked));   // restore checked status to last-used value

				pbox.addItemListener(new ItemListener() {          // add listener to record any changes to current checked state
					public void itemStateChanged(ItemEvent e)
						{ JCheckBox item = (JCheckBox)e.getItem();
						  Preferences prefs = Preferences.userNodeForPackage(this.getClass());
						  prefs.put(CustomizationMgr.preferencesKeyPrefix + "Print" + tableName + item.getName(), String.valueOf(item.isSelected())); } });		
			}
			
			chooserCheckboxList.add(pbox);
		
			return pbox;
		}

		
		// --- method to set all checkboxes to a specific state
		
		private void setAllChooserCheckboxStates(boolean newState)
		{
			for (int i=0; i<chooserCheckboxList.size(); i++)
				((JCheckBox)chooserCheckboxList.get(i)).setSelected(newState);
		}

		
		// method to check state of one of our checkboxes
		
		public boolean isColumnSelected(int column)
		{
			// An index past the chooser's columns counts as unselected.
			if (column < chooserCheckboxList.size())
				return (((JCheckBox)chooserCheckboxList.get(column)).isSelected());
			else
				return false;
		}
		
		
		// action to do when a GUI object is activated
		
		public void actionPerformed(ActionEvent evt)
		{
			String op = evt.getActionCommand();
			Object source = evt.getSource();

			// handle select all, clear all and close buttons
			if (source.equals(selectAllButton) && op.equals("Select All"))
				setAllChooserCheckboxStates(true);
			else if (source.equals(clearAllButton) && op.equals("Clear All"))
				setAllChooserCheckboxStates(false);
			else if (source.equals(closeButton))
				setVisible(false);
		}		
	}
	
	
// --- create a frame msgbox we'll use to warn the user if they deactivate the disclaimer checkbox

	private class PrintDisclaimerWarningFrame
		extends JFrame
		implements ActionListener
	{
		/**
		 * One-time notice shown when the disclaimer page is switched off.
		 */
		JButton agreeButton;
		
		public PrintDisclaimerWarningFrame()
		{
			URL url = PrintHandler.class.getClassLoader().getResource("frp.png");
			if (url != null)
				this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			this.setTitle("Terms of Use and Disclaimer");

			// Create the box panel we'll use to hold everything in this frame
			JPanel boxPanel = new JPanel();
			boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
			boxPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			boxPanel.setOpaque(true);
			boxPanel.add(Box.createVerticalGlue());

			// create disclaimer panel
			disclaimerText = new JTextArea(CustomizationMgr.getUsageDisclaimer() + "\n\n\n" + CustomizationMgr.getSoftwareDisclaimer());
			disclaimerText.setEditable(false);
			JLabel label = new JLabel(" ");
			disclaimerText.setFont(ScaleDPI.font(label.getFont(), 12, Font.PLAIN));
			disclaimerText.setLineWrap(true);
			disclaimerText.setWrapStyleWord(true);
			disclaimerText.setMargin(new Insets(ScaleDPI.coord(25), ScaleDPI.coord(25), ScaleDPI.coord(15), ScaleDPI.coord(25)));   // give some blank space around the text
			disclaimerText.setOpaque(false);

			JPanel disclaimerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			disclaimerPanel.setOpaque(false);
			disclaimerText.setPreferredSize(ScaleDPI.dimension(620, 350));
			disclaimerPanel.add(disclaimerText);
			boxPanel.add(disclaimerPanel);
			
			// add spacing below text
			boxPanel.add(Box.createVerticalStrut(10));
		
			// create the I-Agree button
			agreeButton = new JButton("I Agree");
			agreeButton.setFont(ScaleDPI.font(agreeButton.getFont(), 12, Font.PLAIN));
			agreeButton.addActionListener(this);

			JPanel btnP = new JPanel();    
			btnP.setLayout(new FlowLayout(FlowLayout.CENTER));
			btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);        
			btnP.add(agreeButton);
			boxPanel.add(btnP);		

			// add space below buttons
			boxPanel.add(Box.createVerticalStrut(10));

			// add box panel to our content pane
			this.getContentPane().add(boxPanel);		
	
			// resize the frame.  Place it in the center of the screen but make sure it is hidden for now.
			this.pack();
			this.setLocationRelativeTo(null);
			this.setVisible(false);
		}

		
		// action to do when a GUI object is activated
		
		public void actionPerformed(ActionEvent evt)
		{
			String op = evt.getActionCommand();
			Object source = evt.getSource();

			// handle I-Agree button
			if (source.equals(agreeButton))
				setVisible(false);
		}
	}


// --- method to update the text in the print disclaimer warning message window

	public void updateDisclaimerText()
	{
		// Refreshes only the warning frame. The printed disclaimer page rereads the strings on
		// every print.
		disclaimerText.setText(CustomizationMgr.getUsageDisclaimer() + "\n\n\n" + CustomizationMgr.getSoftwareDisclaimer());		
	}
	
	
// *** === the important part - let's do the printing!

	private void doPrint()
	{
		try 
		{
			PrinterJob pj = PrinterJob.getPrinterJob();			// get a print job object

			// do not allow print operation if jar file appears to have been corrupted
			if (CustomizationMgr.getJarIntegrityCheckError())
			{
				JOptionPane.showMessageDialog(null, 
					"There appears to be a problem with the integrity of this program's\ninstallation.  Please reinstall the program and try again.\nThe Print operation has been aborted\n\n",
					"Possible jar corruption detected",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
	
			pj.setJobName(CustomizationMgr.programTitle);		// set the job name
			
			// create a portrait page print format to use for the page format
			PageFormat portraitFormat = new PageFormat();
			portraitFormat.setOrientation(PageFormat.PORTRAIT);      
			
			// create a landscape page print format
			PageFormat landscapeFormat = new PageFormat();
			landscapeFormat.setOrientation(PageFormat.LANDSCAPE);	

			// adjust paper to allow a half-inch border around edges
			Paper p = new Paper();
			// 72 points per inch: the area starts 36 points in and loses 72 from each dimension.
			// On the default letter paper (612x792) that leaves 540x720 at (36,36). Both formats
			// share this Paper, and landscape rotates it to 720x540.
			p.setImageableArea(72/2.0, 72/2.0, p.getWidth() - 72.0, p.getHeight() - 72.0);    // half-inch border around edge of page
			landscapeFormat.setPaper(p);
			portraitFormat.setPaper(p);
			
			// add each page to the book in the proper order
			Book book = new Book();						// create a book object to hold our panels
			
			// loop through N times, once for each active scenario if the option is selected and we are NOT in applet mode
			ArrayList<SimInfoPageMaker> simInfoPageMakerList = new ArrayList();			// list of sim info page makers
			if (printAllScenariosCheckbox.isSelected() && !CustomizationMgr.isApplet)
			{
				// Page makers read guiPanel.getSim() and the current scenario name while they are
				// constructed. So each one is built while its scenario is active, and the original
				// selection is restored afterwards.
				int savedIdx = guiPanel.scenarioMgr.getComboBox().getSelectedIndex();   // save current active scenario so we can restore it
				
				// loop through scenario list
				for (int i=0; i<guiPanel.scenarioMgr.getScenarioCount(); i++)
				{
					guiPanel.scenarioMgr.changeActiveScenario(i);  // activate this scenario
					
					// if simulation appears to have completed without error, then make the sim info page makers
					if (guiPanel.getSim() != null && guiPanel.getSim().outputValid)
					{					
						SimInfoPageMaker simPages = new SimInfoPageMaker(book, portraitFormat, landscapeFormat);
						simInfoPageMakerList.add(simPages);
					}
				}
				guiPanel.scenarioMgr.changeActiveScenario(savedIdx);  // re-activate the originally-selected scenario
			}
			else
			{
				SimInfoPageMaker simPages = new SimInfoPageMaker(book, portraitFormat, landscapeFormat);
				simInfoPageMakerList.add(simPages);
			}
			
			// add main GUI screenshot
			if (mainGUIScreenshotCheckbox.isSelected())
				book.append(new PagePrinter(guiPanel), landscapeFormat);
			
			// add sensitivity heatmap screenshot
			if (sensitivityAnalysisScreenshotCheckbox.isSelected())
				book.append(new PagePrinter(guiPanel.sensitivityAnalysisFrame.sensitivityPanel), landscapeFormat);

			// add show-all-runs table screenshot
			if (historicalResultsScreenshotCheckbox.isSelected())
			{
				guiPanel.historyFrame.repaint();                       // make sure data is updated on the frame, including the total row at the bottom of the table
				guiPanel.historyFrame.pack();                          // re-pack the frame to allow table to resize to its preferred size
				book.append(new PagePrinter(guiPanel.historyPanel), landscapeFormat);
			}
			
			// create and add a blank page containing the disclaimers to the book
			JFrame disclaimerFrame = null;
			if (printDisclaimerCheckbox.isSelected())
			{
				disclaimerFrame = new JFrame();					// temporary frame that we can then dispose of when we're done with the disclaimer page
				book.append(new PagePrinter(createDisclaimerPage(disclaimerFrame)), portraitFormat);
			}
			
			// send the book to the printjob object
			pj.setPageable(book);				
			
			// call our system's print dialog
			boolean doPrint = pj.printDialog();
			if (doPrint)
			{
				try 
				{
					pj.print();
				} catch (PrinterException e) 
				{
					JOptionPane.showMessageDialog(null, 
						"There was a problem sending the print job to the printer.\n" +
						"PrintJob.print() error message: " + e + "\n\n" +
						"The Print operation has been aborted\n\n",
						"Print Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				JOptionPane.showMessageDialog(null,
					"The Print operation has been cancelled by the user.\n\n",
					"Printing Cancelled",
					JOptionPane.WARNING_MESSAGE);
			}

			// dispose of all our hidden frames
			for (SimInfoPageMaker simInfoPage : simInfoPageMakerList)
				simInfoPage.disposeFrames();
			if (disclaimerFrame != null)
				disclaimerFrame.dispose();				
			
		} catch(Exception e)	{

			// something else went wrong					
			JOptionPane.showMessageDialog(null,
				"An error occurred during the print operation.\n" +
				"Error message: " + e + "\n\n",
				"Print Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	
	// method to dump all contents of an object
	
	public static String dump(Object o, int callCount)
    {
		// callCount is the depth so far: pass 0 for the top level. dump(o, 0) shows o's fields and
		// one nested level, and anything deeper prints as an empty string.
		if (++callCount > 2) return ""; // stop at 2 levels

		StringBuffer tabs = new StringBuffer();

		for (int k = 0; k < callCount; k++)
			tabs.append("\t");

		StringBuffer buffer = new StringBuffer();

		Class oClass = o.getClass();
		if (oClass.isArray())
		{
			buffer.append("\n");
			buffer.append(tabs.toString());
			buffer.append("[");

			for (int i = 0; i < Array.getLength(o); i++)
			{
				if (i > 0) buffer.append(",");

				Object value = Array.get(o, i);

				if (value.getClass().isPrimitive() ||
					value.getClass() == Long.class ||
					value.getClass() == String.class ||
					value.getClass() == Integer.class ||
					value.getClass() == Boolean.class)
				{
					buffer.append(value);
				}
				else
				{
					buffer.append(dump(value, callCount));
				}
			}

			buffer.append(tabs.toString());
			buffer.append("]\n");
		}
		else
		{
			buffer.append("\n");
			buffer.append(tabs.toString());
			buffer.append("{\n");

			// Walks up the class chain so inherited fields are listed too. The tab count equals
			// the depth.
			while (oClass != null)
			{
				Field[] fields = oClass.getDeclaredFields();
				for (int i = 0; i < fields.length; i++)
				{
					buffer.append(tabs.toString());

					fields[i].setAccessible(true);
					buffer.append(fields[i].getName());
					buffer.append("=");

					try {

						Object value = fields[i].get(o);
						if (value != null)
						{
							if (value.getClass().isPrimitive() ||
								value.getClass() == Long.class ||
								value.getClass() == String.class ||
								value.getClass() == Integer.class ||
								value.getClass() == Boolean.class)
							{
								buffer.append(value);
							}
							else
							{
								buffer.append(dump(value, callCount));
							}
						}
					}
					catch (IllegalAccessException e) {
						buffer.append(e.getMessage());
					}

					buffer.append("\n");
				}

				oClass = oClass.getSuperclass();
			}

			buffer.append(tabs.toString());
			buffer.append("}\n");
		}

		return buffer.toString();
    }	

	
// --- create a class that holds simulation info in pages that are added to the book
	
	private class SimInfoPageMaker
	{
		/**
		 * Builds one scenario's pages into the Book at construction. It keeps the hidden frames
		 * that hold them until disposeFrames is called.
		 */
		JFrame firstPagePrintFrame;
		JFrame additionalInputsFullPageFrame;
		JFrame yearlyResultsFrame;
		JFrame yearlyResultsFrame2;
		JFrame extendedYearlyResultsFrame;
		JFrame extendedYearlyResultsFrame2;
		
		
		public SimInfoPageMaker(Book book, PageFormat defaultFormat, PageFormat landscapeFormat)
		{
			// The page panels are laid out in fixed print-page pixels, so display scaling is
			// switched off while they are built. resumeDisplayScaling at the end must stay paired
			// with this call.
			ScaleDPI.suspendDisplayScaling();                   // make sure we don't use DPI scaling factors during this sequence
			
			// create objects for each of our page types
			firstPagePrintFrame = new JFrame();
			additionalInputsFullPageFrame = new JFrame();
			yearlyResultsFrame = new JFrame();
			yearlyResultsFrame2 = new JFrame();
			extendedYearlyResultsFrame = new JFrame();
			extendedYearlyResultsFrame2 = new JFrame();

			// panel for the first page of output
			JPanel firstPagePanel = new JPanel();  

			// create our first page of output - the title and graph - then place it in its hidden frame
			boolean additionalInputsNeedsFullPage = createFirstPagePanel(firstPagePanel);
			// Portrait page frames are 924x1262, close to the 540:720 shape of the printable area,
			// so the scale stays near 0.57.
			populatePrintFrame(firstPagePrintFrame, firstPagePanel, ScaleDPI.dimension(924,1262));

			// append our first page image to the book						
			book.append(new PagePrinter(firstPagePanel), defaultFormat);      // send the window to the printjob object

			// some variables we'll use to set second-page image panels
			boolean secondYearlyResultsPageNeeded = false;
			boolean secondExtendedYearlyResultsPageNeeded = false;
			
			// add a page for the additional inputs if we have any active itmes
			if (additionalInputsNeedsFullPage)
			{					
				JPanel additionalInputsPanel = createAdditionalInputsPanel();
				populatePrintFrame(additionalInputsFullPageFrame, additionalInputsPanel, ScaleDPI.dimension(924,1262));
				book.append(new PagePrinter(additionalInputsPanel), defaultFormat);      // send the window to the printjob object
			}					
			
			// add yearly results table if requested
			if (yearlyResultsCheckbox.isSelected())
			{						
				JPanel yearlyResultsPanel = new JPanel();
				// The returned flag is the only thing that adds the yearly table's second page.
				secondYearlyResultsPageNeeded = createYearlyResultsTablePanel(yearlyResultsPanel, false);
				populatePrintFrame(yearlyResultsFrame, yearlyResultsPanel, ScaleDPI.dimension(925,1255));
				book.append(new PagePrinter(yearlyResultsPanel), defaultFormat);      // send the window to the printjob object								
			}

			// add 2nd yearly results table if needed
			if (secondYearlyResultsPageNeeded)
			{						
				JPanel yearlyResultsTablePanel2 = new JPanel();
				createYearlyResultsTablePanel(yearlyResultsTablePanel2, true);
				populatePrintFrame(yearlyResultsFrame2, yearlyResultsTablePanel2, ScaleDPI.dimension(925,1255));
				book.append(new PagePrinter(yearlyResultsTablePanel2), defaultFormat);      // send the window to the printjob object								
			}
			
			// add extended yearly results table if requested
			if (extendedYearlyResultsCheckbox.isSelected())
			{						
				JPanel yearlyResultsPanel = new JPanel();
				secondExtendedYearlyResultsPageNeeded = createExtendedYearlyResultsTablePanel(yearlyResultsPanel, false);
				// Landscape pages swap the size to 1255x925 to match the landscape format they are
				// appended with.
				populatePrintFrame(extendedYearlyResultsFrame, yearlyResultsPanel, ScaleDPI.dimension(1255,925));
				book.append(new PagePrinter(yearlyResultsPanel), landscapeFormat);      // landscape format
			}
			
			// add 2nd extended yearly results table if requested
			if (secondExtendedYearlyResultsPageNeeded)
			{						
				JPanel yearlyResultsTablePanel2 = new JPanel();
				createExtendedYearlyResultsTablePanel(yearlyResultsTablePanel2, true);
				populatePrintFrame(extendedYearlyResultsFrame2, yearlyResultsTablePanel2, ScaleDPI.dimension(1255,925));
				book.append(new PagePrinter(yearlyResultsTablePanel2), landscapeFormat);      // landscape format
			}

			ScaleDPI.resumeDisplayScaling();
		}
		
		
		// method to dispose of our frames
		
		public void disposeFrames()
		{
			firstPagePrintFrame.dispose();
			additionalInputsFullPageFrame.dispose();
			yearlyResultsFrame.dispose();
			yearlyResultsFrame2.dispose();
			extendedYearlyResultsFrame.dispose();
			extendedYearlyResultsFrame2.dispose();			
		}
		
		
		// place the panel in a hidden, sized frame and pack it so the panel is laid out before printing
		
		private void populatePrintFrame(JFrame frame, JPanel panel, Dimension frameSize)
		{
			// A panel only gets a real width and height once it sits in a packed frame.
			// PagePrinter divides by those sizes, so every page panel must go through here before
			// it is printed. The frames stay hidden and are disposed by disposeFrames after
			// printing.
			frame.setLocationRelativeTo(null);					// center frame on screen
			frame.setPreferredSize(frameSize);					// make it big enough to hold everything
			frame.setMinimumSize(frameSize);
			
			frame.setVisible(false);	
			frame.getContentPane().add(panel);
			frame.pack();
		}
		

		// method to create the first page of the printout
		
		private boolean createFirstPagePanel(JPanel pagePanel)
		{
			boolean additionalInputsNeedsFullPage = false;
			
			// create first page of print image...			
			pagePanel.setBackground(Color.white);					// set background color which will be visible for full-size printouts		
			BoxLayout boxLayout = new BoxLayout(pagePanel, BoxLayout.Y_AXIS);
			pagePanel.setLayout(boxLayout);			
			pagePanel.setOpaque(true);
			
			// load the banner image from the jar and shrink it down to our preferred size
			ClassLoader classLoader = PrintHandler.class.getClassLoader();
			URL bannerUrl = classLoader.getResource(CustomizationMgr.getPrintBannerFilename());
			JLabel bannerLabel = new JLabel(new ImageIcon(bannerUrl), SwingConstants.LEFT);
			bannerLabel.setPreferredSize(ScaleDPI.dimension(900,125));
			JPanel bannerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			bannerPanel.setPreferredSize(ScaleDPI.dimension(900,125));
			bannerPanel.setBackground(Color.white);
			bannerPanel.add(bannerLabel);
			pagePanel.add(bannerPanel);
			pagePanel.add(Box.createRigidArea(ScaleDPI.dimension(0, 20)));
			
			
			// add heading info in two columns for Prepared For/Prepared By and Scenario Name/File Name
			pagePanel.add(Box.createVerticalGlue());         // add variable-height glue to expand/center rigid items
			JPanel outerTextPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0)); 
			outerTextPanel.setOpaque(false);
			CustomForm leftHeaderInfoArea = new CustomForm(false, 14, Font.PLAIN);
			CustomForm rightHeaderInfoArea = new CustomForm(false, 14, Font.PLAIN);

			if (preparedForCheckbox.isSelected())
				leftHeaderInfoArea.addRow("Prepared For:", preparedFor.getText() + " ");
			if (preparedByCheckbox.isSelected())
				leftHeaderInfoArea.addRow("Prepared By:", preparedBy.getText() + " ");
			if (datePreparedCheckbox.isSelected())
				leftHeaderInfoArea.addRow("Date Prepared:", datePrepared.getText() + " ");
			if (filenameCheckbox.isSelected())
				rightHeaderInfoArea.addRow("File Name:", filenameLabel.getText() + " ");
			if (scenarioNameCheckbox.isSelected())
				rightHeaderInfoArea.addRow("Scenario:", scenarioNameLabel.getText() + " ");
			if (descriptionCheckbox.isSelected())
			{
				// With an empty right column the description goes on the left at its full length
				// (the field allows 80 characters). Otherwise it shares the right column and is
				// cut to its first 60 characters.
				if (rightHeaderInfoArea.getRowCount() == 0)
					leftHeaderInfoArea.addRow("Description:", description.getText() + " ");
				else
				{
					String s = description.getText();
					if (s.length() > 60)
						s = s.substring(0, 60);
					rightHeaderInfoArea.addRow("Description:", s + " ");
				}
			}
			
			// make sure the row divider will be correct by adding empty rows if needed
			int rightCount = rightHeaderInfoArea.getRowCount();
			int leftCount = leftHeaderInfoArea.getRowCount();
			// The else binds to the inner comparison, so padding only happens when both columns
			// have rows. The shorter column gets blank rows until the counts match, e.g. left 3
			// and right 1 adds 2 blank rows on the right.
			if (rightCount > 0 && leftCount > 0)
				if (rightCount > leftCount)
					for (int i=leftCount; i<rightCount; ++i)
						leftHeaderInfoArea.skipRow();
				else if (leftCount > rightCount)
					for (int i=rightCount; i<leftCount; ++i)
						rightHeaderInfoArea.skipRow();					
			
			outerTextPanel.add(leftHeaderInfoArea);
			outerTextPanel.add(Box.createHorizontalStrut(60));
			outerTextPanel.add(rightHeaderInfoArea);
			pagePanel.add(outerTextPanel);

			// add some blank space after heading info
			pagePanel.add(Box.createRigidArea(ScaleDPI.dimension(0, 15)));
			
			// add heading text for summary graph
			pagePanel.add(Box.createVerticalGlue());
			addHeadingTextPanel("Summary Results: ", pagePanel, 10, 5, FlowLayout.LEFT, 14, true);
			
			// add the results graph panel
			ResultsGraph resultsGraph = new ResultsGraph(Color.white);
			resultsGraph.setSim(guiPanel.getSim());
			resultsGraph.setMinimumSize(ScaleDPI.dimension(900,250));
			pagePanel.add(resultsGraph);
			pagePanel.add(Box.createVerticalGlue());         // add variable-height glue to expand/center rigid items
			pagePanel.add(Box.createVerticalGlue());
				
			
			// if we have a last-run inputs form, then we will now print out the inputs form and its associated values.  Otherwise, skip this section.
			//   also print out the last-run simulation config options
			if (guiPanel.iformFromLastRun != null)
			{
				// now display the input form we used to run the simulation
				InputForm iform = new InputForm(true);
				iform.updateFormDataFromXML(guiPanel.iformFromLastRun, InputForm.DO_UPDATE);			
				iform.SetupSimulationInputs(new RetirementSim());
				iform.setPreferredSize(ScaleDPI.dimension(800,160));	    		
				iform.setBorder(BorderFactory.createEmptyBorder());	         // no border in this popup

				// create a panel that the form can fit into so we can add spacing all around it
				JPanel iformPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
				iformPanel.setBackground(Color.white);
				iformPanel.add(iform);
				
				// add heading text for the main inputs form and the input form itself
				addHeadingTextPanel("Main Simulation Inputs: ", pagePanel, 10, 0, FlowLayout.LEFT, 14, true);										
				pagePanel.add(iformPanel);

				// create a panel to hold the simulation config options in the order and format we want for the printing them
				pagePanel.add(Box.createVerticalGlue());         // add variable-height glue to expand/center rigid items
				addHeadingTextPanel("Simulation Settings: ", pagePanel, 0, 7, FlowLayout.LEFT, 14, true);
				pagePanel.add(createSimulationSettingsPanel(iform));								
			}
			else 
				pagePanel.add(Box.createVerticalStrut(300));     // add vertical space

			
			// create the additional-inputs panel, if there are any inputs in the additional inputs table.
			pagePanel.add(Box.createVerticalGlue());
			pagePanel.add(Box.createVerticalGlue());
			
			if (guiPanel.aformFromLastRun != null)
			{
				// read the last-run additional inputs table data, then extract the table as a panel we can add
				AdditionalInputForm aform = new AdditionalInputForm();
				aform.updateFormDataFromXML(guiPanel.aformFromLastRun, AdditionalInputForm.DO_UPDATE);
				JPanel aformCashflowTable = aform.getCashflowTableCopyToPrint();
				JPanel aformRateTable = aform.getRateTableCopyToPrint();
				int cashflowRows = aform.getCashflowTableActiveRowCount();							
				int rateRows = aform.getRateTableActiveRowCount();	
				int totalRows = cashflowRows + rateRows;
				
				// If the combo of both additional inputs is likely to cause the page to be too large, then activate the full-page option.
				//   if we have ONLY cash flows or rates, we can probably fit up to 18 on one page.  With both, we can probably fit 13.
				if (totalRows > 18 || (totalRows > 13 && cashflowRows != 0 && rateRows != 0))
				{
					additionalInputsNeedsFullPage = true;          // set flag
					cashflowRows = 0;                              // set row counts to 0, since we aren't printing any additional inputs on this page
					rateRows = 0;
					totalRows = 0;
				}
					
				if (rateRows != 0)
				{
					addHeadingTextPanel("Additional Rates Specified: ", pagePanel, 15, 10, FlowLayout.LEFT, 14, true);				
					pagePanel.add(aformRateTable);

					JPanel rateTablePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
					rateTablePanel.setOpaque(false);	        
					rateTablePanel.add(aformRateTable);
					pagePanel.add(rateTablePanel);
				}
				
				if (cashflowRows != 0)
				{
					addHeadingTextPanel("Additional Cash Flows Specified: ", pagePanel, 15, 10, FlowLayout.LEFT, 14, true);				

					JPanel cashflowTablePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
					cashflowTablePanel.setOpaque(false);	        
					cashflowTablePanel.add(aformCashflowTable);
					pagePanel.add(cashflowTablePanel);
				}
			}
			pagePanel.add(Box.createVerticalGlue());
			pagePanel.add(Box.createVerticalGlue());
			pagePanel.add(Box.createVerticalGlue());      // add lots of vertical space for last item on page
			
			return additionalInputsNeedsFullPage;
		}
	

// --- method to create a panel that contains all of our simulation settings
		
		private JPanel createSimulationSettingsPanel(InputForm iform)
		{
			// create a panel to hold the simulation config options in the order and format we want for the printing them
			JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
			settingsPanel.setOpaque(false);

			int panelCount = 0;
						
			// only include a spending rule settings frame if our spending rule is not "stable"
			if (!iform.spendingPolicy.getSelectedItem().equals("Stable"))
			{
				List<String> strings = new ArrayList<String>();
				strings.add("Multiplier - " + iform.spendingPolicySensitivity.getText());
				strings.add("Spending Floor - " + iform.spendingPolicyFloor.getText());
				strings.add("Spending Max - " + iform.spendingPolicyCeiling.getText());
				addSettingsSubpanel(settingsPanel, "Spending Policy Settings", strings);
				panelCount++;
			}
			
			// add goal-seek settings, if goal-seek is in effect
			if (iform.gsEnabledCheckbox.isSelected())
			{
				List<String> strings = new ArrayList<String>();
				if (iform.gsFindWithdrawalRadio.isSelected())
					strings.add("Target - Withdrawal");
				else if (iform.gsFindAnnualSavingsRadio.isSelected())
					strings.add("Target - Annual Savings");
				else if (iform.gsFindReturnRadio.isSelected())
					strings.add("Target - Min Return");
				else
					strings.add("Target - Retirement Portfolio Value");
					
				strings.add("Target Prob. - " + iform.gsTargetProbability.getText());
				// Keeps this subpanel at three lines like the others.
				strings.add(" ");  // blank spaces to align all panels
				addSettingsSubpanel(settingsPanel, "Goal-Seek Settings", strings);
				panelCount++;
			}
			
			// add back-to-work settings, if enabled
			if (iform.btwEnabledCheckbox.isSelected())
			{
				List<String> strings = new ArrayList<String>();
				strings.add("Portfolio Trigger - " + iform.btwTriggerThreshold.getText());
				strings.add("BTW Duration - " + iform.btwDuration.getText());
				strings.add("Max Age - " + iform.btwMaxAge.getText());
				addSettingsSubpanel(settingsPanel, "Back-to-Work Settings", strings);
				panelCount++;
			}
			
			List<String> strings = new ArrayList<String>();

			// Without a selected radio button, the last order listed is printed.
			if (iform.withdrawTaxFreeTaxableDeferredRadio.isSelected())
				strings.add("Tax-free->taxable->deferred");
			else if (iform.withdrawTaxDeferredTaxableTaxFreeRadio.isSelected())
				strings.add("Deferred->taxable->tax-free");
			else if (iform.withdrawTaxDeferredBeforeTaxFreeRadio.isSelected())
				strings.add("Taxable->deferred->tax-free");
			else
				strings.add("Taxable->tax-free->deferred");

			// The field's component name is printed as its label.
			strings.add(iform.taxPreferredWithdrawalMinAge.getName() + " - " + iform.taxPreferredWithdrawalMinAge.getText());
			
			if (iform.takeIraRMDCheckbox.isSelected())
				strings.add("Take RMDs at age " + iform.takeIraRMDStartAge.getText());
			else
				strings.add("Ignore RMDs");
			
			addSettingsSubpanel(settingsPanel, "Withdrawal Order & RMDs", strings);
			panelCount++;
			
			// add horz space so that when we have fewer than 4 panels, all panels will still be same size
			if (panelCount < 4)
				settingsPanel.add(Box.createHorizontalStrut((4 - panelCount)*150));
			
			return settingsPanel;
		}
		
		
// --- method to create and add a subpanel to the settings panel

		private void addSettingsSubpanel(JPanel settingsPanel, String headingTxt, List<String> strings)
		{
			Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
			fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);	
			
			JPanel subpanel = new JPanel();
			BoxLayout boxLayout = new BoxLayout(subpanel, BoxLayout.Y_AXIS);
			subpanel.setLayout(boxLayout);
			subpanel.setOpaque(false);
			JLabel hlabel = new JLabel(headingTxt);  // add heading label, but use supplied text
			hlabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			hlabel.setFont(ScaleDPI.font(hlabel.getFont(), 13, Font.PLAIN).deriveFont(fontAttributes));
			subpanel.add(hlabel);
			subpanel.add(Box.createVerticalStrut(3));

			// add a new label to the panel for each supplied string
			for (String s : strings)
			{
				JLabel label = new JLabel(s);
				label.setAlignmentX(Component.CENTER_ALIGNMENT);
				label.setFont(ScaleDPI.font(label.getFont(), 12, Font.PLAIN));
				subpanel.add(label);					
			}
			
			// The 25-pixel struts on both sides put 50 pixels between neighbouring subpanels.
			settingsPanel.add(Box.createHorizontalStrut(25));
			settingsPanel.add(subpanel);
			settingsPanel.add(Box.createHorizontalStrut(25));
		}
		
		
// --- method to create a second page only for the additional inputs
		
		private JPanel createAdditionalInputsPanel()
		{
			// add both a cash flow table and rate table to this page.  We'll skip any that don't have anything active in them.
			JPanel pagePanel = new JPanel();
			pagePanel.setBackground(Color.white);					// set background color which will be visible for full-size printouts		
			BoxLayout boxLayout = new BoxLayout(pagePanel, BoxLayout.Y_AXIS);
			pagePanel.setLayout(boxLayout);			
			pagePanel.setOpaque(true);
			
			// add heading text to the top of the panel
			addHeadingTextPanel(CustomizationMgr.programTitle + " - Additional Rate and Cash Flow Inputs", pagePanel, 0, 10, FlowLayout.CENTER, 14, true);				
					
			// read the last-run additional inputs table data, then extract the table as a panel we can add
			if (guiPanel.aformFromLastRun != null)
			{
				AdditionalInputForm aform = new AdditionalInputForm();
				aform.updateFormDataFromXML(guiPanel.aformFromLastRun, AdditionalInputForm.DO_UPDATE);
				JPanel aformCashflowTable = aform.getCashflowTableCopyToPrint();
				JPanel aformRateTable = aform.getRateTableCopyToPrint();
				int cashflowRows = aform.getCashflowTableActiveRowCount();							
				int rateRows = aform.getRateTableActiveRowCount();	
				int totalRows = cashflowRows + rateRows;
						
				// we will assume that this page can fit all of the rows required
					
				if (rateRows != 0)
				{
					addHeadingTextPanel("Additional Rates Specified: ", pagePanel, 15, 10, FlowLayout.LEFT, 14, true);				
					pagePanel.add(aformRateTable);
		
					JPanel rateTablePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
					rateTablePanel.setOpaque(false);	        
					rateTablePanel.add(aformRateTable);
					pagePanel.add(rateTablePanel);
				}
					
				pagePanel.add(Box.createVerticalGlue());
					
				if (cashflowRows != 0)
				{
					addHeadingTextPanel("Additional Cash Flows Specified: ", pagePanel, 15, 10, FlowLayout.LEFT, 14, true);				
		
					JPanel cashflowTablePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
					cashflowTablePanel.setOpaque(false);	        
					cashflowTablePanel.add(aformCashflowTable);
					pagePanel.add(cashflowTablePanel);
				}			
			}
					
			pagePanel.add(Box.createVerticalGlue());
			// Fixed space at the bottom so the tables sit near the top of the page.
			pagePanel.add(Box.createVerticalStrut(500));
			
			return pagePanel;
		}
		
		
// --- create the optional yearly results table (which will easily be more than one page tall...)

		private boolean createYearlyResultsTablePanel(JPanel pagePanel, boolean printSecondPage)
		{
			boolean secondPageNeeded = false;

			// add heading text to the top of the panel
			pagePanel.setBackground(Color.white);					// set background color which will be visible for full-size printouts		
			pagePanel.setPreferredSize(ScaleDPI.dimension(900,1200));
			BoxLayout boxLayout = new BoxLayout(pagePanel, BoxLayout.Y_AXIS);
			pagePanel.setLayout(boxLayout);			
			pagePanel.setOpaque(true);

			DetailedResultsTable resultsTable = new DetailedResultsTable(false, true);  // false means this is NOT the extended results table
			TableHideShowColumnHandler tableColumnHider = resultsTable.getHideShowColumnHandler();
   		    // Starts from all columns shown, so columns hidden in the on-screen table don't carry
   		    // into the printout. Only the column chooser's choices apply.
   		    tableColumnHider.showAllColumns();                              // show all columns that user may have hidden in the main table panel!!
			
		    // hide any columns the user did NOT select in the column chooser frame
		    for (int i=0; i<resultsTable.getModel().getColumnCount(); i++)
		    	if (!yearlyResultsColumnChooser.isColumnSelected(i))
		    		tableColumnHider.hideColumn(i);  // hide this column			    	
		    
			// populate the table with the table data but only if we have a simulation object to use
  		    if (guiPanel.getSim() != null)
  		    {
  		    	// The first page holds 71 years. An 85-year plan prints years 1–71 here and 72–85
  		    	// on a second page. On the second call the returned flag is ignored.
  		    	if (guiPanel.getSim().yearsInPlan > 71)
  		    		secondPageNeeded = true;
  		    	
  		    	if (!printSecondPage)
  		    		resultsTable.populate(guiPanel.getSim(), 1, 71);   // room for 71 years on a page
  		    	else
  		    		resultsTable.populate(guiPanel.getSim(), 72, 71);   // 2nd page continues from year 72
  		    }

  		    // print heading with optional scenario name
  		    String scenarioText = "";
  		    if (!CustomizationMgr.isApplet)
  		    	scenarioText = " for Scenario: " + guiPanel.scenarioMgr.getCurrentScenarioName();
			addHeadingTextPanel("Yearly Simulation Results" + scenarioText, pagePanel, 0, 10, FlowLayout.CENTER, 14, false);				
			
			// use a smaller font for the printed table
			resultsTable.getTable().setFont(ScaleDPI.font(new Font("Lucida Sans Oblique", Font.PLAIN, 10)));
			resultsTable.getTable().setPreferredScrollableViewportSize(resultsTable.getTable().getPreferredSize());
			
   			pagePanel.add(resultsTable);					
   			pagePanel.add(Box.createVerticalGlue());      // add lots of vertical space for last item on page
			// Pads a short table so it sits at the top of the page instead of being spread by the
			// glue. For example, a table 800 high gets a 325 strut.
			int extraSpace = 1125 - resultsTable.getTable().getPreferredSize().height;
			if (extraSpace > 0)
				pagePanel.add(Box.createVerticalStrut(extraSpace));

			return secondPageNeeded;
		}


// --- create the optional extended yearly results table (which will easily be more than one page tall...)

		private boolean createExtendedYearlyResultsTablePanel(JPanel pagePanel, boolean printSecondPage)
		{
			boolean secondPageNeeded = false;

			// add heading text to the top of the panel
			pagePanel.setBackground(Color.white);					// set background color which will be visible for full-size printouts		
			pagePanel.setPreferredSize(ScaleDPI.dimension(1200,900));   // landscape orientation
			BoxLayout boxLayout = new BoxLayout(pagePanel, BoxLayout.Y_AXIS);
			pagePanel.setLayout(boxLayout);			
			pagePanel.setOpaque(true);

			DetailedResultsTable resultsTable = new DetailedResultsTable(true, true);  // true means this IS the extended results table
			TableHideShowColumnHandler tableColumnHider = resultsTable.getHideShowColumnHandler();
   		    tableColumnHider.showAllColumns();                              // show all columns that user may have hidden in the main table panel!!
			
		    // hide any columns the user did NOT select in the column chooser frame
		    for (int i=0; i<resultsTable.getModel().getColumnCount(); i++)
		    	if (!extendedResultsColumnChooser.isColumnSelected(i))
		    		tableColumnHider.hideColumn(i);  // hide this column			    	
		    
			// populate the table with the table data but only if we have a simulation object to use
  		    if (guiPanel.getSim() != null)
  		    {
  		    	// The second-page flag is only computed on the first call, so the second call
  		    	// never asks for a third page. Years 1–46 go on the first page, and later years on
  		    	// the second.
  		    	if (!printSecondPage)
  		    	{
  		    		resultsTable.populate(guiPanel.getSim(), 1, 46);   // room for 46 years on a page
  		    		if (guiPanel.getSim().yearsInPlan > 46)
  		    			secondPageNeeded = true;
  		    	}
  		    	else
  		    		resultsTable.populate(guiPanel.getSim(), 47, 46);   // 2nd page of the table
  		    }

  		    // print heading with optional scenario name
  		    String scenarioText = "";
  		    if (!CustomizationMgr.isApplet)
  		    	scenarioText = " for Scenario: " + guiPanel.scenarioMgr.getCurrentScenarioName();
			addHeadingTextPanel("Extended Yearly Simulation Results" + scenarioText, pagePanel, 0, 10, FlowLayout.CENTER, 14, false);				
			
			resultsTable.getTable().setFont(ScaleDPI.font(new Font("Lucida Sans Oblique", Font.PLAIN, 10)));
			resultsTable.getTable().setPreferredScrollableViewportSize(resultsTable.getTable().getPreferredSize());
			
   			pagePanel.add(resultsTable);					
   			pagePanel.add(Box.createVerticalGlue());      // add lots of vertical space for last item on page
			// Same padding as the yearly table, but against 780 for the landscape page. It is
			// skipped when a second page follows.
			int extraSpace = 780 - resultsTable.getTable().getPreferredSize().height;
			if (extraSpace > 0 && !secondPageNeeded)
				pagePanel.add(Box.createVerticalStrut(extraSpace));

			return secondPageNeeded;
		}
		
		
// --- method to generate a heading text panel
		
		private void addHeadingTextPanel(String txt, Container c, int spacingBefore, int spacingAfter, int alignment, float fontSize, boolean useBold)
		{
			JPanel textPanel = new JPanel(new FlowLayout(alignment, 1, 1));
			JLabel label = new JLabel(txt);
			Font font = ScaleDPI.font(label.getFont(), fontSize, Font.PLAIN);
			if (useBold)
				font = font.deriveFont(Font.BOLD);			
			label.setFont(font);
			textPanel.add(label);
			textPanel.setOpaque(false);					
			
			// A spacing of zero or less adds no spacer, and each spacer is only 1 pixel wide.
			if (spacingBefore > 0)
				c.add(Box.createRigidArea(ScaleDPI.dimension(1, spacingBefore)));
			c.add(textPanel);
			if (spacingAfter > 0)
				c.add(Box.createRigidArea(ScaleDPI.dimension(1, spacingAfter)));				
		}
	}

	
// --------------------------------------------------------------------------------------------------
// --- method to create a blank page containing our disclaimer
	
	private JPanel createDisclaimerPage(JFrame frame)
	{
		JLabel label;
		
		// create a blank page containing our disclaimer.
		ScaleDPI.suspendDisplayScaling();                   // make sure we don't use DPI scaling factors during this sequence
		// The frame is owned by the caller, which disposes it after printing. It is packed so
		// mainPanel has a real size for PagePrinter.
		frame.setLocationRelativeTo(null);					// center frame on screen
		frame.setPreferredSize(ScaleDPI.dimension(924,1262));				// make it big enough to hold everything
		frame.setMinimumSize(ScaleDPI.dimension(924,1262));
        
		frame.setVisible(false);					
		
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.white);					// set background color which will be visible for full-size printouts		
		BoxLayout boxLayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
		mainPanel.setLayout(boxLayout);			
		mainPanel.setOpaque(true);

		// add heading text to the top of the panel
		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER,1,1));
		label = new JLabel(CustomizationMgr.programTitle + " - Terms of Use and Liability Disclaimer");
		Font font = ScaleDPI.font(label.getFont(), 14, Font.PLAIN);							
		label.setFont(font);
		titlePanel.add(label);
		titlePanel.setOpaque(false);
		mainPanel.add(titlePanel);
		mainPanel.add(Box.createVerticalGlue());
		mainPanel.add(Box.createVerticalStrut(175));
		mainPanel.add(createDisclaimerPanel());		
		mainPanel.add(Box.createVerticalStrut(50));
		mainPanel.add(Box.createVerticalGlue());
					
		frame.getContentPane().add(mainPanel);
		frame.pack();
		
		ScaleDPI.resumeDisplayScaling();
		
		return mainPanel;
	}
	
	
// --- create HTML-formatted panel containing the disclaimers
	
	private JPanel createDisclaimerPanel()
    {
		JLabel label = new JLabel(" ");

		// create editor pane to hold the disclaimers, with explicit <br/> tags to separate the two strings
		JEditorPane disclaimerText = new JEditorPane("text/html", CustomizationMgr.getUsageDisclaimer() + "<br/><br/><br/>" + 
			CustomizationMgr.getSoftwareDisclaimer());
		disclaimerText.setEditable(false);
		disclaimerText.setFont(ScaleDPI.font(disclaimerText.getFont(), 14, Font.PLAIN));
		disclaimerText.setMaximumSize(ScaleDPI.dimension(700, 600));       // limit how large the text area can get
		disclaimerText.setPreferredSize(ScaleDPI.dimension(700, 600));
		disclaimerText.setOpaque(false);        
		
		// wrap the html pane in its own centered panel
		JPanel disclaimerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		disclaimerPanel.setOpaque(false);
		disclaimerPanel.add(disclaimerText);
		
		return disclaimerPanel;
    }
	
	
// --- class that prints a canvas onto a page, changing the size so we can fit the whole thing

	private class PagePrinter
		implements Printable 
	{
		/**
		 * Prints one component scaled to fit the page, with the footer text and page number drawn
		 * on top.
		 */
		Component c;					// the component we're going to print
	
		
		public PagePrinter(Component _c)
		{
			c = _c;
		}

		/**
		 * Book calls this with the page's index across the whole book, so the printed number runs
		 * on through every scenario, screenshot and disclaimer page. Page count is handled by the
		 * Book, so this always answers PAGE_EXISTS.
		 */
		public int print(Graphics g, PageFormat pageFormat, int pageIndex) 
		{
			Graphics2D g2d = (Graphics2D)g;
			g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

			// determine how we need to scale our canvas so it fits within the page (never enlarged beyond 1.0)

			double panelX = c.getWidth();
			double panelY = c.getHeight();
			float imageableX = (float) pageFormat.getImageableWidth();
			float imageableY = (float) pageFormat.getImageableHeight();
			// Fits the panel inside the imageable area by the tighter of the two ratios, never
			// enlarging. A 924x1262 panel on letter paper with the half-inch margins (540x720
			// points) gives xscale 0.584 and yscale 0.571, so 0.571 is used.
			double xscale = imageableX / panelX;
			double yscale = imageableY / panelY;
			double optimalScale;

			// pick which one will fit best
			if (xscale < yscale)
				optimalScale = xscale;
			else
				optimalScale = yscale;
			
			if (optimalScale > 1.0)
				optimalScale = 1.0;

			// scale our canvas to get the max size we can within the target page
			g2d.scale(optimalScale, optimalScale);
			
			// Paints straight into the printer graphics rather than an offscreen buffer. This
			// switches the shared RepaintManager, and the setting is turned back on
			// unconditionally after painting.
			disableDoubleBuffering(c);          // disable double buffering for the component
			c.paint(g2d);
			
			// print the customized page footer, if one has been provided
			int xStart = 530;   // default x and y offsets for page number location
			int yStart = 718;
			
			// if in landscape format, we need to use a different x start location
			if (pageFormat.getOrientation() == PageFormat.LANDSCAPE)
			{
				xStart = 710;
				yStart = 538;
			}
			
			// adjust the x-y offsets so they'll work with the current scaling
			yStart = (int)((double)yStart / optimalScale);
			xStart = (int)((double)xStart / optimalScale);
			
			// set a default font size for our disclaimer text.
			float fontSize = 14;

			// adjust font size if scale was reduced - helps with readability of results table
			if (optimalScale > .75)
				fontSize = 11;
			else if (optimalScale < .4)
				fontSize = (float)(8.0 / (float)optimalScale);
			
			g.setFont(ScaleDPI.font((float)1.0, g.getFont(),fontSize,Font.PLAIN));
		
			// The footer disclaimer starts at the page's left edge, on the same line as the page
			// number.
			if (CustomizationMgr.getPrintFooterDisclaimer() != "")
				g.drawString(CustomizationMgr.getPrintFooterDisclaimer(), 1, yStart);
			if (printPageNumbersCheckbox.isSelected())
				g.drawString(Integer.toString(pageIndex+1), xStart, yStart);
			
			enableDoubleBuffering(c);          // re-enable double buffering for the component

			return(Printable.PAGE_EXISTS);		
		}
		
		
		// disable/enable double-buffering operations into the offscreen buffer for the selected component.
		
		public void disableDoubleBuffering(Component c) 
		{
			RepaintManager currentManager = RepaintManager.currentManager(c);
			currentManager.setDoubleBufferingEnabled(false);
		}

		public void enableDoubleBuffering(Component c) 
		{
			RepaintManager currentManager = RepaintManager.currentManager(c);
			currentManager.setDoubleBufferingEnabled(true);
		}

	}


// --- handle window events

	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// The frame uses DO_NOTHING_ON_CLOSE, so closing is handled here: the frame and both
		// choosers are hidden and never disposed. super is not called, so any WindowListeners on
		// this frame receive no events.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)	
		{
			if (!CustomizationMgr.isApplet)
			{
				// save the prepared by text for retention across program invocations (not applets)
				Preferences prefs = Preferences.userNodeForPackage(this.getClass());
				String prefsKey = CustomizationMgr.preferencesKeyPrefix + "Print" + preparedBy.getName();
				// Writes only when the text differs from the stored value.
				if (!prefs.get(prefsKey, "").equals(preparedBy.getText()))
					prefs.put(prefsKey, preparedBy.getText());  // record changes to prepared-by value on frame close	

			}

			// make sure to disable any other frames
			yearlyResultsColumnChooser.setVisible(false);
			extendedResultsColumnChooser.setVisible(false);
			setVisible(false);        	
		}
		return;
	}


// --- action to do when a GUI object is activated

	public void actionPerformed(ActionEvent evt)
	{
		String op = evt.getActionCommand();
		Object source = evt.getSource();

		// if user is unchecking the disclaimer checkbox, then show them the warning frame unless they've already been through the sequence once
		if (source.equals(printDisclaimerCheckbox) && !printDisclaimerWarningViewed)
		{
			// The warning appears only on unchecking, and at most once per PrintHandler instance.
			// The flag is not stored in preferences.
			if (!printDisclaimerCheckbox.isSelected())
			{
				printDisclaimerWarningViewed = true;           // make sure user does not get the warning frame again and again
				printDisclaimerWarningFrame.setVisible(true);  // show the frame to user
			}
		}

		// handle enabling/disabling the column chooser buttons
		else if (source.equals(yearlyResultsCheckbox))
			yearlyResultsChooserButton.setEnabled(yearlyResultsCheckbox.isSelected());
		else if (source.equals(extendedYearlyResultsCheckbox))
			extendedResultsChooserButton.setEnabled(extendedYearlyResultsCheckbox.isSelected());
		
		// handle each column chooser button
		else if (source.equals(yearlyResultsChooserButton) && op.equals("Choose Columns"))
			yearlyResultsColumnChooser.setVisible(true);
		else if (source.equals(extendedResultsChooserButton) && op.equals("Choose Columns"))
			extendedResultsColumnChooser.setVisible(true);

		// handle select all button
		else if (source.equals(selectAllButton) && op.equals("Select All"))
		{
			setAllCheckboxStates(true);
			yearlyResultsChooserButton.setEnabled(true);
			extendedResultsChooserButton.setEnabled(true);
		}
		else if (source.equals(clearAllButton) && op.equals("Clear All"))
		{
			setAllCheckboxStates(false);
			yearlyResultsChooserButton.setEnabled(false);
			extendedResultsChooserButton.setEnabled(false);

			// if user is unchecking ALL boxes, then show them the warning frame unless they've already been through the sequence once
			if (!printDisclaimerWarningViewed)
			{
				printDisclaimerWarningViewed = true;           // make sure user does not get the warning frame again and again
				printDisclaimerWarningFrame.setVisible(true);  // show the frame to user
			}
		}
		else if (source.equals(printButton) && op.equals("Print"))
		{
			// make sure guiPanel.iformFromLastRun is not null.  If it is, then tell the user to run the sim first
			if (guiPanel.iformFromLastRun == null)
			{
				JOptionPane.showMessageDialog(null,
					"Click 'Run' to run the simulation and generate results to print.",
					"Nothing to print",
					JOptionPane.ERROR_MESSAGE);					
			}
			else
				doPrint();
			
			// The prepared-by text is saved whether the user printed or not.
			if (!CustomizationMgr.isApplet)
			{
				// save the prepared by text for retention across program invocations (not applets)
				Preferences prefs = Preferences.userNodeForPackage(this.getClass());
				String prefsKey = CustomizationMgr.preferencesKeyPrefix + "Print" + preparedBy.getName();
				if (!prefs.get(prefsKey, "").equals(preparedBy.getText()))
					prefs.put(prefsKey, preparedBy.getText());  // record changes to prepared-by value on frame close	

			}

			// hide the column chooser frames and close the print window, regardless of whether or not the
			//  user successfully printed
			yearlyResultsColumnChooser.setVisible(false);
			extendedResultsColumnChooser.setVisible(false);
			setVisible(false);
		}
	}
}

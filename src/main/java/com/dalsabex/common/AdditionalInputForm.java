package com.dalsabex.common;

import com.dalsabex.utilities.CustomForm;
import com.dalsabex.utilities.MultiLineHeaderRenderer;
import com.dalsabex.utilities.SimJTextField;
import com.dalsabex.utilities.TableExporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AdditionalInputForm extends JFrame implements ActionListener
{
	// Make the following public since they are used externally -------------------------------------------
	public InputTable rateTable;			// Use this to access the table data programatically
	public InputTable cashflowTable;		// Use this to access the table data programatically
	public boolean dataChangedSinceSave;

	// Private variables
	JPanel topPanel;
	
	// Status and operation constants
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	public static final int CHECK_ONLY = 0;
	public static final int DO_UPDATE = 1;

	/**
	 * Create new instance of AdditionalInputForm.
	 *
	 */
	public AdditionalInputForm()
	{
		// Set FRP icon in upper left corner of jFrame window
		URL resource = AdditionalInputForm.class.getClassLoader().getResource("frp.png");
		if (resource != null)
			setIconImage(Toolkit.getDefaultToolkit().getImage(resource));

		// Set up the Frame characteristics
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// The form is hidden, not disposed, on close, so table contents last for the life of this
		// object. The Close button does the same through actionPerformed.
		setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		setTitle(CustomizationMgr.programTitle + " - Additional Inputs");
		setPreferredSize(ScaleDPI.dimension(990, 710));

		// Create panel for this form
		topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		topPanel.setOpaque(true);
		topPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

		// Create a Vertical Box to hold the JPanels for this frame
		Box box = Box.createVerticalBox();
		box.add(Box.createVerticalStrut(ScaleDPI.coord(5)));

		// Add a descriptor
		addDescriptiveTextPanel(" Use this optional form to provide additional " +
			"details and greater granularity for the " +
			"simulation inputs.", box, 14, false);
		box.add(Box.createVerticalStrut(4));

		// Create the Rate Table Panel
		Box rateBox = Box.createVerticalBox();
		rateBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
				BorderFactory.createEmptyBorder(4,4,4,4)));
		addDescriptiveTextPanel("Specify additional details for Portfolio Return, " +
				"Inflation, and Taxes", rateBox, 12, true);
		rateBox.add(Box.createVerticalStrut(10));
		rateTable = new InputTable(InputTable.INPUT_TABLE_TYPE_RATE);
		rateBox.add(rateTable);
		rateBox.add(Box.createVerticalStrut(10));
		String rateNote = "Rate settings are applied in the order listed.  " +
				"If multiple values are specified for a given rate type for the same year, the last value will be used.";
		addDescriptiveTextPanel(rateNote, rateBox, 11, false);
		rateBox.add(Box.createVerticalStrut(2));
		box.add(rateBox);
		box.add(Box.createVerticalStrut(15));

		// Create the Cashflow Table Panel
		Box cashflowBox = Box.createVerticalBox();
		cashflowBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
				BorderFactory.createEmptyBorder(5,5,5,5)));
		addDescriptiveTextPanel("Specify additional Cash Flows such as " +
				"Retirement Savings, Retirement Income, and Expenses", cashflowBox, 12, true);
		cashflowBox.add(Box.createVerticalStrut(10));
		cashflowTable = new InputTable(InputTable.INPUT_TABLE_TYPE_CASHFLOW);
		cashflowBox.add(cashflowTable);
		cashflowBox.add(Box.createVerticalStrut(10));
		String cashflowNote = "COLA stands for Cost of Living Adjustment.";

		cashflowNote += "  A * in the COLA column indicates that the cash flow tracks inflation between the start of the plan and the start of the cashflow.";

		addDescriptiveTextPanel(cashflowNote, cashflowBox, 11, false);
		cashflowBox.add(Box.createVerticalStrut(2));
		box.add(cashflowBox);

		// Add the vertical box to the topPanel
		topPanel.add(box);
		topPanel.add(Box.createVerticalStrut(3));

		// close button
		JButton closeButton=new JButton("Close");
		closeButton.setFont(ScaleDPI.font(closeButton.getFont(), 12.0F, Font.PLAIN));
		closeButton.addActionListener(this);
		JPanel btnP = new JPanel();
		btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		btnP.add(closeButton);

		// Add the center panel
		topPanel.add(btnP);

		// Add the topPanel to this frame
		getContentPane().add(topPanel);
		
		// Size and center the form, but keep it hidden until it is requested
		pack();
		setLocationRelativeTo(null);
		dataChangedSinceSave = false;
		// Built hidden and marked unchanged. The form appears only when it is made visible
		// elsewhere.
		setVisible(false);
	}

	/**
	 * Adds a panel to the form with read-only text describing this form.
	 *
	 * @param txt String to display in text panel
	 * @param box Container to hold panel
	 * @param fontSize size of the font to use
	 * @param useBold boolean true if the font should be bold
	 */
	private void addDescriptiveTextPanel(String txt, Container box, float fontSize, boolean useBold)
	{
		// Create a read-only text area
		JTextArea textArea = new JTextArea (txt);
		textArea.setEditable(false);

		// Set the font for the text panel
		JLabel label = new JLabel("test");
		// The font is taken from a JLabel so the descriptive text uses the look-and-feel label
		// font rather than the text-area default.
		Font font = label.getFont();
		font=ScaleDPI.font(font, fontSize, Font.PLAIN);
		if (useBold)
			font = font.deriveFont(Font.BOLD);
		textArea.setFont(font);

		// Turn on line wrapping and set the background color
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

		// add the text panel
		box.add(textArea);
	}

	/**
	 * Delete all input table rows and reset system.
	 *
	 */
	public void reinitializeInputs()
	{
		rateTable.deleteAllRows();
		cashflowTable.deleteAllRows();
		dataChangedSinceSave = false;
	}
	
	/**
	 * Parse additional input form data, convert it to XML, and return an array of XML tags.
	 *
	 * @return XMLTag array
	 */
	public XMLTag[] convertFormDataToXML()
	{
		// Sized for the row limits. At 100 rows each, a rate row takes 9 tags and a cashflow row
		// 10, so the total is at most 6 + 900 + 1000 = 1906 tags. The result is cut down to idx
		// entries.
		XMLTag[] tagArray = new XMLTag[2500];
		int idx, row, col;

		idx = 0;
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "AdditionalInputForm");

		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "RateTable");
		for (row=0; row<rateTable.model.getRowCount(); row++)
		{
			tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "TableRow");
			for (col=0; col<rateTable.model.getColumnCount(); col++)
			{
				// Values are written with toString, so the Enabled Boolean is saved as "true" or
				// "false" and read back by comparing with "true".
				tagArray[idx++] = new XMLTag("TableCell", rateTable.model.getColumnName(col), rateTable.model.getValueAt(row, col).toString());
			}
			tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "TableRow");
		}
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "RateTable");

		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "CashflowTable");
		for (row=0; row<cashflowTable.model.getRowCount(); row++)
		{
			tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "TableRow");
			for (col=0; col<cashflowTable.model.getColumnCount(); col++)
			{
				String valueVersion = null;
				// Only cells under the COLA header get a value version. updateFormDataFromXML
				// depends on it: a COLA cell read back without a version has " *" appended unless
				// it contains "Inflation".
				if (cashflowTable.model.getColumnName(col).contains(InputTable.COLA_COLUMN_HEADER_TEXT))
					valueVersion = "1.1";
				tagArray[idx++] = new XMLTag("TableCell", cashflowTable.model.getColumnName(col), cashflowTable.model.getValueAt(row, col).toString(), valueVersion);
			}
			tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "TableRow");
		}
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "CashflowTable");
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "AdditionalInputForm");

		// Resize array to size and return
		XMLTag[] newArray = new XMLTag[idx];
		System.arraycopy(tagArray, 0, newArray, 0, idx);
		return(newArray);
	}

	/**
	 * Parse tagged output of a save operation and load in table values.
	 *
	 * @param tagArray array of XML tags in correct order
	 * @param operation type of operation to perform:
	 * AdditionalInputForm.CHECK_ONLY just validate the data.
	 * AdditionalInputForm.DO_UPDATE validate, then update the form.
	 * @return String null if the load was sucessful, or a String containing
	 * an error message if there was a problem.
	 */
	public String updateFormDataFromXML(XMLTag[] tagArray, int operation)
	{
		// Clear out the existing table data
		if (operation != CHECK_ONLY)
		{
			// The tables are cleared only in DO_UPDATE. CHECK_ONLY leaves the current rows alone.
			// In DO_UPDATE, rows loaded before a parse error stay in the tables.
			rateTable.deleteAllRows();
			cashflowTable.deleteAllRows();
		}

		// The data starts after the opening form tag
		int nextTagIdx = 1;
		// Element 0 is assumed to be the opening AdditionalInputForm tag and is not checked. The
		// closing form tag after CashflowTable is not checked either.
		if (tagArray[nextTagIdx].type != XMLTag.TAG_TYPE_START || !tagArray[nextTagIdx].tagName.equals("RateTable"))
			return("Unexpected tag encountered while parsing additional input form data.\n" +
				   "  Expected RateTable, encountered \"" + tagArray[nextTagIdx].tagName + "\"");
		else
			++nextTagIdx;

		// Fill in the rate table data
		nextTagIdx = loadTableDataFromXML(tagArray, nextTagIdx, "RateTable", operation);
		if (nextTagIdx == -1)
			return("Error parsing RateTable tags in additional input form section");

		// Check out the Cashflow Table data
		if (tagArray[nextTagIdx].type != XMLTag.TAG_TYPE_START || !tagArray[nextTagIdx].tagName.equals("CashflowTable"))
			return("Unexpected tag encountered while parsing additional input form data.\n" +
				   "  Expected CashflowTable, encountered \"" + tagArray[nextTagIdx].tagName + "\"");
		else
			++nextTagIdx;

		// Fill in the cashflow table data
		nextTagIdx = loadTableDataFromXML(tagArray, nextTagIdx, "CashflowTable", operation);
		if (nextTagIdx == -1)
			return("Error parsing CashflowTable tags in additional input form section");

		// Made it completely through without errors!
		return(null);
	}

	/**
	 * Parse tagged table output of a save operation and load in table values.
	 *
	 * @param tagArray array of XML tags in correct order
	 * @param startIdx index into the array to start
	 * @param tableName name that should be in the opening and closing table tags
	 * @param validateMode level of data validation checking to do:
	 * = AdditionalInputForm.CHECK_ONLY for validating data but don't add it to the table
	 * = AdditionalInputForm.DO_UPDATE for a full data validation
	 * @return index in tagArray of the next item to parse, 
	 *         or -1 if there was a problem
	 */
	private int loadTableDataFromXML(XMLTag[] tagArray, int startIdx, String tableName, int validateMode)
	{
		int retIdx = startIdx;
		InputTable tbl;

		if (tableName.equals("RateTable"))
			tbl = rateTable;
		else
			tbl = cashflowTable;

		// Loop through all of the table rows
		int rowCount = 0;

		while (retIdx < tagArray.length && tagArray[retIdx].type == XMLTag.TAG_TYPE_START && tagArray[retIdx].tagName.equals("TableRow"))
		{
			// The row count is checked before each row is read. Going over MAX_INPUT_TABLE_ROWS
			// fails the whole table rather than cutting it short.
			if (rowCount++ > InputTable.MAX_INPUT_TABLE_ROWS)
				return(-1);

			// Skip past the opening row tag
			++retIdx;
			
			// Loop through each column and bundle up the data in a rowTextArray
			Object[] columnText = new Object[tbl.model.getColumnCount()];
			int col = 0;
			boolean memoFound = false;
			boolean colaFound = false;
			boolean cashflowTypeIsLegacyNoColaType = false;

			while (retIdx < tagArray.length && tagArray[retIdx].type == XMLTag.TAG_TYPE_VALUE && tagArray[retIdx].tagName.equals("TableCell"))
			{
				// get the column header, tag value, and tag version
				XMLTag inTag = tagArray[retIdx++];
				String colHdr = inTag.valueName;
				String tagValue = inTag.value;
				String tagValueVersion = inTag.valueVersion;

				// Saved headers use '^' where the model headers contain a line break
				// ("Standard\nDeviation", "Taxable\nPercent"). They are turned back into line
				// breaks before being compared with getColumnName. When the first saved header is
				// not "Enabled", a true is stored in slot 0 and col moves to 1, so that saved
				// header is then checked against column 1.
				colHdr = colHdr.replace('^','\n');

				// If the first column isn't the Enabled column, default the row to enabled
		    	if (col == 0 && !colHdr.equals(tbl.model.getColumnName(col)))
			    	columnText[col++] = true;

				// Check for legacy cashflow types like "Expenses (no cola)"
		    	if (colHdr.equals(InputTable.CASHFLOW_TYPE_COLUMN_HEADER_TEXT))
		    	{
		    		// Legacy type names are mapped to current entries in cashflowTypeStrings.
		    		// "Expenses" and "Expenses (no cola)" both become "Other Expenses". For any
		    		// other "(no cola)" suffix the suffix is stripped, as in "Pension (no cola)"
		    		// becoming "Pension". The no-COLA flag decides the COLA value inserted later
		    		// for this row.
		    		if (tagValue.equals("Expenses (no cola)"))
		    		{
		    			tagValue = "Other Expenses";
			    		cashflowTypeIsLegacyNoColaType = true;
		    		}
		    		else if (tagValue.contains("(no cola)"))
		    		{
		    			tagValue = tagValue.replace("(no cola)", "").trim();
		    			cashflowTypeIsLegacyNoColaType = true;
		    		}
		    		else if (tagValue.equals("Expenses"))
		    			tagValue = "Other Expenses";
		    	}

				// Remember if we have found a COLA column 
				if (colHdr.equals(InputTable.COLA_COLUMN_HEADER_TEXT))
					colaFound = true;

				// Remember if we have found a Memo column header
				if (colHdr.equals(InputTable.MEMO_COLUMN_HEADER_TEXT))
				{
					// When a cashflow row has a Memo but no COLA cell before it, a COLA value is
					// put in now so the Memo lands in column 7 and passes the header check below.
					// Legacy "(no cola)" types get "None" and every other type gets "Inflation".
					// This depends on the Cashflow Type cell coming before the Memo cell.
					memoFound = true;

					// If there is a Memo column and no COLA column then we should fill in the COLA data
					// so that the Memo field will be forced in the next column during the subsequent compare
					if (!colaFound && tbl == cashflowTable)
					{
						// Legacy no-cola cashflow types get no COLA
						if (cashflowTypeIsLegacyNoColaType)
							columnText[col++] = InputTable.COLA_COLUMN_STRING_NO_COLA;
						else
							columnText[col++] = InputTable.COLA_COLUMN_STRING_TRACK_INFLATION;
					}
				}

				// COLA values saved without a version get the asterisk flag
				// unless they track inflation
				if (colHdr.equals(InputTable.COLA_COLUMN_HEADER_TEXT) && tagValueVersion == null)
				{
					// Unversioned COLA text is read with the older meaning. Anything not
					// containing "Inflation" gets the " *" flag appended, so "None" becomes "None
					// *" and "3.0%" becomes "3.0% *", which getColaType later reads as one of the
					// track-then types. Values written by convertFormDataToXML carry version
					// "1.1", so they skip this and a save and reload does not add a second flag.
					if (!tagValue.contains(InputTable.COLA_COLUMN_STRING_TRACK_INFLATION))
						tagValue += " *";
				}

				// Verify we have the right column header
				if (!colHdr.equals(tbl.model.getColumnName(col)))
					return(-1);

				// Check for too many columns
				if (col >= tbl.model.getColumnCount())
					return(-1);

				// Save data according to type
			    if (col == 0)
				{
			    	// Column 0 is stored as a Boolean, because isRowEnabled casts it straight to
			    	// Boolean. Only the exact text "true" enables the row. Any other text,
			    	// including "True", disables it.
			    	if (tagValue.equals("true"))
				    	columnText[col++] = true;
					else
				    	columnText[col++] = false;
				}
				else
			    	columnText[col++] = tagValue;
			}

			// For a Cashflow row with neither a Memo nor a COLA column, fill in the COLA column
			if (!memoFound && !colaFound && tbl == cashflowTable)
			{
				// Legacy no-cola cashflow types get no COLA
				if (cashflowTypeIsLegacyNoColaType)
					columnText[col++] = InputTable.COLA_COLUMN_STRING_NO_COLA;
				else
					columnText[col++] = InputTable.COLA_COLUMN_STRING_TRACK_INFLATION;
			}

	    	// Older files may not have the Memo column, so fill it in automatically. 
	    	if (!memoFound && col == tbl.model.getColumnCount()-1)
	    		columnText[col++] = new String("");

	    	// Verify that we have the right number of columns filled in
	    	if (col != tbl.model.getColumnCount())
				return(-1);

	    	// Quick check to verify the cashflow or rate type is OK
			if (tbl.getType((String)(columnText[1])) == -1)
				return(-1);

			// Everything still OK, so now we can add this row
			if (validateMode != CHECK_ONLY)
			{
				// Runs only in DO_UPDATE, after every check for the row has passed. Numbers are
				// reformatted with the current locale before the row is added, so the table shows
				// the same formats as rows typed in by the user.
				tbl.adjustTableColumnTextBeforeLoading(columnText);
				tbl.addInputTableRow(columnText);
			}

			// Check the end of row tag
			if (retIdx >= tagArray.length)
				return(-1);
			// Every row must end with its own closing TableRow tag. Extra cells or unknown tags
			// inside a row fail here.
			if (tagArray[retIdx].type != XMLTag.TAG_TYPE_END || !tagArray[retIdx].tagName.equals("TableRow"))
				return(-1);

			// Skip past the closing row tag
			++retIdx;
		}

		// Successfully made it through the rows in the table, now check for table closing tag
		if (retIdx >= tagArray.length)
			return(-1);
		// On success the index after the closing table tag is returned, so the caller can go
		// straight on to the next table's opening tag.
		if (tagArray[retIdx].type != XMLTag.TAG_TYPE_END || !tagArray[retIdx].tagName.equals(tableName))
			return(-1);

		// Advance the index past the closing table tag and return
		return(++retIdx);

	}

	/**
	 * This method reads through the information in the input table rows, converts them
	 * into simulation.addPlanRateInfo or simulation.addPlanCashflow data, and
	 * sends it to the sim object for use during the simulation processing.
	 *
	 * @param sim RetirementSim object to send info to
	 * @return String containing error message, or null if everything went OK
	 */
	public String setupAdditionalSimInputs(RetirementSim sim)
	{
		int type, from, to;
		double rate, sdev, amount, taxPerc, colaPercent;
		String errorMsg = null;
		int row;
		int colaType;

		// Set up inflation rates, taxes, and portfolio return rates
		for (row=0; row<rateTable.model.getRowCount(); row++)
		{
			// Ignore rows that are not enabled
			if (!rateTable.isRowEnabled(row))
				continue;

			// Get common values for all rows check that from <= to
			type = rateTable.getType(row);
			from = rateTable.getStartYear(row, sim.currentAge, sim.retirementStartYear, sim.yearsInPlan);
			to   = rateTable.getEndYear(row, sim.currentAge, sim.retirementStartYear, sim.yearsInPlan);
			
			if (from > to)
			{
				// Plan years are turned back into ages for the message (year + currentAge - 1).
				// With currentAge 60, plan years 10 and 6 are shown as ages 69 and 65. The first
				// bad enabled row stops setup, and rows already sent to sim stay sent.
				errorMsg =
					"Start Year (" + (from+sim.currentAge-1) + ") is greater than End Year (" + (to+sim.currentAge-1) + ")\n" +
					"\nEntry Info:\n" + rateTable.convertTableRowToString(row);
				return(errorMsg);
			}

			// Get following values as needed
			rate = rateTable.getRateAvg(row); 
			sdev = rateTable.getStdDev(row);

			// Set the data to the sim object
			if (type == InputTable.INCOME_TAX_RATE_TYPE)
			{
				sim.addPlanRateInfo(RetirementSim.RATE_INCOME_TAX, from, to, rate);
			}
			else if (type == InputTable.INVESTMENT_TAX_RATE_TYPE)
			{
				sim.addPlanRateInfo(RetirementSim.RATE_INVESTMENT_TAX, from, to, rate);
			}
			else if (type == InputTable.INFLATION_RATE_TYPE)
			{
				sim.addPlanRateInfo(RetirementSim.RATE_INFLATION_AVG, from, to, rate);
				sim.addPlanRateInfo(RetirementSim.RATE_INFLATION_STD, from, to, sdev);
			}
			else if (type == InputTable.PORTFOLIO_RETURN_TYPE)
			{
				sim.addPlanRateInfo(RetirementSim.RATE_RETURN_AVG, from, to, rate);
				sim.addPlanRateInfo(RetirementSim.RATE_RETURN_STD, from, to, sdev);
			}
			else if (type == InputTable.TAXABLE_RETURN_TYPE)
			{
				sim.addPlanRateInfo(RetirementSim.RATE_TAXABLE_RETURN_AVG, from, to, rate);
				sim.addPlanRateInfo(RetirementSim.RATE_TAXABLE_RETURN_STD, from, to, sdev);
			}
			else if (type == InputTable.DEFERRED_RETURN_TYPE)
			{
				sim.addPlanRateInfo(RetirementSim.RATE_DEFERRED_RETURN_AVG, from, to, rate);
				sim.addPlanRateInfo(RetirementSim.RATE_DEFERRED_RETURN_STD, from, to, sdev);
			}
			else if (type == InputTable.TAXFREE_RETURN_TYPE)
			{
				sim.addPlanRateInfo(RetirementSim.RATE_TAXFREE_RETURN_AVG, from, to, rate);
				sim.addPlanRateInfo(RetirementSim.RATE_TAXFREE_RETURN_STD, from, to, sdev);
			}
		}

		// Set up additional cashflows
		for (row=0; row<cashflowTable.model.getRowCount(); row++)
		{
			// Ignore rows that are not enabled
			if (!cashflowTable.isRowEnabled(row))
				continue;

			// Get common values for all rows check that from <= to
			type = cashflowTable.getType(row);
			from = cashflowTable.getStartYear(row, sim.currentAge, sim.retirementStartYear, sim.yearsInPlan);
			to   = cashflowTable.getEndYear(row, sim.currentAge, sim.retirementStartYear, sim.yearsInPlan);

			if (from > to)
			{
				errorMsg =
					"Start Year (" + (from+sim.currentAge-1) + ") is greater than End Year (" + (to+sim.currentAge-1) + ")\n" +
					"\nEntry Info:\n" + cashflowTable.convertTableRowToString(row);
				return(errorMsg);
			}

			// Get following values as needed
			amount = cashflowTable.getAmount(row); 
			taxPerc = cashflowTable.getTaxablePercent(row);
			// Savings and expense rows keep " - " in column 5, which converts to 0.0. taxPerc is
			// only used for income and Roth conversion rows.
			colaPercent = cashflowTable.getColaPercent(row);

			// Get the COLA type for this row
		    colaType = cashflowTable.getColaType(row);

			// -999 is the marker for an inflation-tracking COLA and is the only negative value
			// allowed. The -1.0 returned for unparsable COLA text is caught here as a negative
			// percent.
			if (colaPercent < 0.0 && colaPercent != InputTable.COLA_PERCENT_NOT_APPLICABLE_VALUE)
			{
				errorMsg =
					"COLA Percent is negative (" + colaPercent + ")\n" +
					"\nEntry Info:\n" + cashflowTable.convertTableRowToString(row);
				return(errorMsg);
			}

			// Set the data to the sim object
			if (type == InputTable.EXPENSE_CASHFLOW_TYPE)
			{
				// COLA mapping: "Inflation" uses the call without a COLA type. "None" and fixed
				// percentages use FIXED_PERCENT, with "None" giving 0.0 and so a 0% fixed COLA.
				// Both flagged types use TRACK_THEN_FIXED_PERCENT, with "None *" giving a 0% rate
				// after the tracking period.
				if (colaType == InputTable.TRACK_INFLATION_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_RETIREMENT_SPENDING_NEEDED, from, to, amount);
				else if (colaType == InputTable.NO_COLA_TYPE_INDEX || colaType == InputTable.FIXED_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_RETIREMENT_SPENDING_NEEDED, from, to, amount, RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
				else 
					sim.addPlanCashflow(RetirementSim.CF_RETIREMENT_SPENDING_NEEDED, from, to, amount, RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
			}
			else if (type == InputTable.INCOME_CASHFLOW_TYPE)
			{
				if (colaType == InputTable.TRACK_INFLATION_COLA_TYPE_INDEX)
				{
					// Income is split by the taxable fraction. An amount of 20000 with taxPerc
					// 0.85 adds 17000 of taxable income and 3000 of tax-free income for the same
					// years and COLA settings.
					sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INCOME, from, to, amount*taxPerc);
					sim.addPlanCashflow(RetirementSim.CF_TAXFREE_INCOME, from, to, amount*(1-taxPerc));
				}
				else if (colaType == InputTable.NO_COLA_TYPE_INDEX || colaType == InputTable.FIXED_COLA_TYPE_INDEX)
				{
					sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INCOME, from, to, amount*taxPerc, RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
					sim.addPlanCashflow(RetirementSim.CF_TAXFREE_INCOME, from, to, amount*(1-taxPerc), RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
				}
				else
				{
					sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INCOME, from, to, amount*taxPerc, RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
					sim.addPlanCashflow(RetirementSim.CF_TAXFREE_INCOME, from, to, amount*(1-taxPerc), RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
				}
			}
			else if (type == InputTable.TAXABLE_SAVINGS_TYPE)
			{
				if (colaType == InputTable.TRACK_INFLATION_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INV, from, to, amount);
				else if (colaType == InputTable.NO_COLA_TYPE_INDEX || colaType == InputTable.FIXED_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INV, from, to, amount, RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
				else
					sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INV, from, to, amount, RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
			}
			else if (type == InputTable.TAXDEFERRED_SAVINGS_TYPE)
			{
				if (colaType == InputTable.TRACK_INFLATION_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_TAXDEF_INV, from, to, amount);
				else if (colaType == InputTable.NO_COLA_TYPE_INDEX || colaType == InputTable.FIXED_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_TAXDEF_INV, from, to, amount, RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
				else
					sim.addPlanCashflow(RetirementSim.CF_TAXDEF_INV, from, to, amount, RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
			}
			else if (type == InputTable.TAXFREE_SAVINGS_TYPE)
			{
				if (colaType == InputTable.TRACK_INFLATION_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_TAXFREE_INV, from, to, amount);
				else if (colaType == InputTable.NO_COLA_TYPE_INDEX || colaType == InputTable.FIXED_COLA_TYPE_INDEX)
					sim.addPlanCashflow(RetirementSim.CF_TAXFREE_INV, from, to, amount, RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
				else
					sim.addPlanCashflow(RetirementSim.CF_TAXFREE_INV, from, to, amount, RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
			}
			else if (type == InputTable.ROTH_CONVERSION_CASHFLOW_TYPE)
			{
				if (colaType == InputTable.TRACK_INFLATION_COLA_TYPE_INDEX)
				{
					sim.addPlanCashflow(RetirementSim.CF_ROTH_CONVERSION_TAXABLE, from, to, amount*taxPerc);
					sim.addPlanCashflow(RetirementSim.CF_ROTH_CONVERSION_TAXFREE, from, to, amount*(1-taxPerc));
				}
				else if (colaType == InputTable.NO_COLA_TYPE_INDEX || colaType == InputTable.FIXED_COLA_TYPE_INDEX)
				{
					sim.addPlanCashflow(RetirementSim.CF_ROTH_CONVERSION_TAXABLE, from, to, amount*taxPerc, RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
					sim.addPlanCashflow(RetirementSim.CF_ROTH_CONVERSION_TAXFREE, from, to, amount*(1-taxPerc), RetirementSim.CF_COLA_TYPE_FIXED_PERCENT, colaPercent);
				}
				else
				{
					sim.addPlanCashflow(RetirementSim.CF_ROTH_CONVERSION_TAXABLE, from, to, amount*taxPerc, RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
					sim.addPlanCashflow(RetirementSim.CF_ROTH_CONVERSION_TAXFREE, from, to, amount*(1-taxPerc), RetirementSim.CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT, colaPercent);
				}
			}
		}

		return(errorMsg);
	}

	/**
	 * Get the number of Cashflow table rows that are enabled.
	 *
	 * @return integer
	 */
	public int getCashflowTableActiveRowCount()
	{
		int rowCount = 0;
		for (int row = 0; row < cashflowTable.model.getRowCount(); row++)
			if (cashflowTable.isRowEnabled(row))
				rowCount++;
		return(rowCount);
	}

	/**
	 * Get the number of Rate table rows that are enabled.
	 *
	 * @return integer
	 */
	public int getRateTableActiveRowCount()
	{
		int rowCount = 0;
		for (int row = 0; row < rateTable.model.getRowCount(); row++)
			if (rateTable.isRowEnabled(row))
				rowCount++;
		return(rowCount);
	}

	/**
	 * Make a copy of the table that will be suitable for printing.
	 *
	 * @return JPanel containing table that can be printed
	 */
	public JPanel getRateTableCopyToPrint()
	{
		return(rateTable.createTableCopyToPrint());
	}

	/**
	 * Make a copy of the table that will be suitable for printing.
	 *
	 * @return JPanel containing table that can be printed
	 */
	public JPanel getCashflowTableCopyToPrint()
	{
		return(cashflowTable.createTableCopyToPrint());
	}

	/**
	 * Method to handle ActionListener events.
	 *
	 * @param evt ActionEvent
	 */
	public void actionPerformed(ActionEvent evt)
	{
		String op = evt.getActionCommand();

		if (op.equals("Close"))
			this.setVisible(false);
	}

	/**
	 * Inner class to handle the setup of a table of custom user input settings.
	 * The same class is used for creating the Rate Table and the Cashflow Table.
	 *
	 */
	private class InputTable extends JPanel implements ActionListener
	{
		private JTable table;
		private DefaultTableModel model;
		
		static final int MAX_INPUT_TABLE_ROWS = 100;
		int inputTableType;
		static final int INPUT_TABLE_TYPE_RATE = 0;
		static final int INPUT_TABLE_TYPE_CASHFLOW = 1;

		// The following are used in the ActionListener
		JComboBox type;
		JComboBox startAge;
		JComboBox endAge;
		SimJTextField rateAvg;
		SimJTextField rateStdDev;
		SimJTextField amount;
		SimJTextField taxablePercent;
		JComboBox colaTypeCombo;
		SimJTextField colaPercent;
		JTextField memo;		// No SimJTextField because we have no bounds checking on the memo field

		// Constants for string labels that are used on custom input form
		private static final String DASH_TEXT_STRING = " - ";
		private static final String START_OF_PLAN_TXT			= "Start of Plan";
		private static final String RETIREMENT_YEAR_TXT			= "Retirement Year";
		private static final String RETIREMENT_YEAR_MINUS1_TXT  = "Retirement Year-1";
		private static final String RETIREMENT_YEAR_MINUS2_TXT  = "Retirement Year-2";
		private static final String RETIREMENT_YEAR_MINUS3_TXT  = "Retirement Year-3";
		private static final String RETIREMENT_YEAR_MINUS4_TXT  = "Retirement Year-4";
		private static final String RETIREMENT_YEAR_MINUS5_TXT  = "Retirement Year-5";
		private static final String RETIREMENT_YEAR_PLUS1_TXT	= "Retirement Year+1";
		private static final String RETIREMENT_YEAR_PLUS2_TXT	= "Retirement Year+2";
		private static final String RETIREMENT_YEAR_PLUS3_TXT	= "Retirement Year+3";
		private static final String RETIREMENT_YEAR_PLUS4_TXT	= "Retirement Year+4";
		private static final String RETIREMENT_YEAR_PLUS5_TXT	= "Retirement Year+5";
		private static final String RETIREMENT_YEAR_PLUS6_TXT	= "Retirement Year+6";
		private static final String RETIREMENT_YEAR_PLUS7_TXT	= "Retirement Year+7";
		private static final String RETIREMENT_YEAR_PLUS8_TXT	= "Retirement Year+8";
		private static final String RETIREMENT_YEAR_PLUS9_TXT	= "Retirement Year+9";
		private static final String END_OF_PLAN_TXT			= "End of Plan";
		
		// This array holds all the start and end age combo box items except for the Ages (Ages 18 to 115)
		private String[] ageComboBaseStrings= {
					START_OF_PLAN_TXT,
					END_OF_PLAN_TXT,
					RETIREMENT_YEAR_MINUS5_TXT,
					RETIREMENT_YEAR_MINUS4_TXT,
					RETIREMENT_YEAR_MINUS3_TXT,
					RETIREMENT_YEAR_MINUS2_TXT,
					RETIREMENT_YEAR_MINUS1_TXT,
					RETIREMENT_YEAR_TXT,
					RETIREMENT_YEAR_PLUS1_TXT,
					RETIREMENT_YEAR_PLUS2_TXT,
					RETIREMENT_YEAR_PLUS3_TXT,
					RETIREMENT_YEAR_PLUS4_TXT,
					RETIREMENT_YEAR_PLUS5_TXT,
					RETIREMENT_YEAR_PLUS6_TXT,
					RETIREMENT_YEAR_PLUS7_TXT,
					RETIREMENT_YEAR_PLUS8_TXT,
					RETIREMENT_YEAR_PLUS9_TXT	};

		// Prototype value that sizes the age combo boxes
		private static final String ageComboProtoString = RETIREMENT_YEAR_MINUS1_TXT + "xx";	

		static final String CASHFLOW_TYPE_COLUMN_HEADER_TEXT 	= "Cashflow Type";
		static final String COLA_COLUMN_HEADER_TEXT 			= "COLA";
		static final String MEMO_COLUMN_HEADER_TEXT 			= "Memo";
		
		private static final int ENABLED_COLUMN_INDEX = 0;
		private int memoColumnIndex;

		/**
		 * getType returns the index in this array as the rate type. The order must match the
		 * constants PORTFOLIO_RETURN_TYPE through INCOME_TAX_RATE_TYPE.
		 */
		private String[] rateTypeStrings = { "Portfolio Return", "Taxable Return", "Tax Deferred Return", "Tax Free Return",
											 "Inflation Rate", "Investment Tax Rate", "Income Tax Rate" };
		private static final int PORTFOLIO_RETURN_TYPE		= 0;
		private static final int TAXABLE_RETURN_TYPE		= 1;
		private static final int DEFERRED_RETURN_TYPE		= 2;
		private static final int TAXFREE_RETURN_TYPE		= 3;
		private static final int INFLATION_RATE_TYPE		= 4;
		private static final int INVESTMENT_TAX_RATE_TYPE	= 5;
		private static final int INCOME_TAX_RATE_TYPE		= 6;

		/**
		 * cashflowTypeArray is indexed in parallel with this array, so the two must keep the same
		 * length and order. getType returns the category from cashflowTypeArray, not this index.
		 */
		private String[] cashflowTypeStrings = { "Social Security", "Pension", "Annuity Income", "Misc Income",
												 "College Expenses", "Travel Expenses", "Medical Expenses", "Other Expenses",
												 "Taxable Savings", "Tax Deferred Savings", "Tax Free Savings", "Roth Conversion" };

		// The cashflowTypeArray maps a cashflow type string index to its cashflow category
  		private int cashflowTypeArray[] = {	INCOME_CASHFLOW_TYPE,
											INCOME_CASHFLOW_TYPE,
											INCOME_CASHFLOW_TYPE,
											INCOME_CASHFLOW_TYPE,
											EXPENSE_CASHFLOW_TYPE,
											EXPENSE_CASHFLOW_TYPE,
											EXPENSE_CASHFLOW_TYPE,
											EXPENSE_CASHFLOW_TYPE,
											TAXABLE_SAVINGS_TYPE,
		                                    TAXDEFERRED_SAVINGS_TYPE,
		                                    TAXFREE_SAVINGS_TYPE,
		                                    ROTH_CONVERSION_CASHFLOW_TYPE };
		static final int INCOME_CASHFLOW_TYPE 				= 0;
		static final int EXPENSE_CASHFLOW_TYPE				= 1;
		static final int TAXABLE_SAVINGS_TYPE 				= 2;
		static final int TAXDEFERRED_SAVINGS_TYPE 			= 3;
		static final int TAXFREE_SAVINGS_TYPE 				= 4;
		static final int ROTH_CONVERSION_CASHFLOW_TYPE 		= 5;

		private String[] colaTypeComboStrings = { "Track Inflation", "No COLA", "Fixed COLA", "Track then No COLA", "Track then Fixed" };
		private static final int TRACK_INFLATION_COLA_TYPE_INDEX       = 0;
		private static final int NO_COLA_TYPE_INDEX                    = 1;
		private static final int FIXED_COLA_TYPE_INDEX                 = 2;
		private static final int INFLATION_THEN_NO_COLA_TYPE_INDEX     = 3;
		private static final int INFLATION_THEN_FIXED_COLA_TYPE_INDEX  = 4;
		
		private static final String COLA_COLUMN_STRING_NO_COLA = "None";
		private static final String COLA_COLUMN_STRING_TRACK_INFLATION = "Inflation";
		private static final String COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG = " *";
		
		private static final double COLA_PERCENT_NOT_APPLICABLE_VALUE = -999.0;

		static final String DELETE_BUTTON_TEXT = "Delete";
		static final String MOVE_UP_BUTTON_TEXT = "Move Up";
		static final String MOVE_DOWN_BUTTON_TEXT = "Move Down";
		static final String ADD_BUTTON_TEXT = "Add Row >>";
		static final String EDIT_BUTTON_TEXT = "<<  Edit";
		static final String UPDATE_BUTTON_TEXT = "Update Row >>";
		static final String CANCEL_BUTTON_TEXT = "Cancel";

		JButton deleteButton;
		JButton moveUpButton;
		JButton moveDownButton;
		JButton editButton;
		JButton updateButton;
		JButton cancelButton;
		JButton addButton;

		/**
		 * Class to handle the rendering of checkbox cells within a table.
		 *
		 */
		class CheckBoxRenderer extends JCheckBox implements TableCellRenderer
		{
			CheckBoxRenderer()
			{
				// Center the check box
				setHorizontalAlignment(JCheckBox.CENTER);
			}

			/**
			 * Return the check box component to draw for a table cell.
			 *
			 * @return Component
			 */
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column)
			{
				if (isSelected)
				{
					// set background colors if needed
					setForeground(table.getSelectionForeground());
					setBackground(table.getSelectionBackground());
				}
				else
				{
					// set background colors if needed
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}

				// Set the checkbox value
				setSelected(value != null && ((Boolean)value).booleanValue());

				return(this);
			}
		}  // InputTable.CheckBoxRenderer

		/**
		 * Create the input area, table, and buttons for a rate or cashflow table.
		 *
		 * @param tableType INPUT_TABLE_TYPE_RATE or INPUT_TABLE_TYPE_CASHFLOW
		 */
		public InputTable(int tableType)
		{
			inputTableType = tableType;
			
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				// memoColumnIndex is the last column: index 6 of 7 rate columns and index 7 of 8
				// cashflow columns. It must change whenever those column lists change.
				memoColumnIndex = 6;
			}
			else
			{
				memoColumnIndex = 7;
			}

		    // Set up this panel's background
			setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
	 		setOpaque(true);

			// Set up combo box of age choices
			String[] ageComboStrings = new String[ageComboBaseStrings.length+98];
			int i;
			for (i=0; i<ageComboBaseStrings.length; i++)
				ageComboStrings[i] = ageComboBaseStrings[i];
			int comboIdx = ageComboBaseStrings.length;
		    for (int age=115; age>=18; age--)
		    {
			    ageComboStrings[comboIdx++] = "Age " + Integer.toString(age);
		    }
			    
		    // Create a horizontal box for the top panel
			BoxLayout boxLayout = new BoxLayout(this, BoxLayout.X_AXIS);
			setLayout(boxLayout);

			// We build our own table model; only the Enabled and Memo columns are editable
			model = new DefaultTableModel()
			{
				public boolean isCellEditable(int rowIndex, int mColIndex)
				{
					// Only the Enabled and Memo cells can be edited in place. Every other column
					// changes only through the input area and Update Row.
					if (mColIndex==ENABLED_COLUMN_INDEX || mColIndex==memoColumnIndex)
						return true;
					else
						return false;
				}
			};

			// Create the column headers
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				model.addColumn("Enabled");
				model.addColumn("Rate Type");
				model.addColumn("Start Year");
				model.addColumn("End Year");
				model.addColumn("Rate");
				model.addColumn("Standard\nDeviation");
				model.addColumn(InputTable.MEMO_COLUMN_HEADER_TEXT);
			}
			else
			{
				model.addColumn("Enabled");
				model.addColumn(InputTable.CASHFLOW_TYPE_COLUMN_HEADER_TEXT);
				model.addColumn("Start Year");
				model.addColumn("End Year");
				model.addColumn("Amount");
				model.addColumn("Taxable\nPercent");
				model.addColumn(InputTable.COLA_COLUMN_HEADER_TEXT);
				model.addColumn(InputTable.MEMO_COLUMN_HEADER_TEXT);
			}

			// Create combo boxes for combo box columns
			CustomForm inputAreaPanel = new CustomForm();
			startAge = new JComboBox<Object>(ageComboStrings);
			startAge.setPrototypeDisplayValue(ageComboProtoString);
			startAge.setMaximumRowCount(14);
			startAge.setFocusable(false);

			endAge = new JComboBox<Object>(ageComboStrings);
			// Index 1 is END_OF_PLAN_TXT, so a new entry runs from Start of Plan (index 0) to End
			// of Plan.
			endAge.setSelectedIndex(1);
			endAge.setPrototypeDisplayValue(ageComboProtoString);
			endAge.setMaximumRowCount(14);
			endAge.setFocusable(false);

			// create the memo field
			memo = new JTextField("");
			memo.setColumns(12);

			// Make the data field panel for this input table
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				type = new JComboBox<Object>(rateTypeStrings);
				type.setName("Rate Type");
				type.setMaximumRowCount(rateTypeStrings.length);
				inputAreaPanel.addRow("Rate Type:", type);
				inputAreaPanel.addRow("Start Year:", startAge);
				inputAreaPanel.addRow("End Year:", endAge);
				rateAvg = new SimJTextField("Rate", "", 5, -1.0, 1.0);
				inputAreaPanel.addRow("Rate:", rateAvg);
				rateStdDev = new SimJTextField("Std. Dev", "", 5, 0.0, 1.0);
				inputAreaPanel.addRow("Std. Dev:", rateStdDev);
				inputAreaPanel.addRow("Memo:", memo);
			}
			else
			{
				type = new JComboBox<Object>(cashflowTypeStrings);
				type.setName("Cashflow Type");
				type.setMaximumRowCount(cashflowTypeStrings.length);
				inputAreaPanel.addRow("Cashflow Type:", type);
				inputAreaPanel.addRow("Start Year:", startAge);
				inputAreaPanel.addRow("End Year:", endAge);
				amount = new SimJTextField("Cash Flow Amount", "", 8, -1.0E8, 1.0E8);
				inputAreaPanel.addRow("Annual Amount:", amount);
				taxablePercent = new SimJTextField("Taxable Percent", "", 5, 0.0, 1.0);
				inputAreaPanel.addRow("Taxable Percent:", taxablePercent);
				colaTypeCombo = new JComboBox<Object>(colaTypeComboStrings);
				colaTypeCombo.setFont(ScaleDPI.font(colaTypeCombo.getFont(), 12.0F, Font.PLAIN));
				colaTypeCombo.setFocusable(false);
				colaTypeCombo.addActionListener(this);
				inputAreaPanel.addRow("COLA Type:", colaTypeCombo);
				// It starts disabled because the COLA combo starts at Track Inflation, which takes
				// no percent.
				colaPercent = new SimJTextField("COLA Percent", "", 5, 0.0, 1.0);
				colaPercent.setEnabled(false);
				inputAreaPanel.addRow("COLA Percent:", colaPercent);
				inputAreaPanel.addRow("Memo:", memo);
			}

			type.setFont(ScaleDPI.font(type.getFont(), 12.0F, Font.PLAIN));
			type.setFocusable(false);
			type.addActionListener(this);

			inputAreaPanel.skipRow(6);

			// Add button to add row
			addButton = new JButton(ADD_BUTTON_TEXT);
			addButton.addActionListener(this);
			addButton.setFont(ScaleDPI.font(addButton.getFont(), 12.0F, Font.PLAIN));

			// Add button to update row
			updateButton = new JButton(UPDATE_BUTTON_TEXT);
			updateButton.addActionListener(this);
			updateButton.setFont(ScaleDPI.font(updateButton.getFont(), 12.0F, Font.PLAIN));
			updateButton.setEnabled(false);

			// Add rows to the panel
			inputAreaPanel.addRow("", addButton);
			inputAreaPanel.addRow("", updateButton);

			// Add the inputAreaPanel to a local panel that has a filler between
			// it and the right border.
			JPanel tempPanel = new JPanel();

			tempPanel.setOpaque(false);
			tempPanel.add(inputAreaPanel);
			add(tempPanel);
			add(Box.createHorizontalStrut(5));

			// Create the table; tool tips show the cell contents for all but the Enabled column
			table = new JTable(model) {
				public String getToolTipText(MouseEvent e)
				{
					String tip = null;
					// The column under the mouse is converted to a model index, so the Enabled
					// check uses the model column even if columns are reordered. The tip text
					// itself is read at the view position.
					int realColumnIndex = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
					if (realColumnIndex != ENABLED_COLUMN_INDEX)
					{
						tip = "" + getValueAt(rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()));
					}

					return tip;
				}
			};
			table.setShowHorizontalLines(false);
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
			table.setFont(ScaleDPI.font(new Font("Lucida Sans Oblique", Font.PLAIN, 11)));
			// The row height comes from the scaled font so that rows fit the oblique table font at
			// any DPI.
			table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight());
			table.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			table.setSelectionForeground(Color.black);
			table.setSelectionBackground(Color.white);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Set mouse listener to handle right-button JPopupMenu requests
			table.addMouseListener(new TablePopupHandler(table));

			// Handle the check box rendering
			table.getColumn("Enabled").setCellRenderer(new CheckBoxRenderer());

			// Handle the check box editing
			JCheckBox checkBox = new JCheckBox();
			checkBox.addActionListener(this);
			checkBox.setHorizontalAlignment(JCheckBox.CENTER);
			table.getColumn("Enabled").setCellEditor(new DefaultCellEditor(checkBox));

			// Allow multiple column headers via "\n" in name
			MultiLineHeaderRenderer renderer = new MultiLineHeaderRenderer(CustomizationMgr.SIM_HEADER_COLOR);
			Enumeration columnEnum = table.getColumnModel().getColumns();
			// The header renderer is given to every column so that the "\n" in headers such as
			// "Standard\nDeviation" is shown as two lines.
			while (columnEnum.hasMoreElements())
			    ((TableColumn)columnEnum.nextElement()).setHeaderRenderer(renderer);

			// Get the scroll pane up and running for the table
			JPanel tblPanel = new JPanel();
			tblPanel.setLayout(new BoxLayout(tblPanel, BoxLayout.X_AXIS));
			tblPanel.setPreferredSize(ScaleDPI.dimension(1200, 1200));
			tblPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
 			scrollPane.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
 			scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
 			scrollPane.getViewport().setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			scrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			tblPanel.add(scrollPane);

			// Create a panel to hold the buttons that go to the right of the table
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.setLayout(new GridLayout(4, 0, ScaleDPI.coord(5), ScaleDPI.coord(5)));
			buttonPanel.setMaximumSize(ScaleDPI.dimension(150, 120));

			moveUpButton = new JButton(MOVE_UP_BUTTON_TEXT);
			moveUpButton.addActionListener(this);
			moveUpButton.setFont(ScaleDPI.font(moveUpButton.getFont(), 12.0F, Font.PLAIN));
			buttonPanel.add(moveUpButton);

			moveDownButton = new JButton(MOVE_DOWN_BUTTON_TEXT);
			moveDownButton.addActionListener(this);
			moveDownButton.setFont(ScaleDPI.font(moveDownButton.getFont(), 12.0F, Font.PLAIN));
			buttonPanel.add(moveDownButton);

			deleteButton = new JButton(DELETE_BUTTON_TEXT);
			deleteButton.addActionListener(this);
			deleteButton.setFont(ScaleDPI.font(deleteButton.getFont(), 12.0F, Font.PLAIN));
			buttonPanel.add(deleteButton);

			editButton = new JButton(EDIT_BUTTON_TEXT);
			editButton.setEnabled(false);
			editButton.addActionListener(this);
			editButton.setFont(ScaleDPI.font(editButton.getFont(), 12.0F, Font.PLAIN));
			buttonPanel.add(editButton);

			// Add a little gap between the table and the buttonPanel and then
			// add the buttonPanel to the right side of the table
			tblPanel.add(new JLabel(" "));
			tblPanel.add(buttonPanel);
			add(tblPanel);

			//Set up the editor for the Memo cell.
		    JTextField editorTextField = new JTextField();
		    editorTextField.setFont(ScaleDPI.font(new Font("Lucida Sans Oblique", Font.BOLD, 11)));
		    editorTextField.setBorder(new LineBorder(Color.BLACK));
		    DefaultCellEditor memoEditor = new DefaultCellEditor(editorTextField);
		    table.getColumnModel().getColumn(memoColumnIndex).setCellEditor(memoEditor);

			// Set the table column widths
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				table.getColumnModel().getColumn(0).setPreferredWidth(31);
				table.getColumnModel().getColumn(1).setPreferredWidth(95);
				table.getColumnModel().getColumn(2).setPreferredWidth(65);
				table.getColumnModel().getColumn(3).setPreferredWidth(65);
				table.getColumnModel().getColumn(4).setPreferredWidth(45);
				table.getColumnModel().getColumn(5).setPreferredWidth(40);
				table.getColumnModel().getColumn(6).setPreferredWidth(100);
			}
			else
			{
				table.getColumnModel().getColumn(0).setPreferredWidth(29);
				table.getColumnModel().getColumn(1).setPreferredWidth(80);
				table.getColumnModel().getColumn(2).setPreferredWidth(65);
				table.getColumnModel().getColumn(3).setPreferredWidth(65);
				table.getColumnModel().getColumn(4).setPreferredWidth(40);
				table.getColumnModel().getColumn(5).setPreferredWidth(32);
				table.getColumnModel().getColumn(6).setPreferredWidth(27);
				table.getColumnModel().getColumn(7).setPreferredWidth(100);
			}
		}

		/**
		 * Returns a panel holding a printable copy of the enabled table rows.
		 *
		 * @return JPanel containing the table header and table
		 */
		public JPanel createTableCopyToPrint()
		{
			// Create a new table model to use to fill in the enabled rows
			DefaultTableModel newModel = new DefaultTableModel()
			{
				public boolean isCellEditable(int rowIndex, int mColIndex)
				{
					return false;
				}
			};

			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				newModel.addColumn("Rate Type");
				newModel.addColumn("Start Year");
				newModel.addColumn("End Year");
				newModel.addColumn("Rate");
				newModel.addColumn("Standard\nDeviation");
				newModel.addColumn(InputTable.MEMO_COLUMN_HEADER_TEXT);
			}
			else
			{
				newModel.addColumn(InputTable.CASHFLOW_TYPE_COLUMN_HEADER_TEXT);
				newModel.addColumn("Start Year");
				newModel.addColumn("End Year");
				newModel.addColumn("Amount");
				newModel.addColumn("Taxable\nPercent");
				newModel.addColumn(InputTable.COLA_COLUMN_HEADER_TEXT);
				newModel.addColumn(InputTable.MEMO_COLUMN_HEADER_TEXT);
			}

			// Create a new table for printing and set various things
			JTable newTable = new JTable(newModel);
			newTable.setShowHorizontalLines(false);
			newTable.setRowSelectionAllowed(false);
			newTable.setColumnSelectionAllowed(false);
			newTable.setFont(ScaleDPI.font(new Font("Lucida Sans Oblique", Font.PLAIN, 11)));
			newTable.setBackground(Color.white);
 			newTable.setSelectionForeground(Color.black);
			newTable.setSelectionBackground(Color.white);
			newTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Allow multiple column headers via "\n" in name
			MultiLineHeaderRenderer renderer = new MultiLineHeaderRenderer(Color.white);
			Enumeration columnEnum = newTable.getColumnModel().getColumns();
			while (columnEnum.hasMoreElements())
			    ((TableColumn)columnEnum.nextElement()).setHeaderRenderer(renderer);

			for (int i=0; i<model.getRowCount(); i++)
			{
				// Only enabled rows are printed, and the Enabled column is dropped, so every
				// printed column sits one place to the left of its model column.
				if (model.getValueAt(i, 0).toString().equals("true"))
				{
					if (inputTableType == INPUT_TABLE_TYPE_RATE)
						newModel.addRow(new Object[] {model.getValueAt(i, 1), model.getValueAt(i, 2),
													  model.getValueAt(i, 3), model.getValueAt(i, 4),
													  model.getValueAt(i, 5), model.getValueAt(i, 6) });
					else
						newModel.addRow(new Object[] {model.getValueAt(i, 1), model.getValueAt(i, 2),
													  model.getValueAt(i, 3), model.getValueAt(i, 4),
													  model.getValueAt(i, 5), model.getValueAt(i, 6),
													  model.getValueAt(i, 7) });
				}
			}

			// Set the table column widths
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				newTable.getColumnModel().getColumn(0).setPreferredWidth(150);
				newTable.getColumnModel().getColumn(1).setPreferredWidth(150);
				newTable.getColumnModel().getColumn(2).setPreferredWidth(150);
				newTable.getColumnModel().getColumn(3).setPreferredWidth(80);
				newTable.getColumnModel().getColumn(4).setPreferredWidth(80);
				newTable.getColumnModel().getColumn(5).setPreferredWidth(230);
			}
			else
			{
				newTable.getColumnModel().getColumn(0).setPreferredWidth(140);
				newTable.getColumnModel().getColumn(1).setPreferredWidth(140);
				newTable.getColumnModel().getColumn(2).setPreferredWidth(140);
				newTable.getColumnModel().getColumn(3).setPreferredWidth(70);
				newTable.getColumnModel().getColumn(4).setPreferredWidth(70);
				newTable.getColumnModel().getColumn(5).setPreferredWidth(70);
				newTable.getColumnModel().getColumn(6).setPreferredWidth(210);
			}

			// Create the panel to hold the table
			JPanel tblPanel = new JPanel();
			tblPanel.setLayout(new BorderLayout());
			tblPanel.add(newTable.getTableHeader(), BorderLayout.NORTH);
			tblPanel.add(newTable, BorderLayout.CENTER);
			tblPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			tblPanel.setBackground(Color.white);
			tblPanel.setOpaque(true);

			return(tblPanel);
		}

		/**
		 * Return a formatted string for a table row.
		 *
		 * @param row row to get data for
		 * @return String
		 */
		public String convertTableRowToString(int row)
		{
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
				return("Rate Type=" + model.getValueAt(row, 1).toString() + "\n" +
					   "Start Year=" + model.getValueAt(row, 2).toString() +
					   ", End Year=" + model.getValueAt(row, 3).toString() + "\n" +
					   "Rate=" + model.getValueAt(row, 4).toString() +
					   ", Std Dev=" + model.getValueAt(row, 5).toString() + "\n" +
					   "Memo=" + model.getValueAt(row, 6).toString());
			else
				return("Cashflow Type=" + model.getValueAt(row, 1).toString() + "\n" +
					   "Start Year=" + model.getValueAt(row, 2).toString() +
					   ", End Year=" + model.getValueAt(row, 3).toString() + "\n" +
					   "Amount=" + model.getValueAt(row, 4).toString() +
					   ", Taxable %=" + model.getValueAt(row, 5).toString() +
					   ", Cola=" + model.getValueAt(row, 6).toString() + "\n" +
					   "Memo=" + model.getValueAt(row, 7).toString());
		}

		/**
		 * Method to delete all rows from table.
		 *
		 */
		public void deleteAllRows()
		{
			while (model.getRowCount() > 0)
				deleteInputTableRow(0);
		}

		/**
		 * Method to clean up table elements before loading from saved XML file.
		 *
		 */
		public void adjustTableColumnTextBeforeLoading(Object[] columnText)
		{
			// Adjustments to elements must always be keyed on column number
			// because the names may change over time!
			NumberFormat pf = NumberFormat.getPercentInstance();
			// Rate cells are shown with one fraction digit, so 0.067 is shown as "6.7%". A " - "
			// standard deviation is left unchanged.
			pf.setMinimumFractionDigits(1);

			NumberFormat cf = NumberFormat.getCurrencyInstance();
			cf.setMinimumFractionDigits(0);
			cf.setMaximumFractionDigits(0);

			double colaPercent;

			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				columnText[4] = pf.format(convertInputTableStringToDouble((String)(columnText[4])));
				if (!((String)(columnText[5])).equals(DASH_TEXT_STRING))
					columnText[5] = pf.format(convertInputTableStringToDouble((String)(columnText[5])));
			}
			else  /* Cashflow Table */
			{
				// The amount is reformatted as whole currency in the current locale; in a US
				// locale "20000" becomes "$20,000".
				columnText[4] = cf.format(convertInputTableStringToDouble((String)(columnText[4])));
	  			 
				// The flag must be tested before getColaPercent strips it. Only a positive percent
				// is reformatted and the flag put back, so "0.03 *" becomes "3.0% *". "None"
				// (0.0), "Inflation" (-999) and unparsable text (-1) are kept as written.
				boolean colaFlagFound = ((String)(columnText[6])).contains(InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG);

				colaPercent = getColaPercent((String)(columnText[6]));
				if (colaPercent > 0) 
				{
					columnText[6] = pf.format(colaPercent);
					if (colaFlagFound)
						columnText[6] += InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG;
				}
			}
		}

		/**
		 * Parse the contents of the input fields and add a new row to the input table.
		 *
		 */
		void parseDataAndAddInputTableRow()
		{
			// Check for a full table
			if (model.getRowCount() >= MAX_INPUT_TABLE_ROWS)
			{
				// The limit is checked before the input fields are parsed, so a full table never
				// shows input errors.
				JOptionPane.showMessageDialog(null, "Error: Table is full.  Please delete some table entries before attempting to add more entries.\n",
						"Table is Full", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Parse the fields and set up an object array
			Object objectArray[] = convertUserInputFieldsToObjectArray();
			if (objectArray == null)
				return;

			// Add the row to the table
			addInputTableRow(objectArray);
		}

		/**
		 * Parse the contents of the input fields and update the given table row.
		 *
		 */
		private void parseDataAndUpdateInputTableRow(int row)
		{
			Object objectArray[] = convertUserInputFieldsToObjectArray();
			if (objectArray != null && row != -1)
			{
				// Copying starts at column 1, so the row keeps its Enabled check box when it is
				// updated.
				for (int col=1; col<model.getColumnCount(); col++)
				{
					model.setValueAt(objectArray[col], row, col);
				}
			
				// Moves the selection to the next row so several rows can be edited one after
				// another. On the last row the selection stays where it is.
				if (row != table.getRowCount()-1)
					table.setRowSelectionInterval(row+1, row+1);
			}
		}

		/**
		 * Validate the input fields and build a table row from them.
		 *
		 * @return Object array for the row, or null if there was an input error
		 */
		private Object[] convertUserInputFieldsToObjectArray()
		{
			int typeIdx;
			boolean error;
			String column1Text, column2Text, column3Text, column4Text, column5Text, column6Text, column7Text;
			
			// Initialize variables
			error = false;
			Object objectArray[] = null;
			
			// Check the length of the Memo field
			if (memo.getText().length() > 100)
			{
				// Memos of up to 100 characters are accepted.
				JOptionPane.showMessageDialog(null, "Error: Memo field must be less than 100 characters long.\n",
						"Memo Field Too Long", JOptionPane.ERROR_MESSAGE);
				return(null);
			}

			// Get the combo box values and the amount field
			column1Text = "" + type.getSelectedItem();
			column2Text = "" + startAge.getSelectedItem();
			column3Text = "" + endAge.getSelectedItem();
			column4Text = DASH_TEXT_STRING;
			column5Text = DASH_TEXT_STRING;
			column6Text = null;
			column7Text = null;
			
			typeIdx = type.getSelectedIndex();
			
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
			{
				column6Text = "" + memo.getText();

				NumberFormat pf = NumberFormat.getPercentInstance();
				pf.setMinimumFractionDigits(1);

				if (rateAvg.checkForInputErrors())
					error = true;
				else
				{
					double rate = rateAvg.parseDouble();
					column4Text = pf.format(rate);

					// Check if standard deviation is applicable and to not allow invalid user inputs
					// Key the logic based on the type index
					boolean allowStdDev = (typeIdx == PORTFOLIO_RETURN_TYPE |
										   typeIdx == INFLATION_RATE_TYPE   |
										   typeIdx == TAXABLE_RETURN_TYPE   |
										   typeIdx == DEFERRED_RETURN_TYPE  |
										   typeIdx == TAXFREE_RETURN_TYPE);
   					
					// Tax rate types never take a standard deviation, so their column 5 stays " -
					// ".
					if (allowStdDev)
					{	
						if (rateStdDev.checkForInputErrors())
							error = true;
						else
						{
							double stdDev = rateStdDev.parseDouble();
							column5Text = pf.format(stdDev);
						}
					}
				}
			}
			else if (inputTableType == INPUT_TABLE_TYPE_CASHFLOW)
			{
				// Cashflow rows default to inflation tracking unless a COLA type below replaces
				// it.
				column6Text = InputTable.COLA_COLUMN_STRING_TRACK_INFLATION;
				column7Text = "" + memo.getText();

				NumberFormat cf = NumberFormat.getCurrencyInstance();
				cf.setMinimumFractionDigits(0);
				cf.setMaximumFractionDigits(0);

				NumberFormat pf = NumberFormat.getPercentInstance();
				pf.setMinimumFractionDigits(0);

				if (amount.checkForInputErrors())
					error = true;
				else
				{
					double value = amount.parseDouble();
					// Only savings may be negative, so flip the sign for any other type
					if (value < 0.0 && ! column1Text.contains("Savings"))
					{
						// Only types whose name contains "Savings" may be negative. Other negative
						// amounts are made positive, and the input field is rewritten with the
						// positive value.
						value *= -1.0;
						amount.setText(cf.format(value));
					}
					column4Text = cf.format(value);
					
					// typeIdx is the combo index, so it is used to look up the category in
					// cashflowTypeArray. Only income and Roth conversion rows read the taxable
					// percent. All other types keep " - ".
					if (cashflowTypeArray[typeIdx] == INCOME_CASHFLOW_TYPE ||
						cashflowTypeArray[typeIdx] == ROTH_CONVERSION_CASHFLOW_TYPE )
					{
						// If the cashflow is income or a Roth Conversion then we need to parse out
						// the taxable percent field. 
						if (taxablePercent.checkForInputErrors())
							error = true;
						else
						{
							double percent = taxablePercent.parseDouble();
							column5Text = pf.format(percent);
						}
					}

					// Now format the COLA percent or turn it off
					int colaTypeIdx = colaTypeCombo.getSelectedIndex();

					if (colaTypeIdx == NO_COLA_TYPE_INDEX)
					{
						column6Text = InputTable.COLA_COLUMN_STRING_NO_COLA;
					}
					else if (colaTypeIdx == INFLATION_THEN_NO_COLA_TYPE_INDEX)
					{
						// "None *" is how Track then No COLA is stored. getColaType and
						// copyDataFromTableToInputArea decode it from the flag.
						column6Text = InputTable.COLA_COLUMN_STRING_NO_COLA + InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG;
					}
					else if (colaTypeIdx == TRACK_INFLATION_COLA_TYPE_INDEX)
					{
						column6Text = InputTable.COLA_COLUMN_STRING_TRACK_INFLATION;
					}
					else
					{
						// Otherwise it's some type of fixed COLA and we should check for errors
						if (colaPercent.checkForInputErrors())
							error = true;
						else
						{
							double colaPercentVal = colaPercent.parseDouble();
							// COLA percents get one fraction digit (0.03 shows as "3.0%"). Taxable
							// percents keep the 0-digit format set above (0.85 shows as "85%").
							pf.setMinimumFractionDigits(1);
							column6Text = pf.format(colaPercentVal);
							if (colaTypeIdx == INFLATION_THEN_FIXED_COLA_TYPE_INDEX)
								column6Text += InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG;
						}
					}
				}
			}

			if (!error)
			{
				if (inputTableType == INPUT_TABLE_TYPE_RATE)
					objectArray = new Object[] {true, column1Text, column2Text, column3Text, column4Text, column5Text, column6Text};
				else
					objectArray = new Object[] {true, column1Text, column2Text, column3Text, column4Text, column5Text, column6Text, column7Text};
			}
			
			return(objectArray);
		}
		
		/**
		 * Adds a new row to the input table.
		 *
		 */
		void addInputTableRow(Object objectArray[])
		{
			model.addRow(objectArray);
			// The new row is always appended and selected. Update and Edit are enabled here
			// because a row now exists to act on.
			int idx = table.getRowCount();
			table.setRowSelectionInterval(idx-1, idx-1);
			updateButton.setEnabled(true);
			editButton.setEnabled(true);
		}

		/**
		 * Copies a table row into the input fields for editing.
		 *
		 */
		private void copyDataFromTableToInputArea(int row)
		{
			if (row == -1)
				return;
			type.setSelectedItem(model.getValueAt(row, 1));
			startAge.setSelectedItem(model.getValueAt(row, 2)); 
			endAge.setSelectedItem(model.getValueAt(row, 3));
			
			String column4Text = (String) model.getValueAt(row, 4);
			String column5Text = (String) model.getValueAt(row, 5);
			
			column4Text = column4Text.replace(DASH_TEXT_STRING, "");
			column5Text = column5Text.replace(DASH_TEXT_STRING, "");
			
			if (inputTableType == INPUT_TABLE_TYPE_RATE)  /* Rate Table */
			{
				memo.setText((String) model.getValueAt(row, 6));
				
				// A decimal comma from a locale's percent format is changed to a period before the
				// text is put back into the input fields.
				column4Text = column4Text.replace(',', '.');
				column5Text = column5Text.replace(',', '.');
				
				rateAvg.setText(column4Text);
				rateStdDev.setText(column5Text);
			}
			else if (inputTableType == INPUT_TABLE_TYPE_CASHFLOW)  /* Cashflow Table */
			{
				memo.setText((String) model.getValueAt(row, 7));

				String column6Text = (String) model.getValueAt(row, 6);
				column6Text = column6Text.replace(DASH_TEXT_STRING, "");
				
				amount.setText(column4Text);
				taxablePercent.setText(column5Text);
				colaPercent.setText("");
	
				int typeIdx = type.getSelectedIndex();
				// Decoding the COLA cell back into the combo follows the same rules as
				// getColaType: anything containing "None" first, then an exact "Inflation", then a
				// fixed percent.
				if (column6Text.contains(InputTable.COLA_COLUMN_STRING_NO_COLA))
				{
					// No COLA or Track then No COLA
					colaTypeCombo.setEnabled(true);
					
					if (column6Text.contains(InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG))
						colaTypeCombo.setSelectedIndex(INFLATION_THEN_NO_COLA_TYPE_INDEX);
					else
						colaTypeCombo.setSelectedIndex(NO_COLA_TYPE_INDEX);
					colaPercent.setEnabled(false);
				}
				else if (column6Text.equals(InputTable.COLA_COLUMN_STRING_TRACK_INFLATION))
				{ 
					// Track Inflation
					colaTypeCombo.setEnabled(true);
					colaTypeCombo.setSelectedIndex(TRACK_INFLATION_COLA_TYPE_INDEX);
					colaPercent.setEnabled(false);
				}
				else 
				{
					// Fixed COLA or Track then Fixed COLA
					colaTypeCombo.setEnabled(true);
					if (column6Text.contains(InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG))
						colaTypeCombo.setSelectedIndex(INFLATION_THEN_FIXED_COLA_TYPE_INDEX);
					else
						colaTypeCombo.setSelectedIndex(FIXED_COLA_TYPE_INDEX);
					colaPercent.setEnabled(true);
					column6Text = column6Text.replace(',', '.');
					// The flag and spaces are removed and a decimal comma is changed to a period,
					// so "3,0% *" becomes "3.0%" before it goes back into the percent field.
					column6Text = column6Text.replace('*', ' ');
					column6Text = column6Text.trim();
					colaPercent.setText(column6Text);
				}
			}
		}
	
		/**
		 * Delete the specified row from the table.
		 *
		 * @param idx row to delete (zero based)
		 */
		void deleteInputTableRow(int idx)
		{
			if (idx != -1)
			{
				model.removeRow(idx);
				// After a delete, the row above is selected, or row 0 if the first row was
				// deleted. When the table becomes empty, Update and Edit are disabled because no
				// row can be selected.
				if (idx != 0)
					table.setRowSelectionInterval(idx-1, idx-1);
				else
					if (model.getRowCount() != 0)
						table.setRowSelectionInterval(0, 0);
					else
					{
						updateButton.setEnabled(false);
						editButton.setEnabled(false);
					}
			}
		}

		/**
		 * Getter routine to access whether a row is enabled.
		 *
		 * @param row integer row to access (zero based) 
		 * @return boolean true if row is enabled
		 */
		private boolean isRowEnabled(int row)
		{
			// Throws ClassCastException unless column 0 holds a Boolean. Both loading and
			// convertUserInputFieldsToObjectArray store one there.
			return ((Boolean)model.getValueAt(row, ENABLED_COLUMN_INDEX)).booleanValue();
		}
		
		/**
		 * Getter routine to access the Type field.
		 *
		 * @param row integer row to access (zero based) 
		 * @return int type of rate or cashflow (or -1 if it was a bad entry)
		 */
		private int getType(int row)
		{
			return (getType(model.getValueAt(row, 1) + ""));
		}

		/**
		 * Convert a type string into a rate or cashflow type.
		 *
		 * @param typeStr type string as shown in the table
		 * @return int type of rate or cashflow (or -1 if it was a bad entry)
		 */
		private int getType(String typeStr)
		{
			String[] typeStringArray;
			
			if (inputTableType == INPUT_TABLE_TYPE_RATE)
				typeStringArray = rateTypeStrings;
			else
				typeStringArray = cashflowTypeStrings;
		    
			for (int idx=0; idx<typeStringArray.length; idx++)
			{
				if (typeStringArray[idx].equals(typeStr))
				{
					if (inputTableType == INPUT_TABLE_TYPE_RATE)
						return (idx);
					else
						return (cashflowTypeArray[idx]);
				}
			}
			
			return(-1);
		}

		/**
		 * Getter routine to access the Start Year field.
		 *
		 * @param row integer row to access (zero based) 
		 * @param currentAge current age
		 * @param retirementYear retirement year
		 * @param yearsInPlan number of years in plan
		 * @return int start year
		 */
		private int getStartYear(int row, int currentAge, int retirementYear, int yearsInPlan)
		{
			return (getYear(row, 2, currentAge, retirementYear, yearsInPlan));
		}

		/**
		 * Getter routine to access the End Year field.
		 *
		 * @param row integer row to access (zero based) 
		 * @param currentAge current age
		 * @param retirementYear retirement year
		 * @param yearsInPlan number of years in plan
		 * @return int end year
		 */
		private int getEndYear(int row, int currentAge, int retirementYear, int yearsInPlan)
		{
			return(getYear(row, 3, currentAge, retirementYear, yearsInPlan));
		}

		/**
		 * Getter routine to access the Start Year or End Year field and return it as a year.
		 *
		 * @param row integer row to access (zero based) 
		 * @param col column containing the required parameter
		 * @param currentAge current age
		 * @param retirementYear retirement year
		 * @param yearsInPlan number of years in plan
		 * @return int year
		 */
		private int getYear(int row, int col, int currentAge, int retirementYear, int yearsInPlan)
		{
			String yearStr = "" + model.getValueAt(row, col);
			int planYear = 0;
			// The "Retirement Year" labels are offsets from retirementYear, which is already a
			// plan-year index. With retirementYear 8, "Retirement Year-2" gives 6 and "Retirement
			// Year+3" gives 11. "Start of Plan" is always 1 and "End of Plan" is yearsInPlan.
			if (yearStr.equals(RETIREMENT_YEAR_TXT))
				planYear = retirementYear;
			else if (yearStr.equals(RETIREMENT_YEAR_MINUS5_TXT))
				planYear = retirementYear - 5;
			else if (yearStr.equals(RETIREMENT_YEAR_MINUS4_TXT))
				planYear = retirementYear - 4;
			else if (yearStr.equals(RETIREMENT_YEAR_MINUS3_TXT))
				planYear = retirementYear - 3;
			else if (yearStr.equals(RETIREMENT_YEAR_MINUS2_TXT))
				planYear = retirementYear - 2;
			else if (yearStr.equals(RETIREMENT_YEAR_MINUS1_TXT))
				planYear = retirementYear - 1;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS1_TXT))
				planYear = retirementYear + 1;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS2_TXT))
				planYear = retirementYear + 2;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS3_TXT))
				planYear = retirementYear + 3;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS4_TXT))
				planYear = retirementYear + 4;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS5_TXT))
				planYear = retirementYear + 5;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS6_TXT))
				planYear = retirementYear + 6;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS7_TXT))
				planYear = retirementYear + 7;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS8_TXT))
				planYear = retirementYear + 8;
			else if (yearStr.equals(RETIREMENT_YEAR_PLUS9_TXT))
				planYear = retirementYear + 9;
			else if (yearStr.equals(START_OF_PLAN_TXT))
				planYear = 1;	
			else if (yearStr.equals(END_OF_PLAN_TXT))
				planYear = yearsInPlan;
			else
			{
				// Otherwise we have an "Age xxx" entry, so figure out the age and convert it to a year
				String tmp = yearStr.substring(4);	// Trim off the "Age "
				// Ages become 1-based plan years, where plan year 1 is the current age. With
				// currentAge 60, "Age 65" gives 65 - 60 + 1 = 6. Ages below currentAge give zero
				// or negative years. Text that is neither a known label nor "Age n" throws
				// NumberFormatException from parseInt.
				planYear = Integer.parseInt(tmp) - currentAge + 1;
			}
			return(planYear);
		}
		
		/**
		 * Getter routine to access the Amount field.
		 *
		 * @param row integer row to access (zero based) 
		 * @return double amount (if attempt to parse fails, -1 is returned)
		 */
		private double getAmount(int row)
		{
			return(convertInputTableStringToDouble("" + model.getValueAt(row, 4)));
		}
		
		/**
		 * Getter routine to access the Taxable Percentage field.
		 *
		 * @param row integer row to access (zero based) 
		 * @return double taxablePercent (if attempt to parse fails, -1 is returned)
		 */
		private double getTaxablePercent(int row)
		{
			return(convertInputTableStringToDouble("" + model.getValueAt(row, 5)));
		}
		
		/**
		 * Getter routine to access the Rate Average field.
		 *
		 * @param row integer row to access (zero based) 
		 * @return double taxable rate (if attempt to parse fails, -1 is returned)
		 */
		private double getRateAvg(int row)
		{
			return(convertInputTableStringToDouble("" + model.getValueAt(row, 4)));
		}
		
		/**
		 * Getter routine to access the Rate Standard Deviation field.
		 *
		 * @param row integer row to access (zero based) 
		 * @return double Standard Deviation (if attempt to parse fails, -1 is returned)
		 */
		private double getStdDev(int row)
		{
			return(convertInputTableStringToDouble("" + model.getValueAt(row, 5)));
		}

		/**
		 * Getter routine to access the Cola Percent field.
		 *
		 * @param row integer row to access (zero based) 
		 * @return double Cola Percent (if there is no COLA 0 is returned and if
		 *         attempt to parse fails, -1 is returned)
		 */
		private double getColaPercent(int row)
		{
			return(getColaPercent((String)model.getValueAt(row, 6)));
		}

		/**
		 * Getter routine to access the Cola Percent field.
		 *
		 * @param colaString String to extract COLA percent from
		 * @return double Cola Percent (if there is no COLA 0 is returned, if the COLA
		 *         tracks inflation COLA_PERCENT_NOT_APPLICABLE_VALUE is returned, and if
		 *         attempt to parse fails, -1 is returned)
		 */
		private double getColaPercent(String colaString)
		{
			// The track-then flag is removed before matching. "None *" returns 0.0, "3.0% *"
			// returns 0.03 and "Inflation" returns COLA_PERCENT_NOT_APPLICABLE_VALUE (-999).
			colaString = colaString.replace(COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG, "");
			
			if (colaString.equals(COLA_COLUMN_STRING_TRACK_INFLATION))
				return(COLA_PERCENT_NOT_APPLICABLE_VALUE);
			else if (colaString.equals(COLA_COLUMN_STRING_NO_COLA))
				return(0.0);
			else 
				return(convertInputTableStringToDouble(colaString));
		}

		/**
		 * Return the Cola Type given a row number
		 *
		 * @param row row index
		 * @return int Cola Percent (0=TRACK_INFLATION_COLA_TYPE_INDEX, 1=NO_COLA_TYPE_INDEX,
		 *             2=FIXED_COLA_TYPE_INDEX, 3=INFLATION_THEN_NO_COLA_TYPE_INDEX,
		 * 		   4=INFLATION_THEN_FIXED_COLA_TYPE_INDEX)
		 */
		private int getColaType(int row)
		{
			String colaString = (String)model.getValueAt(row, 6);
			return(getColaType(colaString));
		}
		
		/**
		 * Return the Cola Type given a COLA string
		 *
		 * @param colaString String containing data to parse
		 * @return int Cola Type (0=TRACK_INFLATION_COLA_TYPE_INDEX, 1=NO_COLA_TYPE_INDEX,
		 *             2=FIXED_COLA_TYPE_INDEX, 3=INFLATION_THEN_NO_COLA_TYPE_INDEX,
		 * 		   4=INFLATION_THEN_FIXED_COLA_TYPE_INDEX)
		 */
		private int getColaType(String colaString)
		{
			int index;
			
			// Strip any dash placeholder text
			colaString = colaString.replace(DASH_TEXT_STRING, "");
			// The checks run in this order. Any text containing "None" is a no-COLA type, with "
			// *" choosing track-then-none. Only an exact "Inflation" is tracking. Anything else is
			// a fixed percent, with " *" choosing track-then-fixed. copyDataFromTableToInputArea
			// applies the same rules and must stay in step with this.
			if (colaString.contains(InputTable.COLA_COLUMN_STRING_NO_COLA))
				if (colaString.contains(InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG))
					index = INFLATION_THEN_NO_COLA_TYPE_INDEX;
				else
					index = NO_COLA_TYPE_INDEX;
			else if (colaString.equals(InputTable.COLA_COLUMN_STRING_TRACK_INFLATION))
				index = TRACK_INFLATION_COLA_TYPE_INDEX;
			else if (colaString.contains(InputTable.COLA_COLUMN_STRING_TRACK_THEN_FIXED_FLAG))
				index = INFLATION_THEN_FIXED_COLA_TYPE_INDEX;
			else
				index = FIXED_COLA_TYPE_INDEX;
			
			return(index);
		}


		/**
		 * Method to handle ActionListener events.
		 *
		 * @param ActionEvent evt object
		 */
		public void actionPerformed(ActionEvent evt )
		{
			String op = evt.getActionCommand();
			Object source = evt.getSource();

			// Do nothing if this panel is not focusable
			if (! isFocusable())
				return;
			
			// Every event that gets past the focus check marks the form as changed, including
			// combo changes, moves and check box clicks. This is true even when nothing in a table
			// changes.
			dataChangedSinceSave = true;

			// Check for type combo being changed
			if (source.equals(type) && op.equals("comboBoxChanged"))
			{
				int idx = type.getSelectedIndex();

				if (inputTableType == INPUT_TABLE_TYPE_RATE)  /* Rate Table */
				{
					// The tax rate types have no standard deviation. This matches the allowStdDev
					// check when a row is built.
					if (idx == INVESTMENT_TAX_RATE_TYPE || idx == INCOME_TAX_RATE_TYPE)
						rateStdDev.setEnabled(false);
					else
						rateStdDev.setEnabled(true);		
				}
				else if (inputTableType == INPUT_TABLE_TYPE_CASHFLOW)  /* Cashflow Table */
				{
					if (cashflowTypeArray[idx] == INCOME_CASHFLOW_TYPE ||
						cashflowTypeArray[idx] == ROTH_CONVERSION_CASHFLOW_TYPE )
					{
						taxablePercent.setEnabled(true);		
					}
					else
					{
						taxablePercent.setEnabled(false);
					}
					// Enable the COLA fields.  Cola fixed percent field is enabled only if
					// the Cola Type combo is set to FIXED_COLA_TYPE_INDEX or INFLATION_THEN_FIXED_COLA_TYPE_INDEX
					colaTypeCombo.setEnabled(true);
					// Changing the type re-enables the COLA combo. The percent field follows the
					// current COLA type: it is enabled only for the fixed and track-then-fixed
					// types.
					int colaComboIdx = colaTypeCombo.getSelectedIndex();
					if (colaComboIdx == FIXED_COLA_TYPE_INDEX || colaComboIdx == INFLATION_THEN_FIXED_COLA_TYPE_INDEX)
						colaPercent.setEnabled(true);
					else
						colaPercent.setEnabled(false);

				}
			}
			
			// Check for COLA combo box being changed
			else if (inputTableType == INPUT_TABLE_TYPE_CASHFLOW && source.equals(colaTypeCombo) && op.equals("comboBoxChanged"))
			{
				int colaComboIdx = colaTypeCombo.getSelectedIndex();
				if (colaComboIdx == FIXED_COLA_TYPE_INDEX || colaComboIdx == INFLATION_THEN_FIXED_COLA_TYPE_INDEX)
					colaPercent.setEnabled(true);
				else
					colaPercent.setEnabled(false);			
			}
			
			// Check for add button pressed
			else if (source.equals(addButton) && op.equals(ADD_BUTTON_TEXT))
			{
				parseDataAndAddInputTableRow();
			}
			// Check for update button pressed
			else if (source.equals(updateButton) && op.equals(UPDATE_BUTTON_TEXT))
			{
				parseDataAndUpdateInputTableRow(table.getSelectedRow());
			}
			// Check for move up button pressed
			else if (source.equals(moveUpButton) && op.equals(MOVE_UP_BUTTON_TEXT))
			{
				int idx = table.getSelectedRow();
				if (idx != -1 && idx != 0) // Make sure we have a selection and it's not the first entry
				{
					model.moveRow(idx,idx,idx-1);
					table.setRowSelectionInterval(idx-1, idx-1);
				}
			}
			// Check for move down button pressed
			else if (source.equals(moveDownButton) && op.equals(MOVE_DOWN_BUTTON_TEXT))
			{
				int idx = table.getSelectedRow();
				if (idx != -1 && idx != table.getRowCount()-1) // Make sure we have a selection and it's not the last entry
				{
					model.moveRow(idx,idx,idx+1);
					table.setRowSelectionInterval(idx+1, idx+1);
				}
			}
			// check for delete row button pressed
			else if (source.equals(deleteButton) && op.equals(DELETE_BUTTON_TEXT))
			{
				deleteInputTableRow(table.getSelectedRow());
			}
			else if (source.equals(editButton) && op.equals(EDIT_BUTTON_TEXT))
			{
				copyDataFromTableToInputArea(table.getSelectedRow());
			}
		}
		
	}  // InputTable


	/**
	 * Class to handle pop-up menuing.
	 *
	 */
	class TablePopupHandler extends MouseAdapter implements ActionListener
	{
		JTable table;
		JPopupMenu popupMenu;

		/**
		 * Class construct routine.
		 *
		 * @param JTable _table
		 */
		public TablePopupHandler(JTable _table)
		{
			// Save the parent
			table = _table;

			// Create the popup menu.
			popupMenu = new JPopupMenu();

			// Copy and export are left out when the program runs as an applet.
			if (!CustomizationMgr.isApplet)
			{
				popupMenu.add(createPopupMenuItem("Copy Table To Clipboard"));
				popupMenu.add(createPopupMenuItem("Export Table Data..."));
			}

			// Print is added only when the java.version string sorts at or after "1.5", the
			// release that introduced JTable.print.
			if (System.getProperty("java.version").compareTo("1.5") >= 0)
				popupMenu.add(createPopupMenuItem("Print Table..."));
		}

		/**
		 * Create a standard JMenuItem with the specified text, and add it to our popup menu.
		 *
		 * @param text to use in the menu item
		 * @return JMenuItem
		 */
		private JMenuItem createPopupMenuItem(String text)
		{
			JMenuItem menuItem = new JMenuItem(text);
			menuItem.setFont(ScaleDPI.font(menuItem.getFont(), 12.0F, Font.PLAIN));
			menuItem.addActionListener(this);
			return(menuItem);
		}

		/**
		 * Implement the mouse handler for pop-up menusing support.
		 *
		 * @param MouseEvent evt
		 */
		public void mouseReleased(MouseEvent e)
		{
			if (SwingUtilities.isRightMouseButton(e))
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * Method to handle action events.
		 *
		 * @param ActionEvent evt object
		 */
		public void actionPerformed(ActionEvent e)
		{
			String op = e.getActionCommand();
			if (op.equals("Export Table Data..."))
				new TableExporter(table);
			else if (op.equals("Copy Table To Clipboard"))
				new TableExporter(table, true);		
			else if(op.equals("Print Table..."))
			{ 
				// The title is used as a MessageFormat pattern, so any braces or apostrophes in
				// programTitle are read as pattern syntax.
				MessageFormat header = new MessageFormat(CustomizationMgr.programTitle + " Additional Inputs Table");
				String footerStr = "";
				if (!CustomizationMgr.isApplet)
					footerStr = "Table Name: " + table.getName();
				MessageFormat footer = new MessageFormat(footerStr);
				try
				{
					// FIT_WIDTH scales the table down so that all of its columns fit the page
					// width.
					table.print(JTable.PrintMode.FIT_WIDTH, header, footer);
				}
				catch (PrinterException ex)
				{
					JOptionPane.showMessageDialog(null, "Cannot print " + ex.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		
		/**
		 * Inner class to handle the Detailed Results popup window.
		 *
		 */
		class DetailedResultsPopup extends JFrame
		{ 
			/**
			 * Constructor for this window.
			 *
			 * @param sim simulation whose results are shown
			 */
			DetailedResultsPopup(RetirementSim sim)
			{
				// Set FRP icon in upper left corner of jFrame window
				URL resource = DetailedResultsPopup.class.getClassLoader().getResource("frp.png");
				if (resource != null)
					setIconImage(Toolkit.getDefaultToolkit().getImage(resource));

				// Set up the Frame characteristics
				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
				setTitle(CustomizationMgr.programTitle + " - Detailed Results View");

				// Create the top level panel and add the results panel
                JPanel boxPanel = new JPanel();
                
                // Set the Box layout that will be used for the internals of boxPanel
                boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
                
                // Set the EmptyBorder that boxPanel sits on
                boxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,0,0,0),
                		BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
                // Create the results panel
                DetailedResultsPanel resultsPanel = new DetailedResultsPanel();   
				resultsPanel.setTitleAndSim(true, sim);
				
				// Add the Results Panel to the boxPanel
				boxPanel.add(resultsPanel);
				
				// filler panel that fills in the width of the window and anchors
				// the results panel to the top (instead of centering it)
				JPanel fillerPanel = new JPanel();
				fillerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
				fillerPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
				fillerPanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 10));
								
				boxPanel.add(fillerPanel);
				
				// Add the boxPanel to this frame
				getContentPane().add(boxPanel);

				// Show the popup
				setPreferredSize(ScaleDPI.dimension(850, 700));
				pack();
				setLocationRelativeTo(null);
				setVisible(true);
			}

			/**
			 * Process the window events to handle a window closing event.
			 *
			 * @param WindowEvent evt
			 */
			protected void processWindowEvent(WindowEvent e)
			{
				if (e.getID() == WindowEvent.WINDOW_CLOSING)
				{
					dispose();
				}
			}
		}

	}  // TablePopupHandler class

	/**
	 * Method to parse and convert text from a percent or dollar input cell into a numeric value.
	 *
	 * @param str String to process
	 * @return double value (returns 0.0 as a default if no value is parsed, or
	 *                       if a numeric can't be parsed, returns -1.0)
	 */
	private double convertInputTableStringToDouble(String str)
	{
		double result;
		boolean percent;
		boolean error;
	  	        
		// Initialize variables and try to parse the input fields into rate arrays
		result = 0.0;
		percent = false;
		error = false;

		// Skip over empty and hyphen strings
		if (str.length() == 0 || str.equals(InputTable.DASH_TEXT_STRING))
		{
			// A blank or " - " cell yields 0.0, not the -1.0 error value. Rows without a Taxable
			// Percent or Std Dev therefore pass 0 to the simulation.
			result = 0.0;  // If the cell is blank then assume a 0% rate
		}
		// If a percent sign is found then get the numeric and divide by 100
		else if (str.indexOf("%") != -1)
		{
			// We have a percentage if the string contains a '%'
			percent = true;
     		// Extract the numeric value from the percent field
			str = str.replace('%', ' ');
			str = str.trim();
			try
			{
				// A percent string is parsed without its '%' and then divided by 100, so "6.7%"
				// gives 0.067. If that parse fails, a decimal comma is tried, so "6,7%" also gives
				// 0.067. Failing both returns -1.0.
				result = Double.parseDouble(str);
		    }
			catch(Exception e)
			{
				error = true;
			}
				
			// If there is a commas in the string try converting from 6,7 format to 6.7 format
			if (error)
			{
				error = false;
				str = str.replace(",", ".");
				try
				{
					result = Double.parseDouble(str);
			    }
				catch(Exception e)
				{
					error = true;
				}
			}					
		}
		// Otherwise we have a dollar amount
		else
		{
			// Make any negative (234) into -234
			boolean amountIsNegative = false;
			// A value wrapped in parentheses counts as negative. The filter below keeps only
			// digits, '-' and '?', so currency symbols, grouping separators and the decimal point
			// are all removed. For example, "($1,234)" becomes "-1234". Amounts therefore rely on
			// being formatted with no fraction digits, as done at 1327-1328 and 1470-1471.
			if (str.startsWith("(") && str.endsWith(")"))
				amountIsNegative = true;
			
			// Remove everything except digits, minus signs, and '?'.
			// This drops currency symbols and all separators.
			str = str.replaceAll("[^0-9-?]","");
			str = str.trim();

			// Add the minus for the negative coded numbers
			if (amountIsNegative)
				str = "-" + str;
			
			// Now attempt to parse the string as a double
			try
			{
				result = Double.parseDouble(str);
			}
			catch (Exception e)
			{ 
				error = true;
			}
		}

		// Scale percentage values
		if (percent)
			result = result / 100.0;

		// Return a special value if there was an error
		if (error)
			result = -1.0;
		
		return(result);
	}
	
}  // AdditionalInputForm

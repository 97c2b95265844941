/*
 * Builds and drives a window that sweeps two chosen planner inputs across evenly spaced values,
 * runs a retirement simulation for every pair of values, and feeds each result to a graph and a
 * results table. Two ParameterPanel instances hold the chosen parameters and their min/max fields,
 * and a settings frame owns the sliders for iteration and variation counts. Pressing Run starts a
 * background thread that copies the main input form into worker forms, overwrites the varied
 * inputs, runs sims in batches of up to eight threads and polls each for completion. Finished runs
 * are stored in SensitivityRunData in param1-major order, so a run index maps back to its two
 * parameter values. The panel settings can also be written to and read back from XML tags.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.CustomForm;
import com.dalsabex.utilities.SimJTextField;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Handles its own Run/Stop and Settings buttons by action command text, and handles row selection
 * in the results table to show a chosen run in the graph.
 */
public class SensitivityAnalysisFrame extends JFrame implements ActionListener, ListSelectionListener 
{
	public static final int CHECK_ONLY = 0;
	public static final int DO_UPDATE = 1;

	private static final String RUN_SENSITIVITY_ANALYSIS_TEXT = "Run Sensitivity Analysis";
	/**
	 * actionPerformed compares the clicked button's action command, which is its label, against
	 * these exact strings, so editing either label (padding included) changes which branch a click
	 * takes.
	 */
	private static final String STOP_SENSITIVITY_ANALYSIS_TEXT = "             Stop            ";
	private static final String SENSITIVITY_SETTINGS_TEXT = "Settings";

	private MainGUIPanel mainGUI;
	public JPanel sensitivityPanel;
	private SensitivityGraph sensitivityGraphPanel;
	public SensitivityTable sensitivityResultsTable;
	private SensitivitySettingsFrame settingsFrame;
	private JButton runStopButton;
	/**
	 * Written by the button handler on the event thread and read by the run thread between sims;
	 * volatile makes each write visible to the other thread. A run resets it to false once its
	 * input checks pass.
	 */
	private volatile Boolean stopButtonPressed;
	private JProgressBar progressBar;
	private JLabel progressText;
	private JLabel titlePanelScenarioName;
	private ParameterPanel paramPanel1;
	private ParameterPanel paramPanel2;
	private boolean dataChangedSinceSave = false;


	/**
	 * One instance reused by every run; it is cleared at the start of a run and again after a
	 * failed or stopped one, and is handed to the graph through setRunData.
	 */
	private SensitivityRunData runData;	
	
	/**
	 * Caps how many sims run at once; a batch of param2 values uses at most this many threads,
	 * each with its own slot in iform and sensitivitySim.
	 */
	private static final int MAX_WORKER_THREADS = 8;
	/**
	 * Per-thread worker forms and sims, recreated at the start of each run; slot i is touched by
	 * the run thread and by the sim thread it starts for slot i in the current batch.
	 */
	private InputForm[] iform = new InputForm[MAX_WORKER_THREADS];
	private RetirementSim[] sensitivitySim = new RetirementSim[MAX_WORKER_THREADS];
	
	/////////////////////////////////////////////////////////////////////////
	//
	private static final int DEFAULT_SIM_ITERATIONS = 2000;
	private static final int DEFAULT_PARAM1_VARIATIONS = 20;
	private static final int DEFAULT_PARAM2_VARIATIONS = 15;
	/**
	 * Upper bound of both variation sliders and the length of inputParam1Values and
	 * inputParam2Values, so a slider value cannot index past those arrays.
	 */
	private static final int MAX_PARAM_VARIATIONS = 25;

 	/**
 	 * These three are assigned inside SensitivitySettingsFrame's constructor, so they stay null
 	 * until settingsFrame has been created.
 	 */
 	private JSlider simIterationsSlider;
 	private JSlider param1VariationsSlider;
	private JSlider param2VariationsSlider;
	
	
	//
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 */
 	public SensitivityAnalysisFrame(MainGUIPanel _mainGUI) 
	{
		// Builds the window top to bottom (header, parameter panels, graph, table, progress row),
		// creates the settings frame, then packs and centers the frame while leaving it hidden.
		mainGUI = _mainGUI;
		runData = new SensitivityRunData();
		
		// Set FRP icon in window banner
		URL url = MainGUIPanel.class.getClassLoader().getResource("frp.png");
		// If the icon resource is missing the frame keeps the platform's default icon.
		if (url != null)
			setIconImage(Toolkit.getDefaultToolkit().getImage(url));
		
		// Closing only hides the frame, so results and settings survive until the next run;
		// processWindowEvent below also hides on WINDOW_CLOSING.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		setTitle(CustomizationMgr.programTitle + " - Sensitivity Analysis");
		setPreferredSize(ScaleDPI.dimension(970, 700));
		
		sensitivityPanel = new JPanel();
		BoxLayout boxLayout1 = new BoxLayout(sensitivityPanel, BoxLayout.Y_AXIS);
		sensitivityPanel.setLayout(boxLayout1);
		sensitivityPanel.setOpaque(true);
		sensitivityPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

		sensitivityPanel.add(createSensitivityHdrAndButtonPanel());
		// The parameter panels read fields of the main input form to copy their type, limits,
		// column width and reformat setting into the min/max fields.
		sensitivityPanel.add(createSensitivityInputPanel(mainGUI.getInputForm()));

		sensitivityGraphPanel = new SensitivityGraph(this);
		sensitivityGraphPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		sensitivityGraphPanel.setOpaque(true);
		sensitivityGraphPanel.setPreferredSize(ScaleDPI.dimension(0, 400));
		// In the vertical BoxLayout the graph can widen freely but cannot grow taller than 400
		// scaled units.
		sensitivityGraphPanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 400));
		sensitivityPanel.add(sensitivityGraphPanel);		
		
		sensitivityResultsTable = new SensitivityTable(this);
		sensitivityResultsTable.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		sensitivityResultsTable.setPreferredSize(ScaleDPI.dimension(0, 160));
		// Both the row and the column selection models notify valueChanged, which acts only on
		// row-selection events.
		sensitivityResultsTable.getTable().getSelectionModel().addListSelectionListener(this);
		sensitivityResultsTable.getTable().getColumnModel().getSelectionModel().addListSelectionListener(this);
		sensitivityPanel.add(sensitivityResultsTable);		
		
		JPanel progressBarPanel = new JPanel();
		progressBarPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		progressBarPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		// Range 0..0 until a run sets the maximum to the total number of sims.
		progressBar = new JProgressBar(0,0);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		
		JLabel filler = new JLabel(" ");
		filler.setFont(ScaleDPI.font(filler.getFont(), 14, Font.PLAIN));
		progressBarPanel.add(filler);
		progressText = new JLabel("");
		progressText.setFont(ScaleDPI.font(progressText.getFont(), 14, Font.PLAIN));
		progressText.setVisible(false);
		progressBarPanel.add(progressText);
		progressBarPanel.add(progressBar);
		
		sensitivityPanel.add(progressBarPanel);
		
		// Creating the settings frame also assigns this frame's three slider fields, so XML save
		// and load and any run that reads the sliders depend on this line having run.
		settingsFrame = new SensitivitySettingsFrame();
		
		getContentPane().add(sensitivityPanel);
		pack();
		setLocationRelativeTo(null);
		setVisible(false);
	}


	private JPanel createSensitivityHdrAndButtonPanel()
	{
		// The FlowLayout given here is replaced by the horizontal BoxLayout set a few lines down.
		JPanel resultsHdrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		resultsHdrPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		resultsHdrPanel.setOpaque(true);
		resultsHdrPanel.setLayout(new BoxLayout(resultsHdrPanel, BoxLayout.X_AXIS));
	
		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		titlePanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		JLabel titleHdr = new JLabel("Monte Carlo Sensitivity Analysis");
		titleHdr.setFont(ScaleDPI.font(titleHdr.getFont(), 18, Font.PLAIN));
		titlePanel.add(titleHdr);
		titlePanelScenarioName = new JLabel(" ");
		titlePanelScenarioName.setFont(ScaleDPI.font(titleHdr.getFont(), 14, Font.PLAIN));
		titlePanel.add(Box.createHorizontalStrut(ScaleDPI.coord(30)));
		titlePanel.add(titlePanelScenarioName);
		resultsHdrPanel.add(titlePanel);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(1), 0, ScaleDPI.coord(1), 0));
		buttonPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		runStopButton = new JButton(RUN_SENSITIVITY_ANALYSIS_TEXT);
		runStopButton.setFont(ScaleDPI.font(runStopButton.getFont(), 12, Font.PLAIN));
    		// Both buttons report to this frame's actionPerformed, which tells them apart by the
    		// action command, i.e. the button text.
    		runStopButton.addActionListener(this);
    		runStopButton.setOpaque(false);
    		runStopButton.setFocusable(false);
		buttonPanel.add(runStopButton);
		JButton bttn2 = new JButton(SENSITIVITY_SETTINGS_TEXT);
    		bttn2.addActionListener(this);
		bttn2.setFont(ScaleDPI.font(bttn2.getFont(), 12, Font.PLAIN));
    		bttn2.setOpaque(false);
    		bttn2.setFocusable(false);
		buttonPanel.add(bttn2);	
		resultsHdrPanel.add(buttonPanel);
		
		return resultsHdrPanel;
	}
		
	
	/**
	 * Inside this method the iform parameter (the main input form) hides the worker-form array
	 * field of the same name.
	 */
	private JPanel createSensitivityInputPanel(InputForm iform)
	{
		JPanel sensitivityInputPanel = new JPanel();
		sensitivityInputPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		sensitivityInputPanel.setOpaque(true);
		sensitivityInputPanel.setLayout(new BoxLayout(sensitivityInputPanel, BoxLayout.Y_AXIS));
		sensitivityInputPanel.add(Box.createVerticalStrut(ScaleDPI.coord(2)));
	
		JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		labelPanel.setOpaque(false);
		JLabel labelText = new JLabel("Configure parameters for sensitivity analysis: ");
		labelText.setFont(ScaleDPI.font(labelText.getFont(), 16, Font.PLAIN));
		labelPanel.add(labelText);
		JLabel labelText2 = new JLabel("(These settings override main planner inputs, but not Additional Inputs)");
		labelText2.setFont(ScaleDPI.font(labelText2.getFont(), 15, Font.PLAIN));
		labelPanel.add(labelText2);
		sensitivityInputPanel.add(labelPanel);
		
		// Parameter 1 starts on the paired return/std-dev choice and parameter 2 on spending;
		// restoreDefaults returns both panels to these selections.
		paramPanel1 = new ParameterPanel("  Sensitivity Parameter 1", ParameterPanel.PARAMETER_RETURN_STDDEV, iform);
		paramPanel2 = new ParameterPanel("  Sensitivity Parameter 2", ParameterPanel.PARAMETER_SPENDING, iform);
		
		sensitivityInputPanel.add(paramPanel1);
		sensitivityInputPanel.add(paramPanel2);
		
		sensitivityInputPanel.add(Box.createVerticalStrut(ScaleDPI.coord(5)));
		
		return sensitivityInputPanel;
	}
	
	
	public SensitivityTable getResultsTable() {
		return sensitivityResultsTable;
	}
	
	
	public SensitivityRunData getRunData() {
		return runData;
	}
	
	
	/**
	 * Resets the min/max fields of every choice in both panels, not just the selected ones, then
	 * reselects the default item; setSelectedIndex fires comboBoxChanged, so the displayed min/max
	 * fields follow the selection.
	 */
	public void restoreDefaults()
	{
		for (int i=0; i<ParameterPanel.NUM_PARAMETER_NAMES; i++)
			paramPanel1.parameterChoices[i].restoreDefaults();
		paramPanel1.comboBox.setSelectedIndex(paramPanel1.defaultSelectedIndex);
		
		for (int i=0; i<ParameterPanel.NUM_PARAMETER_NAMES; i++)
			paramPanel2.parameterChoices[i].restoreDefaults();
		paramPanel2.comboBox.setSelectedIndex(paramPanel2.defaultSelectedIndex);

		// Reset dataChangedSinceSave
		dataChangedSinceSave = false;
	}


	/**
	 * Emits a start tag, both combo boxes, one block of min/max fields per panel, the three
	 * sliders and an end tag. With 13 choices, one of which carries the extra std-dev pair, each
	 * block is 1 + 26 + 2 + 1 = 30 tags, so the result holds 1 + 2 + 30 + 30 + 3 + 1 = 67 tags;
	 * the 1000-slot scratch array is trimmed to that count before returning.
	 */
	public XMLTag[] convertSensitivityAnalysisInputsToXML()
	{
		int idx = 0; int paramIdx;
		XMLTag[] tagArray = new XMLTag[1000];
		
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "SensitivityAnalysisInputs");
		tagArray[idx++] = new XMLTag(paramPanel1.comboBox);
		tagArray[idx++] = new XMLTag(paramPanel2.comboBox);

		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "Parameter1Choices");
		// Every choice is written, not only the selected one, so ranges typed for unselected
		// parameters are saved too.
		for (paramIdx=0; paramIdx<ParameterPanel.NUM_PARAMETER_NAMES; paramIdx++)
		{
			tagArray[idx++] = new XMLTag(paramPanel1.parameterChoices[paramIdx].min1);
			tagArray[idx++] = new XMLTag(paramPanel1.parameterChoices[paramIdx].max1);
			if (paramPanel1.parameterChoices[paramIdx].secondMinMaxUsed)
			{
				tagArray[idx++] = new XMLTag(paramPanel1.parameterChoices[paramIdx].extraMin);
				tagArray[idx++] = new XMLTag(paramPanel1.parameterChoices[paramIdx].extraMax);
			}
		}
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "Parameter1Choices");

		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "Parameter2Choices");
		for (paramIdx=0; paramIdx<ParameterPanel.NUM_PARAMETER_NAMES; paramIdx++)
		{
			tagArray[idx++] = new XMLTag(paramPanel2.parameterChoices[paramIdx].min1);
			tagArray[idx++] = new XMLTag(paramPanel2.parameterChoices[paramIdx].max1);
			if (paramPanel2.parameterChoices[paramIdx].secondMinMaxUsed)
			{
				tagArray[idx++] = new XMLTag(paramPanel2.parameterChoices[paramIdx].extraMin);
				tagArray[idx++] = new XMLTag(paramPanel2.parameterChoices[paramIdx].extraMax);
			}
		}
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "Parameter2Choices");

		// On load the sliders are matched by component name, so these names must stay in step with
		// the names checked in updateSensitivityAnalysisInputsFromXML.
		tagArray[idx++] = new XMLTag(simIterationsSlider);
		tagArray[idx++] = new XMLTag(param1VariationsSlider);
		tagArray[idx++] = new XMLTag(param2VariationsSlider);

		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "SensitivityAnalysisInputs");
		
		XMLTag[] newArray = new XMLTag[idx];
		System.arraycopy(tagArray, 0, newArray, 0, idx);
		return newArray;
	}


	/**
	 * Reads tags in the layout convertSensitivityAnalysisInputsToXML writes. Combo boxes and
	 * sliders are matched by component name, and each choices block is handed to
	 * updateParamValuesFromXML, which returns the index after its end tag. Returns null on
	 * success, or the first error message, which also ends the loop.
	 */
	public String updateSensitivityAnalysisInputsFromXML(XMLTag[] tagArray, int operation)
	{
		// Starting at 1 skips element 0, which in the saved layout is the opening
		// SensitivityAnalysisInputs tag.
		int tagIdx = 1;
		XMLTag inTag;
		String errorMsg = null;
    
		while (tagIdx < tagArray.length && errorMsg==null)
		{
			inTag = tagArray[tagIdx++];
			
			if (inTag.type == XMLTag.TAG_TYPE_VALUE)
			{
				if (inTag.valueName.equals(paramPanel1.comboBox.getName()))
				{
					// Selecting an item fires the panel's comboBoxChanged handler, which swaps in
					// that parameter's min/max fields.
					paramPanel1.comboBox.setSelectedItem(inTag.value);
  			}
				else if (inTag.valueName.equals(paramPanel2.comboBox.getName()))
				{
					paramPanel2.comboBox.setSelectedItem(inTag.value);
  			}
				else if (inTag.valueName.equals(simIterationsSlider.getName()))
				{
  				// Integer.parseInt throws NumberFormatException on a non-integer value instead of
  				// producing an error message; an in-range integer is applied as is, and JSlider
  				// clamps values outside its bounds.
  				simIterationsSlider.setValue(Integer.parseInt(inTag.value));
  			}
				else if (inTag.valueName.equals(param1VariationsSlider.getName()))
				{
  				param1VariationsSlider.setValue(Integer.parseInt(inTag.value));
  			}
				else if (inTag.valueName.equals(param2VariationsSlider.getName()))
				{
  				param2VariationsSlider.setValue(Integer.parseInt(inTag.value));
  			}
  			else
  			{
					errorMsg = "Unexpected value tag encountered (" + inTag.tagName + ") while processing sensitivity analysis tags";
				}
			}
			else if (inTag.type == XMLTag.TAG_TYPE_START)
			{
				ParameterPanel.SensitivityParams[] paramChoicesArray = null;
				
				if (inTag.tagName.equals("Parameter1Choices"))
				{
					paramChoicesArray = paramPanel1.parameterChoices;
				}
				else if (inTag.tagName.equals("Parameter2Choices"))
				{
					paramChoicesArray = paramPanel2.parameterChoices;
				}
				
				if (paramChoicesArray != null)
				{
					// Parsing resumes at the returned index, so the block's value tags and its end
					// tag are consumed here and never reach the outer loop; -1 marks a malformed
					// block.
					tagIdx = updateParamValuesFromXML(tagArray, tagIdx, inTag.tagName, paramChoicesArray, operation);
					if (tagIdx == -1)
	 				{
						errorMsg = "Error parsing parameter value tags in sensitivity analsysis section of input file";
	 				}
				}
				else
				{
					errorMsg = "Unexpected sensitivity analsysis tag (" + inTag.tagName + "(encountered in input file";
				}
			}
			else if (inTag.type == XMLTag.TAG_TYPE_END || inTag.tagName == "SensitivityAnalysis")
			{
				// ignore end tags
			}
			else
			{
				errorMsg = "Unexpected tag encountered (" + inTag.tagName + ") while processing sensitivity analysis tags";
			}
		}
		
		return errorMsg;
	}
	
	
	/**
	 * Consumes a run of value tags named SimJTextField from startIdx, writing each into its
	 * matching field. It succeeds only if that run is followed by an end tag named paramTagName,
	 * returning the index just past it; an unmatched field name, reaching the end of the array, or
	 * any other following tag returns -1. A block whose start tag is directly followed by its end
	 * tag is accepted.
	 */
	public int updateParamValuesFromXML(XMLTag[] tagArray, int startIdx, String paramTagName, ParameterPanel.SensitivityParams[] paramChoicesArray, int validateMode)
	{
		int retIdx;
		boolean found;
		
		retIdx = startIdx;
		while (retIdx < tagArray.length && tagArray[retIdx].type == XMLTag.TAG_TYPE_VALUE && 
				tagArray[retIdx].tagName.equals("SimJTextField"))
		{
			found = updateSimJTextFieldFromXMLTag(tagArray[retIdx], paramChoicesArray);
			if (found == false)
			{
				return -1;
			}

			++retIdx;
		}

		// The array ran out before the block's end tag appeared.
		if (retIdx >= tagArray.length)
		{
			// Error
			return -1;
		}

		if (tagArray[retIdx].type == XMLTag.TAG_TYPE_END && tagArray[retIdx].tagName.equals(paramTagName))
		{
			return ++retIdx;
		}
		
		return -1;
	}	


	/**
	 * Looks the tag's valueName up among every choice of one panel by field name, such as
	 * "Retirement Age Min" or "Portfolio Return (Std Dev) StdDev Max", and writes the value
	 * through setTextAndReformat. The same names occur in both panels, so the caller must pass the
	 * array of the panel whose block is being read. Returns false when no field matches.
	 */
	boolean updateSimJTextFieldFromXMLTag(XMLTag tag, ParameterPanel.SensitivityParams[] paramChoicesArray)
	{
		int idx;
		boolean found;
		
		for (idx=0; idx<ParameterPanel.NUM_PARAMETER_NAMES; idx++)
		{
			found = true;
			
			if (paramChoicesArray[idx].min1.getName().equals(tag.valueName))
			{
				paramChoicesArray[idx].min1.setTextAndReformat(tag.value);
			}
			else if (paramChoicesArray[idx].max1.getName().equals(tag.valueName))
			{
				paramChoicesArray[idx].max1.setTextAndReformat(tag.value);
			}
			else if (paramChoicesArray[idx].secondMinMaxUsed)
			{
				if (paramChoicesArray[idx].extraMin.getName().equals(tag.valueName))
				{
					paramChoicesArray[idx].extraMin.setTextAndReformat(tag.value);
				}
				else if (paramChoicesArray[idx].extraMax.getName().equals(tag.valueName))
				{
					paramChoicesArray[idx].extraMax.setTextAndReformat(tag.value);
				}
				else
				{
					found = false;
				}
			}
			else
			{
				found = false;
			}
			
			if (found)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The portion of the Monte Carlo Sensitivity Analysis that is devoted to selecting a parameter to vary. 
	 * The design allows two separate parameters to be set this way.
	 * Each of the parameters specifies the name of the parameter to vary, allowable range of that parameter,
	 * and default values for that parameter.
	 *
	 */
	private class ParameterPanel extends JPanel implements ActionListener
	{
		
		/**
		 * These values index parameterNames, formattedParameterNames, parameterChoices and the
		 * combo box items together, so all four must keep this order and NUM_PARAMETER_NAMES must
		 * equal their length.
		 */
		private static final int PARAMETER_RETURN_STDDEV = 0;
		private static final int PARAMETER_SPENDING = 1;
		private static final int PARAMETER_RETIREMENT_AGE = 2;
		private static final int PARAMETER_LIFE_EXPECTANCY = 3;
		private static final int PARAMETER_SAVINGS_TAXABLE = 4;
		private static final int PARAMETER_SAVINGS_TAX_DEFERRED = 5;
		private static final int PARAMETER_SAVINGS_TAX_FREE = 6;
		private static final int PARAMETER_INFLATION_RATE = 7;
		private static final int PARAMETER_INVESTMENT_TAX_RATE = 8;
		private static final int PARAMETER_INCOME_TAX_RATE = 9;
		private static final int PARAMETER_SPENDING_POLICY_FLOOR = 10;
		private static final int PARAMETER_RETURN_ONLY = 11;
		private static final int PARAMETER_STDDEV_ONLY = 12;
		
		private static final int NUM_PARAMETER_NAMES = 13;
		
		private String name;
		public JComboBox comboBox;
		/**
		 * Index of the choice whose min/max panel is currently added; actionPerformed uses it to
		 * remove the old panel before adding the new one.
		 */
		private int lastSelectedIndex;
		private int defaultSelectedIndex;

		/** The list of sensitivity analysis parameters to choose from */
		private final String[] parameterNames = { "Portfolio Return (Std Dev)",
		 																					"Annual Retirement Spending", 
																							"Retirement Age", 
																							"Life Expectancy", 
																							"Taxable Annual Savings",
	    																				"Tax Deferred Annual Savings",
	    																				"Tax Free Annual Savings",
	    																				"Inflation Rate",
	    																				"Investment Tax Rate",
	    																				"Income Tax Rate",
	    																				"Spending Policy Floor",
	    																				"Portfolio Return",
	    																				"Portfolio Std Dev" };

		/** Formatted parameter names used in result table headers */
		private final String[] formattedParameterNames = { "Portfolio Return\n(Std Dev)", 
																										"Annual Retirement\nSpending", 
																										"Retirement\nAge", 
																										"Life\nExpectancy", 
																										"Taxable\nAnnual Savings",
		    																						"Tax Deferred\nAnnual Savings",
		    																						"Tax Free\nAnnual Savings",
		    																						"Inflation\nRate",
		    																						"Investment\nTax Rate",
		    																						"Income\nTax Rate",
		    																						"Spending Policy\nFloor",
		    																						"Portfolio\nReturn",
		    																						"Portfolio\nStd Dev" };

		/////////////////////////////////////////////////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////////////////////////////
		/** A data structure encapsulating the set of values for a particular sensitivity analysis parameter.
		 * Each parameter has a minimum and maximum value, along with a default minimum and maximum.
		 * All parameters use the first set of min1 and max1 values. Only return average and std dev
		 * use the extra min and max values.
		 */
		public class SensitivityParams
		{
			/**
			 * Panel holding this choice's labels and fields; only the selected choice's panel is
			 * added to the ParameterPanel at any moment.
			 */
			public JPanel minMaxPanel;
			public SimJTextField min1;
			public SimJTextField max1;
			/**
			 * The main-form field this choice mirrors; its type picks int or double limits for
			 * min1/max1 and decides how setupParameterValuesForRun steps and formats values.
			 */
			public SimJTextField origParm;
			public String min1DefaultValue;
			public String max1DefaultValue;
			/**
			 * When false, extraMin, extraMax and extraOrigParam are null.
			 */
			public Boolean secondMinMaxUsed;
			public SimJTextField extraMin;
			public SimJTextField extraMax;
			public String extraMinDefaultValue;
			public String extraMaxDefaultValue;
			public SimJTextField extraOrigParam;

			// A parameter with two sets of min and max values (only used with std dev)
			public SensitivityParams(int paramIdx, String mn1, String mx1, SimJTextField _origParm1, String mn2, String mx2, SimJTextField _origParm1a)
			{
				// The return fields take their limits from origParm and the std-dev fields take
				// theirs from extraOrigParam, while both pairs take default text and column width
				// from origParm.
				String pname = parameterNames[paramIdx];
				secondMinMaxUsed = true;

				origParm = _origParm1;
				extraOrigParam = _origParm1a;
				if (origParm.getType() == SimJTextField.TYPE_INT)
				{
					min1 = new SimJTextField(origParm.getDefaultText(), mn1, origParm.getColumns(), origParm.getMinI(), origParm.getMaxI());
					max1 = new SimJTextField(origParm.getDefaultText(), mx1, origParm.getColumns(), origParm.getMinI(), origParm.getMaxI());
				}
				else
				{
					min1 = new SimJTextField(origParm.getDefaultText(), mn1, origParm.getColumns(), origParm.getMinD(), origParm.getMaxD());
					max1 = new SimJTextField(origParm.getDefaultText(), mx1, origParm.getColumns(), origParm.getMinD(), origParm.getMaxD());
				}
				if (extraOrigParam.getType() == SimJTextField.TYPE_INT)
				{
					extraMin = new SimJTextField(origParm.getDefaultText(), mn2, origParm.getColumns(), extraOrigParam.getMinI(), extraOrigParam.getMaxI());
					extraMax = new SimJTextField(origParm.getDefaultText(), mx2, origParm.getColumns(), extraOrigParam.getMinI(), extraOrigParam.getMaxI());
				}
				else
				{
					extraMin = new SimJTextField(origParm.getDefaultText(), mn2, origParm.getColumns(), extraOrigParam.getMinD(), extraOrigParam.getMaxD());
					extraMax = new SimJTextField(origParm.getDefaultText(), mx2, origParm.getColumns(), extraOrigParam.getMinD(), extraOrigParam.getMaxD());
				}
				// These names are the keys used when saving and loading XML and appear in the min
				// > max dialog, so they must stay distinct within one panel.
				min1.setName(pname + " Min");
				max1.setName(pname + " Max");
				extraMin.setName(pname + " StdDev Min");
				extraMax.setName(pname + " StdDev Max");
				
				minMaxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
				minMaxPanel.setOpaque(false);
				JLabel title = new JLabel("Min");
				title.setFont(ScaleDPI.font(title.getFont(), 12, Font.PLAIN));
				min1.setFont(ScaleDPI.font(min1.getFont(), 12, Font.PLAIN));
				minMaxPanel.add(title);
				minMaxPanel.add(min1);
				title = new JLabel(" Max");
				title.setFont(ScaleDPI.font(title.getFont(), 12, Font.PLAIN));
				max1.setFont(ScaleDPI.font(max1.getFont(), 12, Font.PLAIN));
				minMaxPanel.add(title);
				minMaxPanel.add(max1);
				title = new JLabel(" Std Dev Min");
				title.setFont(ScaleDPI.font(title.getFont(), 12, Font.PLAIN));
				extraMin.setFont(ScaleDPI.font(extraMin.getFont(), 12, Font.PLAIN));
				minMaxPanel.add(title);
				minMaxPanel.add(extraMin);
				title = new JLabel(" Std Dev Max");
				title.setFont(ScaleDPI.font(title.getFont(), 12, Font.PLAIN));
				extraMax.setFont(ScaleDPI.font(extraMax.getFont(), 12, Font.PLAIN));
				minMaxPanel.add(title);
				minMaxPanel.add(extraMax);
				
				// Defaults are captured from the fields' text after construction, so
				// restoreDefaults puts back exactly what the fields first showed.
				min1DefaultValue = min1.getText();
				max1DefaultValue = max1.getText();
				extraMinDefaultValue = extraMin.getText();
				extraMaxDefaultValue = extraMax.getText();
			}
			
			
			// A parameter with a single set of min and max values (the norm)
			public SensitivityParams(int paramIdx, String mn1, String mx1, SimJTextField _origParm1)
			{
				// Builds one Min/Max pair; the extra fields are set to null below and never shown.
				String pname = parameterNames[paramIdx];
				secondMinMaxUsed = false;

				origParm = _origParm1;
				if (origParm.getType() == SimJTextField.TYPE_INT)
				{
					min1 = new SimJTextField(origParm.getDefaultText(), mn1, origParm.getColumns(), origParm.getMinI(), origParm.getMaxI());
					max1 = new SimJTextField(origParm.getDefaultText(), mx1, origParm.getColumns(), origParm.getMinI(), origParm.getMaxI());
				}
				else
				{
					min1 = new SimJTextField(origParm.getDefaultText(), mn1, origParm.getColumns(), origParm.getMinD(), origParm.getMaxD());
					max1 = new SimJTextField(origParm.getDefaultText(), mx1, origParm.getColumns(), origParm.getMinD(), origParm.getMaxD());
				}
				// The single-range fields inherit the main field's reformat setting.
				min1.setAllowReformat(origParm.getAllowReformat());
				max1.setAllowReformat(origParm.getAllowReformat());
				min1.setName(pname + " Min");
				max1.setName(pname + " Max");
				
				minMaxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
				minMaxPanel.setOpaque(false);
				JLabel title = new JLabel("Min");
				title.setFont(ScaleDPI.font(title.getFont(), 12, Font.PLAIN));
				min1.setFont(ScaleDPI.font(min1.getFont(), 12, Font.PLAIN));
				minMaxPanel.add(title);
				minMaxPanel.add(min1);
				title = new JLabel(" Max");
				title.setFont(ScaleDPI.font(title.getFont(), 12, Font.PLAIN));
				max1.setFont(ScaleDPI.font(max1.getFont(), 12, Font.PLAIN));
				minMaxPanel.add(title);
				minMaxPanel.add(max1);
				
				extraMin = null;
				extraMax = null;
				extraOrigParam = null;
				
				min1DefaultValue = min1.getText();
				max1DefaultValue = max1.getText();
			}
			
			
			/**
			 * Uses plain setText, not setTextAndReformat, so the stored default strings are shown
			 * exactly as captured.
			 */
			public void restoreDefaults()
			{
				min1.setText(min1DefaultValue);
				max1.setText(max1DefaultValue);
				if (secondMinMaxUsed)
				{
					extraMin.setText(extraMinDefaultValue);
					extraMax.setText(extraMaxDefaultValue);
				}
			}
			
			
			/**
			 * Returns true at the first problem found, checking in order: invalid min, invalid
			 * max, min greater than max, then the same three checks for the std-dev pair. Equal
			 * min and max pass. The min > max cases are the two that raise a dialog in this
			 * method.
			 */
			public boolean checkForInputErrors()
			{
				boolean error = false;
				
				if (min1.checkForInputErrors())
				{
					error = true;
				}
				else if (max1.checkForInputErrors())
				{
					error = true;
				}
				else if (min1.parse() > max1.parse())
				{
	 				JOptionPane.showMessageDialog(null,
							"Min > Max for parameter " + min1.getName() + ".\nPlease correct error and try again.",
							"Invalid User Input", JOptionPane.ERROR_MESSAGE);
					error = true;
				}
				else if (secondMinMaxUsed)
				{
					if (extraMin.checkForInputErrors())
					{
						error = true;
					}
					else if (extraMax.checkForInputErrors())
					{
						error = true;
					}
					else if (extraMin.parse() > extraMax.parse())
					{
		 				JOptionPane.showMessageDialog(null,
								"Min > Max for parameter " + extraMin.getName() + ".\nPlease correct error and try again.",
								"Invalid User Input", JOptionPane.ERROR_MESSAGE);
						error = true;
					}
				}
				return error;
			}
		}
		
		/**
		 * One entry per choice, filled in the ParameterPanel constructor; each panel owns its own
		 * set, so the two parameters keep independent ranges.
		 */
		private SensitivityParams[] parameterChoices = new SensitivityParams[NUM_PARAMETER_NAMES];
		///////////////////////////////////////////////////////////////////////////////////////////		
		
		
		/**
		 * Creates one of the two sections that holds settings for a sensitivity analysis parameter 
		 * to vary during a run.
		 * 
		 * @param _name - top-level name of this parameter panel (Parameter 1 or Parameter 2)
		 * @param initialComboSelection - initial selection for the combo box (values are different between param 1 and param 2)
		 * @param iform - reference to the main GUI input form, used to set up initial min/max values
		 */
		public ParameterPanel(String _name, int initialComboSelection, InputForm iform)
		{
			// Builds every choice up front with its default range, then adds the title, combo box
			// and the min/max panel of the initial choice.
			name = _name;

			// Initialize the allowed min-max range for each possible parameter choice.
		 	parameterChoices[PARAMETER_RETURN_STDDEV] = new SensitivityParams(PARAMETER_RETURN_STDDEV, 
					"3.0%", "12.0%", iform.returnAvg, 
					"2.0%", "18.0%", iform.returnStd);
		 	parameterChoices[PARAMETER_SPENDING] = new SensitivityParams(PARAMETER_SPENDING, 
					"$40,000", "$90,000", iform.retirementSpendingAmount);
		 	parameterChoices[PARAMETER_RETIREMENT_AGE] = new SensitivityParams(PARAMETER_RETIREMENT_AGE, 
					"55", "65", iform.retirementAge);
		 	parameterChoices[PARAMETER_LIFE_EXPECTANCY] = new SensitivityParams(PARAMETER_LIFE_EXPECTANCY, 
					"70", "120", iform.lifeExpectancy);
		 	parameterChoices[PARAMETER_SAVINGS_TAXABLE] = new SensitivityParams(PARAMETER_SAVINGS_TAXABLE, 
					"$0,000", "$20,000", iform.taxableAnnualSavings);
		 	parameterChoices[PARAMETER_SAVINGS_TAX_DEFERRED] = new SensitivityParams(PARAMETER_SAVINGS_TAX_DEFERRED, 
					"$5,000", "$15,000", iform.taxDeferredAnnualSavings);
		 	parameterChoices[PARAMETER_SAVINGS_TAX_FREE] = new SensitivityParams(PARAMETER_SAVINGS_TAX_FREE, 
					"$5,000", "$15,000", iform.taxFreeAnnualSavings);
		 	parameterChoices[PARAMETER_INFLATION_RATE] = new SensitivityParams(PARAMETER_INFLATION_RATE, 
					"3.0%", "8.0%", iform.inflationAvg);
		 	parameterChoices[PARAMETER_INVESTMENT_TAX_RATE] = new SensitivityParams(PARAMETER_INVESTMENT_TAX_RATE, 
					"10%", "50%", iform.investmentTaxRate);
		 	parameterChoices[PARAMETER_INCOME_TAX_RATE] = new SensitivityParams(PARAMETER_INCOME_TAX_RATE, 
					"10%", "50%", iform.incomeTaxRate);
		 	parameterChoices[PARAMETER_SPENDING_POLICY_FLOOR] = new SensitivityParams(PARAMETER_SPENDING_POLICY_FLOOR, 
					"50%", "100%", iform.spendingPolicyFloor);
		 	// The return-only and std-dev-only choices mirror the same main-form fields as the
		 	// paired choice but own separate min/max fields; the std-dev-only range defaults to
		 	// 2.0%–16.0% while the paired std-dev range defaults to 2.0%–18.0%.
		 	parameterChoices[PARAMETER_RETURN_ONLY] = new SensitivityParams(PARAMETER_RETURN_ONLY, 
					"3.0%", "12.0%", iform.returnAvg);
		 	parameterChoices[PARAMETER_STDDEV_ONLY] = new SensitivityParams(PARAMETER_STDDEV_ONLY, 
					"2.0%", "16.0%", iform.returnStd);
		 	
		 	
			// The 32-unit maximum height keeps each parameter panel to one row in the parent's
			// vertical BoxLayout.
			setMaximumSize(ScaleDPI.dimension(Short.MAX_VALUE, 32));
			setLayout(new FlowLayout(FlowLayout.LEFT, 5, 3));
			setOpaque(false);

			JLabel title = new JLabel(name + ": ");
			title.setFont(ScaleDPI.font(title.getFont(), 14, Font.PLAIN));
			add(title);
			
			comboBox = new JComboBox();
			comboBox.setName(name);
			comboBox.setFocusable(false);
			comboBox.setFont(ScaleDPI.font(comboBox.getFont(), 12, Font.PLAIN));
			for (int i=0; i<NUM_PARAMETER_NAMES; i++)
				comboBox.addItem(parameterNames[i]);
			comboBox.setSelectedIndex(initialComboSelection);
			defaultSelectedIndex = initialComboSelection;
			lastSelectedIndex = initialComboSelection;
			// The listener is added after the initial selection, so that selection does not run
			// actionPerformed; the matching min/max panel is added explicitly below instead.
			comboBox.addActionListener(this);
			add(comboBox);
			
			add(parameterChoices[initialComboSelection].minMaxPanel);
		}
		
		
		/**
		 * Toggles only the selected choice's fields, since the other choices' panels are not on
		 * screen.
		 */
		public void setAllEnabled(Boolean state)
		{
			comboBox.setEnabled(state);
			SensitivityParams param = parameterChoices[comboBox.getSelectedIndex()];
			param.min1.setEnabled(state);
			param.max1.setEnabled(state);
			if (param.secondMinMaxUsed)
			{
				param.extraMin.setEnabled(state);
				param.extraMax.setEnabled(state);
			}
		}
		
		
		/**
		 * Validates only the selected choice; ranges of unselected choices are not checked before
		 * a run.
		 */
		public Boolean checkParamsForErrors()
		{
			return parameterChoices[comboBox.getSelectedIndex()].checkForInputErrors();
		}
		
		
		/**
		 * The plain name is stored in runData, while the formatted name (with line breaks) becomes
		 * a results-table column header.
		 */
		public String getNameForSelectedParam() { return parameterNames[comboBox.getSelectedIndex()]; }
		

		public String getFormattedNameForSelectedParam() { return formattedParameterNames[comboBox.getSelectedIndex()]; }
		

		/**
		 * Set up the values for the selected parameter across the requested number of sensitivity passes,
		 * stepping evenly from the minimum to the maximum value.
		 * 
		 * @param totalVariations - number of passes for this parameter
		 * @param sensitivityInputParamVals - array of InputParamElement to hold parameter data for each run.
		 */
		public void setupParameterValuesForRun(int totalVariations, SensitivityRunData.InputParamElement[] sensitivityInputParamVals)
		{
			// Fills slots 0..totalVariations-1 with values stepped evenly from min to max
			// inclusive, step = (max - min) / (totalVariations - 1); the variation sliders start
			// at 10, so the divisor is at least 9. Slots past totalVariations keep values from
			// earlier runs and are not read, because the run loops stop at the variation counts.
			String valueString = "";
			int minI=0, maxI=0, valueI=0;
			double minD=0, maxD=0, stepD=0, valueD=0;
			double stdDevMin=0, stdDevMax=0, stdDevStep=0;
			
			// Min and max values restricted to specified range of valid values
			int paramIdx = comboBox.getSelectedIndex();

			if (parameterChoices[paramIdx].origParm.getType() == SimJTextField.TYPE_INT)
			{
				minI = parameterChoices[paramIdx].min1.parseInt();
				maxI = parameterChoices[paramIdx].max1.parseInt();				
				// Int example: min 55, max 65, 20 variations gives step 10/19 ≈ 0.526, so
				// variation 10 yields (int)(55 + 5.26) = 60; the cast truncates rather than
				// rounds.
				stepD = (double)(maxI-minI) / (double)(totalVariations-1);	// Integers go in double-based steps
			}
			else
			{
				minD = parameterChoices[paramIdx].min1.parseDouble();
				maxD = parameterChoices[paramIdx].max1.parseDouble();				
				stepD = (maxD-minD) / (double)(totalVariations-1);
			}
			if (paramIdx == PARAMETER_RETURN_STDDEV)
			{
				stdDevMin = parameterChoices[paramIdx].extraMin.parseDouble();
				stdDevMax = parameterChoices[paramIdx].extraMax.parseDouble();				
				stdDevStep = (stdDevMax-stdDevMin) / (double)(totalVariations-1);
			}
			
			for (int variationIdx=0; variationIdx<totalVariations; variationIdx++)
			{
				// Record values
				if (parameterChoices[paramIdx].origParm.getType() == SimJTextField.TYPE_INT)
				{
					valueI = (int)((double)minI + (stepD * variationIdx));
					valueString = Integer.toString(valueI);
					sensitivityInputParamVals[variationIdx] = runData.new InputParamElement(valueString, valueI);
				}
				else if (parameterChoices[paramIdx].origParm.getType() == SimJTextField.TYPE_DOUBLE)
				{
					// Here the step offset is rounded to a whole number before adding: with min
					// 40000, max 90000 and 20 variations the step is ≈ 2631.58, so variation 1
					// yields 40000 + (int)(2631.58 + 0.5) = 42632, labelled as currency with no
					// fraction digits.
					valueD = minD + (int)((stepD * variationIdx)+0.5);
					// A field with this exact name gets a whole-number percent label instead of
					// currency; the match is on the main-form field's name.
					if (parameterChoices[paramIdx].origParm.getName().equals("Minimum percent of expenses to fund"))
					{
						valueString = Integer.toString((int)valueD) + "%";
					}
					else
					{
						NumberFormat cf = NumberFormat.getCurrencyInstance();
						cf.setMinimumFractionDigits(0);
						cf.setMaximumFractionDigits(0);
						valueString = cf.format(valueD);
					}
					sensitivityInputParamVals[variationIdx] = runData.new InputParamElement(valueString, valueD);
				}
				else if (parameterChoices[paramIdx].origParm.getType() == SimJTextField.TYPE_PERCENT)
				{
					// Percent values are not rounded; the two tax-rate fields are labelled with
					// zero minimum fraction digits and others with at least one.
					valueD = minD + (stepD * variationIdx);
					NumberFormat pf = NumberFormat.getPercentInstance();
					if (parameterChoices[paramIdx].origParm.getName().equals("Income Tax Rate") || parameterChoices[paramIdx].origParm.getName().equals("Investment Tax Rate"))
					{
						pf.setMinimumFractionDigits(0);
					}
					else
					{
						pf.setMinimumFractionDigits(1);
					}
					valueString = pf.format(valueD);
					sensitivityInputParamVals[variationIdx] = runData.new InputParamElement(valueString, valueD);
				}
				// For the paired choice the element built above is replaced by one that also
				// carries the std-dev stepped over its own range, so return and std-dev move
				// together: slot k holds return min + k·step and std-dev min + k·std-dev step.
				if (paramIdx == PARAMETER_RETURN_STDDEV)	// Pair the return average with its std dev
				{
					double stdDev = stdDevMin + (stdDevStep * variationIdx);
					NumberFormat pf = NumberFormat.getPercentInstance();
					pf.setMinimumFractionDigits(1);
					String valueString2 = pf.format(stdDev);
					sensitivityInputParamVals[variationIdx] = runData.new InputParamElement(valueString, valueD, valueString2, stdDev);
				}
			}
		}
		
		
		/**
		 * Given one of the sensitivity analysis parameters, overwrite its associated data element in the input form with 
		 * the value stored for that pass.
		 * 
		 * @param iform - reference to the input form to be overwritten.
		 * @param inputParams - InputParamElement holding the value to overwrite.
		 */
		public void overwriteIformWithSensitivityParameter(InputForm iform, SensitivityRunData.InputParamElement inputParams)
		{
			// Writes one pass's value into the chosen worker form; the switch uses the panel's
			// current combo selection, so the selection must not change between setup and the run.
			switch (comboBox.getSelectedIndex())
			{
				case PARAMETER_RETURN_STDDEV:
					// The return and std-dev choices write the raw number through Double.toString,
					// while the other choices write the formatted label text.
					iform.returnAvg.setText(Double.toString(inputParams.value));
					iform.returnStd.setText(Double.toString(inputParams.extraInfoValue));
					// Selecting Custom on a worker form fires no handlers, because the run thread
					// removed its investmentStyle listeners, so the allocation mix text is set
					// here by hand.
					iform.investmentStyle.setSelectedItem("Custom");
					iform.returnAvg.setEnabled(true);
					iform.returnStd.setEnabled(true);
					iform.allocationMix.setText(iform.allocationMixStrings[iform.investmentStyle.getSelectedIndex()]);
					break;
				case PARAMETER_SPENDING:
					iform.retirementSpendingAmount.setText(inputParams.textValue);
					break;
				case PARAMETER_RETIREMENT_AGE:
					iform.retirementAge.setText(inputParams.textValue);
					break;	
				case PARAMETER_LIFE_EXPECTANCY:
					iform.lifeExpectancy.setText(inputParams.textValue);
					break;
				case PARAMETER_SAVINGS_TAXABLE:
					iform.taxableAnnualSavings.setText(inputParams.textValue);
					break;
				case PARAMETER_SAVINGS_TAX_DEFERRED:
					iform.taxDeferredAnnualSavings.setText(inputParams.textValue);
					break;
				case PARAMETER_SAVINGS_TAX_FREE:
					iform.taxFreeAnnualSavings.setText(inputParams.textValue);
					break;
				case PARAMETER_INFLATION_RATE:
					iform.inflationAvg.setText(inputParams.textValue);
					break;
				case PARAMETER_INVESTMENT_TAX_RATE:
					iform.investmentTaxRate.setText(inputParams.textValue);
					break;
				case PARAMETER_INCOME_TAX_RATE:
					iform.incomeTaxRate.setText(inputParams.textValue);
					break;
				case PARAMETER_SPENDING_POLICY_FLOOR:
					iform.spendingPolicyFloor.setText(inputParams.textValue);
					break;
				case PARAMETER_RETURN_ONLY:
					iform.returnAvg.setText(Double.toString(inputParams.value));
					iform.investmentStyle.setSelectedItem("Custom");
					iform.returnAvg.setEnabled(true);
					iform.returnStd.setEnabled(true);
					iform.allocationMix.setText(iform.allocationMixStrings[iform.investmentStyle.getSelectedIndex()]);
					break;
				case PARAMETER_STDDEV_ONLY:
					iform.returnStd.setText(Double.toString(inputParams.value));
					iform.investmentStyle.setSelectedItem("Custom");
					iform.returnAvg.setEnabled(true);
					iform.returnStd.setEnabled(true);
					iform.allocationMix.setText(iform.allocationMixStrings[iform.investmentStyle.getSelectedIndex()]);
					break;
			}			
		}		
		
		
		/**
		 * Swaps the displayed min/max panel when the selection changes, then revalidates and
		 * repaints so the layout picks up the new fields.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			String op = evt.getActionCommand();
			Object source = evt.getSource();
			
			if (source.equals(comboBox) && op.equals("comboBoxChanged"))
			{
				int idx = comboBox.getSelectedIndex();
				
				if (idx != lastSelectedIndex)
				{
					// Removing by the tracked last index keeps exactly one choice's panel
					// attached.
					remove(parameterChoices[lastSelectedIndex].minMaxPanel);
					add(parameterChoices[idx].minMaxPanel);
					this.revalidate();
					this.repaint();
					lastSelectedIndex = idx;
				}
			}
		}
	}

	
	/**
	 * Data structure for holding parameter values from a single pass of a sensitivity analysis run.
	 * 
	 * Each pass has two sets of values; one for each of the two sensitivity parameters.
	 */
	public class SensitivityRunData
	{
		/**
		 * Set from the sliders at the start of a run. getParam1, getParam2 and the run-index
		 * lookups divide by numSensitivityParam2Variations, so it must be set before they are
		 * called; a zero value throws ArithmeticException.
		 */
		public int numSensitivityParam1Variations;
		public int numSensitivityParam2Variations;
		String param1Name;
		String param2Name;

		/**
		 * One value of a varied parameter: the label shown in the table and the number used to
		 * build the sim input, plus an optional second label/value pair for the paired std-dev.
		 */
		public class InputParamElement
		{
			String textValue;
			String extraInfoTextValue;
			double value;
			double extraInfoValue;
			
			InputParamElement(String _textValue, double _value, String _extraInfoTextValue, double _extraInfoValue)
			{
				textValue = _textValue;
				value = _value;
				extraInfoTextValue = _extraInfoTextValue;
				extraInfoValue = _extraInfoValue;
			}
			
			InputParamElement(String _textValue, double _value)
			{
				textValue = _textValue;
				value = _value;
				// extraInfoValue -1 with a null extraInfoTextValue marks an element that carries
				// no second value.
				extraInfoValue = -1;
				extraInfoTextValue = null;
			}
			
			InputParamElement(String _textValue, int _value)
			{
				textValue = _textValue;
				value = (double) _value;
				extraInfoValue = -1;
				extraInfoTextValue = null;
			}
			
			/**
			 * With a second value the label becomes "A (B)", e.g. textValue "A" and
			 * extraInfoTextValue "B"; otherwise it is textValue alone.
			 */
			String getDisplayString()
			{
				String displayString = textValue;
				if (extraInfoTextValue != null)
				{
					displayString += " (" + extraInfoTextValue + ")";
				}
				return displayString;
			}
		}
		
		/** Values of the first sensitivity parameter, calculated fresh for each run. */
		public InputParamElement[] inputParam1Values = new InputParamElement[MAX_PARAM_VARIATIONS];
		/** Values of the second sensitivity parameter, calculated fresh for each run. */
		public InputParamElement[] inputParam2Values = new InputParamElement[MAX_PARAM_VARIATIONS];
		
		/**
		 * Completed runs in the order they were added, which the run thread keeps param1-major so
		 * list position equals param1Idx × numSensitivityParam2Variations + param2Idx.
		 */
		private List runDataList = new ArrayList();	
		
		/**
		 * Recovers the param1 slot from a run index by integer division, e.g. with 15 param2
		 * variations run 37 maps to 37 / 15 = 2; out-of-range results are clamped to the first or
		 * last slot.
		 */
		public InputParamElement getParam1(int runIndex) 
		{ 
			int idx = runIndex / numSensitivityParam2Variations;
			if (idx < 0)
			{
				idx = 0;
			}
			else if (idx >= numSensitivityParam1Variations)
			{
				idx = numSensitivityParam1Variations - 1;
			}
			return inputParam1Values[idx]; 
		}
		
		/**
		 * Recovers the param2 slot by remainder, e.g. run 37 with 15 variations maps to 37 % 15 =
		 * 7; a negative run index gives a negative remainder, which is clamped to 0.
		 */
		public InputParamElement getParam2(int runIndex) 
		{ 
			int idx = runIndex % numSensitivityParam2Variations;
			if (idx < 0)
			{
				idx = 0;
			}
			else if (idx >= numSensitivityParam2Variations)
			{
				idx = numSensitivityParam2Variations - 1;
			}
			return inputParam2Values[idx]; 
		}
		
		
		/**
		 * A data structure for holding inputs and simulation results from a single completed pass
		 * of sensitivity analysis.
		 */
		private class RunDataElement
		{
			/**
			 * Stores one finished pass: both forms as XML snapshots plus a clone of the sim.
			 */
			String name;
			
			XMLTag[] iformData;
			XMLTag[] aformData;
			RetirementSim sim;
		
			/**
			 * The worker forms and sims are reused for later passes, so the forms are converted to
			 * XML and the sim is cloned here to freeze this pass's state. If clone throws, sim
			 * stays null and getSimFromRunData returns null for this run.
			 */
			public RunDataElement(RetirementSim _sim, InputForm iform, AdditionalInputForm aform)
			{
				iformData = iform.convertFormDataToXML();
				aformData = aform.convertFormDataToXML();
				try
				{
					sim = (RetirementSim)_sim.clone();
				}
				catch (Exception e)
				{				
				}
			}
		}
		
		/**
		 *  Point of access to the array of sensitivity analysis result data
		 */
		private SensitivityRunData() {}
		
		/**
		 * Not synchronized, unlike addElement and getElement.
		 */
		public void clear() { runDataList.clear(); }
		
		
		/** Add a simulation run element to the set of results available for sensitivity analysis. */
		public void addElement(RetirementSim sim, InputForm iform, AdditionalInputForm aiform)
		{
			// Building the element (XML conversion and clone) happens outside the lock; only the
			// list append is synchronized.
			RunDataElement data = new RunDataElement(sim, iform, aiform);
			synchronized (runDataList)
			{
				runDataList.add(data);
			}
		}
		

		/** Get a run element associated with the given input settings */
		private RunDataElement getElement(int runIndex)
		{
			// Returns null for an index at or past the current size, e.g. while a run is still
			// filling the list; a negative index reaches List.get, which throws
			// IndexOutOfBoundsException.
			synchronized (runDataList)
			{
				if (runIndex < runDataList.size())
				{
					RunDataElement rd = (RunDataElement) runDataList.get(runIndex); 
					return rd;
				}
				return null;
			}
		}
		
		/** Get the input form associated with the given input settings */
		public InputForm getInputFormFromRunData(int param1Idx, int param2Idx)
		{
			// Example: param1Idx 2 and param2Idx 7 with 15 param2 variations give run index 2 × 15
			// + 7 = 37.
			int runIndex = (param1Idx * numSensitivityParam2Variations) + param2Idx;
			return getInputFormFromRunData(runIndex);
		}
		
		/**
		 * Builds a fresh InputForm from the stored XML on each call, so callers get an independent
		 * form and cannot alter the stored snapshot.
		 */
		public InputForm getInputFormFromRunData(int runIndex)
		{
			RunDataElement rd = runData.getElement(runIndex); 
			if (rd != null)
			{
				InputForm iform = new InputForm();
				iform.updateFormDataFromXML(rd.iformData, InputForm.DO_UPDATE);
				return iform;
			}
			else
			{
				return null;
			}
		}
		
		
		/** Get the additional input form associated with the given input settings */
		public AdditionalInputForm getAdditionalInputFormFromRunData(int param1Idx, int param2Idx)
		{
			int runIndex = (param1Idx * numSensitivityParam2Variations) + param2Idx;
			return getAdditionalInputFormFromRunData(runIndex);
		}
		
		/**
		 * Like the InputForm lookup, rebuilds a new AdditionalInputForm from the stored XML on
		 * each call.
		 */
		public AdditionalInputForm getAdditionalInputFormFromRunData(int runIndex)
		{
			RunDataElement rd = runData.getElement(runIndex); 
			if (rd != null)
			{
				AdditionalInputForm aform = new AdditionalInputForm();
				aform.updateFormDataFromXML(rd.aformData, AdditionalInputForm.DO_UPDATE);
				return aform;
			}
			else
			{
				return null;
			}
		}
		
		/** Get the simulation results created with the given input settings */
		public RetirementSim getSimFromRunData(int param1Idx, int param2Idx)
		{
			int runIndex = (param1Idx * numSensitivityParam2Variations) + param2Idx;
			return getSimFromRunData(runIndex);
		}
		
		/**
		 * Returns the stored clone itself rather than a further copy, so changes by the caller
		 * affect the stored result.
		 */
		public RetirementSim getSimFromRunData(int runIndex)
		{
			RunDataElement rd = runData.getElement(runIndex); 
			if (rd != null)
			{
				return rd.sim;
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Multithreading helper code
	 *
	 */
	private class runSimThread implements Runnable 
	{
		/**
		 * Wraps one sim so it can run on its own Thread; the run thread detects completion by
		 * polling the sim's outputValid flag rather than joining.
		 */
		RetirementSim sim;
		public runSimThread(RetirementSim s) 
		{ 
			sim = s;
		}
		
		public void run()
		{		
			sim.run();
		}
	}
	

	/**
	 * The sensitivity analysis runner, which runs the sim a bunch of times 
	 * and updates the graph to show the results.
	 * How many times the sim gets run depends on how many variations we have
	 * specified in our first parameter times how many variations we have specified 
	 * in our second parameter.
	 */
	private class RunSensitivityAnalysisThread extends Thread
	{
		/**
		 * Validates, clears old results, builds the value lists and worker forms, then for each
		 * param1 value runs the param2 values in batches of up to MAX_WORKER_THREADS, collecting
		 * each finished sim in order; it ends by restoring the controls and either publishing or
		 * discarding the results.
		 */
		public void run()
		{
			Boolean parseError = false;
			int runCount = 1;


			// This check runs before anything is cleared, so a goal-seek refusal leaves earlier
			// results on screen.
			if (mainGUI.getInputForm().checkIfGoalSeekActivated())
			{
				JOptionPane.showMessageDialog(null,
						"Error: Sensitivity Analysis is incompatible with the planner's goal-seek feature.\nPlease disable goal-seek in the planner's main settings window.\n",
						"Sensitivity Analysis Run Failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			titlePanelScenarioName.setText(" ");
			
			// Clear all the old info before any new run
			sensitivityGraphPanel.clear();
			sensitivityResultsTable.clear();
			// Results are cleared before input validation, so a failed validation also leaves an
			// empty graph and table.
			runData.clear();	
			
			// Validate user inputs
			if (paramPanel1.checkParamsForErrors() || paramPanel2.checkParamsForErrors())
			{
				// Error message displayed by checkParamsForErrors()
				return;
			}
			
			// From here the button's action command is the stop text, so clicks during the run
			// reach the stop branch of actionPerformed.
			runStopButton.setText(STOP_SENSITIVITY_ANALYSIS_TEXT);
			paramPanel1.setAllEnabled(false);
			paramPanel2.setAllEnabled(false);


			// Resetting here undoes the true value actionPerformed set before starting this
			// thread; if either check above returned early, the flag stays true.
			stopButtonPressed = false;
			
			// Get the slider values that tell us how many variations to do
			runData.numSensitivityParam1Variations = param1VariationsSlider.getValue();
			// The progress maximum is the product of the two counts, e.g. 20 × 15 = 300 sims with
			// the default sliders.
			runData.numSensitivityParam2Variations = param2VariationsSlider.getValue();
						
			// Set up the progress indicator
			progressBar.setMaximum(runData.numSensitivityParam1Variations * runData.numSensitivityParam2Variations);
			// Starts at 0 and advances to runCount just before each sim starts.
			progressBar.setValue(0);
			DecimalFormat df = new DecimalFormat("###,###");
			progressText.setText("Varying selected parameters across " + 
					Integer.toString(runData.numSensitivityParam1Variations * runData.numSensitivityParam2Variations) + 
					" simulation runs of " + df.format(simIterationsSlider.getValue()) +
					" iterations each.  Please wait...        ");
			progressBar.setVisible(true);
			progressText.setVisible(true);
			
			// Set up the input points for each parameter (eg, a list of values for param 1 and a different list of values for param 2)
			runData.param1Name = paramPanel1.getNameForSelectedParam();
			runData.param2Name = paramPanel2.getNameForSelectedParam();
			paramPanel1.setupParameterValuesForRun(runData.numSensitivityParam1Variations, runData.inputParam1Values);
			// Builds both value lists up front; later loops only index into them.
			paramPanel2.setupParameterValuesForRun(runData.numSensitivityParam2Variations, runData.inputParam2Values);
			sensitivityResultsTable.setParam1Name(paramPanel1.getFormattedNameForSelectedParam());
			sensitivityResultsTable.setParam2Name(paramPanel2.getFormattedNameForSelectedParam());
			
			// Link the run data to the graph
			sensitivityGraphPanel.setRunData(runData);
			
			// Set up forms for each individual run of sim we will run using the contents from the main planner inputs form
			InputForm origIform = mainGUI.getInputForm();
			// Creates MAX_WORKER_THREADS fresh forms and sims per run, whatever the variation
			// counts are.
			for (int thread=0; thread<MAX_WORKER_THREADS; thread++)
			{
				iform[thread] = new InputForm();
				sensitivitySim[thread] = new RetirementSim();
				// Remove link from the iform.investmentStyle combo box to the input field
				for (ActionListener al : iform[thread].investmentStyle.getActionListeners())
				  iform[thread].investmentStyle.removeActionListener(al);
				// Each worker form is loaded from a new XML snapshot of the main form, so
				// overwriting varied inputs never touches the planner's own fields.
				iform[thread].updateFormDataFromXML(origIform.convertFormDataToXML(), InputForm.DO_UPDATE);
			}
			
			int param1Idx, param2Idx;
			
			// Loops stop between batches as soon as a stop is requested or an error is flagged;
			// sims already started in a batch are still awaited.
			for (param1Idx=0; param1Idx<runData.numSensitivityParam1Variations && stopButtonPressed==false && parseError==false; param1Idx++)
			{
				// Set the appropriate input value into each iform so each thread has the right param 1 value
				for (int thread=0; thread<MAX_WORKER_THREADS; thread++)
				{
					// The param1 value is written into all worker forms once per param1 step,
					// before the param2 batches reuse them.
					paramPanel1.overwriteIformWithSensitivityParameter(iform[thread], runData.inputParam1Values[param1Idx]);
				}
				
				int numThreadsRun = 0;
				// Advances param2Idx by the number of sims actually started, e.g. with 15
				// variations the batches are slots 0–7 then 8–14.
				for (param2Idx=0; param2Idx<runData.numSensitivityParam2Variations && stopButtonPressed==false && parseError==false; param2Idx += numThreadsRun)
				{
					int thread;
					
					// Spawn a batch of threads
					thread = 0;
					while (thread<MAX_WORKER_THREADS && thread+param2Idx<runData.numSensitivityParam2Variations && stopButtonPressed==false && parseError==false)
					{
				  	// runCount is 1-based, so the bar shows the number of the sim about to start.
				  	progressBar.setValue(runCount);
				    
						// Clear any previous old input and output data
						sensitivitySim[thread].clear();
						
						// Set the appropriate input value into the iform
						paramPanel2.overwriteIformWithSensitivityParameter(iform[thread], runData.inputParam2Values[param2Idx+thread]);

						// Convert to sim inputs				
						if (iform[thread].SetupSimulationInputs(sensitivitySim[thread]) != InputForm.SUCCESS)
						{
							parseError = true;
							// Setting parseError makes the while condition fail, so continue ends
							// the batch without starting this slot's sim.
							continue;
						}
				  
						// Set up Additional Inputs for this sim run as well
						String errorMsg;
						// Every sim gets the main planner's Additional Inputs applied on top of
						// its worker form.
						errorMsg = mainGUI.getAdditionalInputForm().setupAdditionalSimInputs(sensitivitySim[thread]);
						if (errorMsg != null)
						{
							parseError = true;
			 				JOptionPane.showMessageDialog(null,
								"Sensitivity Analysis failed because of a conflicting or invalid entry in Additional Inputs.\n" +
								"Please check all enabled Additional Input entries for errors or conflicts with the\n" +
								"currently configured Sensitivity Parameters.\n" +
								errorMsg,
								"Sensitivity Analysis Run Failed", JOptionPane.ERROR_MESSAGE);
							continue;
						}
						
						sensitivitySim[thread].name = "Sensitivity Analysis Run " + runCount;
						// The iteration count is read from the slider per sim, so moving it
						// mid-run affects later sims.
						sensitivitySim[thread].simIterations = simIterationsSlider.getValue();
						
						// Start the sim
			    		Runnable r = new runSimThread(sensitivitySim[thread]);
			    		// The thread is not kept; completion is detected through
			    		// sensitivitySim[thread].outputValid below.
			    		new Thread(r).start();
			    		
			    		++runCount;
			    		++thread;
					}
					
					// Records how many slots were started so only those are awaited and recorded.
					numThreadsRun = thread;
					
					// Wait for all active threads to finish, then update output data 
					for (thread=0; thread<numThreadsRun; thread++)
			  	{
			  		int waitLoopCount = 0;
			  		// Polls up to 3000 times with 2 ms sleeps, so each sim gets at least about 6
			  		// seconds beyond the time spent waiting on earlier slots of the batch.
			  		while (sensitivitySim[thread].outputValid == false && waitLoopCount++ < 3000)	// wait up to about 6 seconds for each thread
			  		{
			  			try { sleep(2); } catch (InterruptedException e) { }
			  		}
			  		
			  		// A timeout flags an error and stops collecting this batch; the flag then ends
			  		// both loops and the cleanup below discards all results.
			  		if (waitLoopCount >= 3000)
			  		{
			  			// Error: presumably a thread crashed or got lost somehow.  
			  			parseError = true;
			 				JOptionPane.showMessageDialog(null, "Sensitivity Analysis failed due to an unexpected thread timeout.\n", "Sensitivity Analysis Run Failed", JOptionPane.ERROR_MESSAGE);
			  			break;
			  		}
				  	
					// Incremented on the live sim before addElement clones it.
					sensitivitySim[thread].runCounter++;
					
					// Add the run info to the run data and graph object
					runData.addElement(sensitivitySim[thread], iform[thread], mainGUI.getAdditionalInputForm());	// Will clone!
					
					// Results are recorded in slot order within the batch and batches in param2
					// order, which keeps runDataList aligned with the run-index formula in
					// SensitivityRunData.
					sensitivityResultsTable.addRow(sensitivitySim[thread], iform[thread], mainGUI.getAdditionalInputForm(),
							runData.inputParam1Values[param1Idx].getDisplayString(),
							runData.inputParam2Values[param2Idx+thread].getDisplayString());
			  	}				
				}
			}

			Runtime r = Runtime.getRuntime();
			// Requests a garbage collection after the run; the worker sims stay referenced by the
			// sensitivitySim array.
			r.gc();

			paramPanel1.setAllEnabled(true);
			paramPanel2.setAllEnabled(true);

			progressBar.setVisible(false);
			progressText.setVisible(false);
			// Results are kept only when the run finished without error or stop; otherwise
			// everything collected so far is cleared.
			if (parseError==false && stopButtonPressed==false)
			{
				sensitivityGraphPanel.setRunData(runData);
				if (CustomizationMgr.isApplet == false)
				{	
					// The scenario label is set only when the current scenario has a non-empty
					// name.
					String name = mainGUI.scenarioMgr.getCurrentScenarioName();
					if (name.equals("") == false)
					{
						titlePanelScenarioName.setText("Scenario: " + name);
					}
				}
			}
			else
			{
				// Clearing here also removes the partial results of a stopped run.
				titlePanelScenarioName.setText("");
				sensitivityGraphPanel.clear();
				sensitivityResultsTable.clear();
				runData.clear();
			}
			
			runStopButton.setText(RUN_SENSITIVITY_ANALYSIS_TEXT);
			
			//  Make sure we don't leave anything weird in paint
			repaint();
		}		
	}

	
	
	/**
	 * Default window for adjusting settings for sensitivity analysis.
	 *
	 */
	private class SensitivitySettingsFrame extends JFrame implements ActionListener, ChangeListener
	{
		/**
		 * The three labels show the current slider values and are refreshed by stateChanged.
		 */
		JButton closeButton;
		private static final String ITERATIONS_SLIDER_NAME = "Iterations Slider";
		private static final String PARAM1_SLIDER_NAME = "Param1 Slider";
		private static final String PARAM2_SLIDER_NAME = "Param2 Slider";
		private JLabel simIterationsLabel;
		private JLabel param1VariationsLabel;
		private JLabel param2VariationsLabel;

		
		public SensitivitySettingsFrame()
		{
			// Set FRP icon in window banner
			URL url = SensitivitySettingsFrame.class.getClassLoader().getResource("frp.png");
		  if (url != null)
				setIconImage(Toolkit.getDefaultToolkit().getImage(url));
		
			// Closing is handled by processWindowEvent, which hides the window, so the sliders it
			// created stay alive for XML and runs.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);	// Never destroy, just hide
			setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			setTitle(CustomizationMgr.programTitle + " - Sensitivity Settings");

			JPanel topPanel = new JPanel();
			topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			topPanel.setOpaque(true);
			
			JPanel boxPanel = new JPanel();
			boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
			boxPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(0,0,0,0), BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
			
			JPanel textPanel1 = new JPanel();
			textPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
			textPanel1.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
			textPanel1.setOpaque(true);
			JLabel text = new JLabel("Adjust Sensitivity Analysis Settings:", SwingConstants.LEFT);
			text.setFont(ScaleDPI.font(text.getFont(), 14, Font.BOLD));
			textPanel1.add(text);
			boxPanel.add(textPanel1);
					
			
			// Range 1000–10000 in snapped steps of 1000, default 2000.
			simIterationsSlider = new JSlider(JSlider.HORIZONTAL, 1000, 10000, DEFAULT_SIM_ITERATIONS);
	 		simIterationsSlider.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
	 		simIterationsSlider.setName(ITERATIONS_SLIDER_NAME);
			simIterationsSlider.setMajorTickSpacing(1000);
			simIterationsSlider.setSnapToTicks(true);
			simIterationsSlider.setPaintTicks(true);
			simIterationsSlider.setFocusable(false);
			simIterationsSlider.addChangeListener(this);

			JPanel simIterationsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			simIterationsPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			DecimalFormat df = new DecimalFormat("###,###");
			simIterationsLabel = new JLabel(" " + df.format(simIterationsSlider.getValue()));
			simIterationsLabel.setFont(ScaleDPI.font(simIterationsLabel.getFont(), 14, Font.PLAIN));
			simIterationsLabel.setPreferredSize(ScaleDPI.dimension(60, 15));
			simIterationsPanel.add(simIterationsSlider);
			simIterationsPanel.add(simIterationsLabel);

			
			// Range 10–MAX_PARAM_VARIATIONS; the lower bound of 10 keeps the step divisor in
			// setupParameterValuesForRun nonzero.
			param1VariationsSlider = new JSlider(JSlider.HORIZONTAL, 10, MAX_PARAM_VARIATIONS, DEFAULT_PARAM1_VARIATIONS);
	 		param1VariationsSlider.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
	 		param1VariationsSlider.setMajorTickSpacing(5);
	 		param1VariationsSlider.setName(PARAM1_SLIDER_NAME);
	 		param1VariationsSlider.setMinorTickSpacing(1);
			param1VariationsSlider.setSnapToTicks(true);
			param1VariationsSlider.setPaintTicks(true);
			param1VariationsSlider.setFocusable(false);
			param1VariationsSlider.addChangeListener(this);

			JPanel param1VariationsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			param1VariationsPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			param1VariationsLabel = new JLabel(" " + Integer.toString(param1VariationsSlider.getValue()));
			param1VariationsLabel.setFont(ScaleDPI.font(param1VariationsLabel.getFont(), 14, Font.PLAIN));
			param1VariationsLabel.setPreferredSize(ScaleDPI.dimension(60, 15));
			param1VariationsPanel.add(param1VariationsSlider);
			param1VariationsPanel.add(param1VariationsLabel);
			
			
			param2VariationsSlider = new JSlider(JSlider.HORIZONTAL, 10, MAX_PARAM_VARIATIONS, DEFAULT_PARAM2_VARIATIONS);
	 		param2VariationsSlider.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
	 		param2VariationsSlider.setName(PARAM2_SLIDER_NAME);
	 		param2VariationsSlider.setMajorTickSpacing(5);
			param2VariationsSlider.setMinorTickSpacing(1);
			param2VariationsSlider.setSnapToTicks(true);
			param2VariationsSlider.setPaintTicks(true);
			param2VariationsSlider.setFocusable(false);
			param2VariationsSlider.addChangeListener(this);

			JPanel param2VariationsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			param2VariationsPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			param2VariationsLabel = new JLabel(" " + Integer.toString(param2VariationsSlider.getValue()));
			param2VariationsLabel.setFont(ScaleDPI.font(param2VariationsLabel.getFont(), 14, Font.PLAIN));
			param2VariationsLabel.setPreferredSize(ScaleDPI.dimension(60, 15));
			param2VariationsPanel.add(param2VariationsSlider);
			param2VariationsPanel.add(param2VariationsLabel);

			
			CustomForm spendingPolicyConfigForm = new CustomForm();
			spendingPolicyConfigForm.skipRow();
			spendingPolicyConfigForm.skipRow();
			spendingPolicyConfigForm.addRow("  Simulation Iterations", simIterationsPanel);
			spendingPolicyConfigForm.addRow("  Parameter 1 Variations", param1VariationsPanel);
			spendingPolicyConfigForm.addRow("  Parameter 2 Variations", param2VariationsPanel);
			boxPanel.add(spendingPolicyConfigForm);

			JTextArea textArea = new JTextArea("Changing these settings may dramatically increase\nthe time required for a run of sensitivity analysis.");
			textArea.setEditable(false);
			textArea.setFont(ScaleDPI.font(param2VariationsLabel.getFont(), 12, Font.PLAIN));
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setPreferredSize(ScaleDPI.dimension(400, 80));
			textArea.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			textArea.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(15), ScaleDPI.coord(60), 0, 0));
			boxPanel.add(textArea);
			
			closeButton = new JButton("Close");
			closeButton.setFont(ScaleDPI.font(closeButton.getFont(), 12, Font.PLAIN));
			closeButton.addActionListener(this);
			JPanel btnP = new JPanel();
			btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			btnP.add(closeButton);
			boxPanel.add(btnP);
			
			topPanel.add(boxPanel);
			
			getContentPane().add(topPanel);
			pack();
			setLocationRelativeTo(null);
		}
		
		
		/** Code to display slider label values */
		public void stateChanged(ChangeEvent e)
		{
			DecimalFormat df = new DecimalFormat("###,###");
			// The label rounds to the nearest thousand while the slider is still moving, e.g. 2499
			// → (2999 / 1000) × 1000 = 2000 and 2500 → 3000.
			simIterationsLabel.setText(" " + df.format(((simIterationsSlider.getValue()+500)/1000)*1000));
			param1VariationsLabel.setText(" " + Integer.toString(param1VariationsSlider.getValue()));
			param2VariationsLabel.setText(" " + Integer.toString(param2VariationsSlider.getValue()));
		}
		
		
		/** Close this popup window */		
		protected void processWindowEvent(WindowEvent e)
		{
			// No super call is made, so other window events are not passed on to registered
			// WindowListeners.
			if (e.getID() == WindowEvent.WINDOW_CLOSING) 
			{
				setVisible(false);
			}
		}
		
		
		public void actionPerformed(ActionEvent evt)
		{
			String op = evt.getActionCommand();
			Object source = evt.getSource();
			
			// Matches on both the source and the default action command, which is the button text
			// "Close".
			if (source.equals(closeButton) && op.equals("Close"))
			{
				setVisible(false);
			}
		}

	}

	
	
	/** Display appropriate sensitivity popup when the user clicks on one of the buttons */
	public void actionPerformed(ActionEvent evt)
	{
		// Dispatches on the action command text; during a run the button carries the stop text, so
		// Run is reachable while the button shows its run label.
		String op = evt.getActionCommand();
		Object source = evt.getSource();
		
		if (op.equals(SENSITIVITY_SETTINGS_TEXT))
		{
			settingsFrame.setVisible(true);
		}
		else if (op.equals(RUN_SENSITIVITY_ANALYSIS_TEXT))
		{
			// The new thread sets the flag back to false once its goal-seek and input checks pass.
			stopButtonPressed = true;		// force any currently running sims to abort
			RunSensitivityAnalysisThread t = new RunSensitivityAnalysisThread();
			t.start();
		}
		else if (op.equals(STOP_SENSITIVITY_ANALYSIS_TEXT))
		{
			stopButtonPressed = true;		// force any currently running sims to abort
		}
	}


	public void valueChanged(ListSelectionEvent e)
	{
		// Column-selection events also arrive here and are ignored by this source check.
		if (e.getSource() == sensitivityResultsTable.getTable().getSelectionModel())
		{
			RetirementSim sim = sensitivityResultsTable.getSim();
			sensitivityGraphPanel.setSim(sim, sensitivityResultsTable.getRunIndexForSelectedTableRow());
		}
	}
	
	/** Hide this window on close */		
	protected void processWindowEvent(WindowEvent e)
	{
		// Overrides without a super call, so only WINDOW_CLOSING is acted on and the frame is
		// hidden rather than disposed.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) 
		{

			// Don't destroy. Just make disappear
			setVisible(false);
		}
	}
}

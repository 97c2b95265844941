/*
 * Builds the Swing panel that collects retirement-plan assumptions in three side-by-side columns.
 * It turns the typed values into settings and 1-based, year-indexed rates and cash flows on a
 * RetirementSim, and it writes or reads those values as XMLTag arrays. Construction first lets
 * CustomizationMgr fill the investment style arrays, then creates the fields, lays them out,
 * attaches listeners, builds the SimulationSettingsFrame pop-up and applies CustomizationMgr's
 * overrides. actionPerformed enables or disables dependent fields to match their checkbox or combo
 * selection. The document listener and most action branches set dataChangedSinceSave, which is
 * cleared once construction or reinitializeInputs finishes.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.CustomForm;
import com.dalsabex.utilities.SimJTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
	Input Form class used to populate assumption inputs for a simulation study.  
	
	Investment styles are provided by CustomizationMgr.initInvestmentStyles (through
	initInvestmentStyleStorage and initInvestmentStyle), and CustomizationMgr.overrideInputFormDefaults
	is applied once the form has been built.
*/

public class InputForm extends JPanel implements ActionListener, DocumentListener {

    /**
     * Each of these twenty text fields is parsed in SetupSimulationInputs and written by
     * convertFormDataToXML. Each one also marks the form changed through the document listener
     * attached in createInputForm.
     */
    public SimJTextField currentAge;
    SimJTextField retirementAge;
    public SimJTextField lifeExpectancy;
    SimJTextField returnAvg;
    SimJTextField returnStd;
    public SimJTextField inflationAvg;
    SimJTextField inflationStd;
    SimJTextField taxableInvestment;
    SimJTextField taxFreeInvestment;
    SimJTextField taxDeferredInvestment;
    SimJTextField taxPreferredWithdrawalMinAge;
    SimJTextField taxPreferredWithdrawalPenalty;
    SimJTextField taxableAnnualSavings;
    SimJTextField taxDeferredAnnualSavings;
    SimJTextField taxFreeAnnualSavings;
    public SimJTextField investmentTaxRate;
    SimJTextField incomeTaxRate;
    SimJTextField retirementSpendingAmount;
    SimJTextField retirementIncome;
    SimJTextField retirementIncomeStartAge;
    // Spending policy inputs
    public SimJTextField spendingPolicySensitivity;
    public SimJTextField spendingPolicyFloor;
    public SimJTextField spendingPolicyCeiling;
    // Goal-Seek inputs
    public JCheckBox gsEnabledCheckbox;
    public SimJTextField gsTargetProbability;
    public JRadioButton gsFindWithdrawalRadio;
    public JRadioButton gsFindAnnualSavingsRadio;
    public JRadioButton gsFindPortfolioValueRadio;
    public JRadioButton gsFindReturnRadio;
    // BTW inputs
    public JCheckBox btwEnabledCheckbox;
    public SimJTextField btwTriggerThreshold;
    public SimJTextField btwDuration;
    public SimJTextField btwMaxAge;
    // Withdrawal Strategy input
    public JRadioButton withdrawNormalRadio;
    public JRadioButton withdrawTaxDeferredBeforeTaxFreeRadio;
    public JRadioButton withdrawTaxFreeTaxableDeferredRadio;
    public JRadioButton withdrawTaxDeferredTaxableTaxFreeRadio;
    // RMD withdrawal check box
    public JCheckBox takeIraRMDCheckbox;
    public SimJTextField takeIraRMDStartAge;
    // Select from various predefined spending policies
    JComboBox spendingPolicy;
    JComboBox investmentStyle;
    /**
     * Created in the field initializer, so it already exists when createInputForm selects a style
     * and actionPerformed writes the allocation text into it.
     */
    JLabel allocationMix        = new JLabel("");
    /**
     * Must be set before createInputForm runs, because that method reads it to choose plain text
     * fields instead of combo boxes and to make the return fields transparent.
     */
    public boolean printOnlyMode = false;
    // JTextFields used if print only mode should be enabled to disable
    // actions from combo boxes
    JTextField investmentStyleComboText;
    /**
     * These two fields receive text only in updateFormDataFromXML, so in print-only mode the style
     * and policy names appear only after saved data is loaded.
     */
    JTextField spendingPolicyComboText;
    
    /**
     * Set by the document listener and by actionPerformed, and cleared at the end of
     * createInputForm and reinitializeInputs after their own programmatic edits have fired the
     * listeners.
     */
    public boolean dataChangedSinceSave;
    /**
     * Reset at the start of SetupSimulationInputs and turned on by the dialogs there or by the
     * parseInt and parseDouble helpers; it is never turned off mid-parse.
     */
    public boolean parseErrorOccurred;
    
    public SimulationSettingsFrame      simulationSettingsFrame;
    
    /**
     * SetupSimulationInputs and actionPerformed compare these exact texts, so renaming an entry
     * changes which policy is chosen. The array order fixes the meaning of
     * defaultSpendingPolicyIndex, where 0 is "Flexible".
     */
    static String[] spendingPolicyStrings       = {"Flexible", "Conservative", "Stable"};
    static String[] spendingPolicyDescStrings   = {"Retiree will adjust spending based on portfolio return.", "Retiree will adjust spending based on portfolio return.", "Spending will be funded at 100% as long as funds are available."};

    /**
     * Static, so a change through setDefaultSpendingPolicyIndex is shared by every InputForm and
     * by later reinitializeInputs calls.
     */
    static int      defaultSpendingPolicyIndex          = 0; 
    private int defaultInvestmentStyleIndex;
    private String investmentStyleLabelText;
    private String allocationMixLabelText;
    /**
     * Index of the next free slot in the four style arrays; initInvestmentStyle advances it by one
     * per accepted style.
     */
    private int numStylesInitialized;
    private int numInvestmentStyles;
    
    /**
     * Four parallel arrays indexed by the investmentStyle combo index: display name, allocation
     * text, average return text and standard deviation text.
     */
    public  String[] investmentStyleStrings;
    public  String[] allocationMixStrings;
    public  String[] targetAllocationAverages;
    public  String[] targetAllocationStdevs;
    
    /**
     * Return codes of SetupSimulationInputs.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    /**
     * Operation codes for updateFormDataFromXML; CHECK_ONLY only validates tag names, and any
     * other value also applies them. They share the value 0 with SUCCESS but belong to a different
     * method.
     */
    public static final int CHECK_ONLY = 0;
    public static final int DO_UPDATE = 1;
    
    // Background color used for the form panels
    public Color backgroundColor;
    
	/**
	 * Must run before any initInvestmentStyle call, since it replaces the four arrays and restarts
	 * the slot counter at 0. Every reserved slot should then be filled before createInputForm
	 * continues, because getLongestString calls length() on each entry.
	 */
	public void initInvestmentStyleStorage(String styleLabel, String allocLabel, int _numInvestmentStyles, int _defaultInvestmentStyleIndex) {
		investmentStyleLabelText = styleLabel;
		allocationMixLabelText = allocLabel;
		numInvestmentStyles = _numInvestmentStyles;
		defaultInvestmentStyleIndex = _defaultInvestmentStyleIndex;
		numStylesInitialized = 0;
		investmentStyleStrings = new String[numInvestmentStyles];
		allocationMixStrings = new String[numInvestmentStyles];
	    targetAllocationAverages = new String[numInvestmentStyles];
	    targetAllocationStdevs = new String[numInvestmentStyles];
	}
	
	/**
	 * Appends one style at the next free slot. With storage reserved for 3 styles, a fourth call
	 * returns without storing anything.
	 */
	public void initInvestmentStyle(String _name, String _allocationMix, String avgRet, String stdDev) {
		// Ignore styles beyond the reserved storage
		if (numStylesInitialized >= numInvestmentStyles) {
			return;
		}
		investmentStyleStrings[numStylesInitialized] = _name;
		allocationMixStrings[numStylesInitialized] = _allocationMix;
		targetAllocationAverages[numStylesInitialized] = avgRet;
		targetAllocationStdevs[numStylesInitialized] = stdDev;
		numStylesInitialized++;
	}
    
    /**
     * Normal interactive form: printOnlyMode stays false, so the real combo boxes are shown.
     */
    public InputForm() {
    	super();
    	backgroundColor = CustomizationMgr.SIM_BACKGROUND_COLOR;
        createInputForm();
    }
    
    // Constructor used to Initialize for Print Only mode
    public InputForm(boolean _printOnlyMode) {
        // Set the printOnlyMode immediately---used in createInputForm
        printOnlyMode = _printOnlyMode;

        // Print-only output uses a white background instead of the customized simulation color.
        if (printOnlyMode) {
            backgroundColor = Color.white;
        } else {
            backgroundColor = CustomizationMgr.SIM_BACKGROUND_COLOR;
        }
        
        createInputForm();
        
        // Borders can only be cleared after createInputForm has built and added every text field.
        if (printOnlyMode) {
            clearSimJTextFieldBorders(this);
        }
        
    }
    
    // If using Print Only mode, this routine clears the borders of the SimJTextFields so
    // they look nicer in the text output
    private void clearSimJTextFieldBorders(Container container) {
        // Walks the component tree depth-first starting from the given container.
        Component[] components = container.getComponents();
        for (Component c : components) {
            // The SimJTextField test must come first, because a Swing text field is itself a
            // Container and would otherwise be recursed into instead of losing its border.
            if (c instanceof SimJTextField) {
                SimJTextField tf = (SimJTextField) c;
                tf.setBorder(BorderFactory.createEmptyBorder());
            } else if (c instanceof Container) {
                // If we have a subcontainer object, recurse through to process
                // those
                clearSimJTextFieldBorders((Container) c);
            }
        }
    }
    
    // Create routine to initialize user entry text fields
    public void createInputForm() {

    	// Has to run first: the investmentStyle combo, allocationMix and the return fields below
    	// all read the arrays this call fills.
    	CustomizationMgr.initInvestmentStyles(this);
    	
        //------------------Inputs--------------------------//

    	// Basic Inputs
        currentAge = new SimJTextField("Current Age", "40", 3, 1, 100);
        retirementAge = new SimJTextField("Retirement Age", "65", 3, 1, 100);
        lifeExpectancy = new SimJTextField("Life Expectancy", "95", 3, 30, 120);
 
        // Rate fields such as these are passed to addPlanRateInfo exactly as parsed. The
        // NO_REFORMAT percent fields created further down are divided by 100 in
        // SetupSimulationInputs instead.
        inflationAvg = new SimJTextField("Inflation - Average", "3.0%", 4, 0.0, 1.0);
        inflationStd = new SimJTextField("Inflation - Std Dev", "0.0%", 4, 0.0, 1.0);
        
        // Left blank here; the text is filled from the selected style's average and standard
        // deviation strings a few lines below.
        returnAvg = new SimJTextField("Return - Average", "", 4, 0.0, 1.0);
        returnStd = new SimJTextField("Return - Std Dev", "", 4, 0.0, 1.0);
        
        taxableInvestment = new SimJTextField("Taxable Portfolio Value", "", 7, 0.0, 1e11);
        taxFreeInvestment = new SimJTextField("Tax Free Portfolio Value", "", 7, 0.0, 1e8);
        taxDeferredInvestment = new SimJTextField("Tax Deferred Portfolio Value", "", 7, 0.0, 1e8);
        taxPreferredWithdrawalMinAge = new SimJTextField("Min IRA/401k Withdrawal Age", "60", 3, 1, 100);
        taxPreferredWithdrawalPenalty = new SimJTextField("Early Withdrawal Penalty", "10.0%", 4, 0.0, 1.0);

        taxableAnnualSavings        = new SimJTextField("Taxable Annual Savings", "", 7, 0.0, 1e8);
        taxDeferredAnnualSavings    = new SimJTextField("Tax Deferred Annual Savings", "", 7, 0.0, 1e8);
        taxFreeAnnualSavings        = new SimJTextField("Tax Free Annual Savings", "", 7, 0.0, 1e8);
        
        investmentTaxRate = new SimJTextField("Investment Tax Rate", "15%", 4, 0.0, 1.0);
        investmentTaxRate.setMinFractionDisplayDigits(0);
        
        incomeTaxRate = new SimJTextField("Income Tax Rate", "20%", 4, 0.0, 1.0);
        incomeTaxRate.setMinFractionDisplayDigits(0);
        
        retirementSpendingAmount = new SimJTextField("Annual Retirement Spending", "$50,000", 7, 0.0, 1e8);
        
        retirementIncome    = new SimJTextField("Annual Retirement Income", "", 7, 0.0, 1e8);
        retirementIncomeStartAge = new SimJTextField("Retirement Income Start Age", "67", 3, 1, 100);
         
        spendingPolicy = new JComboBox(spendingPolicyStrings);
        spendingPolicyComboText = new JTextField("");
        spendingPolicyComboText.setName("Spending Policy Combo Text");
        spendingPolicyComboText.setBorder(BorderFactory.createEmptyBorder());
        // The listener is added after the JComboBox constructor has already selected its first
        // item, so that initial selection does not reach actionPerformed.
        spendingPolicy.addActionListener(this);
        spendingPolicy.setName("Spending Policy");
        spendingPolicy.setFocusable(false);

        investmentStyle = new JComboBox(investmentStyleStrings);
        investmentStyleComboText = new JTextField("");
        investmentStyleComboText.setName("Investment Style Combo Text");
        investmentStyleComboText.setBorder(BorderFactory.createEmptyBorder());
        investmentStyle.addActionListener(this);
        // Selecting an index fires an action event even when that index is already selected.
        // actionPerformed then writes returnAvg, returnStd and allocationMix, which already exist
        // at this point.
        investmentStyle.setSelectedIndex(defaultInvestmentStyleIndex);

        // The drop-down list shows up to 11 styles before it needs a scroll bar.
        investmentStyle.setMaximumRowCount(11);
        
        // Resize the length of the combo box simply by finding the longest string and appending spaces to
        // that string to make it reasonably visible for display
        String longestStyleStr = getLongestString(investmentStyleStrings);
        // Pads short names to 10 characters so the combo box keeps a usable width. For example,
        // "Growth" (6 characters) gets four spaces, and an empty style list yields ten spaces.
        if (longestStyleStr.length() < 10) {
            for (int i=longestStyleStr.length(); i < 10; i++)
                longestStyleStr += " ";
        }
        // The prototype value fixes the combo width without measuring every item.
        investmentStyle.setPrototypeDisplayValue(longestStyleStr);
        
        investmentStyle.setName("Investing Style");
        investmentStyle.setFocusable(false);
        allocationMix.setName(allocationMixLabelText);
        // Uses the combo's index, which now equals defaultInvestmentStyleIndex, to look up the
        // matching allocation description.
        allocationMix.setText(allocationMixStrings[investmentStyle.getSelectedIndex()]);
        // Scale the label font for the display DPI
        allocationMix.setFont(ScaleDPI.font(allocationMix.getFont(), 12.0F, Font.PLAIN));

        // Width is 8 units per character of the longest allocation text before DPI scaling. For
        // example, a 30-character description gives 240.
        allocationMix.setPreferredSize(ScaleDPI.dimension(getLongestString(allocationMixStrings).length()*8, ScaleDPI.coord(13)));
        
        returnAvg.setText(targetAllocationAverages[investmentStyle.getSelectedIndex()]);
        // The return fields come from the chosen style and stay read-only; actionPerformed enables
        // them only when "Custom" is selected.
        returnAvg.setEnabled(false);
        
        // Transparent in print mode so the white panel background shows through the disabled
        // field.
        if (printOnlyMode)
            returnAvg.setOpaque(false);

        returnStd.setText(targetAllocationStdevs[investmentStyle.getSelectedIndex()]);
        returnStd.setEnabled(false);
        
        if (printOnlyMode)
            returnStd.setOpaque(false);

        spendingPolicySensitivity = new SimJTextField("Spending Adjustment Multiplier", "1.0", 5, 0.0, 99.99, true, 1);
        spendingPolicyFloor = new SimJTextField("Minimum percent of expenses to fund", "75%", 5, 0.0, 1000.0, SimJTextField.NO_REFORMAT);
        spendingPolicyCeiling = new SimJTextField("Maximum percent of expenses to fund", "500%", 5, 100.0, 2000.0, SimJTextField.NO_REFORMAT);
        
        // This selection fires actionPerformed, which enables or disables the three spending
        // policy fields, so they must be created before this line.
        spendingPolicy.setSelectedIndex(defaultSpendingPolicyIndex);
        
        // Goal Seek inputs
        gsEnabledCheckbox = initInfJCheckBox("gsEnabledCheckbox", true, false, "Activate Goal-Seek capability (simulation runs multiple times automatically)");
        // Starts disabled to match the unchecked Goal-Seek checkbox; actionPerformed toggles it
        // along with the four mode buttons.
        gsTargetProbability = new SimJTextField("Target Probability of Success", "90%", 5, 1.0, 99.0, SimJTextField.NO_REFORMAT);
        gsTargetProbability.setEnabled(false);

        // Default goal seek to running "find withdrawal amount" mode
        gsFindWithdrawalRadio = initInfJRadioButton("gsFindWithdrawalRadio", false, true, "Use Goal-Seek to find maximum annual withdrawal amount.");
        // All four Goal-Seek buttons start disabled. SetupSimulationInputs picks the first
        // selected one in the order withdrawal, savings, portfolio value, return, so if both
        // withdrawal and savings were selected, withdrawal wins.
        gsFindAnnualSavingsRadio = initInfJRadioButton("gsFindAnnualSavingsRadio", false, false, "Use Goal-Seek to find annual savings needed to fund planned retirement spending.");
        gsFindPortfolioValueRadio = initInfJRadioButton("gsFindPortfolioValueRadio", false, false, "Use Goal-Seek to find retirement portfolio value needed to sustain withdrawals.");
        gsFindReturnRadio = initInfJRadioButton("gsFindReturnRadio", false, false, "Use Goal-Seek to find minimum required annual return.");

        // BTW inputs
        btwEnabledCheckbox = initInfJCheckBox("btwEnabledCheckbox", true, false, "Return to work (suspend withdrawals) if portfolio decreases below threshold");
        // The back-to-work fields start disabled because their checkbox starts unchecked;
        // SetupSimulationInputs reads them only when it is checked.
        btwTriggerThreshold = new SimJTextField("Portfolio Value Trigger", "70%", 5, 0.0, 99.99, SimJTextField.NO_REFORMAT);
        btwDuration = new SimJTextField("Return to work duration (yrs)", "5", 3, 1, 20);
        btwMaxAge = new SimJTextField("Max age to work", "70", 3, 1, 100);

        btwTriggerThreshold.setEnabled(false);
        btwDuration.setEnabled(false);
        btwMaxAge.setEnabled(false);

        // The name passed here becomes the component name that updateFormDataFromXML searches for.
        // Renaming any of these buttons stops previously saved values from loading.
        withdrawNormalRadio = initInfJRadioButton("withdrawNormalRadio", true, false, "Take withdrawals from taxable, then tax-free, then tax-deferred.");
        // Default the withdraw strategy to swapping IRA and non-IRA withdraw ordering
        withdrawTaxDeferredBeforeTaxFreeRadio = initInfJRadioButton("withdrawSwappedRadio", true, true, "Take withdrawals from taxable, then tax-deferred, then tax-free.");
        withdrawTaxFreeTaxableDeferredRadio = initInfJRadioButton("withdrawTaxFreeFirstRadio", true, false, "Take withdrawals from tax-free, then taxable, then tax-deferred.");
        withdrawTaxDeferredTaxableTaxFreeRadio = initInfJRadioButton("withdrawTaxDeferredFirstRadio", true, false, "Take withdrawals from tax-deferred, then taxable, then tax-free.");
        
        // Checked and enabled by default, so the start age field below stays enabled from the
        // start.
        takeIraRMDCheckbox = initInfJCheckBox("takeIraRMDCheckbox", true, true, "Take required minimum distributions (RMDs) from tax-deferred funds");
        takeIraRMDStartAge = new SimJTextField("RMD Start Age", "72", 3, 70, 120);
        
        //---------------Layout routines-----------------------//
        
        // Initialize the three form columns
        CustomForm inputForm1 = new CustomForm(backgroundColor);
        
        // Each row is labelled with the field's component name, the same name used for lookup when
        // XML is loaded.
        inputForm1.addRow(currentAge.getName(), currentAge);
        inputForm1.addRow(retirementAge.getName(), retirementAge);
        inputForm1.addRow(lifeExpectancy.getName(), lifeExpectancy);
        
        // An empty row separates groups within the column.
        inputForm1.skipRow();
        inputForm1.addRow(inflationAvg.getName(), inflationAvg);
        inputForm1.addRow(inflationStd.getName(), inflationStd);
        
        inputForm1.skipRow();
        inputForm1.addRow(investmentTaxRate.getName(), investmentTaxRate);
        inputForm1.addRow(incomeTaxRate.getName(), incomeTaxRate);


        CustomForm inputForm2 = new CustomForm(backgroundColor);
        // Second column: starting balances of the three account types, then the yearly savings
        // into each.
        inputForm2.addRow(taxableInvestment.getName(), taxableInvestment);
        inputForm2.addRow(taxDeferredInvestment.getName(), taxDeferredInvestment);
        inputForm2.addRow(taxFreeInvestment.getName(), taxFreeInvestment);
        inputForm2.skipRow();

        inputForm2.skipRow();
        inputForm2.addRow(taxableAnnualSavings.getName(), taxableAnnualSavings);
        inputForm2.addRow(taxDeferredAnnualSavings.getName(), taxDeferredAnnualSavings);
        inputForm2.addRow(taxFreeAnnualSavings.getName(), taxFreeAnnualSavings);
        inputForm2.skipRow();

        // investingStyle parameters
        CustomForm inputForm3 = new CustomForm(backgroundColor);
        // In print-only mode the text field takes the combo's place in the layout, so
        // findComponentByName cannot reach the combo through this panel.
        if (printOnlyMode)
            inputForm3.addRow(investmentStyleLabelText, investmentStyleComboText);
        else
            inputForm3.addRow(investmentStyleLabelText, investmentStyle);
         
        // Allocation text for the current style, updated by actionPerformed and
        // updateFormDataFromXML.
        inputForm3.addRow(allocationMixLabelText, allocationMix);
        inputForm3.addRow(returnAvg.getName(), returnAvg);
        inputForm3.addRow(returnStd.getName(), returnStd);

        inputForm3.skipRow();
        inputForm3.addRow(retirementIncome.getName(), retirementIncome);
        inputForm3.addRow(retirementIncomeStartAge.getName(), retirementIncomeStartAge);
        inputForm3.addRow(retirementSpendingAmount.getName(), retirementSpendingAmount);
        
        // The policy combo or its print-only text field is wrapped in its own panel before being
        // added as a row.
        JPanel policyPanel = new JPanel();
        policyPanel.setBackground(backgroundColor);
        policyPanel.setLayout(new BoxLayout(policyPanel, BoxLayout.X_AXIS));
        spendingPolicy.setFont(ScaleDPI.font(spendingPolicy.getFont(), 12.0F, Font.PLAIN));
        spendingPolicyComboText.setFont(ScaleDPI.font(spendingPolicyComboText.getFont(), 12.0F, Font.PLAIN));
        if (printOnlyMode) 
            policyPanel.add(spendingPolicyComboText);
        else
            policyPanel.add(spendingPolicy);
        // The row label is the combo's name, "Spending Policy".
        inputForm3.addRow(spendingPolicy.getName(), policyPanel); 
        
        //------------Add input form columns to this panel----------//
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // The three CustomForm columns are laid out left to right on this panel.
        setBackground(backgroundColor);
        setOpaque(true);
        add(inputForm1);
        add(inputForm2);
        add(inputForm3);

        // Add Input text field listener
        currentAge.getDocument().addDocumentListener(this); 
        // Every change to a text field's document sets dataChangedSinceSave, including
        // programmatic changes such as style selection or setTextToDefault. That is why
        // createInputForm and reinitializeInputs clear the flag at their end.
        retirementAge.getDocument().addDocumentListener(this); 
        lifeExpectancy.getDocument().addDocumentListener(this); 
        returnAvg.getDocument().addDocumentListener(this); 
        returnStd.getDocument().addDocumentListener(this); 
        inflationAvg.getDocument().addDocumentListener(this); 
        inflationStd.getDocument().addDocumentListener(this); 
        taxableInvestment.getDocument().addDocumentListener(this); 
        taxFreeInvestment.getDocument().addDocumentListener(this); 
        taxDeferredInvestment.getDocument().addDocumentListener(this); 
        taxPreferredWithdrawalMinAge.getDocument().addDocumentListener(this); 
        taxPreferredWithdrawalPenalty.getDocument().addDocumentListener(this);
        taxableAnnualSavings.getDocument().addDocumentListener(this);
        taxDeferredAnnualSavings.getDocument().addDocumentListener(this);
        taxFreeAnnualSavings.getDocument().addDocumentListener(this);
        investmentTaxRate.getDocument().addDocumentListener(this);
        incomeTaxRate.getDocument().addDocumentListener(this);
        retirementSpendingAmount.getDocument().addDocumentListener(this);
        
        retirementIncome.getDocument().addDocumentListener(this);
        retirementIncomeStartAge.getDocument().addDocumentListener(this);

        spendingPolicySensitivity.getDocument().addDocumentListener(this);
        spendingPolicyFloor.getDocument().addDocumentListener(this);
        spendingPolicyCeiling.getDocument().addDocumentListener(this);

        gsTargetProbability.getDocument().addDocumentListener(this);

        btwTriggerThreshold.getDocument().addDocumentListener(this);
        btwDuration.getDocument().addDocumentListener(this);
        btwMaxAge.getDocument().addDocumentListener(this);

        takeIraRMDStartAge.getDocument().addDocumentListener(this);
        
        // Additional settings are shown on the Simulation Settings pop-up
	    simulationSettingsFrame = new SimulationSettingsFrame(this);
        // Closing the pop-up only hides it. The frame and its topPanel stay alive for
        // updateFormDataFromXML to search.
        simulationSettingsFrame.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        // Apply customized defaults
		CustomizationMgr.overrideInputFormDefaults(this);
        
        setVisible(true);
        // Cleared last, after the style and policy selections, the listener-triggering defaults
        // and CustomizationMgr's overrides have all set it to true.
        dataChangedSinceSave = false;
    }
    
    /**
     * Builds a transparent, non-focusable checkbox whose name is the XML lookup key, and routes
     * its clicks to actionPerformed.
     */
    private JCheckBox initInfJCheckBox(String name, boolean isEnabled, boolean isChecked, String label) {
        JCheckBox cBox = new JCheckBox(label, isChecked);
        cBox.setOpaque(false);
        cBox.setFocusable(false);
        cBox.setEnabled(isEnabled);
        cBox.setSelected(isChecked);
        cBox.setName(name);
        cBox.addActionListener(this);
        
        return cBox;
    }
    
    /**
     * Gives every radio button the same action command, which actionPerformed matches to mark the
     * form changed. The name is the XML lookup key.
     */
    private JRadioButton initInfJRadioButton(String name, boolean isEnabled, boolean isChecked, String label) {
        JRadioButton radio = new JRadioButton(label, isChecked);
        radio.setOpaque(false);
        radio.setFocusable(false);
        radio.setEnabled(isEnabled);
        radio.setSelected(isChecked);
        radio.setName(name);
        radio.setActionCommand("inputFormJRadioButtonChanged");
        radio.addActionListener(this);
        
        return radio;
    }
    
    /**
     * Uses a strict greater-than, so among equal-length strings the first one wins. For example,
     * {"Bold", "Balanced", "Moderate"} returns "Balanced", and an empty array returns "". Entries
     * must not be null.
     */
    private String getLongestString(String[] array) {
        int maxLen = 0;
        String longestStr = "";
        
        for (int i=0; i<array.length; i++) {
            if (array[i].length() > maxLen) {
                maxLen = array[i].length();
                longestStr = array[i];
            }
        }
        
        return longestStr;
    }
    
    // Routine used to parse all text fields and pass values to simulation object
    public int SetupSimulationInputs(RetirementSim sim) {
        // Cleared before parsing; the helpers below can only turn it on, so any single bad field
        // fails the whole setup.
        parseErrorOccurred = false;
        
        sim.currentAge = parseInt(currentAge);
        // An inclusive count of plan years, where year 1 is the current age. Current age 40 and
        // life expectancy 95 give 95 - 40 + 1 = 56 years.
        sim.yearsInPlan = (parseInt(lifeExpectancy) - sim.currentAge + 1); 
        
        // Error handling for years in plan (i.e. years between current age and life expectancy)
        if (sim.yearsInPlan < 1) {
        	// Parsing continues after an error dialog so that every later problem is also
        	// reported; the FAILED result is returned at the end.
        	parseErrorOccurred = true;
            JOptionPane.showMessageDialog(null, "Current Age is greater than Life Expectancy.\n"
                    + "Enter values such that Life Expectancy - Current Age\n"
                    + "is greater than 1.\n", "Invalid User Input", JOptionPane.ERROR_MESSAGE);
        } else if (sim.yearsInPlan > RetirementSim.MAX_SIMULATION_YEARS) {
        	// Years above RetirementSim.MAX_SIMULATION_YEARS are rejected so the plan fits the
        	// simulation's year limit.
        	parseErrorOccurred = true;
            // Too many years in plan
            JOptionPane.showMessageDialog(null, "The overall retirement plan spans too many years.\n"
                    + "Enter values such that Life Expectancy - Current Age\n"
                    + "is less than or equal to " + Integer.toString(RetirementSim.MAX_SIMULATION_YEARS-1) + "\n", "Invalid User Input", JOptionPane.ERROR_MESSAGE);
        }
        
        // First retirement year in plan years. Current age 40 and retirement age 65 give 26.
        sim.retirementStartYear = (parseInt(retirementAge) - sim.currentAge + 1); 
        // Test for negative retirement start year
        if (sim.retirementStartYear < 1) {
        	parseErrorOccurred = true;
            JOptionPane.showMessageDialog(null, "Retirement Age is Less than Current Age.\n"
                    + "Retirement Age must be greater than or\n"
                    + "equal to Current Age.\n", "Invalid User Input", JOptionPane.ERROR_MESSAGE);
        } else if (sim.retirementStartYear > sim.yearsInPlan)
            // Retirement age is beyond life expectancy; cap at the last year of the plan
            sim.retirementStartYear = sim.yearsInPlan;       
        // Converts the minimum withdrawal age to a plan year. Current age 62 and minimum age 60
        // give -1, which the clamp below raises to 1.
        sim.iraWithdrawalStartYear = (parseInt(taxPreferredWithdrawalMinAge) - sim.currentAge + 1); 
        // Person may already be past the minimum IRA withdrawal age
        if (sim.iraWithdrawalStartYear < 1) {
            sim.iraWithdrawalStartYear = 1;
        }
        // Same conversion and clamp for the income start. Age 67 with current age 40 gives year
        // 28.
        int retirementIncomeStartYear = parseInt(retirementIncomeStartAge) - sim.currentAge + 1;
        if (retirementIncomeStartYear < 1)
            retirementIncomeStartYear = 1;
        sim.earlyIraWithdrawalPenalty = parseDouble(taxPreferredWithdrawalPenalty); 
        // The iteration count is fixed here and is not read from any field.
        sim.simIterations = 10000; 
        
        // The policy is chosen by the selected text, not by index, so reordering
        // spendingPolicyStrings keeps the mapping. Any text other than the first two maps to the
        // stable policy.
        if (spendingPolicyStrings[spendingPolicy.getSelectedIndex()].equals("Flexible")) {
            sim.spendingPolicy = RetirementSim.FLEXIBLE_SPENDING_POLICY;
        } else if (spendingPolicyStrings[spendingPolicy.getSelectedIndex()].equals("Conservative")) {
            sim.spendingPolicy = RetirementSim.CONSERVATIVE_SPENDING_POLICY;
        } else {
            sim.spendingPolicy = RetirementSim.STABLE_PP_SPENDING_POLICY;
        }
        
        sim.spendingPolicySensitivity = parseDouble(spendingPolicySensitivity);
        // These fields hold whole-percent numbers that are divided by 100 here, so a parsed 75
        // becomes 0.75.
        sim.spendingPercentFloor = parseDouble(spendingPolicyFloor) / 100.0;
        sim.spendingPercentCeiling = parseDouble(spendingPolicyCeiling) / 100.0;

        // The target and mode are parsed only when Goal-Seek is checked, so a bad value in the
        // disabled field cannot fail the setup.
        if (gsEnabledCheckbox.isSelected()) {
            sim.gsTargetProbability = parseDouble(gsTargetProbability)/100.0;
            if (gsFindWithdrawalRadio.isSelected()) {
                sim.gsMode = RetirementSim.GOAL_SEEK_MODE_WITHDRAWAL;
            } else if (gsFindAnnualSavingsRadio.isSelected()){
                sim.gsMode = RetirementSim.GOAL_SEEK_MODE_ANNUAL_SAVINGS;
            } else if (gsFindPortfolioValueRadio.isSelected()) {
                sim.gsMode = RetirementSim.GOAL_SEEK_MODE_PORTFOLIO_VALUE;
            } else {
                sim.gsMode = RetirementSim.GOAL_SEEK_MODE_RETURN;
            }
        } else {
            // Default to running the simulation without Goal Seek checked
            sim.gsMode = RetirementSim.GOAL_SEEK_MODE_NONE;
        }

        // Return to work (BTW = Back To Work) mode
        if (btwEnabledCheckbox.isSelected()) {
            // Parsed only when back-to-work is enabled. Max age 70 with current age 40 gives year
            // 31; when the feature is off, all three values are zero.
            sim.btwTriggerPercent = parseDouble(btwTriggerThreshold)/100.0;
            sim.btwDuration = parseInt(btwDuration);            
            sim.btwMaxYear = (parseInt(btwMaxAge) - sim.currentAge + 1);
        } else {
            // Back to work strategy is turned off
            sim.btwTriggerPercent = 0.0;
            sim.btwDuration = 0;            
            sim.btwMaxYear = 0;
        }    

        // "Withdrawal strategy" determines the order of withdrawals from taxable, tax-free, tax-deferred buckets
        sim.withdrawTaxFreeFirst = false;
        // All three flags are cleared first, so at most one ends up true. The "normal" button sets
        // none of them.
        sim.withdrawTaxDeferredFirst = false;
        sim.withdrawTaxDeferredBeforeTaxFree = false;
        
        // If more than one strategy button were selected, this order decides: tax-free first, then
        // tax-deferred first, then deferred-before-tax-free.
        if (withdrawTaxFreeTaxableDeferredRadio.isSelected()) {
            sim.withdrawTaxFreeFirst = true; // Withdraw from tax free, then taxable, then tax deferred buckets
        } else if (withdrawTaxDeferredTaxableTaxFreeRadio.isSelected()) {
            sim.withdrawTaxDeferredFirst = true;    // Withdraw from tax deferred, then taxable, then tax free buckets
        } else if (withdrawTaxDeferredBeforeTaxFreeRadio.isSelected()) {
            sim.withdrawTaxDeferredBeforeTaxFree = true;    // Withdraw from taxable, then tax-deferred, then tax-free
        } // Otherwise, the default is taxable, then tax free, then tax deferred buckets

        // Setting "RMDStartYear" to MAX_INT effectively turns off this feature
        if (takeIraRMDCheckbox.isSelected()) {
            // This value is not clamped to 1 like the other start years. Current age 75 with start
            // age 72 gives 75... (72 - 75 + 1) = -2.
            sim.RMDStartYear = parseInt(takeIraRMDStartAge) - sim.currentAge + 1;
        } else {
            // A start year no plan can reach leaves RMDs off.
            sim.RMDStartYear = Integer.MAX_VALUE;
        }
        
        // Starting balances come straight from the three portfolio fields, without any plan-year
        // conversion.
        sim.startingTaxableBalance = parseDouble(taxableInvestment); 
        sim.startingTaxDeferredBalance = parseDouble(taxDeferredInvestment); 
        sim.startingTaxFreeBalance = parseDouble(taxFreeInvestment);
        sim.baseAnnualWithdrawal = parseDouble(retirementSpendingAmount); 

        // Each rate is applied as one constant value over the whole plan, from year 1 to
        // yearsInPlan.
        sim.addPlanRateInfo(RetirementSim.RATE_INCOME_TAX, 1, sim.yearsInPlan, parseDouble(incomeTaxRate));
        sim.addPlanRateInfo(RetirementSim.RATE_INVESTMENT_TAX, 1, sim.yearsInPlan, parseDouble(investmentTaxRate));
        sim.addPlanRateInfo(RetirementSim.RATE_INFLATION_AVG, 1, sim.yearsInPlan, parseDouble(inflationAvg));
        sim.addPlanRateInfo(RetirementSim.RATE_INFLATION_STD, 1, sim.yearsInPlan, parseDouble(inflationStd));
        sim.addPlanRateInfo(RetirementSim.RATE_RETURN_AVG, 1, sim.yearsInPlan, parseDouble(returnAvg));
        sim.addPlanRateInfo(RetirementSim.RATE_RETURN_STD, 1, sim.yearsInPlan, parseDouble(returnStd));
        
        // Retirement spending is added as an expense cash flow from retirement to the end of the plan
        sim.addPlanCashflow(RetirementSim.CF_RETIREMENT_SPENDING_NEEDED, sim.retirementStartYear, sim.yearsInPlan, sim.baseAnnualWithdrawal);

        // Generic retirement income can be added, here, for simplicity
        sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INCOME, retirementIncomeStartYear, sim.yearsInPlan, parseDouble(retirementIncome));

        // Savings until retirement
        sim.addPlanCashflow(RetirementSim.CF_TAXABLE_INV, 1, sim.retirementStartYear-1, parseDouble(taxableAnnualSavings));
        // Savings run from year 1 to the year before retirement. For ages 40 and 65 that is years
        // 1 to 25; when retirement age equals current age, the end year is 0.
        sim.addPlanCashflow(RetirementSim.CF_TAXDEF_INV, 1, sim.retirementStartYear-1, parseDouble(taxDeferredAnnualSavings));
        sim.addPlanCashflow(RetirementSim.CF_TAXFREE_INV, 1, sim.retirementStartYear-1, parseDouble(taxFreeAnnualSavings));

        // Copies the customization setting for how many top and bottom portfolio percentiles the
        // simulation keeps.
        sim.topBottomPortfolioPercentileToSave = CustomizationMgr.topBottomPortfolioPercentileToShow; 
        
        // Reports failure if any dialog above was shown or any field failed to parse.
        if (parseErrorOccurred)
            return FAILED;
        else
            return SUCCESS;
    }
    
    /**
     * Restores every input to its default text and selection, and resets enablement to match:
     * Goal-Seek and back-to-work off, RMD on.
     */
    public void reinitializeInputs() {
        // Basic Inputs
        currentAge.setTextToDefault();
        retirementAge.setTextToDefault();
        lifeExpectancy.setTextToDefault();
        inflationAvg.setTextToDefault();
        inflationStd.setTextToDefault();
        
        taxableInvestment.setTextToDefault();
        taxFreeInvestment.setTextToDefault();
        taxDeferredInvestment.setTextToDefault();
        taxPreferredWithdrawalMinAge.setTextToDefault();
        taxPreferredWithdrawalPenalty.setTextToDefault();
        
        taxableAnnualSavings.setTextToDefault();
        taxDeferredAnnualSavings.setTextToDefault();
        taxFreeAnnualSavings.setTextToDefault();
        
        investmentTaxRate.setTextToDefault();
        incomeTaxRate.setTextToDefault();
        
        retirementSpendingAmount.setTextToDefault();

        retirementIncome.setTextToDefault();
        retirementIncomeStartAge.setTextToDefault();
        
        spendingPolicySensitivity.setTextToDefault();
        spendingPolicyFloor.setTextToDefault();
        spendingPolicyCeiling.setTextToDefault();
        
        // The checkbox is changed through setSelected, which fires no action event, so the
        // dependent fields are disabled explicitly here.
        gsEnabledCheckbox.setSelected(false);
        gsTargetProbability.setTextToDefault();
        gsTargetProbability.setEnabled(false);
        gsFindWithdrawalRadio.setSelected(true);
        gsFindWithdrawalRadio.setEnabled(false);
        gsFindAnnualSavingsRadio.setSelected(false);
        gsFindAnnualSavingsRadio.setEnabled(false);
        gsFindPortfolioValueRadio.setSelected(false);
        gsFindPortfolioValueRadio.setEnabled(false);
        gsFindReturnRadio.setSelected(false);
        gsFindReturnRadio.setEnabled(false);
        
        btwEnabledCheckbox.setSelected(false);
        btwTriggerThreshold.setTextToDefault();
        btwTriggerThreshold.setEnabled(false);
        btwDuration.setTextToDefault();
        btwDuration.setEnabled(false);
        btwMaxAge.setTextToDefault();
        btwMaxAge.setEnabled(false);
        
        withdrawNormalRadio.setSelected(false);    // Default the withdraw strategy to swapping IRA and non-IRA withdraw ordering
        withdrawTaxDeferredBeforeTaxFreeRadio.setSelected(true);
        withdrawTaxFreeTaxableDeferredRadio.setSelected(false);
        withdrawTaxDeferredTaxableTaxFreeRadio.setSelected(false);

        takeIraRMDCheckbox.setSelected(true);
        takeIraRMDStartAge.setTextToDefault();
        takeIraRMDStartAge.setEnabled(true);
        
        // Fires actionPerformed, which sets the enabled state of the three spending policy fields
        // for the default policy.
        spendingPolicy.setSelectedIndex(defaultSpendingPolicyIndex);

        // We have to set the other inputs to match the selected investmentStyle.
        investmentStyle.setSelectedIndex(defaultInvestmentStyleIndex);
        
        // Set directly as well as by the selection handler, so the fields match the default style
        // even when actionPerformed returns early because the panel is not focusable.
        allocationMix.setText(allocationMixStrings[investmentStyle.getSelectedIndex()]);
        returnAvg.setText(targetAllocationAverages[investmentStyle.getSelectedIndex()]);
        returnAvg.setEnabled(false);
        returnStd.setText(targetAllocationStdevs[investmentStyle.getSelectedIndex()]);
        returnStd.setEnabled(false);

        // Cleared last, because each setTextToDefault and setText above has fired the document
        // listener.
        dataChangedSinceSave = false;
    }
    
    // Allow default Spending Policy Index to be changed after InputForm has been initialized.
    public void setDefaultSpendingPolicyIndex(int newIndex) {
        // Writes the static default, which is shared by all instances, and applies it now; the
        // selection fires actionPerformed to update the policy fields.
        defaultSpendingPolicyIndex = newIndex;
        spendingPolicy.setSelectedIndex(defaultSpendingPolicyIndex);
    }
    
    /**
     * Fills a 100-slot scratch array, which currently holds 42 tags: a start tag, 40 value tags
     * and an end tag. It then copies only the used part; more than 100 tags would overflow the
     * scratch array.
     */
    public XMLTag[] convertFormDataToXML() {
        XMLTag[] tagArray = new XMLTag[100];
        
        int idx = 0;
        // The start tag must sit at index 0, because updateFormDataFromXML begins reading at index
        // 1.
        tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "InputForm");
        
        // Basic Inputs
        tagArray[idx++] = new XMLTag(currentAge);
        tagArray[idx++] = new XMLTag(retirementAge);
        tagArray[idx++] = new XMLTag(lifeExpectancy);
        
        tagArray[idx++] = new XMLTag(inflationAvg);
        tagArray[idx++] = new XMLTag(inflationStd);
        
        tagArray[idx++] = new XMLTag(taxableInvestment);
        tagArray[idx++] = new XMLTag(taxFreeInvestment);
        tagArray[idx++] = new XMLTag(taxDeferredInvestment);
        tagArray[idx++] = new XMLTag(taxPreferredWithdrawalMinAge);
        tagArray[idx++] = new XMLTag(taxPreferredWithdrawalPenalty);
        
        tagArray[idx++] = new XMLTag(taxableAnnualSavings);
        tagArray[idx++] = new XMLTag(taxDeferredAnnualSavings);
        tagArray[idx++] = new XMLTag(taxFreeAnnualSavings);
        
        tagArray[idx++] = new XMLTag(investmentTaxRate);
        tagArray[idx++] = new XMLTag(incomeTaxRate);
        
        tagArray[idx++] = new XMLTag(retirementSpendingAmount);
        tagArray[idx++] = new XMLTag(retirementIncome);
        tagArray[idx++] = new XMLTag(retirementIncomeStartAge);
        
        tagArray[idx++] = new XMLTag(spendingPolicySensitivity);
        tagArray[idx++] = new XMLTag(spendingPolicyFloor);
        tagArray[idx++] = new XMLTag(spendingPolicyCeiling);
        tagArray[idx++] = new XMLTag(gsEnabledCheckbox);
        // Fields whose enablement depends on a checkbox also save their enabled state, which
        // updateFormDataFromXML restores.
        tagArray[idx++] = new XMLTag(gsTargetProbability, gsTargetProbability.isEnabled());
        tagArray[idx++] = new XMLTag(gsFindWithdrawalRadio, gsFindWithdrawalRadio.isEnabled()); 
        tagArray[idx++] = new XMLTag(gsFindReturnRadio, gsFindReturnRadio.isEnabled()); 
        tagArray[idx++] = new XMLTag(gsFindAnnualSavingsRadio, gsFindAnnualSavingsRadio.isEnabled()); 
        tagArray[idx++] = new XMLTag(gsFindPortfolioValueRadio, gsFindPortfolioValueRadio.isEnabled()); 

        tagArray[idx++] = new XMLTag(btwEnabledCheckbox);
        tagArray[idx++] = new XMLTag(btwTriggerThreshold, btwTriggerThreshold.isEnabled()); 
        tagArray[idx++] = new XMLTag(btwDuration, btwDuration.isEnabled()); 
        tagArray[idx++] = new XMLTag(btwMaxAge, btwMaxAge.isEnabled()); 

        tagArray[idx++] = new XMLTag(withdrawNormalRadio);
        tagArray[idx++] = new XMLTag(withdrawTaxDeferredBeforeTaxFreeRadio);
        tagArray[idx++] = new XMLTag(withdrawTaxFreeTaxableDeferredRadio);
        tagArray[idx++] = new XMLTag(withdrawTaxDeferredTaxableTaxFreeRadio);

        tagArray[idx++] = new XMLTag(takeIraRMDCheckbox);
        tagArray[idx++] = new XMLTag(takeIraRMDStartAge, takeIraRMDStartAge.isEnabled()); 
        
        tagArray[idx++] = new XMLTag(spendingPolicy);
        // The style is saved before the return fields, so on loading, the combo's action handler
        // first writes the style's default returns and the saved values then overwrite them.
        tagArray[idx++] = new XMLTag(investmentStyle);

        tagArray[idx++] = new XMLTag(returnAvg, returnAvg.isEnabled());
        tagArray[idx++] = new XMLTag(returnStd, returnStd.isEnabled());

        tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_END, "InputForm");

        XMLTag[] newArray = new XMLTag[idx];
        System.arraycopy(tagArray, 0, newArray, 0, idx);
        return newArray;
    }
    
    /**
     * Returns null on success or a message for the first unusable tag, and stops at that tag. A
     * CHECK_ONLY pass can validate names before a second call applies them. Reading starts at
     * index 1, so index 0 must hold the start tag.
     */
    public String updateFormDataFromXML(XMLTag[] tagArray, int operation) {
        String  errorMsg = null;
        int     tagIdx = 1;
        
        while ((tagIdx < tagArray.length) && (errorMsg == null)) {
            XMLTag inTag = tagArray[tagIdx++];
            if (inTag.type == XMLTag.TAG_TYPE_VALUE) {
                boolean found = false;
                
                // Search "this" input form (recursively) for a component with the tag's name
                Component c = findComponentByName(this, inTag.valueName);
                
                // There are a couple of items to handle manually by name
                if (c == null) {
                    // The two combos are resolved by name directly because in print-only mode they
                    // are not in this panel's component tree.
                    if (inTag.valueName.equals("Investing Style")) {
                        c = investmentStyle;
                    } else if (inTag.valueName.equals("Spending Policy")) {
                        c = spendingPolicy;
                    } else {
                        // Any other unmatched name is looked up in the Simulation Settings pop-up.
                        c = findComponentByName(simulationSettingsFrame.topPanel, inTag.valueName);
                    }
                }
                
                if (c != null) {
                    if (c instanceof SimJTextField) {
                        // CHECK_ONLY only confirms that the component exists and changes nothing.
                        if (operation != CHECK_ONLY) {
                            ((SimJTextField) c).setTextAndReformat(inTag.value);
                            ((SimJTextField) c).setEnabled(inTag.valueEnabled);
                        }
                        found = true;
                    } else if (c instanceof JCheckBox) {
                        if (operation != CHECK_ONLY) {
                            ((JCheckBox) c).setSelected(Boolean.parseBoolean(inTag.value));
                            ((JCheckBox) c).setEnabled(inTag.valueEnabled);
                        }
                        found = true;
                    } else if (c instanceof JComboBox) {
                        if (operation != CHECK_ONLY) {
                            ((JComboBox) c).setSelectedItem(inTag.value);
                            if (!((JComboBox) c).getSelectedItem().equals(inTag.value)) {
                                ((JComboBox) c).setSelectedItem("Custom");
                            }
                            ((JComboBox) c).setEnabled(inTag.valueEnabled);
                        }
                        found = true;
                    } else if (c instanceof JRadioButton) {
                        if (operation != CHECK_ONLY) {
                            ((JRadioButton) c).setSelected(Boolean.parseBoolean(inTag.value));
                            ((JRadioButton) c).setEnabled(inTag.valueEnabled);
                        }
                        found = true;
                    }
                }
                
                // A tag whose name matches no text field, checkbox, combo or radio button ends the
                // load with this message.
                if (!found) {
                    errorMsg = "Unable to parse input form tag \"" + inTag.valueName + "\" with value " + inTag.value;
                }
            } else {
                // Should be the start/end tag for the overall Input form description
                if (inTag.type != XMLTag.TAG_TYPE_END && inTag.tagName != "InputForm") {
                    errorMsg = "Unexpected end tag encountered (" + inTag.tagName + ") while processing input form tags"; 
                }
            }
        }
        
        // Only after a complete, applied load are the displays that depend on the loaded values
        // brought in line.
        if ((errorMsg == null) && (operation != CHECK_ONLY)) {
            // Update allocation mix and text boxes on successful update
            spendingPolicyComboText.setText((String) spendingPolicy.getSelectedItem());
            allocationMix.setText(allocationMixStrings[investmentStyle.getSelectedIndex()]);
            investmentStyleComboText.setText((String) investmentStyle.getSelectedItem());
            // A loaded "Custom" style makes the return fields editable again.
            if (investmentStyle.getSelectedItem().equals("Custom")) {
                returnAvg.setEnabled(true);
                returnStd.setEnabled(true);
            }
            
            if (gsEnabledCheckbox.isSelected() && !gsFindPortfolioValueRadio.isEnabled()) {
                // Goal Seek is on but some of its radio buttons were left disabled; re-enable them
                gsFindAnnualSavingsRadio.setEnabled(true);
                gsFindAnnualSavingsRadio.setSelected(false);
                gsFindPortfolioValueRadio.setEnabled(true);
                gsFindPortfolioValueRadio.setSelected(false);
            } 
        }
        
        return errorMsg;
    }
    
    /**
     * Depth-first search that checks the component itself before its children, so with duplicate
     * names the first match in tree order is returned. The name must not be null.
     */
    private Component findComponentByName(Component parent, String name) {
        if (name.equals(parent.getName()))
            return parent;

        if (parent instanceof Container) {
            Component[] children = ((Container) parent).getComponents();
            for (int i=0; i<children.length; i++) {
                Component child = findComponentByName(children[i], name);
                if (child != null)
                    return child;
            }
            return null;
        } else {
            // If we are not a container, we can only confirm or deny that we are the "named" component
            return null;
        }
    }

    /**
     * Keeps the first error: once parseErrorOccurred is true, later successful parses cannot clear
     * it. A bad first field followed by a good one still leaves it true.
     */
    public double parseDouble(SimJTextField textField) {
        double d = textField.parseDouble();
        if (!parseErrorOccurred)
            parseErrorOccurred = textField.getParseErrorOccurred();
        return d;
    }

    /**
     * Integer counterpart of parseDouble, with the same sticky error flag.
     */
    public int parseInt(SimJTextField textField) {
        int i = textField.parseInt();
        if (!parseErrorOccurred)
            parseErrorOccurred = textField.getParseErrorOccurred();
        return i;
    }

    public boolean checkIfGoalSeekActivated() {
        return gsEnabledCheckbox.isSelected();
    }
    
    /**
     * Attribute changes count as data changes just like inserts and removals.
     */
    public void changedUpdate(DocumentEvent evt) {
        dataChangedSinceSave = true;
    }

    public void insertUpdate(DocumentEvent evt) {
        dataChangedSinceSave = true;
    }
    
    public void removeUpdate(DocumentEvent evt) {
        dataChangedSinceSave = true;
    }
    
    public void actionPerformed(ActionEvent evt) {
        String op = evt.getActionCommand();
        Object source = evt.getSource();
        
        // Setting the panel non-focusable turns off every reaction below, including
        // dataChangedSinceSave updates.
        if (!this.isFocusable()) {
            // Ignore all actions in InputForm if InputForm has been disabled
            return;
        }
        
        // Only the combo's own "comboBoxChanged" events are handled; other action commands from
        // the style combo are ignored.
        if (source.equals(investmentStyle) && op.equals("comboBoxChanged")){
            if (investmentStyle.getSelectedItem().equals("Custom")) {
                // "Custom" makes the return fields editable and seeds them with the numbers stored
                // for the Custom entry at its index.
                returnAvg.setEnabled(true);
                returnStd.setEnabled(true);
                returnAvg.setText(targetAllocationAverages[investmentStyle.getSelectedIndex()]);
                returnStd.setText(targetAllocationStdevs[investmentStyle.getSelectedIndex()]);
                allocationMix.setText(allocationMixStrings[investmentStyle.getSelectedIndex()]);
            } else {
                returnAvg.setEnabled(false);
                returnStd.setEnabled(false);
                allocationMix.setText(allocationMixStrings[investmentStyle.getSelectedIndex()]);
                returnAvg.setText(targetAllocationAverages[investmentStyle.getSelectedIndex()]);
                returnStd.setText(targetAllocationStdevs[investmentStyle.getSelectedIndex()]);
            }
            
            dataChangedSinceSave = true;
        } else if (source.equals(gsEnabledCheckbox)) {
            // The target probability and all four mode buttons follow the checkbox together.
            if (gsEnabledCheckbox.isSelected()) {
                gsTargetProbability.setEnabled(true);
                gsFindWithdrawalRadio.setEnabled(true);
                gsFindAnnualSavingsRadio.setEnabled(true);
                gsFindPortfolioValueRadio.setEnabled(true);
                gsFindReturnRadio.setEnabled(true);
            } else {
                gsTargetProbability.setEnabled(false);
                gsFindWithdrawalRadio.setEnabled(false);
                gsFindAnnualSavingsRadio.setEnabled(false);
                gsFindPortfolioValueRadio.setEnabled(false);
                gsFindReturnRadio.setEnabled(false);
            }
            
            dataChangedSinceSave = true;
        } else if (source.equals(btwEnabledCheckbox)) {
            // The three back-to-work fields follow the checkbox together.
            if (btwEnabledCheckbox.isSelected()) {
                btwTriggerThreshold.setEnabled(true);
                btwDuration.setEnabled(true);
                btwMaxAge.setEnabled(true);
            } else {
                btwTriggerThreshold.setEnabled(false);
                btwDuration.setEnabled(false);
                btwMaxAge.setEnabled(false);
            }
            
            dataChangedSinceSave = true;
        } else if (source.equals(takeIraRMDCheckbox)) {
            if (takeIraRMDCheckbox.isSelected()) {
                // The start age is editable only while RMDs are taken, matching
                // SetupSimulationInputs, which ignores it otherwise.
                takeIraRMDStartAge.setEnabled(true);
            } else {
                takeIraRMDStartAge.setEnabled(false);
            }
            
            dataChangedSinceSave = true;
        } else if (source.equals(spendingPolicy) && op.equals("comboBoxChanged")) {
            // "Stable" disables all three policy fields, "Flexible" enables all three, and
            // "Conservative" enables all but the ceiling. Any other text leaves their state
            // unchanged.
            if (spendingPolicy.getSelectedItem().equals("Stable")) {
                spendingPolicySensitivity.setEnabled(false);
                spendingPolicyFloor.setEnabled(false);
                spendingPolicyCeiling.setEnabled(false);
            } else if (spendingPolicy.getSelectedItem().equals("Flexible")) {
                spendingPolicySensitivity.setEnabled(true);
                spendingPolicyFloor.setEnabled(true);
                spendingPolicyCeiling.setEnabled(true);
            } else if (spendingPolicy.getSelectedItem().equals("Conservative")) {
                spendingPolicySensitivity.setEnabled(true);
                spendingPolicyFloor.setEnabled(true);
                spendingPolicyCeiling.setEnabled(false);
            }
            
            dataChangedSinceSave = true;
        } else if (op.equals("inputFormJRadioButtonChanged")) {
            // Any radio button built by initInfJRadioButton marks the form changed.
            dataChangedSinceSave = true;
        }
    }
}

/*
 * Builds a settings window that arranges input components owned by the shared InputForm:
 * spending-policy fields, goal-seek options, back-to-work fields, early-withdrawal penalty,
 * withdrawal order and RMD settings. The frame only lays these components out, sets their fonts
 * and borders, and groups the radio buttons; their values live on the InputForm. Both the Close
 * button and the window's close box lead to validateInputAndHideWindow, which parses every field
 * through the InputForm and hides the window only when no parse error was flagged. In print-only
 * mode the panel is built but not shown in the frame, and getPrintOnlySettingsPanel hands it out
 * instead.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.CustomForm;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

public class SimulationSettingsFrame extends JFrame implements ActionListener {
    /**
     * Shared InputForm: it supplies every input component shown here, the printOnlyMode switch,
     * and the parse methods and error flag used when closing.
     */
    InputForm inf;

    JButton closeButton;
    /**
     * Built once in the constructor and kept, so the same panel can either fill this frame or be
     * returned for printing.
     */
    JPanel topPanel;

    public SimulationSettingsFrame(InputForm inForm) {
        URL imgURL = SimulationSettingsFrame.class.getClassLoader().getResource("frp.png");
        if (imgURL != null) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(imgURL));
        }
        inf = inForm;

        // The default close action is turned off so that closing does not hide the window by
        // itself; processWindowEvent sends close requests to validation, which may keep the window
        // open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        
        setTitle(CustomizationMgr.programTitle + " - Settings");
        
        // The panel is always built, even in print-only mode, because getPrintOnlySettingsPanel
        // returns this same field; it is only attached to the frame in interactive mode.
        topPanel = createAndPopulateTopPanel();
        if (!inForm.printOnlyMode) {
            getContentPane().add(topPanel);
        }
        // In print-only mode the content pane is empty here, so pack sizes an empty frame.
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * Returns null outside print-only mode, so callers must check. Setting the background to white
     * changes the stored panel itself, not a copy.
     */
    public JPanel getPrintOnlySettingsPanel() {
        if (inf.printOnlyMode) {
            topPanel.setBackground(Color.white);
            return topPanel;
        } else {
            return null;
        }
    }

    /**
     * Stacks the sections in one vertical column. Header wording differs between interactive and
     * print-only mode, and the Close button is added only in interactive mode. Because each
     * InputForm component is added here, Swing removes it from any container it was in before.
     */
    private JPanel createAndPopulateTopPanel() {
        JLabel lab;
    
        JPanel settingsTopPanel = new JPanel();
        settingsTopPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        settingsTopPanel.setOpaque(true);
        
        JPanel boxPanel = new JPanel();
        boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
        boxPanel.setOpaque(false);
        // The outer empty border has zero insets, so only the etched border is visible.
        boxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
    
        JPanel policyHeaderPanel = new JPanel();
        policyHeaderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        policyHeaderPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
        policyHeaderPanel.setOpaque(true);
        if (!inf.printOnlyMode) {
            lab = new JLabel("Edit Spending Policy Parameters:", SwingConstants.LEFT);
        } else {
            lab = new JLabel("Spending Policy Parameters:", SwingConstants.LEFT);
        }
        lab.setFont(ScaleDPI.font(lab.getFont(), 12, Font.BOLD));
        policyHeaderPanel.add(lab);
        boxPanel.add(policyHeaderPanel);
        
        boxPanel.add(Box.createVerticalStrut(ScaleDPI.coord(8)));
        
        CustomForm spendingPolicyConfigForm = new CustomForm();
        // Each row's label text comes from the component's getName(), so the InputForm components
        // must have names set or the labels come out empty.
        spendingPolicyConfigForm.addRow(inf.spendingPolicySensitivity.getName(), inf.spendingPolicySensitivity);
        spendingPolicyConfigForm.addRow(inf.spendingPolicyFloor.getName(), inf.spendingPolicyFloor);
        spendingPolicyConfigForm.addRow(inf.spendingPolicyCeiling.getName(), inf.spendingPolicyCeiling);
        boxPanel.add(spendingPolicyConfigForm);
        
        JTextArea textArea = new JTextArea("The settings above are only used if the spending policy is set to Flexible or Conservative.");
        textArea.setEditable(false);
        // The spending-policy floor field's font is reused as the common body font for the note,
        // the checkboxes and all radio buttons below.
        textArea.setFont(inf.spendingPolicyFloor.getFont());
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // A fixed preferred size means the area's height does not grow with the text; wording
        // longer than about two wrapped lines at this width may not fit.
        textArea.setPreferredSize(ScaleDPI.dimension(600, 30));
        textArea.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        
        textArea.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(7), ScaleDPI.coord(15), 0, ScaleDPI.coord(15)));
        boxPanel.add(textArea);

        
        JPanel gsTextPanel = new JPanel();
        gsTextPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        gsTextPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
        gsTextPanel.setOpaque(true);
        if (!inf.printOnlyMode) {
            lab = new JLabel("Edit \"Goal-Seek\" Parameters:", SwingConstants.LEFT);
        } else {
            lab = new JLabel("Goal-Seek Parameters:", SwingConstants.LEFT);
        }
        lab.setFont(ScaleDPI.font(lab.getFont(), 12, Font.BOLD));
        gsTextPanel.add(lab);
        boxPanel.add(gsTextPanel);
        
        JPanel goalseekPanel = new JPanel();
        goalseekPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
        goalseekPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        goalseekPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        // The goal-seek checkbox sits in its own left-aligned flow panel so it lines up with the
        // section headers instead of the form columns.
        inf.gsEnabledCheckbox.setFont(inf.spendingPolicyFloor.getFont());
        goalseekPanel.add(inf.gsEnabledCheckbox);
        boxPanel.add(goalseekPanel);

        CustomForm goalseekConfigForm = new CustomForm();
        goalseekConfigForm.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        goalseekConfigForm.addRow(inf.gsTargetProbability.getName(), inf.gsTargetProbability);
        boxPanel.add(goalseekConfigForm);
        
        inf.gsFindWithdrawalRadio.setFont(inf.spendingPolicyFloor.getFont());
        inf.gsFindReturnRadio.setFont(inf.spendingPolicyFloor.getFont());
        inf.gsFindAnnualSavingsRadio.setFont(inf.spendingPolicyFloor.getFont());
        inf.gsFindPortfolioValueRadio.setFont(inf.spendingPolicyFloor.getFont());
        
        // The ButtonGroup makes the four goal-seek radio buttons mutually exclusive. It stays in
        // effect after this method returns because each button's model keeps a reference to its
        // group.
        ButtonGroup gsGroup = new ButtonGroup();
        gsGroup.add(inf.gsFindWithdrawalRadio);
        gsGroup.add(inf.gsFindAnnualSavingsRadio);
        gsGroup.add(inf.gsFindPortfolioValueRadio);
        gsGroup.add(inf.gsFindReturnRadio);
        
        // GridLayout(0, 1) gives a single column with one equal-height row per added component.
        JPanel gsRadioPanel = new JPanel(new GridLayout(0, 1));
        gsRadioPanel.setBorder(BorderFactory.createEmptyBorder(0, ScaleDPI.coord(20), ScaleDPI.coord(10), 0));
        gsRadioPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        gsRadioPanel.add(inf.gsFindWithdrawalRadio);
        gsRadioPanel.add(inf.gsFindAnnualSavingsRadio);
        gsRadioPanel.add(inf.gsFindPortfolioValueRadio);
        gsRadioPanel.add(inf.gsFindReturnRadio);
        boxPanel.add(gsRadioPanel);
        
        JPanel btwHeaderPanel = new JPanel();
        btwHeaderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        btwHeaderPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
        btwHeaderPanel.setOpaque(true);
        if (!inf.printOnlyMode) {
            lab = new JLabel("Edit \"Back To Work\" Parameters:", SwingConstants.LEFT);
        } else {
            lab = new JLabel("Back-To-Work Parameters:", SwingConstants.LEFT);            
        }
        lab.setFont(ScaleDPI.font(lab.getFont(), 12, Font.BOLD));
        btwHeaderPanel.add(lab);
        boxPanel.add(btwHeaderPanel);
        
        JPanel btwPanel = new JPanel();
        btwPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
        btwPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        btwPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        inf.btwEnabledCheckbox.setFont(inf.spendingPolicyFloor.getFont());
        btwPanel.add(inf.btwEnabledCheckbox);
        boxPanel.add(btwPanel);
        
        CustomForm btwConfigForm = new CustomForm();
        // The 10-unit bottom border separates the back-to-work fields from the next header.
        btwConfigForm.setBorder(BorderFactory.createEmptyBorder(0, 0, ScaleDPI.coord(10), 0));
        btwConfigForm.addRow(inf.btwTriggerThreshold.getName(), inf.btwTriggerThreshold);
        btwConfigForm.addRow(inf.btwDuration.getName(), inf.btwDuration);
        btwConfigForm.addRow(inf.btwMaxAge.getName(), inf.btwMaxAge);
        
        boxPanel.add(btwConfigForm);
        
        JPanel penaltyHeaderPanel = new JPanel();
        penaltyHeaderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        penaltyHeaderPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
        penaltyHeaderPanel.setOpaque(true);
        if (!inf.printOnlyMode) {
            lab = new JLabel("Configure Early Withdrawal Penalties, Portfolio Withdrawal Order and RMDs:", SwingConstants.LEFT);
        } else {
            lab = new JLabel("Early Withdrawal Penalties, Portfolio withdrawal Order and RMDs:", SwingConstants.LEFT);            
        }
        lab.setFont(ScaleDPI.font(lab.getFont(), 12, Font.BOLD));
        penaltyHeaderPanel.add(lab);
        boxPanel.add(penaltyHeaderPanel);
        
        boxPanel.add(Box.createVerticalStrut(ScaleDPI.coord(8)));
        
        CustomForm penaltyFreeWithdrawalAgeForm = new CustomForm();
        penaltyFreeWithdrawalAgeForm.addRow(inf.taxPreferredWithdrawalMinAge.getName(), inf.taxPreferredWithdrawalMinAge);
        penaltyFreeWithdrawalAgeForm.addRow(inf.taxPreferredWithdrawalPenalty.getName(), inf.taxPreferredWithdrawalPenalty);
        boxPanel.add(penaltyFreeWithdrawalAgeForm);

        boxPanel.add(Box.createVerticalStrut(ScaleDPI.coord(8)));
        
        // This grid also holds the RMD checkbox, so that checkbox gets the same row height as the
        // radio buttons.
        JPanel withdrawalOrderPanel = new JPanel(new GridLayout(0, 1));
        withdrawalOrderPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        withdrawalOrderPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

        inf.withdrawNormalRadio.setFont(inf.spendingPolicyFloor.getFont());
        inf.withdrawTaxDeferredBeforeTaxFreeRadio.setFont(inf.spendingPolicyFloor.getFont());
        inf.withdrawTaxFreeTaxableDeferredRadio.setFont(inf.spendingPolicyFloor.getFont());
        inf.withdrawTaxDeferredTaxableTaxFreeRadio.setFont(inf.spendingPolicyFloor.getFont());
        // Every withdrawal-order radio button is indented by a scaled 80 units; only the
        // normal-order button also gets 3 unscaled pixels of top padding.
        inf.withdrawNormalRadio.setBorder(BorderFactory.createEmptyBorder(3, ScaleDPI.coord(80), 0, 0));
        inf.withdrawTaxDeferredBeforeTaxFreeRadio.setBorder(BorderFactory.createEmptyBorder(0, ScaleDPI.coord(80), 0, 0));
        inf.withdrawTaxFreeTaxableDeferredRadio.setBorder(BorderFactory.createEmptyBorder(0, ScaleDPI.coord(80), 0, 0));
        inf.withdrawTaxDeferredTaxableTaxFreeRadio.setBorder(BorderFactory.createEmptyBorder(0, ScaleDPI.coord(80), 0, 0));

        inf.takeIraRMDCheckbox.setFont(inf.spendingPolicyFloor.getFont());
        inf.takeIraRMDCheckbox.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(9), ScaleDPI.coord(24), ScaleDPI.coord(2), 0));

        // The display order here differs from the order in withdrawalOrderGroup below; group order
        // has no effect on the mutual exclusion.
        withdrawalOrderPanel.add(inf.withdrawTaxDeferredBeforeTaxFreeRadio);
        withdrawalOrderPanel.add(inf.withdrawNormalRadio);
        withdrawalOrderPanel.add(inf.withdrawTaxDeferredTaxableTaxFreeRadio);
        withdrawalOrderPanel.add(inf.withdrawTaxFreeTaxableDeferredRadio);
        withdrawalOrderPanel.add(inf.takeIraRMDCheckbox);

        boxPanel.add(withdrawalOrderPanel);
        
        CustomForm takeIraStartAgeForm = new CustomForm();
        takeIraStartAgeForm.addRow(inf.takeIraRMDStartAge.getName(), inf.takeIraRMDStartAge);
        boxPanel.add(takeIraStartAgeForm);
        
        boxPanel.add(Box.createVerticalStrut(ScaleDPI.coord(8)));
        
        // This group is built after the buttons are placed; placement and grouping are
        // independent, so either order works.
        ButtonGroup withdrawalOrderGroup = new ButtonGroup();
        withdrawalOrderGroup.add(inf.withdrawNormalRadio);
        withdrawalOrderGroup.add(inf.withdrawTaxDeferredBeforeTaxFreeRadio);
        withdrawalOrderGroup.add(inf.withdrawTaxDeferredTaxableTaxFreeRadio);
        withdrawalOrderGroup.add(inf.withdrawTaxFreeTaxableDeferredRadio);

        closeButton = new JButton("Close");
        closeButton.addActionListener(this);
        closeButton.setFont(ScaleDPI.font(closeButton.getFont(), 12, Font.PLAIN));
        
        JPanel btnP = new JPanel();
        btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
        btnP.add(closeButton);
        // The Close button is left out of print-only output; in that mode btnP is built but never
        // added.
        if (!inf.printOnlyMode) {
            boxPanel.add(btnP);
            boxPanel.add(Box.createVerticalStrut(ScaleDPI.coord(4)));
        }

    
        settingsTopPanel.add(boxPanel);
        
        return settingsTopPanel;
    }

    // Override the Window Event processing to add custom behavior
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Only WINDOW_CLOSING is handled and the superclass method is not called, so listeners
        // added to this frame with addWindowListener receive no window events.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            validateInputAndHideWindow();
        }
    }

    public void actionPerformed(ActionEvent evt) {
        String op = evt.getActionCommand();
        Object source = evt.getSource();

        // Only the Close button registers this frame as listener. The "Close" command matches
        // because a JButton's default action command is its text.
        if (source.equals(closeButton)) {
            // User clicked the close button for the settings window
            if (op.equals("Close")) {
                validateInputAndHideWindow();
            }
        }
    }
    
    /**
     * The error flag is cleared first so a failure from an earlier close attempt cannot keep the
     * window open. Every field is parsed with no early exit. The window stays visible when the
     * flag is set after these calls and is hidden otherwise.
     */
    public void validateInputAndHideWindow() {
        inf.parseErrorOccurred = false;
        inf.parseDouble(inf.spendingPolicySensitivity);
        inf.parseDouble(inf.spendingPolicyFloor);
        inf.parseDouble(inf.spendingPolicyCeiling);
        inf.parseDouble(inf.gsTargetProbability);
        inf.parseDouble(inf.btwTriggerThreshold);
        inf.parseDouble(inf.taxPreferredWithdrawalPenalty);
        inf.parseInt(inf.btwDuration);
        inf.parseInt(inf.btwMaxAge);
        inf.parseInt(inf.takeIraRMDStartAge);
        inf.parseInt(inf.taxPreferredWithdrawalMinAge);
        
        if (inf.parseErrorOccurred) {
            setVisible(true);
        } else {
            setVisible(false);
        }
    }
}

package com.dalsabex.common;

import com.dalsabex.application.ScenarioMgr;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Summary UI with top-level control panel.  Assembles the input form, DetailedResultsPanel
 * and historical data JTable.
 */
public class MainGUIPanel extends JPanel implements ActionListener, ListSelectionListener {

   /**
    * Each label is also the action command that actionPerformed compares against, so a button and
    * its dispatch stay matched only while both use these constants.
    */
   private final String ADDITIONAL_INPUTS_TEXT = "Additional Inputs";
   private final String SIMULATION_SETTINGS_TEXT = "Settings";
   private final String SENSITIVITY_ANALYSIS_TEXT = "Sensitivity Analysis";
   private final String SHOW_HISTORY_TEXT = "Show All Runs";

   private JTabbedPane tabbedPane;
   private ResultsGraph summaryTabGraphPanel;

   public InputForm inputForm;

   public JFrame historyFrame;
   public JPanel historyPanel;

   public SensitivityAnalysisFrame sensitivityAnalysisFrame;

   public DetailedResultsPanel detailedResultsPanel;
   private ResultsGraph historyGraphPanel;
   private JLabel historyFrameTitleText;
   public HistoryTable historyTable;

   private AdditionalInputForm additionalInputForm;

   /**
    * Set true only as the last step of initMainGUIPanel; until then actionPerformed returns
    * without acting.
    */
   private boolean initComplete = false;
   /**
    * Changed only through setSimRunInProgress; while true, actionPerformed drops every button
    * press and both result views have painting turned off.
    */
   private boolean simRunInProgress = false;

   /**
    * Latest run shown in the summary and detailed views; null before the first setSim and again
    * after clearSimulationData.
    */
   private RetirementSim sim;

   // copies of input forms when last simulation was run
   public XMLTag[] iformFromLastRun;
   public XMLTag[] aformFromLastRun;

   private JButton clearButton;
   private JButton sensitivityButton;

   private JProgressBar progressBar;
   private JLabel copyrightTxt;

   /**
    * Stays null when the no-argument constructor is used; nothing in this class reads it after
    * storing it.
    */
   public ScenarioMgr scenarioMgr = null;

   /**
    * MainGUIPanel constructor.
    */
   public MainGUIPanel() {
      initMainGUIPanel();
   }

   /**
    * MainGUIPanel constructor that takes ScenarioMgr object.
    */
   public MainGUIPanel(ScenarioMgr _scenarioMgr) {
      // Assigned before the build so the field is already set when initMainGUIPanel passes this
      // panel to the sensitivity analysis frame.
      scenarioMgr = _scenarioMgr;
      initMainGUIPanel();
   }

   /**
    * Order matters: the input forms must exist before createSummaryTab adds inputForm,
    * createSummaryTab creates summaryTabGraphPanel and sensitivityButton, createHistoryFrame fills
    * the history fields, and initComplete is set last so no button press is handled on a partly
    * built panel.
    */
   private void initMainGUIPanel() {
      sim = null;
      iformFromLastRun = null;
      aformFromLastRun = null;

      inputForm = new InputForm();
      additionalInputForm = new AdditionalInputForm();

      // this panel
      BoxLayout boxLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
      setLayout(boxLayout);
      setBackground(CustomizationMgr.SIM_HEADER_COLOR);
      setOpaque(true);
      setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

      // tabbed pane
      tabbedPane = new JTabbedPane();
      tabbedPane.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      tabbedPane.setOpaque(true);
      tabbedPane.setFont(ScaleDPI.font(tabbedPane.getFont(),12f,Font.PLAIN));
      tabbedPane.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(3),
                     ScaleDPI.coord(3),ScaleDPI.coord(1),ScaleDPI.coord(3)));
      tabbedPane.setPreferredSize(ScaleDPI.dimension(880,610));
      // createSummaryTab also assigns summaryTabGraphPanel, which setSim, setSimRunInProgress and
      // clearSimulationData use later.
      tabbedPane.addTab("Summary View", createSummaryTab());
      detailedResultsPanel = new DetailedResultsPanel();
      tabbedPane.addTab("Detailed View", detailedResultsPanel);
      add(tabbedPane);

      // history frame
      historyFrame = createHistoryFrame();
      // The frame gets this panel itself, so it is built after the history frame and the forms
      // already exist.
      sensitivityAnalysisFrame = new SensitivityAnalysisFrame(this);

      // copyright
      JPanel copyrightStatusPanel = new JPanel();
      copyrightStatusPanel.setLayout(new BoxLayout(copyrightStatusPanel,BoxLayout.X_AXIS));
      // A scaled 15-pixel maximum height keeps the vertical BoxLayout from giving spare height to
      // the status row; the width can grow freely.
      copyrightStatusPanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 15));

      JPanel copyrightPanel = new JPanel();
      copyrightPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

      copyrightTxt = new JLabel(CustomizationMgr.getCopyrightTxt(),JLabel.CENTER);
      copyrightTxt.setFont(ScaleDPI.font(copyrightTxt.getFont(), 10f, Font.PLAIN));
      copyrightPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      copyrightPanel.add(copyrightTxt);
      copyrightStatusPanel.add(copyrightPanel);

      // progress bar panel (hidden)
      JPanel progressBarPanel = new JPanel();
      progressBarPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      progressBarPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      progressBarPanel.setPreferredSize(ScaleDPI.dimension(100,26));
      // Starts with range 0 to 0 and stays hidden; callers reach it through getProgressBar to set
      // its range and show it during a run.
      progressBar = new JProgressBar(0,0);
      progressBar.setValue(0);
      progressBar.setStringPainted(true);
      progressBar.setVisible(false);
      progressBarPanel.add(progressBar);
      copyrightStatusPanel.add(progressBarPanel);

      this.add(copyrightStatusPanel);
      // Only from here on does actionPerformed respond to buttons.
      initComplete = true;
   }

   /**
    * Stacks three pieces vertically: the header with the Additional Inputs and Settings buttons,
    * the input form, and an etched results panel holding the results header, the graph and its
    * checkbox controls.
    */
   private JPanel createSummaryTab() {
      JPanel summaryPanel = new JPanel();
      BoxLayout summaryBoxLayout = new BoxLayout(summaryPanel, BoxLayout.Y_AXIS);
      summaryPanel.setLayout(summaryBoxLayout);
      summaryPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
      summaryPanel.setOpaque(true);
      summaryPanel.setName("Summary Panel");

      // add panel with Input Form title and Additional Inputs/Settings buttons
      summaryPanel.add(createInputFormHdrAndButtonPanel());

      // customize and add InputForm
      inputForm.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      inputForm.setPreferredSize(ScaleDPI.dimension(880,200));
      // The height is capped at 300 scaled pixels so that spare vertical space in the tab goes to
      // the results panel below rather than to the form.
      inputForm.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE,300));
      summaryPanel.add(inputForm);

      // create nested Results panel
      JPanel resultsPanel = new JPanel();
      resultsPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
      BoxLayout resultsBoxLayout = new BoxLayout(resultsPanel, BoxLayout.Y_AXIS);
      resultsPanel.setLayout(resultsBoxLayout);
      resultsPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
      resultsPanel.setOpaque(true);

      // add panel with Results title and Sensitivity Analysis/Show All Runs buttons
      resultsPanel.add(createResultsGraphHdrAndButtonPanel());

      // customize as desired, then add summaryTabGraphPanel nested in resultsPanel
      summaryTabGraphPanel = new ResultsGraph(ResultsGraph.GRAPH_HEIGHT_NORMAL);
      summaryTabGraphPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      summaryTabGraphPanel.setOpaque(true);
      summaryTabGraphPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
      summaryTabGraphPanel.setPreferredSize(ScaleDPI.dimension(880,600));
      resultsPanel.add(summaryTabGraphPanel);
      // The control panel keeps a reference to this same graph and flips its display flags
      // directly.
      resultsPanel.add(new ResultsGraphControlPanel(summaryTabGraphPanel));

      // add fully-populated resultsPanel to summaryPanel
      summaryPanel.add(resultsPanel);

      summaryPanel.setVisible(true);
      return summaryPanel;
   }

   // panel with Input Form title and Additional Inputs/Settings buttons
   private JPanel createInputFormHdrAndButtonPanel() {
      JPanel inputHdrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      inputHdrPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      inputHdrPanel.setOpaque(true);
      // The FlowLayout given to the constructor is replaced here by a horizontal BoxLayout, so the
      // title and the button group sit side by side across the full width.
      inputHdrPanel.setLayout(new BoxLayout(inputHdrPanel, BoxLayout.X_AXIS));

      // title panel
      JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
                                                    ScaleDPI.coord(2), ScaleDPI.coord(2)));
      titlePanel.setOpaque(false);
      JLabel titleHdr = new JLabel("Enter retirement plan information below.");
      titleHdr.setFont(ScaleDPI.font(titleHdr.getFont(), 15f, Font.PLAIN));
      titlePanel.add(titleHdr);
      inputHdrPanel.add(titlePanel);

      // additional inputs/settings button panel
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,
                                                     ScaleDPI.coord(2), ScaleDPI.coord(2)));
      buttonPanel.setOpaque(false);
      JButton additionalInputsButton = new JButton(ADDITIONAL_INPUTS_TEXT);
      additionalInputsButton.setFont(ScaleDPI.font(additionalInputsButton.getFont(),12f,Font.PLAIN));
      // This panel is the listener for every header button and tells them apart only by the button
      // text.
      additionalInputsButton.addActionListener(this);
      additionalInputsButton.setFocusable(false);
      buttonPanel.add(additionalInputsButton);

      JButton settingsButton = new JButton(SIMULATION_SETTINGS_TEXT);
      settingsButton.setFont(ScaleDPI.font(settingsButton.getFont(), 12f, Font.PLAIN));
      settingsButton.addActionListener(this);
      settingsButton.setFocusable(false);
      buttonPanel.add(settingsButton);

      inputHdrPanel.add(buttonPanel);
      return inputHdrPanel;
   }

   // panel with Results title and Sensitivity Analysis/Show All Runs buttons
   private JPanel createResultsGraphHdrAndButtonPanel() {
      JPanel resultsHdrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      resultsHdrPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      resultsHdrPanel.setOpaque(true);
      resultsHdrPanel.setLayout(new BoxLayout(resultsHdrPanel, BoxLayout.X_AXIS));

      // title panel
      JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,ScaleDPI.coord(5),ScaleDPI.coord(3)));
      titlePanel.setOpaque(false);
      JLabel titleHdr = new JLabel("Summary of retirement planner simulation results:");
      titleHdr.setFont(ScaleDPI.font(titleHdr.getFont(), 15f, Font.PLAIN));
      titlePanel.add(titleHdr);
      resultsHdrPanel.add(titlePanel);

      // button panel
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,
                                                     ScaleDPI.coord(2), ScaleDPI.coord(2)));
      buttonPanel.setOpaque(false);
      // Kept in a field, unlike the other header buttons, which are referenced only through their
      // local variables.
      sensitivityButton = new JButton(SENSITIVITY_ANALYSIS_TEXT);
      sensitivityButton.setFont(ScaleDPI.font(sensitivityButton.getFont(),12f,Font.PLAIN));
      sensitivityButton.addActionListener(this);
      sensitivityButton.setFocusable(false);
      sensitivityButton.setEnabled(true);
      buttonPanel.add(sensitivityButton);

      JButton showAllRunsButton = new JButton(SHOW_HISTORY_TEXT);
      showAllRunsButton.setFont(ScaleDPI.font(showAllRunsButton.getFont(),12f,Font.PLAIN));
      showAllRunsButton.addActionListener(this);
      showAllRunsButton.setFocusable(false);
      buttonPanel.add(showAllRunsButton);

      resultsHdrPanel.add(buttonPanel);
      return resultsHdrPanel;
   }

   /**
    * The local historyFrame hides the field of the same name; the caller assigns the returned
    * frame to the field.
    */
   private JFrame createHistoryFrame() {
      JFrame historyFrame = new JFrame();     // panel created and added here

      // The icon is looked up on the classpath; when the resource is missing the frame keeps its
      // default icon.
      URL url = MainGUIPanel.class.getClassLoader().getResource("frp.png");
      if (url != null)
         historyFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
      // Closing only hides the frame, so the Show All Runs button can show it again with its table
      // and graph intact.
      historyFrame.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
      historyFrame.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      historyFrame.setTitle(CustomizationMgr.programTitle + " - Historical Results");
      historyFrame.setPreferredSize(ScaleDPI.dimension(970,700));

      historyPanel = new JPanel();
      BoxLayout historyBoxLayout = new BoxLayout(historyPanel, BoxLayout.Y_AXIS);
      historyPanel.setLayout(historyBoxLayout);
      historyPanel.setOpaque(true);
      historyPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

      // graph title
      FlowLayout tpLayout = new FlowLayout(FlowLayout.LEFT);
      tpLayout.setVgap(5);
      JPanel titlePanel = new JPanel(tpLayout);
      titlePanel.setOpaque(false);
      titlePanel.setPreferredSize(ScaleDPI.dimension(0,30));
      titlePanel.setMaximumSize(ScaleDPI.dimension(Short.MAX_VALUE,30));
      titlePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
      JLabel titleHdr = new JLabel("Historical results for run");
      titleHdr.setFont(ScaleDPI.font(titleHdr.getFont(), 16f, Font.PLAIN));
      // Starts empty; valueChanged fills it with the run number and name of the selected row.
      historyFrameTitleText = new JLabel("");
      historyFrameTitleText.setFont(ScaleDPI.font(historyFrameTitleText.getFont(), 16f, Font.PLAIN));
      titlePanel.add(titleHdr);
      titlePanel.add(historyFrameTitleText);
      historyPanel.add(titlePanel);

      // graph and controls panels
      historyGraphPanel = new ResultsGraph();
      historyGraphPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      historyGraphPanel.setOpaque(true);
      historyGraphPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
      historyGraphPanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 300));
      historyPanel.add(historyGraphPanel);
      historyPanel.add(new ResultsGraphControlPanel(historyGraphPanel));

      // history table panel
      boolean includeNameColumn = ! CustomizationMgr.isApplet;
      historyTable = new HistoryTable(includeNameColumn);
      historyTable.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
      historyTable.setPreferredSize(ScaleDPI.dimension(0,400));
      // Both the row and the column selection models report to valueChanged, but valueChanged acts
      // only on events from the row selection model.
      historyTable.getTable().getSelectionModel().addListSelectionListener(this);
      historyTable.getTable().getColumnModel().getSelectionModel().addListSelectionListener(this);
      historyPanel.add(historyTable);

      // complete history frame
      historyFrame.getContentPane().add(historyPanel);
      historyFrame.pack();
      // Passing null centres the frame on the screen.
      historyFrame.setLocationRelativeTo(null);
      historyFrame.setVisible(false);
      return historyFrame;
   }

   /**
    * Stores the sim together with the input form snapshots taken for that run; the two panels are
    * null-checked before the sim is handed on, and the detailed panel is given false as its title
    * flag.
    */
   public void setSim(RetirementSim _sim, XMLTag[] iform, XMLTag[] aform) {
      sim = _sim;
      iformFromLastRun = iform;
      aformFromLastRun = aform;
      if (detailedResultsPanel != null)
         detailedResultsPanel.setTitleAndSim(false,sim);
      if (summaryTabGraphPanel != null)
         summaryTabGraphPanel.setSim(sim);
      repaint();
   }

   public JTabbedPane getTabbedPane() {
      return tabbedPane;
   }

   public InputForm getInputForm() {
      return inputForm;
   }

   public JProgressBar getProgressBar() {
      return progressBar;
   }

   public AdditionalInputForm getAdditionalInputForm() {
      return additionalInputForm;
   }

   public RetirementSim getSim() {
      return sim;
   }

   public boolean getSimRunInProgress() {
      return simRunInProgress;
   }

   /**
    * When a run starts, painting is switched off on both result views and the additional inputs
    * and simulation settings windows are hidden. When it ends, painting is switched back on, but
    * those windows are not reopened.
    */
   public void setSimRunInProgress(boolean state) {
      simRunInProgress = state;
      if (simRunInProgress) {
         summaryTabGraphPanel.setPaintEnabled(false);
         detailedResultsPanel.setPaintEnabled(false);
         additionalInputForm.setVisible(false);   // make sure an open dlg is closed
         inputForm.simulationSettingsFrame.setVisible(false);
      } else {
         summaryTabGraphPanel.setPaintEnabled(true);
         detailedResultsPanel.setPaintEnabled(true);
      }
   }

   /**
    * Undoes what setSim stored and clears both result views; the history table is left unchanged.
    */
   public void clearSimulationData() {
      sim = null;
      iformFromLastRun = null;
      aformFromLastRun = null;
      summaryTabGraphPanel.clear();
      detailedResultsPanel.clear();
   }

   // saves sim to history
   public void saveHistoricalResults(RetirementSim sim) {
      // The row is built from the forms' current contents, not from the iformFromLastRun and
      // aformFromLastRun snapshots.
      historyTable.addRow(sim,inputForm,additionalInputForm);
   }

   public void clearHistoricalResults() {
      historyTable.clear();
   }

   public void updateCopyrightText() {
      copyrightTxt.setText(CustomizationMgr.getCopyrightTxt());
   }

   /**
    * Shows the selected row's sim in the history graph and titles it by run counter and name. For
    * example, run 3 with an empty name gives "3", run 3 named Base gives "3: Base", and no
    * selected sim gives an empty title.
    */
   public void valueChanged(ListSelectionEvent e) {
      if (e.getSource() == historyTable.getTable().getSelectionModel()) {
         RetirementSim sim = historyTable.getSim();
         historyGraphPanel.setSim(sim);
         historyGraphPanel.repaint();
         String txt = "";
         if (sim != null) {
            if (sim.name.equals(""))
               txt = ""+sim.runCounter;
            else
               txt = sim.runCounter + ": " + sim.name;
         }
         historyFrameTitleText.setText(txt);
      }
   }

   /**
    * The command checks are independent ifs, but the four labels differ, so at most one window
    * opens per press.
    */
   public void actionPerformed(ActionEvent evt) {
      String op = evt.getActionCommand();
      Object source = evt.getSource();
      // button presses are ignored until init is done and while a sim is running
      if (! initComplete || simRunInProgress) {
         return;
      }
      if (op.equals(ADDITIONAL_INPUTS_TEXT))
         additionalInputForm.setVisible(true);
      if (op.equals(SIMULATION_SETTINGS_TEXT))
         inputForm.simulationSettingsFrame.setVisible(true);
      if (op.equals(SENSITIVITY_ANALYSIS_TEXT))
         sensitivityAnalysisFrame.setVisible(true);
      if (op.equals(SHOW_HISTORY_TEXT))
         historyFrame.setVisible(true);
   }
}

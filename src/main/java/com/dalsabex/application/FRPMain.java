/*
 * Builds and runs the main window of a desktop simulation program and routes every menu and
 * toolbar command. The constructor wires a shared ScenarioMgr to MainGUIPanel, PrintHandler and
 * FrpFileHandler, then lays out a toolbar, a scenario selector and the GUI panel. actionPerformed
 * dispatches on the command text, which for these buttons and items is their label. Runs fill a
 * scenario's simulation from the two input forms, either one scenario on the event thread or all
 * scenarios on a worker thread that blocks other commands meanwhile. Three dataChangedSinceSave
 * flags, on the two forms and on ScenarioMgr, decide whether New, Open and shutdown first offer to
 * save.
 */
package com.dalsabex.application;

import com.dalsabex.common.AboutFrame;
import com.dalsabex.common.AdditionalInputForm;
import com.dalsabex.common.CustomizationMgr;
import com.dalsabex.common.InputForm;
import com.dalsabex.common.LicenseMgr;
import com.dalsabex.common.MainGUIPanel;
import com.dalsabex.common.PrintHandler;
import com.dalsabex.common.ScaleDPI;
import com.dalsabex.common.VersionHistory;
import com.dalsabex.utilities.LaunchWebBrowser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * <p>This is where everything starts.  FRPMain is responsible for
 * constructing all of the GUI elements of the FRP application that are not
 * contained within MainGUIPanel.  MainGUIPanel takes care of the tabbed panes
 * and graph panels.  However, FRPMain is responsible for creating and handling
 * the menu bars, dialog boxes (form windows), Scenario Manager, and so forth.
 * In short, FRPMain constructs all of the custom GUI elements of FRP and
 * handles all of the actions taken by Swing by the user (e.g., button presses,
 * drop-down menu options, etc.).
 * </p>
 *
 */
public class FRPMain extends JFrame implements ActionListener, ChangeListener
{
    /**
     * Shared hub for scenarios and their simulations; the constructor hands it the GUI panel,
     * print handler and file handler, and most commands below act through it.
     */
    private ScenarioMgr scenarioMgr;
    private FrpFileHandler frpFileHandler;
    private JPanel topPanel;
    /**
     * Both bars are created by addFrpMenuBar and addFrpToolBar; jtb is null until addFrpToolBar
     * runs, so that call must precede adding jtb to a panel.
     */
    private JMenuBar jmb;
    private JToolBar jtb;
    
	public static void main( String args[] ) 
	{
	    //If the user specified a datafile on the command-line when running
		//FRP, then get the filename and pass it to the FRPMain constructor.
		
	    String filename = null;
	    // Only exactly one argument is taken as a filename; with none or several, null is passed
	    // on to the constructor.
	    if (1 == args.length) filename = args[0];
	    // filename is assigned twice, so a separate final copy is needed for the anonymous
	    // Runnable to capture it.
	    final String fname = filename;
		//Schedule a job for the event-dispatching thread to create and show
		// this frame.
		
		SwingUtilities.invokeLater(new Runnable() 
	    {
			public void run() 
	        {
				// The instance is not stored; once built, the frame is reached through Swing and
				// its own listeners.
				new FRPMain(fname);
			}
		});
	}
		    
	
	/**
	 * actionPerformed compares command strings against these constants, so renaming a label means
	 * changing the matching test as well.
	 */
	final String RUN_TEXT = new String("Run Simulation");
	final String RUN_ALL_TEXT = new String("Run All");
	final String CLEAR_TEXT = new String("Clear Results");
	/**
	 * The padding spaces are part of the value, so a matching command must carry them exactly.
	 */
	final String HELP_TEXT = new String("     Help    ");
	
	private MainGUIPanel guiPanel;
	private LicenseMgr licenseFrame;
	private PrintHandler printHandler;
	private JButton clearButton;
	private JButton scenarioButton;
	/**
	 * Until the constructor sets this, actionPerformed ignores every command.
	 */
	private boolean initComplete = false;
    /**
     * While true, actionPerformed returns at once for every command, so nothing can start during a
     * Run All.
     */
    private boolean simRunInProgress = false;
	/**
	 * Raised once per successful run and stamped onto that run's simulation; Clear resets it to
	 * zero.
	 */
	private int simRunCounter;
	private AboutFrame aboutFrame;
	private ScaleDPI scaleDPIFrame;
	private VersionHistory versionHistoryFrame;
	
    //==========================================================
    //Main FRPMain constructor
    //==========================================================
	
	public FRPMain(String filename)
	{
		//Set FRP to desktop app mode
		
		CustomizationMgr.isApplet = false;
		
		//Read FRP application customization data from the ini file.
		
	    CustomizationMgr.processIniFile(this.getClass().getClassLoader());
	    
		//Read and apply saved displayScaling factor value.
	    
	    Preferences prefs = Preferences.userNodeForPackage(this.getClass());
	    // The saved scaling setting is read and applied before any widget is sized, because every
	    // ScaleDPI.dimension, coord and font call below depends on it.
	    String displayScaleStr = prefs.get(CustomizationMgr.preferencesKeyPrefix + ScaleDPI.PREFS_DISPLAY_SCALE, "");
	    ScaleDPI.setupDisplayScaling(getSize(), displayScaleStr);
	    
	    //Set the FRP application icon
	    
        java.net.URL url = this.getClass().getClassLoader().getResource("frp.png");
        // The custom icon is set only when the resource exists and the jar check reports no error;
        // otherwise the frame keeps its default icon.
        if (!CustomizationMgr.getJarIntegrityCheckError() && url != null) 
        {
            Toolkit kit = Toolkit.getDefaultToolkit();
            Image img = kit.getImage(url);
            this.setIconImage(img);
        }

        //Explicitly set the system Look-and-Feel on the main frame 
        
	    String className = UIManager.getSystemLookAndFeelClassName();
	    // A failure to set the system look-and-feel is swallowed and the frame keeps the current
	    // one.
	    try 
	    {
	        UIManager.setLookAndFeel(className);
	        SwingUtilities.updateComponentTreeUI(this);
	    } 
	    catch(Exception e) {}
	    
	    this.setVisible(false);
	    // pack below uses this preferred size, which is given in scaled units.
	    this.setPreferredSize(ScaleDPI.dimension(ScaleDPI.applicationWindowWidth, ScaleDPI.applicationWindowHeight));
	    
		// ScenarioMgr must exist first because MainGUIPanel takes it; the back references are set
		// once the panel and print handler exist.
		scenarioMgr = new ScenarioMgr();
        guiPanel = new MainGUIPanel(scenarioMgr);
	    printHandler = new PrintHandler(guiPanel);
	    
	    scenarioMgr.setGuiPanel(guiPanel);
	    scenarioMgr.setPrintHandler(printHandler);
		
		//---------------
	    //Create other GUI elements
	    //---------------
	    
	    versionHistoryFrame = new VersionHistory();
	    aboutFrame = new AboutFrame(null);
	    scaleDPIFrame = new ScaleDPI(this);

        // The forms' starting values go into the default scenario before the initial scenarios are
        // created.
        scenarioMgr.copyFormDataToDefaultScenario(guiPanel.getInputForm(),
                                                  guiPanel.getAdditionalInputForm());
        scenarioMgr.createInitialScenarios();
    	    
	    //---------------
	    //Load file passed in via command-line arguments
	    //---------------	       
	    
		frpFileHandler = new FrpFileHandler(this,scenarioMgr,
		                                    guiPanel.sensitivityAnalysisFrame,
		                                    filename);
		// This sets the full current name; setFrpWindowTitle later replaces it with the stripped
		// name.
		printHandler.setFilename(frpFileHandler.getCurrentFilename());
		
		scenarioMgr.setFileHandler(frpFileHandler);
		
		//Setup the frame's menu and tool bars
		
		this.addFrpMenuBar();
		
		// Stacks vertically the toolbar and scenario row above the main GUI panel.
		topPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(topPanel, BoxLayout.Y_AXIS);
		topPanel.setLayout(boxLayout);
		topPanel.setOpaque(false);
		
		this.getContentPane().add(topPanel);
		topPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
				
		JPanel toolbarAndScenarioPanel = new JPanel();
		BoxLayout tbsBoxLayout = new BoxLayout(toolbarAndScenarioPanel, BoxLayout.X_AXIS);
	    toolbarAndScenarioPanel.setLayout(tbsBoxLayout);
	    // The row's height is capped at a scaled 100 so the vertical BoxLayout gives the extra
	    // height to the GUI panel; the width stays unbounded.
	    toolbarAndScenarioPanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE,100));
	    toolbarAndScenarioPanel.setOpaque(false);
	    toolbarAndScenarioPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
	    JPanel toolbarPanel = new JPanel();
	    toolbarPanel.setLayout(new BorderLayout());
	    toolbarPanel.setOpaque(false);
	    
	    JPanel outerScenarioPanel = new JPanel();
	    // A top gap of 12 scaled pixels pushes the scenario controls down within the row.
	    outerScenarioPanel.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(12), 0, 0, 0));
	    outerScenarioPanel.setOpaque(false);
	    
	    JPanel scenarioPanel = new JPanel();
	    BoxLayout spBoxLayout = new BoxLayout(scenarioPanel, BoxLayout.X_AXIS);
	    scenarioPanel.setLayout(spBoxLayout);
	    scenarioPanel.setOpaque(false);
	    
	    JLabel scenarioLabel = new JLabel("Scenario: ");
	    scenarioLabel.setFont(ScaleDPI.font(scenarioLabel.getFont(), 12.0f, Font.PLAIN));
	    scenarioPanel.add(scenarioLabel);
	    scenarioPanel.add(scenarioMgr.getComboBox());
	    scenarioPanel.add(Box.createRigidArea(ScaleDPI.dimension(5, 0)));
	    
	    scenarioButton = new JButton("Manage...");
	    scenarioButton.setFocusable(false);
	    scenarioButton.setFont(ScaleDPI.font(scenarioButton.getFont(), 12.0f, Font.PLAIN));
	    // Clicks on this button go to ScenarioMgr, not to this frame's actionPerformed;
	    // setSimRunInProgress disables it during runs.
	    scenarioButton.addActionListener(scenarioMgr);
	    scenarioPanel.add(scenarioButton);
   	    scenarioPanel.add(Box.createRigidArea(ScaleDPI.dimension(5, 0)));
   	    
   	    outerScenarioPanel.add(scenarioPanel);
	    
		// addFrpToolBar creates jtb, so it has to run right before jtb is added.
		this.addFrpToolBar();
		toolbarPanel.add(jtb);
		toolbarAndScenarioPanel.add(toolbarPanel);
		toolbarAndScenarioPanel.add(outerScenarioPanel);
		topPanel.add(toolbarAndScenarioPanel);	    		
		
		// Registers stateChanged, which does nothing.
		guiPanel.getTabbedPane().addChangeListener(this);
		topPanel.add(guiPanel);
		
	    // Packing first gives the frame its size, which centring on screen with a null reference
	    // needs.
	    this.pack();
	    this.setLocationRelativeTo(null);
	    	
		this.setFrpWindowTitle();
    	// Clearing the flags here means setup work, such as copying form data and loading a
    	// command-line file, does not count as an unsaved change.
    	this.clearChangeSinceSaveFlags();
    	// With default closing disabled, the close box goes through processWindowEvent and
    	// handleFrpShutdown, which may keep the window open.
    	this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    	simRunCounter = 0;
		
		// Set before the frame can become visible, so commands work from the first click.
		initComplete = true;
		
		//Make frame visible last, unless the license dialog handles that.
		
		if (CustomizationMgr.useInteractiveLicensing()) {
			// Kept for the License... menu item, which is added only under this same condition, so
			// licenseFrame is non-null whenever that item exists.
			licenseFrame = new LicenseMgr(this);
		}
		else {
			this.setVisible(true);
		}
    }
		
	
	//==========================================================
	//Menu handling
	//==========================================================
	
	protected void addFrpMenuBar()
	{
	    jmb = new JMenuBar();
		
		JMenu fileMenu = new JMenu("File");
		fileMenu.setFont(ScaleDPI.font(fileMenu.getFont(), 14.0f, Font.PLAIN));
		fileMenu.setMargin(new Insets(ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2)));
		
		JMenu actionsMenu = new JMenu("Actions");
		// Each menu takes its base font from fileMenu, so all four menus share the same face at 14
		// points.
		actionsMenu.setFont(ScaleDPI.font(fileMenu.getFont(), 14.0f, Font.PLAIN));
		actionsMenu.setMargin(new Insets(ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2)));
		
		JMenu optionsMenu = new JMenu("Configure");
		optionsMenu.setFont(ScaleDPI.font(fileMenu.getFont(), 14.0f, Font.PLAIN));
		optionsMenu.setMargin(new Insets(ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2)));
		
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setFont(ScaleDPI.font(fileMenu.getFont(), 14.0f, Font.PLAIN));
		helpMenu.setMargin(new Insets(ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2), ScaleDPI.coord(2)));
		
		//Add the File-menu items
		
		addMenuItem(fileMenu, "New");
		addMenuItem(fileMenu, "Open...");
		addMenuItem(fileMenu, "Save");
		addMenuItem(fileMenu, "Save As...");
		addMenuItem(fileMenu, "Print...");
		
		// Exit gets its own listener rather than addMenuItem, so it calls handleFrpShutdown
		// directly, without the initComplete and simRunInProgress checks in actionPerformed.
		JMenuItem exitItem = new JMenuItem("Exit");
		exitItem.setFont(ScaleDPI.font(exitItem.getFont(), 14.0f, Font.PLAIN));
		fileMenu.add(exitItem);
		
		exitItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
                handleFrpShutdown();
            }		
        });

		jmb.add(fileMenu);
		
		//Add the Actions-menu items
		
		addMenuItem(actionsMenu, RUN_TEXT);
		addMenuItem(actionsMenu, "Run All Scenarios");
		addMenuItem(actionsMenu, "Clear Data");
		jmb.add(actionsMenu);

		//Add the Options-menu items

		addMenuItem(optionsMenu, "Configure Display Scaling...");
		addMenuItem(optionsMenu, "Manage Scenarios...");
        addMenuItem(optionsMenu, "Spending Policy Config...");
        jmb.add(optionsMenu);

        //Add the Help-menu items
		
   		for (int i=0; i<CustomizationMgr.urlItemList.size(); i++) {
			CustomizationMgr.UrlItem urlItem = CustomizationMgr.urlItemList.get(i);
			if (urlItem.menuFlag == true) {
				addMenuItem(helpMenu, urlItem.textLabel);
			}
		}
   		
		addMenuItem(helpMenu, "Release Notes...");
		
		// The License item appears only with interactive licensing, matching the construction of
		// licenseFrame.
		if (CustomizationMgr.useInteractiveLicensing()) {
		    addMenuItem(helpMenu, "License...");
		}
		
		addMenuItem(helpMenu, "About...");
		jmb.add(helpMenu);
			
		setJMenuBar(jmb);
	}
	
	/**
	 * The item's action command defaults to its text, so txt is the key actionPerformed dispatches
	 * on; all these items share this frame as listener.
	 */
	private void addMenuItem(JMenu menu, String txt)
	{
		JMenuItem newItem = new JMenuItem(txt);
		newItem.setFont(ScaleDPI.font(newItem.getFont(), 14.0f, Font.PLAIN));
		newItem.addActionListener(this);
		menu.add(newItem);
	}

	
	//==========================================================
	//JToolbar handling
	//==========================================================
	
	protected void addFrpToolBar()
	{
		// The three arrays are parallel by index and the loop runs over toolbarLabels.length, so
		// the other two must be at least as long. Each label also becomes the button's command,
		// such as "Open" or "Save As", which actionPerformed matches.
		String[] imageFiles = {"print.png","filenew.png","fileopen.png","filesave.png","filesaveas.png","run.png","run_all.png","clear.png"};
		String[] toolbarLabels = {"Print","New","Open","Save","Save As","Run","Run All","Clear"};
		String[] toolbarTips = {
			 "Print simulation results"
			,"Restore inputs to default values"
			,"Open new file"
			, "Save data to current file"
			, "Save data to new file"
			, "Simulate current scenario"
			, "Simulate all scenarios"
			,"Clear data from previous simulation runs"
		};
		
		jtb = new JToolBar();
		jtb.setFloatable(false);
		jtb.setBorder(null);
		jtb.setOpaque(false);
		
		Insets margins = new Insets(0,0,0,0);
		
		for (int i=0;i<toolbarLabels.length;i++) {
            java.net.URL url = this.getClass().getClassLoader().getResource("images/" + imageFiles[i]);
  	        ImageIcon imageIcon = new ImageIcon(url);
  	  
  		    //Scale image if manual display scaling is used.
  		    
  		    if (ScaleDPI.getDisplayScale() != 1.0f)
  		    {
               Image image=imageIcon.getImage(); // get the real image
               
               Image newimg = image.getScaledInstance(ScaleDPI.coord(32), ScaleDPI.coord(32),Image.SCALE_SMOOTH); // scale it the smooth way  
               imageIcon=new ImageIcon(newimg);  // transform it back
  		    }

  			JButton b = new JButton(imageIcon);
  			b.setVerticalTextPosition(AbstractButton.BOTTOM);
  			b.setHorizontalTextPosition(AbstractButton.CENTER);
  			// The label is also the button's action command.
  			b.setText(toolbarLabels[i]);
  			b.setFont(ScaleDPI.font(b.getFont(), 14.0f, Font.PLAIN));
  			b.setToolTipText(toolbarTips[i]);
  			b.setMargin(margins);
			b.setBorder(BorderFactory.createEmptyBorder(ScaleDPI.coord(4), ScaleDPI.coord(10), ScaleDPI.coord(4), ScaleDPI.coord(10)));
  			b.setFocusable(false);

  			b.setOpaque(false);
  			b.addActionListener(this);
  			jtb.add(b);
		}
	}
	
    //==========================================================
    //Handle the WINDOW_CLOSING event
    //==========================================================
    
    @Override
	protected void processWindowEvent(WindowEvent e) 
    {
        // Only WINDOW_CLOSING is acted on, and it routes to the save check instead of closing
        // directly.
        if (e.getID() == WindowEvent.WINDOW_CLOSING ) {
            this.handleFrpShutdown();
        }
    }

    /**
     * The program exits unless the save prompt was closed or cancelled, or the chosen save failed,
     * which checkAndHandleFileNotSaved reports as CANCEL_OPTION. With no unsaved changes the
     * response is 0 and the program exits.
     */
    private void handleFrpShutdown() 
    {
        int userResponse = this.checkAndHandleFileNotSaved();

        if (userResponse != JOptionPane.CLOSED_OPTION && userResponse != JOptionPane.CANCEL_OPTION) {
            System.exit(0);
        }
    }
	
	
	//==========================================================
	//Handle file not saved in this function
	//==========================================================

	private void clearSimulationData()
	{
		// Each scenario's simulation and its stored run-form snapshots are cleared before the
		// panel's displayed results.
		for (int i = 0; i < scenarioMgr.getScenarioCount(); i++)
		{
			scenarioMgr.getSim(i).clear();
			scenarioMgr.clearIformForRun(i);
			scenarioMgr.clearAformForRun(i);
		}
		
		guiPanel.clearSimulationData();
	}
	
	
	/**
	 * Returns 0, which equals JOptionPane.YES_OPTION, when nothing has changed, so callers
	 * proceed. NO proceeds without saving. YES saves, and a nonzero save result becomes
	 * CANCEL_OPTION so the caller aborts.
	 */
	private int checkAndHandleFileNotSaved()
	{
		int userResponse = 0;
		
		if (checkChangeSinceSaveFlags())
		{
			String fname = frpFileHandler.getCurrentFilename();
			// Keeps the text between the last backslash and the last dot; for example
			// "C:\\data\\plan.frp" gives "plan".
			fname = fname.substring(fname.lastIndexOf("\\") + 1, fname.lastIndexOf("."));
			userResponse = JOptionPane.showConfirmDialog(null
					, "\nDo you want to save the changes to " + fname + "?\n\n"
					, CustomizationMgr.programTitle
					, JOptionPane.YES_NO_CANCEL_OPTION);
			if (userResponse == JOptionPane.YES_OPTION)
			{
				// The live form values are copied into the current scenario first, so the saved
				// file includes edits not yet stored there.
				scenarioMgr.copyFormDataToCurrentScenario(guiPanel.getInputForm(), guiPanel.getAdditionalInputForm());
				if (0 != frpFileHandler.chooseAndSaveDatafile()) {
					userResponse = JOptionPane.CANCEL_OPTION;
				}
			}
		}
		return userResponse;
	}	
	
	private boolean checkChangeSinceSaveFlags()
	{
	    // Any one of the three flags marks the document as unsaved.
	    if (guiPanel.getInputForm().dataChangedSinceSave
	        || guiPanel.getAdditionalInputForm().dataChangedSinceSave
	        || scenarioMgr.dataChangedSinceSave)
	    {
	    	return true;
	    }
	    else {
	    	return false;
	    }
	}
	
	private void clearChangeSinceSaveFlags()
	{
		// Called after a successful New, Open or Save As, after Save and at startup, so the next
		// check starts from unchanged.
		guiPanel.getInputForm().dataChangedSinceSave = false;
		guiPanel.getAdditionalInputForm().dataChangedSinceSave = false;
		scenarioMgr.dataChangedSinceSave = false;
	}
	
	
	//==========================================================
	//Window title function
	//==========================================================

	public void setFrpWindowTitle()
	{
    	// Uses the same stripping as the save prompt, and the print handler receives the stripped
    	// name.
    	String fname = frpFileHandler.getCurrentFilename();
    	fname = fname.substring(fname.lastIndexOf("\\") + 1, fname.lastIndexOf("."));
    	setTitle(CustomizationMgr.getProgramTitleWithLicenseType() + " - " + fname);
    	printHandler.setFilename(fname);
		
	}
	
	public void handleLicenseTypeUpdate()
	{
	    //Update program title

		guiPanel.updateCopyrightText();
        aboutFrame.handleLicenseTypeUpdate();
    	printHandler.updateDisclaimerText();
	    this.setFrpWindowTitle();
	}
	
	//==========================================================
	//Simulation run control function
	//==========================================================

	private void runSim(int scenarioIdx)
	{
		InputForm inputForm = guiPanel.getInputForm();
		AdditionalInputForm additionalInputForm = guiPanel.getAdditionalInputForm();

		// The old results are cleared up front, so a run that fails validation leaves this
		// scenario empty rather than stale.
		scenarioMgr.getSim(scenarioIdx).clear();
		
		// The target scenario is made active before the forms are read, because the simulation is
		// filled from the forms.
		if (scenarioMgr.getCurrentScenarioIndex() != scenarioIdx) {
			scenarioMgr.changeActiveScenario(scenarioIdx);
		}
		
		// The simulation runs only when both form checks pass; when SetupSimulationInputs does not
		// return SUCCESS, nothing more happens here.
		if ( InputForm.SUCCESS == inputForm.SetupSimulationInputs(scenarioMgr.getSim(scenarioIdx)) )
		{

		    String errorMsg;
			// A null result means the additional inputs are valid; any other value is the message
			// shown to the user.
			if ((errorMsg = additionalInputForm.setupAdditionalSimInputs(scenarioMgr.getSim(scenarioIdx))) == null)
			{
				scenarioMgr.getSim(scenarioIdx).name = scenarioMgr.getScenarioName(scenarioIdx);
				scenarioMgr.getSim(scenarioIdx).run();
				// Only successful runs advance the counter, so runCounter records run order; after
				// Clear, a Run All over three valid scenarios stamps 1, 2 and 3.
				simRunCounter++;
				scenarioMgr.getSim(scenarioIdx).runCounter = simRunCounter;
				// XML snapshots of the forms used for this run are stored with the now-active
				// scenario, for later display and printing.
				scenarioMgr.setIformForRun(inputForm.convertFormDataToXML());
				scenarioMgr.setAformForRun(additionalInputForm.convertFormDataToXML());
				guiPanel.saveHistoricalResults(scenarioMgr.getSim(scenarioIdx));
			}
			else 
			{

				JOptionPane.showMessageDialog(null,
						"Unable to run simulation because of invalid data in additional inputs."
						+"\n" + errorMsg, "Invalid Additional Inputs", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

    /**
     * Runs every scenario in index order off the event thread, then restores the previously
     * selected scenario, leaves run mode and shows the current simulation.
     */
    class RunAllScenariosThread extends Thread
    {
        public void run() 
        {
			setSimRunInProgress(true);
            // Saved because runSim switches the active scenario to each one in turn.
            int savedIdx = scenarioMgr.getComboBox().getSelectedIndex();
            
			for (int i = 0; i < scenarioMgr.getScenarioCount(); i++)
			{
                try {
                    // Pauses 50 ms before each scenario; an interruption is ignored and the loop
                    // continues.
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {}
 
                // Steps from 1 to the scenario count, the maximum set by setSimRunInProgress.
                guiPanel.getProgressBar().setValue(i+1);
                runSim(i);
                
			}
			
			scenarioMgr.changeActiveScenario(savedIdx);
			
			// Ending run mode here resets the progress bar and re-enables the selector, the Manage
			// button and input focus.
			setSimRunInProgress(false);
			
			guiPanel.setSim(scenarioMgr.getCurrentSim(), scenarioMgr.getIformFromLastRun(), scenarioMgr.getAformFromLastRun());
			
			// Suggests a garbage collection after the batch; the JVM may ignore it.
			Runtime r = Runtime.getRuntime();
			r.gc();
            
			topPanel.repaint();
        }
    }
		
	
    /**
     * Recursively sets the given component and all of its child
     * components as focusable or not focusable depending on the boolean.
     */
    private void setFocusableOnAllComponents(Component comp, boolean state) 
    {
        // The component itself is updated first, then every descendant through recursion.
        comp.setFocusable(state);

        if (comp instanceof Container) 
        {
            Component[] children = ((Container)comp).getComponents();
            for (int i = 0; i < children.length; i++) {
                setFocusableOnAllComponents(children[i], state);
            }
            return;
        }
    }

    
	//==========================================================
	//Run/Run All/Tab/Menu/Help functions
	//==========================================================
		
	private void setSimRunInProgress(boolean state)
	{
	    // Updates the flag and the panel, then the progress bar, the selector, the Manage button
	    // and the input form's focusability to match.
	    simRunInProgress = state;
	    
	    guiPanel.setSimRunInProgress(state);
	    
        guiPanel.getProgressBar().setValue(0);
        // On entry and on exit the bar restarts at 0 with its maximum equal to the scenario count.
        guiPanel.getProgressBar().setMaximum(scenarioMgr.getScenarioCount());
        guiPanel.getProgressBar().setVisible(state);
        
        if (state) {
        	scenarioMgr.getComboBox().setEnabled(false);
        }
        else {
        	scenarioMgr.getComboBox().setEnabled(true);
        }
        
	    scenarioButton.setEnabled(!state);
	    
	    // The whole input form tree becomes unfocusable during a run and focusable again after it.
	    setFocusableOnAllComponents(guiPanel.getInputForm(), !state);
	    
	    if (state) {
	    	scenarioMgr.hideScenarioConfigWindow();
	    }
	    else {
	    	scenarioMgr.hideScenarioConfigWindow();
	    }
	}
	
	public void stateChanged(ChangeEvent evt)
	{
		//Method not currently used; present only so that FRP implements this interface.
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		String op = evt.getActionCommand();
		Object obj = evt.getSource();
		
		// No command is handled before construction finishes or while a run is in progress.
		if (!initComplete || simRunInProgress) {
			return;
		}
		else if (op.equals(RUN_ALL_TEXT) || op.equals("Run All Scenarios"))
		{
    		// Earlier results are cleared so the display afterwards holds only this batch.
    		this.clearSimulationData();
    		this.topPanel.repaint();
			
			Thread t = new RunAllScenariosThread();
			// The flag is set here on the event thread before the worker starts, so a second click
			// arriving before the worker's own setSimRunInProgress(true) is already ignored.
			simRunInProgress = true;
            t.start();
            
		}
		else if (op.equals(RUN_TEXT) || op.equals("Run"))
		{
            // A single run happens synchronously on the event thread, and its result is displayed
            // right after.
            runSim(scenarioMgr.getCurrentScenarioIndex());
            this.topPanel.repaint();
            guiPanel.setSim(scenarioMgr.getCurrentSim(), scenarioMgr.getIformFromLastRun(), scenarioMgr.getAformFromLastRun());
			Runtime r = Runtime.getRuntime();
			r.gc();
		}
		else if (op.equals(CLEAR_TEXT) || op.equals("Clear") || op.equals("Clear Data"))
		{
			// Clear also drops the historical results, hides the print window and restarts run
			// numbering at zero.
			clearSimulationData();
			guiPanel.clearHistoricalResults();
			printHandler.setVisible(false);
			simRunCounter = 0;
		}
		else if (op.equals(HELP_TEXT) || op.equals("Help") || op.equals("Release Notes..."))
		{
		    versionHistoryFrame.setVisible(true);
		}
		else if (op.equals("Configure Display Scaling..."))
		{
		    scaleDPIFrame.setVisible(true);
		}
		else if (op.equals("Spending Policy Config...") || op.equals("Configure"))
		{
		    guiPanel.getInputForm().simulationSettingsFrame.setVisible(true);
		}
		else if (op.equals("Manage Scenarios..."))
		{
		    scenarioMgr.showScenarioConfigWindow();
		}
		else if (op.equals("License..."))
		{
			licenseFrame.setVisible(true);
		}
		else if (op.equals("About..."))
		{
			aboutFrame.setVisible(true);					
		}
		else if (op.equals("Print...") || op.equals("Print"))
		{
    		// Printing is offered only once a run has stored its input-form snapshot.
    		if (guiPanel.iformFromLastRun != null) {
    			printHandler.setVisible(true);
    		}
    		else {
    			JOptionPane.showMessageDialog(null, "Click 'Run' to run the simulation and generate results to print.", "Nothing to print", JOptionPane.ERROR_MESSAGE);
    		}
		}
		else if (op.equals("New"))
		{
		  // After the save check, New resets the filename, rebuilds the initial scenarios and
		  // marks everything unchanged.
		  int response = this.checkAndHandleFileNotSaved();
		  if ((response != JOptionPane.CLOSED_OPTION) && (response != JOptionPane.CANCEL_OPTION)) {
			  frpFileHandler.setFilenameToDefault();
			  scenarioMgr.deleteAll();
			  scenarioMgr.createInitialScenarios();
              setFrpWindowTitle();
              clearChangeSinceSaveFlags();
			  this.topPanel.validate();
		  }
		}
		else if (op.equals("Save"))
		{
		    // The live form values go into the current scenario before the file is written.
		    scenarioMgr.copyFormDataToCurrentScenario(guiPanel.getInputForm(), guiPanel.getAdditionalInputForm());
			frpFileHandler.saveDatafile();
			clearChangeSinceSaveFlags();
		}
		else if (op.equals("Save As...") || op.equals("Save As"))
    	{
		    scenarioMgr.copyFormDataToCurrentScenario(guiPanel.getInputForm(), guiPanel.getAdditionalInputForm());
		    // The title and flags change only when the save reports 0.
		    if (frpFileHandler.chooseAndSaveDatafile() == 0)
    		{
    		    setFrpWindowTitle();
    			clearChangeSinceSaveFlags();
    		}
    	}
		else if (op.equals("Open") || op.equals("Open..."))
		{
        	// The && chain short-circuits: the open dialog appears only when the save prompt was
        	// not closed or cancelled. A successful open updates the title, marks the data
        	// unchanged and drops results from the previous file.
        	int response = this.checkAndHandleFileNotSaved();
        	if ((response != JOptionPane.CLOSED_OPTION) 
   			    && (response != JOptionPane.CANCEL_OPTION)
   			    && (0 == frpFileHandler.ChooseAndOpenDatafile()))
        	{
        	    setFrpWindowTitle();
				clearChangeSinceSaveFlags();
        	    clearSimulationData();
			}
		}
		else if (CustomizationMgr.getUrlValueFromLabel(op) != "")
		{
	        LaunchWebBrowser.go(CustomizationMgr.getUrlValueFromLabel(op));
		}
		
	}

	
	private String wordWrapString(String s, int wrapSize)
	{
		StringBuilder sb = new StringBuilder(s);
		int i = 0;
		
		while (i + wrapSize < sb.length() && (i = sb.lastIndexOf(" ", i + wrapSize)) != -1)
		{
		  sb.replace(i, i + 1, "\n");
		}
		return sb.toString();
	}	
}

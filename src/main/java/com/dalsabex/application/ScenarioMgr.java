/*
 * Keeps up to twenty named scenarios and swaps them in and out of the panel's two input forms.
 * Each scenario stores its form contents as XMLTag arrays, its own RetirementSim and copies of the
 * form data used for its last run. The active scenario's live data sits in the forms: before a
 * switch, the forms are written back into the current slot, and then the new slot's tags are
 * loaded into them. Two combo boxes and the config window's table mirror the scenario list by
 * index, so every add, rename and delete changes all three at the same position. setGuiPanel and
 * setPrintHandler must be called before scenarios are created or switched, because those paths use
 * both handlers.
 */
package com.dalsabex.application;

import com.dalsabex.common.AdditionalInputForm;
import com.dalsabex.common.InputForm;
import com.dalsabex.common.MainGUIPanel;
import com.dalsabex.common.PrintHandler;
import com.dalsabex.common.RetirementSim;
import com.dalsabex.common.ScaleDPI;
import com.dalsabex.common.XMLTag;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Listens to its own combo box so that picking an entry makes that scenario active, and also
 * handles the menu commands that open the manager window.
 */
public class ScenarioMgr implements ActionListener 
{	public static final int MAX_NUMBER_OF_SCENARIOS = 20;
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;

	private MainGUIPanel  frpGuiPanel = null;
	private FrpFileHandler fileHandler;
	private PrintHandler printHandler;

	/**
	 * Is -1 while no scenario is active; otherwise it is the slot whose data is currently in the
	 * forms.
	 */
	private int currentIdx;
	/**
	 * Slots 0 to scenarioCount-1 are filled and packed with no gaps, in the same order as the
	 * combo entries and table rows.
	 */
	private int scenarioCount;
	private Scenario[] scenarioArray = new Scenario[MAX_NUMBER_OF_SCENARIOS];
	/**
	 * Template for new scenarios, set only by copyFormDataToDefaultScenario;
	 * createInitialScenarios does nothing while it is null.
	 */
	private Scenario defaultScenario;

	private JComboBox scenarioCombo;
	public JComboBox scenarioConfigFrameCombo;

	private ScenarioMgrConfigFrame sMgrConfig;
	public String  errorMsg;

	/**
	 * After the constructor, this class only ever sets it to true: on create, rename and delete,
	 * or when edited forms are copied back into a scenario.
	 */
	public boolean dataChangedSinceSave;

	public ScenarioMgr()
	{	currentIdx = -1;
		scenarioCount = 0;
		scenarioCombo = new JComboBox();
		scenarioCombo.setName("Scenario ComboBox");
		scenarioCombo.setFocusable(false);
		scenarioCombo.addActionListener(this);

		scenarioCombo.setFont(ScaleDPI.font(scenarioCombo.getFont(), 12f, Font.PLAIN));
		scenarioCombo.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");		// Keeps drop-down the same size, regardless of system font

		scenarioConfigFrameCombo = new JComboBox();
		scenarioConfigFrameCombo.setName("Scenario Add ComboBox");
		scenarioConfigFrameCombo.setFocusable(false);
		scenarioConfigFrameCombo.setFont(ScaleDPI.font(scenarioConfigFrameCombo.getFont(), 12f, Font.PLAIN));

		errorMsg = "";
		dataChangedSinceSave = false;
		defaultScenario = null;
		sMgrConfig = new ScenarioMgrConfigFrame(this);
	}

	public void createInitialScenarios()
	{	if (defaultScenario == null)
			return;
		// The first call finds currentIdx at -1 and already activates slot 0; the later call to
		// changeActiveScenario(0) writes the forms back into slot 0 and reloads them.
		createScenario("Scenario 1", defaultScenario.iformData, defaultScenario.aformData);
		createScenario("Scenario 2", defaultScenario.iformData, defaultScenario.aformData);
		createScenario("Scenario 3", defaultScenario.iformData, defaultScenario.aformData);
		changeActiveScenario(0);
	}
	
	public void renameScenario(int scenarioIdx, String newName)
	{	dataChangedSinceSave = true;
	 	// insertItemAt, removeItemAt and setSelectedIndex fire comboBoxChanged events, so the
	 	// listener is detached to keep them from switching scenarios partway through a rename.
	 	scenarioCombo.removeActionListener(this);
		int selectedIdx = scenarioCombo.getSelectedIndex();
		// Renaming index 1 of [A,B,C]: the insert gives [A,new,B,C], and removing index 2 leaves
		// [A,new,C]; the saved selection is then put back.
		scenarioCombo.insertItemAt(newName, scenarioIdx);
		scenarioCombo.removeItemAt(scenarioIdx+1);
		scenarioCombo.setSelectedIndex(selectedIdx);

		// This combo has no listener from this class, so it is updated without being detached.
		selectedIdx = scenarioConfigFrameCombo.getSelectedIndex();
		scenarioConfigFrameCombo.insertItemAt(newName, scenarioIdx);
		scenarioConfigFrameCombo.removeItemAt(scenarioIdx+1);
		scenarioConfigFrameCombo.setSelectedIndex(selectedIdx);

		// Change the scenario name
		scenarioArray[scenarioIdx].name = newName;
		
		scenarioCombo.addActionListener(this);
	}
	
	 public void deleteAll()
	 {	dataChangedSinceSave = true;
	 	while (scenarioCount > 0)
		 {	scenarioArray[scenarioCount-1] = null;
			scenarioCount--;
		 }
		 
		/* Change the drop-down lists and scenario config window */
		scenarioCombo.removeAllItems();
		scenarioConfigFrameCombo.removeAllItems();
		sMgrConfig.deleteAllConfigTableRows();

		// No scenario is active after this, but the forms keep whatever they last showed.
		currentIdx = -1;
		errorMsg = "";
	 }
	
	 public void deleteScenario(int idx)
	 {	dataChangedSinceSave = true;
	 	// Saves edits to the active scenario before any switch or shift so they are not lost.
	 	if (currentIdx != -1)
		 	copyFormDataToCurrentScenario(frpGuiPanel.getInputForm(), frpGuiPanel.getAdditionalInputForm());

		 /* If the last scenario is active, switch to the first one */	
		if ( (currentIdx == scenarioCount-1) && (scenarioCount > 1) )
		 {	changeActiveScenario(0);
			scenarioCombo.setSelectedIndex(0);
		 }
		
		// When the active scenario itself is deleted, its previous neighbour becomes active, or
		// the second one if it was first. Deleting active slot 0 of 3 activates 1; after the
		// shift, currentIdx drops back to 0, which is the same scenario.
		if (idx == currentIdx)
		{	if (idx > 0)
			{	changeActiveScenario(idx-1);
			}
			else
			if (scenarioCount > 1)
			{	changeActiveScenario(1);
			}
			// This fires comboBoxChanged, but actionPerformed ignores it because the selection
			// already equals currentIdx.
			scenarioCombo.setSelectedIndex(currentIdx);
		}
		
		if (scenarioCount < 1 || idx < 0 || idx  >= scenarioCount)
			return;
		
		 // Shift all the scenarios up one entry
		 for (int i=idx ; i < scenarioCount-1; i++)
		 {	scenarioArray[i] = scenarioArray[i+1];
		 }
		 scenarioArray[scenarioCount-1] = null;
		 scenarioCount--;
		 if (currentIdx > idx)
			 currentIdx--;

		 /* Change the drop-down lists and scenario config window */
		scenarioCombo.removeItemAt(idx);
		scenarioConfigFrameCombo.removeItemAt(idx);
		sMgrConfig.deleteScenarioConfigTableRow(idx);
	 }

	public void showScenarioConfigWindow()
	{   sMgrConfig.setVisible(true);
	}

	public void hideScenarioConfigWindow()
	{   sMgrConfig.setVisible(false);
    }

	/* Called to create a scenario from scratch - this is the one that actually does the work */
	public int createScenario(String name, XMLTag[] iformData, XMLTag[] aformData)
	{	errorMsg = "";
		dataChangedSinceSave = true;
		if (scenarioCount >= MAX_NUMBER_OF_SCENARIOS)
		{	errorMsg = "Max number of scenarios exceeded";
			return FAILED;
	 	}
		// Names must be unique; String.equals makes the test case-sensitive.
		if (getIndexFromName(name) != -1)
		 {	errorMsg = "Duplicate scenario name \"" + name + "\" encountered";
			return FAILED;
		 }

		Scenario newScenario = new Scenario(name, iformData, aformData);
		InputForm iform = frpGuiPanel.getInputForm();
		AdditionalInputForm aform = frpGuiPanel.getAdditionalInputForm();
		// The slot is filled before validation, but scenarioCount only grows once both checks
		// pass, so a rejected scenario stays outside the counted range and is overwritten next
		// time.
		scenarioArray[scenarioCount] = newScenario;

		// CHECK_ONLY validates the tags without loading them into the form; a non-null return is
		// the error text, and the message numbers scenarios from 1.
		if ( (errorMsg=iform.updateFormDataFromXML(newScenario.iformData, InputForm.CHECK_ONLY)) != null)
		{	errorMsg += ".\nError parsing input form data for scenario " + (scenarioCount+1);
			return FAILED;
		}

		if ( (errorMsg=aform.updateFormDataFromXML(newScenario.aformData, AdditionalInputForm.CHECK_ONLY)) != null)
		{	errorMsg += ".\nError parsing additional input form data for scenario " + (scenarioCount+1);
			return FAILED;
		}

		scenarioCount++;
		
		/* Add this scenario to the JComboBoxes */
		scenarioCombo.addItem(newScenario.name);
		scenarioConfigFrameCombo.addItem(newScenario.name);

		sMgrConfig.addScenarioConfigTableRow( new Object[]{newScenario.name} );

		// The first scenario added becomes active, which loads its data into the forms.
		if (currentIdx == -1)
			 changeActiveScenario(0);
		return(SUCCESS);
	}

	public XMLTag[] convertScenarioToXML(int sIdx)
	{	errorMsg = "";
		if (sIdx >= scenarioCount)
		{	errorMsg = "Bad index encountered while converting scenario to XML";
			return null;
		}

		Scenario s = scenarioArray[sIdx];
		int numFormTagsToWrite = s.iformData.length + s.aformData.length;
		// With 10 input-form tags and 5 additional tags the array holds 18 entries: start tag,
		// name tag, the 15 form tags and the end tag.
		int totalTagsToWrite = numFormTagsToWrite + 3;		// +3 = For <Scenario>, name, </Scenario>
		XMLTag[] tagArray = new XMLTag[totalTagsToWrite];
		int idx = 0;
		tagArray[idx++] = new XMLTag(XMLTag.TAG_TYPE_START, "Scenario");
		// The name is always at position 1, where createScenarioFromXML reads it back.
		tagArray[idx++] = new XMLTag("ScenarioName", s.name, "");
		for (int i=0 ; i < s.iformData.length ; i++)
		{	tagArray[idx++] = s.iformData[i];
		}
		for (int i=0 ; i < s.aformData.length ; i++)
		{	tagArray[idx++] = s.aformData[i];
		}
		tagArray[idx] = new XMLTag(XMLTag.TAG_TYPE_END, "Scenario");
		return tagArray;
	}

	public String createScenarioFromXML(XMLTag[] tagArray)
	{	int scenarioEndIdx = XMLTag.findNextInArray
			(tagArray, 0, XMLTag.TAG_TYPE_END, "Scenario");
		if (scenarioEndIdx == -1)
			return "Error extracting scenario from XML - No scenario end tag";
		if (tagArray[1].type != XMLTag.TAG_TYPE_VALUE)
			return "Error extracting scenario from XML - No scenario name";

		String sName = tagArray[1].valueName;

		// Each search is bounded by the index found in the one before it. The AdditionalInputForm
		// end is found first, then its start, then the InputForm end before that start, then the
		// InputForm start, so the InputForm section must come first.
		int aformEndIdx = XMLTag.findNextInArray
			(tagArray, 0, scenarioEndIdx, XMLTag.TAG_TYPE_END, "AdditionalInputForm");
		int aformStartIdx = XMLTag.findNextInArray
			(tagArray, 0, aformEndIdx, XMLTag.TAG_TYPE_START, "AdditionalInputForm");
		int iformEndIdx = XMLTag.findNextInArray
			(tagArray, 0, aformStartIdx, XMLTag.TAG_TYPE_END, "InputForm");
		int iformStartIdx = XMLTag.findNextInArray
			(tagArray, 0, iformEndIdx, XMLTag.TAG_TYPE_START, "InputForm");
		if (aformEndIdx == -1 || aformStartIdx == -1)
			return "Error extracting scenario from XML - Invalid AdditionalInputForm section";
		if (iformEndIdx == -1 || iformStartIdx == -1)
			return "Error extracting scenario from XML - Invalid InputForm section";
	
		// Create the XMLTag arrays containing the form data
		//w/out the enclosing scenario tags and scenario name
		XMLTag[] iformData = new XMLTag[iformEndIdx-iformStartIdx+1];
		System.arraycopy(tagArray, iformStartIdx, iformData, 0, iformEndIdx-iformStartIdx+1);

		XMLTag[] aformData = new XMLTag[aformEndIdx-aformStartIdx+1];
		System.arraycopy(tagArray, aformStartIdx, aformData, 0, aformEndIdx-aformStartIdx+1);

		// errorMsg still holds the text set by createScenario.
		if (createScenario(sName, iformData, aformData) != SUCCESS)
			return errorMsg;
		return null;
	}

	private int getIndexFromName(String tstName)
	{	for (int i=0 ; i < scenarioCount ; i++)
		{	if ( scenarioArray[i].name.equals(tstName))
				return i;
		}
		return -1;
	}

	public void createScenarioFromExistingScenario(String newName, int copyIdx)
	{	
		InputForm iform = frpGuiPanel.getInputForm();
		AdditionalInputForm aform = frpGuiPanel.getAdditionalInputForm();

		// When the source is the active scenario, its live edits are saved first so the copy
		// includes them.
		if (copyIdx == currentIdx)
			copyFormDataToCurrentScenario(iform, aform);

		createScenario(newName, scenarioArray[copyIdx].iformData, scenarioArray[copyIdx].aformData);
	}

	public void createScenarioFromDefaultScenario(String newName)
	{	createScenario(newName, defaultScenario.iformData, defaultScenario.aformData);
	}

	/**
	 * Saves the forms into the current slot, then loads the chosen slot. currentIdx is updated
	 * before loading, so a load failure leaves it pointing at the new slot, and the message
	 * numbers scenarios from 0. With no scenarios it returns SUCCESS and does nothing.
	 */
	public int changeActiveScenario(int newScenarioIdx)
	{	errorMsg = "";
		if (scenarioCount == 0)
			return SUCCESS;

		InputForm iform = frpGuiPanel.getInputForm();
		AdditionalInputForm aform = frpGuiPanel.getAdditionalInputForm();

		if (newScenarioIdx < scenarioCount)
		{	if (currentIdx != -1)
				copyFormDataToCurrentScenario(iform, aform);

			currentIdx = newScenarioIdx;
			
			if ( (errorMsg=iform.updateFormDataFromXML(scenarioArray[currentIdx].iformData, InputForm.DO_UPDATE)) != null)
			{	errorMsg += ".\nError loading input form data from scenario " + currentIdx;
				return FAILED;
			}
			
			if ( (errorMsg=aform.updateFormDataFromXML(scenarioArray[currentIdx].aformData, AdditionalInputForm.DO_UPDATE)) != null)
			{	errorMsg += ".\nError loading additional input form data from scenario " + currentIdx;
				return FAILED;
			}

			// Hands the panel the new scenario's sim and its last-run form copies.
			frpGuiPanel.setSim(scenarioArray[currentIdx].sim, getIformFromLastRun(), getAformFromLastRun());

			printHandler.setScenarioName(getCurrentScenarioName());
			// Clearing the form flags after a load means only later user edits set them;
			// copyFormDataToCurrentScenario then carries them into this manager's flag.
			iform.dataChangedSinceSave = false;
			aform.dataChangedSinceSave = false;
		}
		else
		{	errorMsg = "Can't change active scenario, bad index.";
			return FAILED;
		}

		return SUCCESS;
	}

	public void copyFormDataToCurrentScenario(InputForm iform, AdditionalInputForm aform)
	{	if (scenarioCount == 0)
			return;
		if (iform.dataChangedSinceSave || aform.dataChangedSinceSave)
			dataChangedSinceSave = true;
		scenarioArray[currentIdx].iformData = iform.convertFormDataToXML();
		scenarioArray[currentIdx].aformData = aform.convertFormDataToXML();
	}

	public void copyFormDataToDefaultScenario(InputForm iform, AdditionalInputForm aform)
	{	defaultScenario = new Scenario("Default", iform.convertFormDataToXML(), aform.convertFormDataToXML());
	}

	public JComboBox getComboBox()
	{	return scenarioCombo;
	}

	public String getCurrentScenarioName()
	{	return scenarioArray[currentIdx].name;
	}
	
	/**
	 * An out-of-range index gives an empty string instead of an exception.
	 */
	public String getScenarioName(int i)
	{	if (i>=0 && i<scenarioCount)
		{	return scenarioArray[i].name;}
		else
			return("");
	}

	public int getCurrentScenarioIndex()
	{	return currentIdx;
	}

	public int getScenarioCount()
	{	return scenarioCount;
	}

	public RetirementSim getCurrentSim()
	{	if (currentIdx >= 0)
			return scenarioArray[currentIdx].sim;
		return null;
	}

	public XMLTag[] getIformFromLastRun()
	{	if (currentIdx >= 0)
			return scenarioArray[currentIdx].iformFromLastRun;
		return null;
	}
	
	/**
	 * Keeps a new array holding the same tag objects, so the caller can reuse its own array; this
	 * does nothing while no scenario is active.
	 */
	public void setIformForRun(XMLTag[] iform)
	{	if (currentIdx >= 0)
		{	scenarioArray[currentIdx].iformFromLastRun = new XMLTag[iform.length];
			System.arraycopy(iform, 0, scenarioArray[currentIdx].iformFromLastRun, 0, iform.length);
		}
	}

	public void setAformForRun(XMLTag[] aform)
	{	if (currentIdx >= 0)
		{	scenarioArray[currentIdx].aformFromLastRun = new XMLTag[aform.length];
			System.arraycopy(aform, 0, scenarioArray[currentIdx].aformFromLastRun, 0, aform.length);
		}
	}

	public XMLTag[] getAformFromLastRun()
	{	if (currentIdx >= 0)
			return scenarioArray[currentIdx].aformFromLastRun;
		return null;
	}

		/**
		 * Unlike the setters, these clear the given index and do not depend on the active
		 * scenario.
		 */
		public void clearIformForRun(int idx)
	{	scenarioArray[idx].iformFromLastRun = null;
	}

	public void clearAformForRun(int idx)
	{	scenarioArray[idx].aformFromLastRun = null;
	}

	public RetirementSim getSim(int idx)
	{	return scenarioArray[idx].sim;
	}

	public void setGuiPanel(MainGUIPanel gui)
	{	frpGuiPanel = gui;
	}
	
	public void setFileHandler(FrpFileHandler handler)
	{	fileHandler = handler;
	}
	
	public void setPrintHandler(PrintHandler handler)
	{	printHandler = handler; 
	}
	
	public void actionPerformed(ActionEvent evt)
	{	String op = evt.getActionCommand();
		Object source = evt.getSource();

		// The comparison skips events where the selection already matches the active scenario,
		// such as those fired by deleteScenario.
		if (source.equals(scenarioCombo) && op.equals("comboBoxChanged"))
		{	if (scenarioCombo.getSelectedIndex() != getCurrentScenarioIndex() )
 				changeActiveScenario(scenarioCombo.getSelectedIndex());
		}
		else
		if (op.equals("Manage...") || op.equals("Manage Scenarios..."))
			showScenarioConfigWindow();
	}

	/**
	 * Holds one scenario's state. The constructor copies the given arrays into new ones, but the
	 * tag objects inside are shared; each scenario gets its own RetirementSim, and the last-run
	 * copies stay null until a run stores them.
	 */
	class Scenario
	{	String   name;
		XMLTag[] iformData;
		XMLTag[] aformData;
		RetirementSim sim;
		XMLTag[] iformFromLastRun;
		XMLTag[] aformFromLastRun;

		Scenario(String inName, XMLTag[] inIformData, XMLTag[] inAformData)
		{	name = inName;
			iformData = new XMLTag[inIformData.length];
			System.arraycopy(inIformData, 0, iformData, 0, inIformData.length);
			aformData = new XMLTag[inAformData.length];
			System.arraycopy(inAformData, 0, aformData, 0, inAformData.length);
			sim = new RetirementSim();
			iformFromLastRun = null;
			aformFromLastRun = null;
		}
	}
}

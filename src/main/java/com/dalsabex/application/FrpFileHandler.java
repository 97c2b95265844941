/*
 * Loads and saves a plan: every scenario of ScenarioMgr followed by the sensitivity analysis
 * inputs, written as XMLTag text and read back as a list of tags. Saving asks for a file only
 * while no file is known; afterwards the same file is rewritten. Opening first checks the file has
 * a Scenario start tag, then snapshots the current scenarios as tags so that a scenario that fails
 * to load brings the old plan back whole. currentFile changes only after a successful write or a
 * successful scenario load, and it drives both the default file name and the chooser's starting
 * directory.
 */
package com.dalsabex.application;

import com.dalsabex.common.CustomizationMgr;
import com.dalsabex.common.SensitivityAnalysisFrame;
import com.dalsabex.common.XMLTag;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Reads and writes plan files.  A plan file holds, one tag per line as written by
 * XMLTag.generateTagText(), every scenario and then the sensitivity analysis inputs.
 */
public class FrpFileHandler
{
	private static final String DEFAULT_NAME = "Untitled";

	private FRPMain frpMain;
	private ScenarioMgr scenarioMgr;
	private SensitivityAnalysisFrame sensitivityAnalysisFrame;
	private File currentFile;		// null until the plan is saved or opened

	public FrpFileHandler(FRPMain _frpMain, ScenarioMgr _scenarioMgr,
	                      SensitivityAnalysisFrame _sensitivityAnalysisFrame, String filename)
	{
		frpMain = _frpMain;
		scenarioMgr = _scenarioMgr;
		sensitivityAnalysisFrame = _sensitivityAnalysisFrame;
		if (filename != null)
			openDatafile(new File(filename));
	}

	/** The name of the current file, always with an extension. */
	public String getCurrentFilename()
	{
		// A plan with no file is "Untitled"; a name holding any dot, such as "plan.v2", is taken
		// as already having an extension and is returned unchanged.
		String name = (currentFile == null) ? DEFAULT_NAME : currentFile.getName();
		return (name.indexOf('.') == -1) ? name + CustomizationMgr.fileExtension : name;
	}

	/** For File > New: an untitled plan with default sensitivity analysis inputs. */
	public void setFilenameToDefault()
	{
		currentFile = null;
		sensitivityAnalysisFrame.restoreDefaults();
	}

	public void saveDatafile()
	{
		if (currentFile == null)
		{
			// Only the dialog path can change currentFile, so the window title is refreshed only
			// then.
			if (chooseAndSaveDatafile() == 0)
				frpMain.setFrpWindowTitle();
		}
		else
			writeDatafile(currentFile);
	}

	/** @return 0 when saved, non-zero when cancelled or failed */
	public int chooseAndSaveDatafile()
	{
		JFileChooser chooser = createFileChooser();
		// The chooser opens on the current file's directory and suggests its name, e.g. "Untitled"
		// plus the extension for a new plan.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), getCurrentFilename()));
		if (chooser.showSaveDialog(frpMain) != JFileChooser.APPROVE_OPTION)
			return 1;
		File file = chooser.getSelectedFile();
		// The extension is added when the typed name lacks it, so the file can be found again
		// through the chooser's filter.
		if (!file.getName().endsWith(CustomizationMgr.fileExtension))
			file = new File(file.getPath() + CustomizationMgr.fileExtension);
		if (!writeDatafile(file))
			return 1;
		// The new file becomes current only once the write has succeeded, so a failed save leaves
		// the previous name and title in place.
		currentFile = file;
		return 0;
	}

	/** @return 0 when opened, non-zero when cancelled or failed */
	public int ChooseAndOpenDatafile()
	{
		JFileChooser chooser = createFileChooser();
		if (chooser.showOpenDialog(frpMain) != JFileChooser.APPROVE_OPTION)
			return 1;
		return openDatafile(chooser.getSelectedFile()) ? 0 : 1;
	}

	private JFileChooser createFileChooser()
	{
		// A null directory makes JFileChooser start in the user's default directory.
		JFileChooser chooser = new JFileChooser(currentFile == null ? null : currentFile.getParentFile());
		chooser.setFileFilter(new FileNameExtensionFilter(CustomizationMgr.fileExtDescription,
		                                                  CustomizationMgr.fileExtension.replace(".", "")));
		return chooser;
	}

	private boolean writeDatafile(File file)
	{
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
		{
			// Scenarios are written first and the sensitivity analysis inputs last, the order
			// openDatafile searches for them.
			for (int i = 0; i < scenarioMgr.getScenarioCount(); i++)
				for (XMLTag tag : scenarioMgr.convertScenarioToXML(i))
					writer.write(tag.generateTagText());
			for (XMLTag tag : sensitivityAnalysisFrame.convertSensitivityAnalysisInputsToXML())
				writer.write(tag.generateTagText());
			return true;
		}
		catch (IOException e)
		{
			showError("Unable to save the file " + file + ".\n" + e.getMessage());
			return false;
		}
	}

	private boolean openDatafile(File file)
	{
		List<XMLTag> tagList = new ArrayList<XMLTag>();
		try
		{
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				XMLTag tag = new XMLTag(line);
				// Lines that don't parse as a tag are dropped rather than failing the load.
				if (tag.type != XMLTag.TAG_TYPE_INVALID)
					tagList.add(tag);
			}
		}
		catch (IOException e)
		{
			showError("Unable to read the file " + file + ".\n" + e);
			return false;
		}
		XMLTag[] tags = tagList.toArray(new XMLTag[tagList.size()]);
		// This check runs before any scenario is deleted, so a file with no scenario leaves the
		// open plan untouched.
		if (XMLTag.findNextInArray(tags, 0, XMLTag.TAG_TYPE_START, "Scenario") == -1)
		{
			showError("No scenario found in the file " + file + ".");
			return false;
		}

		// keep the open plan, to bring it back if the file's scenarios can't be read
		int savedIdx = scenarioMgr.getCurrentScenarioIndex();
		List<XMLTag[]> savedScenarios = new ArrayList<XMLTag[]>();
		scenarioMgr.changeActiveScenario(savedIdx);		// takes the form's edits into the scenario
		for (int i = 0; i < scenarioMgr.getScenarioCount(); i++)
			savedScenarios.add(scenarioMgr.convertScenarioToXML(i));

		String error = readScenarios(tags);
		if (error != null)
		{
			scenarioMgr.deleteAll();
			for (XMLTag[] scenario : savedScenarios)
				scenarioMgr.createScenarioFromXML(scenario);
			scenarioMgr.changeActiveScenario(savedIdx);
			// The combo box is set as well, since changeActiveScenario alone doesn't move its
			// selection.
			scenarioMgr.getComboBox().setSelectedIndex(savedIdx);
			showError(error + "\nThe file " + file + " was not opened.");
			return false;
		}

		int saStart = XMLTag.findNextInArray(tags, 0, XMLTag.TAG_TYPE_START, "SensitivityAnalysisInputs");
		int saEnd = XMLTag.findNextInArray(tags, saStart, XMLTag.TAG_TYPE_END, "SensitivityAnalysisInputs");
		// A file without a complete SensitivityAnalysisInputs block keeps the current inputs;
		// copyOfRange takes the start tag through the end tag inclusive.
		if (saEnd != -1)
			error = sensitivityAnalysisFrame.updateSensitivityAnalysisInputsFromXML(
				Arrays.copyOfRange(tags, saStart, saEnd + 1), SensitivityAnalysisFrame.DO_UPDATE);
		// A sensitivity analysis error is reported, but the file still counts as opened because
		// its scenarios have already replaced the old ones.
		if (error != null)
			showError(error);

		currentFile = file;
		return true;
	}

	// replaces the scenarios with those of the tags; returns the error message, or null
	private String readScenarios(XMLTag[] tags)
	{
		scenarioMgr.deleteAll();
		int start = XMLTag.findNextInArray(tags, 0, XMLTag.TAG_TYPE_START, "Scenario");
		while (start != -1)
		{
			// Each Scenario block runs from its start tag to the first end tag after it,
			// inclusive, and the next search starts at that end tag.
			int end = XMLTag.findNextInArray(tags, start, XMLTag.TAG_TYPE_END, "Scenario");
			if (end == -1)
				return "Error extracting scenario from XML - No scenario end tag";
			String error = scenarioMgr.createScenarioFromXML(Arrays.copyOfRange(tags, start, end + 1));
			if (error != null)
				return error;
			start = XMLTag.findNextInArray(tags, end, XMLTag.TAG_TYPE_START, "Scenario");
		}
		scenarioMgr.changeActiveScenario(0);
		scenarioMgr.getComboBox().setSelectedIndex(0);
		return null;
	}

	private void showError(String message)
	{
		JOptionPane.showMessageDialog(null, message, CustomizationMgr.programTitle, JOptionPane.ERROR_MESSAGE);
	}
}

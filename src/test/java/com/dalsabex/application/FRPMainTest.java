/*
 * End-to-end tests of the desktop program. Each test starts it through startProgram with no file,
 * finds the main panel and its scenario manager, and works through menus, buttons and dialogs with
 * the Gui helpers; afterwards every window is disposed. The small helpers find input fields by
 * component name and read the scenario combo box and the history table on the event thread.
 * Actions that open modal dialogs are started with menu or later, and their dialogs are answered
 * with answer or choose. File tests write into a fresh temporary directory.
 */
package com.dalsabex.application;

import static com.dalsabex.Gui.answer;
import static com.dalsabex.Gui.choose;
import static com.dalsabex.Gui.click;
import static com.dalsabex.Gui.clickHeader;
import static com.dalsabex.Gui.closeAllWindows;
import static com.dalsabex.Gui.find;
import static com.dalsabex.Gui.later;
import static com.dalsabex.Gui.menu;
import static com.dalsabex.Gui.onEdt;
import static com.dalsabex.Gui.popup;
import static com.dalsabex.Gui.run;
import static com.dalsabex.Gui.startProgram;
import static com.dalsabex.Gui.waitFor;
import static com.dalsabex.Gui.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsabex.common.AboutFrame;
import com.dalsabex.common.LicenseMgr;
import com.dalsabex.common.MainGUIPanel;
import com.dalsabex.common.PrintHandler;
import com.dalsabex.common.RetirementSim;
import com.dalsabex.common.ScaleDPI;
import com.dalsabex.common.SensitivityAnalysisFrame;
import com.dalsabex.common.VersionHistory;
import com.dalsabex.utilities.RangeSlider;
import com.dalsabex.utilities.SimJTextField;

import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop program, started as main() starts it, driven through its menus, toolbar and windows. */
class FRPMainTest
{
   /**
    * JUnit creates a new directory for each test and deletes it afterwards.
    */
   @TempDir
   Path dir;

   FRPMain main;
   MainGUIPanel gui;
   ScenarioMgr scenarios;

   @BeforeEach
   void start()
   {
      start(null);
   }

   /**
    * Also used by tests that restart the program, with a file to open or with null for an untitled
    * plan.
    */
   void start(String filename)
   {
      main = startProgram(filename);
      gui = onEdt(() -> find(main, MainGUIPanel.class, p -> true));
      scenarios = gui.scenarioMgr;
   }

   @AfterEach
   void close()
   {
      closeAllWindows();
   }

   SimJTextField field(String name)
   {
      // Fields are found by component name; a name with no field gives null, and set then throws.
      return onEdt(() -> find(gui, SimJTextField.class, f -> name.equals(f.getName())));
   }

   void set(String name, String text)
   {
      SimJTextField f = field(name);
      run(() -> f.setText(text));
   }

   String text(String name)
   {
      return onEdt(field(name)::getText);
   }

   List<String> scenarioNames()
   {
      return onEdt(() -> {
         List<String> names = new ArrayList<>();
         for (int i = 0; i < scenarios.getComboBox().getItemCount(); i++)
            names.add(scenarios.getComboBox().getItemAt(i).toString());
         return names;
      });
   }

   void selectScenario(int idx)
   {
      run(() -> scenarios.getComboBox().setSelectedIndex(idx));
   }

   int historyRows()
   {
      return onEdt(() -> gui.historyTable.getTable().getRowCount());
   }

   @Test
   void startShowsTheEvaluationTitleAndThreeScenarios()
   {
      // A new plan is untitled and holds three default scenarios.
      assertEquals("Flexible Retirement Planner Evaluation - Untitled", onEdt(main::getTitle));
      assertEquals(List.of("Scenario 1", "Scenario 2", "Scenario 3"), scenarioNames());
   }

   @Test
   void invalidLicenceKeyIsRefusedAndEvaluationStays()
   {
      menu(main.getJMenuBar(), "License...");
      LicenseMgr licence = window(LicenseMgr.class, w -> true);
      JButton submit = onEdt(() -> find(licence, JButton.class, b -> "Submit".equals(b.getText())));
      JTextField key = onEdt(() -> find(submit.getParent(), JTextField.class, f -> true));
      // A key that the licence check refuses; submit goes through later because the message it
      // opens is modal.
      run(() -> key.setText("1111111111111111111"));
      later(submit::doClick);
      assertTrue(answer("OK").contains("License key is not valid"));
      // The refused key leaves both the licence type and the window title at evaluation.
      assertEquals("Evaluation", LicenseMgr.getLicenseTypeString());
      assertTrue(onEdt(main::getTitle).startsWith("Flexible Retirement Planner Evaluation"));
      click(licence, "Done");
      // Done hides the licence window.
      assertFalse(onEdt(licence::isVisible));
   }

   @Test
   void runShowsTheCurrentInputsResultsEverywhere()
   {
      set("Taxable Portfolio Value", "$900,000.5");
      click(main, "Run");

      RetirementSim sim = onEdt(gui::getSim);
      assertTrue(sim.outputValid);
      // The .5 of the entered value isn't kept: the stored balance is 900000.
      assertEquals(900000, sim.startingTaxableBalance);
      // The detailed results table holds one row per year of the plan.
      assertEquals(sim.yearsInPlan, (int)onEdt(() -> find(gui.detailedResultsPanel, JTable.class, t -> true).getRowCount()));
      assertEquals(1, historyRows());
   }

   @Test
   void invalidInputsGiveTheFormsOwnMessageAndNoRun()
   {
      set("Retirement Age", "30");
      menu(main.getJMenuBar(), "Run Simulation");
      // The form refuses the run with its own message about the ages, and no run is recorded.
      assertTrue(answer("OK").contains("Retirement Age is Less than Current Age"));
      assertEquals(0, historyRows());
   }

   @Test
   void runAllRunsEveryScenarioAndClearEmptiesEveryResult()
   {
      menu(main.getJMenuBar(), "Run All Scenarios");
      // Run All works in the background, so the test waits for three history rows and for no run
      // in progress.
      waitFor(() -> historyRows() == 3 && !gui.getSimRunInProgress());
      for (int i = 0; i < 3; i++)
      {
         RetirementSim sim = scenarios.getSim(i);
         assertTrue(onEdt(() -> sim.outputValid), "scenario " + i);
      }
      // After three scenarios the progress bar's maximum is 3.
      assertEquals(3, onEdt(gui.getProgressBar()::getMaximum));

      menu(main.getJMenuBar(), "Clear Data");
      waitFor(() -> historyRows() == 0);
      for (int i = 0; i < 3; i++)
      {
         selectScenario(i);
         // After Clear Data no scenario keeps the input or additional forms of a last run, and the
         // panel has nothing to print.
         assertNull(onEdt(scenarios::getIformFromLastRun), "scenario " + i);
         assertNull(onEdt(scenarios::getAformFromLastRun), "scenario " + i);
         assertNull(onEdt(() -> gui.iformFromLastRun), "nothing to print for scenario " + i);
      }
   }

   @Test
   void showAllRunsKeepsEachRunsOwnResults()
   {
      set("Taxable Portfolio Value", "$100,000");
      click(main, "Run");
      set("Taxable Portfolio Value", "$2,000,000");
      click(main, "Run");

      click(main, "Show All Runs");
      assertTrue(onEdt(gui.historyFrame::isVisible));
      JTable history = gui.historyTable.getTable();
      run(() -> history.setRowSelectionInterval(0, 0));
      // Selecting a history row makes the history table report that run's simulation.
      assertEquals(100000, onEdt(() -> gui.historyTable.getSim().startingTaxableBalance));
      run(() -> history.setRowSelectionInterval(1, 1));
      assertEquals(2000000, onEdt(() -> gui.historyTable.getSim().startingTaxableBalance));
      // The label shows the selected run's number and scenario name.
      assertTrue(onEdt(() -> find(gui.historyPanel, JLabel.class, l -> l.getText().equals("2: Scenario 1")) != null));

      // sorting by run, descending, moves the selected first run down and keeps showing it
      run(() -> history.setRowSelectionInterval(0, 0));
      clickHeader(history, 0);
      clickHeader(history, 0);
      // The selection followed run 1 to row 1, and both the simulation and the label still refer
      // to run 1.
      assertEquals(1, onEdt(history::getSelectedRow));
      assertEquals(100000, onEdt(() -> gui.historyTable.getSim().startingTaxableBalance));
      assertTrue(onEdt(() -> find(gui.historyPanel, JLabel.class, l -> l.getText().equals("1: Scenario 1")) != null));
   }

   @Test
   void manageScenariosAddsCopiesRenamesAndDeletes()
   {
      // Scenario 2 gets retirement age 55, so that the copy made below can be checked.
      selectScenario(1);
      set("Retirement Age", "55");
      selectScenario(0);

      click(main, "Manage...");
      ScenarioMgrConfigFrame config = window(ScenarioMgrConfigFrame.class, w -> true);
      // The scenario name field is the text field that is 27 columns wide.
      run(() -> find(config, JTextField.class, f -> f.getColumns() == 27).setText("Early"));
      click(config, "Duplicate data from");
      // Index 1 chooses Scenario 2 as the source of the copied data.
      run(() -> scenarios.scenarioConfigFrameCombo.setSelectedIndex(1));
      click(config, "Add >>");
      assertEquals(List.of("Scenario 1", "Scenario 2", "Scenario 3", "Early"), scenarioNames());
      selectScenario(3);
      // The new scenario carries the 55 copied from Scenario 2.
      assertEquals("55", text("Retirement Age"));

      JTable table = onEdt(() -> find(config, JTable.class, t -> true));
      // Editing the first column of row 3 renames the added scenario.
      run(() -> table.setValueAt("Early retirement", 3, 0));
      run(() -> table.setRowSelectionInterval(0, 0));
      // Deleting the selected row 0 also removes Scenario 1 from the combo box.
      click(config, "Delete");
      assertEquals(List.of("Scenario 2", "Scenario 3", "Early retirement"), scenarioNames());
   }

   @Test
   void savedPlanOpensWithTheSameScenariosAndInputs()
   {
      set("Taxable Portfolio Value", "$250,000");
      // The penalty field sits in the settings window, not the main panel, so it is looked up
      // there.
      SimJTextField penalty = onEdt(() -> find(gui.getInputForm().simulationSettingsFrame, SimJTextField.class,
                                               f -> "Early Withdrawal Penalty".equals(f.getName())));
      run(() -> penalty.setText("15.0%"));
      selectScenario(1);
      set("Retirement Age", "60");
      run(() -> scenarios.renameScenario(1, "Plan B"));

      // Saved without an extension: the program appends .frp, and the window title shows the bare
      // name.
      File file = dir.resolve("myplan").toFile();
      menu(main.getJMenuBar(), "Save As...");
      choose(file);
      waitFor(() -> main.getTitle().endsWith(" - myplan"));
      assertTrue(new File(file.getPath() + ".frp").exists());

      menu(main.getJMenuBar(), "New");
      waitFor(() -> main.getTitle().endsWith(" - Untitled"));
      // New restores the defaults: three default scenario names, an empty portfolio value and a
      // 10.0% penalty.
      assertEquals(List.of("Scenario 1", "Scenario 2", "Scenario 3"), scenarioNames());
      assertEquals("", text("Taxable Portfolio Value"));
      assertEquals("10.0%", onEdt(penalty::getText));

      menu(main.getJMenuBar(), "Open...");
      choose(new File(file.getPath() + ".frp"));
      waitFor(() -> main.getTitle().endsWith(" - myplan"));
      assertEquals(List.of("Scenario 1", "Plan B", "Scenario 3"), scenarioNames());
      // A ¤ shown in place of $ is replaced before comparing.
      assertEquals("$250,000", text("Taxable Portfolio Value").replace('\u00a4', '$'));
      assertEquals("15.0%", onEdt(penalty::getText));
      selectScenario(1);
      assertEquals("60", text("Retirement Age"));
   }

   @Test
   void fileNamedOnTheCommandLineIsOpenedAtStart()
   {
      // Renaming the third scenario gives the restart something to bring back.
      run(() -> scenarios.renameScenario(2, "Cautious"));
      menu(main.getJMenuBar(), "Save As...");
      choose(dir.resolve("start.frp").toFile());
      waitFor(() -> main.getTitle().endsWith(" - start"));
      // All windows are closed before a second program starts with the saved path.
      closeAllWindows();

      // The path passed to startProgram is opened at start, so the title and scenario names come
      // from the file.
      start(dir.resolve("start.frp").toString());
      assertEquals("Flexible Retirement Planner Evaluation - start", onEdt(main::getTitle));
      assertEquals(List.of("Scenario 1", "Scenario 2", "Cautious"), scenarioNames());
   }

   @Test
   void malformedFileIsRefusedAndThePlanStaysUsable() throws Exception
   {
      set("Taxable Portfolio Value", "$300,000");
      Path bad = dir.resolve("bad.frp");
      // A Scenario element with only a name and no AdditionalInputForm section.
      Files.writeString(bad, "<Scenario>\n <ScenarioName name=\"Broken\" value=\"\"/>\n</Scenario>\n");

      menu(main.getJMenuBar(), "Open...");
      answer("No");                                   // do not save the changes
      choose(bad.toFile());
      assertTrue(answer("OK").contains("Invalid AdditionalInputForm section"));

      // The refused file leaves the title, the scenarios and the entered value as they were, and a
      // run still works.
      assertEquals("Flexible Retirement Planner Evaluation - Untitled", onEdt(main::getTitle));
      assertEquals(List.of("Scenario 1", "Scenario 2", "Scenario 3"), scenarioNames());
      assertEquals("$300,000", text("Taxable Portfolio Value").replace('\u00a4', '$'));
      click(main, "Run");
      assertTrue(onEdt(gui::getSim).outputValid);
   }

   @Test
   void newAndExitAskToSaveChanges()
   {
      set("Taxable Portfolio Value", "$300,000");
      menu(main.getJMenuBar(), "New");
      // Cancel on the save prompt abandons New and keeps the entered value.
      assertTrue(answer("Cancel").contains("Do you want to save the changes to Untitled?"));
      assertEquals("$300,000", text("Taxable Portfolio Value").replace('\u00a4', '$'));

      menu(main.getJMenuBar(), "Exit");
      assertTrue(answer("Cancel").contains("Do you want to save the changes to Untitled?"));
      // Cancelling at Exit leaves the main window displayable, not disposed.
      assertTrue(onEdt(main::isDisplayable));
   }

   @Test
   void printOptionsLimitTheHeadingFieldsAndBuildTheReport()
   {
      menu(main.getJMenuBar(), "Print...");
      // Printing before any run only shows a message asking for one.
      assertTrue(answer("OK").contains("Click 'Run' to run the simulation"));

      click(main, "Run");
      menu(main.getJMenuBar(), "Print...");
      PrintHandler print = window(PrintHandler.class, w -> true);
      List<JTextField> fields = onEdt(() -> {
         List<JTextField> found = new ArrayList<>();
         // The predicate records every text field and returns false, so find walks the whole
         // window.
         find(print, JTextField.class, f -> { found.add(f); return false; });
         return found;
      });
      // Each field gets 100 characters, to show where its input is capped.
      run(() -> fields.forEach(f -> f.setText("x".repeat(100))));
      // The first two fields stop at 40 characters, the third takes all 100 and the last stops at
      // 80.
      List<Integer> lengths = onEdt(() -> fields.stream().map(f -> f.getText().length()).toList());
      assertEquals(List.of(40, 40, 100, 80), lengths);   // prepared for, prepared by, date, description

      // The Print button goes through later because what it opens is modal.
      later(() -> find(print, JButton.class, b -> "Print".equals(b.getText())).doClick());
      // the report is built, then the system's print dialog (or its "no printer" notice) is cancelled
      String message = answerPrintDialog();
      assertTrue(message.contains("cancelled by the user"), message);
   }

   /**
    * Answers dialogs one after another until a message other than a no-print-service notice
    * appears, and returns that message.
    */
   private String answerPrintDialog()
   {
      while (true)
      {
         JDialog dialog = window(JDialog.class, d -> true);
         JOptionPane pane = onEdt(() -> find(dialog, JOptionPane.class, p -> true));
         // A dialog without an option pane, such as the print dialog, is cancelled.
         if (pane == null)
            click(dialog, "Cancel");
         else
         {
            String message = onEdt(() -> String.valueOf(pane.getMessage()));
            click(dialog, "OK");
            // A no-print-service notice is skipped, and the loop waits for the next dialog.
            if (!message.toLowerCase().contains("no print service"))
               return message;
         }
         // Waiting for this dialog to hide keeps the next window call from finding it again.
         waitFor(() -> !dialog.isVisible());
      }
   }

   @Test
   void displayScalingIsKeptAndAppliedAtTheNextStart()
   {
      // The scale is stored in the user preferences node of FRPMain's package.
      Preferences prefs = Preferences.userNodeForPackage(FRPMain.class);
      try
      {
         menu(main.getJMenuBar(), "Configure Display Scaling...");
         ScaleDPI scaling = window(ScaleDPI.class, w -> true);
         // The scaling window's editable text field takes the factor.
         run(() -> find(scaling, JTextField.class, f -> f.isEditable()).setText("1.25"));
         click(scaling, "Done");
         assertEquals("1.25", prefs.get("DisplayScalingFactor", ""));

         closeAllWindows();
         start(null);
         // The restarted program reads the stored 1.25.
         assertEquals(1.25f, ScaleDPI.getDisplayScale());
      }
      finally
      {
         // The key is removed even when the test fails, so later starts find no stored scale.
         prefs.remove("DisplayScalingFactor");
      }
   }

   @Test
   void settingsWindowOpensFromMenuAndButton()
   {
      JFrame settings = gui.getInputForm().simulationSettingsFrame;
      menu(main.getJMenuBar(), "Spending Policy Config...");
      waitFor(settings::isVisible);
      // The window is hidden between the two ways of opening it, so the second check proves that
      // the button alone reopens it.
      run(() -> settings.setVisible(false));
      click(main, "Settings");
      assertTrue(onEdt(settings::isVisible));
   }

   @Test
   void additionalInputsAreCheckedWhenARunStarts() throws Exception
   {
      click(main, "Additional Inputs");
      JFrame inputs = gui.getAdditionalInputForm();
      assertTrue(onEdt(inputs::isVisible));
      // a cash flow from age 80 to age 70
      Container area = onEdt(() -> find(inputs, JComboBox.class, c -> "Cashflow Type".equals(c.getName())).getParent());
      List<JComboBox<?>> combos = onEdt(() -> {
         List<JComboBox<?>> found = new ArrayList<>();
         find(area, JComboBox.class, c -> { found.add(c); return false; });
         return found;
      });
      run(() -> {
         combos.get(1).setSelectedItem("Age 80");
         combos.get(2).setSelectedItem("Age 70");
         find(area, SimJTextField.class, f -> "Cash Flow Amount".equals(f.getName())).setText("$10,000");
      });
      // The row is accepted although it starts after it ends; the check only comes when a run
      // starts.
      click(area, "Add Row >>");

      // The cash-flow table is the one whose model has 8 columns.
      JTable cashflows = onEdt(() -> find(inputs, JTable.class, t -> t.getModel().getColumnCount() == 8));
      assertEquals(1, onEdt(cashflows::getRowCount));
      click(popup(cashflows, new Point(5, 5)), "Copy Table To Clipboard");
      String copied = onEdt(() -> (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
      // The second line of the copied text must mention Age 80.
      assertTrue(copied.split("\n")[1].contains("Age 80"), copied);

      // a second row; updating the first with a bad amount changes nothing and keeps the first selected
      click(area, "Add Row >>");
      run(() -> {
         cashflows.setRowSelectionInterval(0, 0);
         find(area, SimJTextField.class, f -> "Cash Flow Amount".equals(f.getName())).setText("abc");
      });
      JButton update = onEdt(() -> find(area, JButton.class, b -> "Update Row >>".equals(b.getText())));
      later(update::doClick);
      assertTrue(answer("OK").contains("Unable to parse"));
      // The failed update leaves row 0 selected.
      assertEquals(0, onEdt(cashflows::getSelectedRow));

      menu(main.getJMenuBar(), "Run Simulation");
      String message = answer("OK");
      // The reversed age range is reported when the run starts, and no run is recorded.
      assertTrue(message.contains("invalid data in additional inputs") && message.contains("is greater than End Year"), message);
      assertEquals(0, historyRows());
   }

   @Test
   void sensitivityAnalysisFillsTheHeatMapAndResultsTable()
   {
      click(main, "Sensitivity Analysis");
      SensitivityAnalysisFrame analysis = gui.sensitivityAnalysisFrame;
      assertTrue(onEdt(analysis::isVisible));
      click(analysis, "Settings");
      // The settings window is picked out by its slider named Iterations Slider.
      JFrame settings = window(JFrame.class, f -> find(f, JSlider.class, s -> "Iterations Slider".equals(s.getName())) != null);
      run(() -> {
         find(settings, JSlider.class, s -> "Iterations Slider".equals(s.getName())).setValue(1000);
         find(settings, JSlider.class, s -> "Param1 Slider".equals(s.getName())).setValue(10);
         find(settings, JSlider.class, s -> "Param2 Slider".equals(s.getName())).setValue(10);
      });
      click(analysis, "Run Sensitivity Analysis");
      JTable results = analysis.getResultsTable().getTable();
      // Both the 100 result rows and a button labelled Run Sensitivity Analysis must be present
      // before the checks go on.
      waitFor(() -> results.getRowCount() == 100
                    && find(analysis, JButton.class, b -> "Run Sensitivity Analysis".equals(b.getText())) != null);

      // the colour transition slider moves both thresholds, and the lower never passes the upper
      RangeSlider slider = onEdt(() -> find(analysis, RangeSlider.class, s -> true));
      // A lower value of 30 and an upper value of 95 show up as the red and green threshold
      // labels.
      run(() -> { slider.setValue(30); slider.setUpperValue(95); });
      assertTrue(onEdt(() -> find(analysis, JLabel.class, l -> l.getText().equals("Red 30%")) != null));
      assertTrue(onEdt(() -> find(analysis, JLabel.class, l -> l.getText().equals("Green 95%")) != null));
      run(() -> slider.setValue(99));
      // Setting the lower value to 99 stops it at the upper value, 95.
      assertEquals(95, onEdt(slider::getValue));

      run(() -> results.setRowSelectionInterval(7, 7));
      // The popup opens over the first cell of row 7, the selected row.
      click(popup(results, onEdt(() -> results.getCellRect(7, 0, true).getLocation())), "Show Details...");
      JFrame details = window(JFrame.class, f -> f.getTitle().endsWith("Detailed Results View"));
      RetirementSim selected = onEdt(analysis.getResultsTable()::getSim);
      // The details window lists one row per year of the selected result's plan.
      assertEquals(selected.yearsInPlan, (int)onEdt(() -> find(details, JTable.class, t -> true).getRowCount()));
   }

   @Test
   void helpOpensWebLinksReleaseNotesAndAbout() throws Exception
   {
      // A log file named by the XDG_OPEN_LOG environment variable is polled until it contains the
      // documentation address.
      Path log = Path.of(System.getenv("XDG_OPEN_LOG"));
      menu(main.getJMenuBar(), "Web Help");
      waitFor(() -> Files.exists(log) && readString(log).contains("https://www.vendor-site.example/wp/documentation/"));

      menu(main.getJMenuBar(), "Release Notes...");
      VersionHistory notes = window(VersionHistory.class, w -> true);
      // The release notes load into an editor pane, so its text is polled for a version line.
      waitFor(() -> find(notes, JEditorPane.class, p -> p.getText().contains("Version 04.04.03-Beta")));
      menu(main.getJMenuBar(), "About...");
      window(AboutFrame.class, w -> true);
   }

   private static String readString(Path p)
   {
      // Any read failure gives an empty string, so polling goes on while the log is missing.
      try { return Files.readString(p); } catch (Exception e) { return ""; }
   }
}

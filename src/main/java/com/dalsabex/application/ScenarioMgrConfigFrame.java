package com.dalsabex.application;

import com.dalsabex.common.CustomizationMgr;
import com.dalsabex.common.ScaleDPI;
import com.dalsabex.utilities.MultiLineHeaderRenderer;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * This class represents the GUI frame used for creating/deleting/renaming
 * one or more simulation scenarios.
 * <p>
 * NOTE: you cannot delete a scenario if there are not at least two scenarios.
 */
class ScenarioMgrConfigFrame extends JFrame implements TableModelListener, ActionListener {

	/** Button text for the delete scenario button. */
	final static String DELETE_BUTTON_TEXT    = "Delete";
	/** Button text for the move scenario up button. */
	final static String MOVE_UP_BUTTON_TEXT   = "Move Up";
	/** Button text for the move scenario down button. */
	final static String MOVE_DOWN_BUTTON_TEXT = "Move Down";
	/** Button text for the add scenario button. */
	final static String ADD_BUTTON_TEXT       = "Add >>";
	
	private JButton    addButton;               // Adds new scenario to the table.
	private JCheckBox  copyScenarioCheckbox;    // Copy settings from a scenario.
	private JTextField newScenarioName;         // New scenario name.
	private JButton    deleteButton;            // Deletes the selected scenario.
	private JButton    moveUpButton;            // Never created; the move actions have no effect.
	private JButton    moveDownButton;          // Never created; the move actions have no effect.
	private JButton closeButton; 

	private JTable table;                       // Table that lists all the uniquely named scenarios.
	private DefaultTableModel model;            // Table model for the configuration table.
	private ScenarioMgr sMgr;

	/**
	 * The constructor sets up this GUI frame.
	 */
	public ScenarioMgrConfigFrame(ScenarioMgr _sMgr) {
		sMgr = _sMgr;

		URL imageURL = FRPMain.class.getClassLoader().getResource("frp.png");
		if (imageURL != null)
			setIconImage(Toolkit.getDefaultToolkit().getImage(imageURL));

		setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		// The frame is hidden, not disposed, so the same instance can be shown again.
		this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setTitle(CustomizationMgr.programTitle + " - Manage Scenarios");

		// The frame stays hidden until the caller shows it.
		setVisible(false);

		JPanel topPanel = new JPanel();
		topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		topPanel.setOpaque(true);

		//---------------------------------------------------------------------

		Box sMgrBox = Box.createVerticalBox();
		sMgrBox.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder (0,0,0,0),
				BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
		
		JPanel textPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		textPanel1.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
		textPanel1.setOpaque(true);
		JLabel text = new JLabel("Edit the list of scenarios below...", SwingConstants.LEFT);
		text.setFont(ScaleDPI.font(text.getFont(), 12, Font.BOLD));
		textPanel1.add(text);
		sMgrBox.add(textPanel1);
		
		sMgrBox.add(Box.createVerticalStrut(ScaleDPI.coord(20)));

		{
			Box sMgrInnerBox = Box.createVerticalBox();
			sMgrInnerBox.setBorder(
					BorderFactory.createEmptyBorder (2,2,2,2));
			{
				JPanel innerBoxPanel = new JPanel();
				innerBoxPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

				{ //---------------- Panel for adding a new scenario to the list.

					Box newScenarioBox = Box.createVerticalBox();
					TitledBorder border = BorderFactory.createTitledBorder("Add New Scenario");

					// The border title reuses the header label's font in plain style, so its size
					// follows the DPI scaling.
					border.setTitleFont(text.getFont().deriveFont(Font.PLAIN));

					newScenarioBox.setBorder(border);

					{
						JPanel namePanel = new JPanel();
						namePanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
						JLabel scenarioNameText = new JLabel("Name:");
						scenarioNameText.setFont(ScaleDPI.font(scenarioNameText.getFont(), 12, Font.PLAIN));
						newScenarioName = new JTextField();
						newScenarioName.setColumns(27);
						newScenarioName.setFont(ScaleDPI.font(newScenarioName.getFont(), 12, Font.PLAIN));
						namePanel.add(scenarioNameText);
						namePanel.add(newScenarioName);
						newScenarioBox.add(namePanel);
					}

					newScenarioBox.add(Box.createVerticalStrut(5));

					{
						JPanel checkboxPanel = new JPanel();
						checkboxPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
						copyScenarioCheckbox = new JCheckBox("Duplicate data from", false);
						copyScenarioCheckbox.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
						copyScenarioCheckbox.setName("copyCheckbox");
						copyScenarioCheckbox.setFont(ScaleDPI.font(copyScenarioCheckbox.getFont(), 12, Font.PLAIN));

						// The combo starts disabled to match the unchecked checkbox. The checkbox
						// branch of actionPerformed toggles it afterwards.
						sMgr.scenarioConfigFrameCombo.setEnabled(false);
						copyScenarioCheckbox.addActionListener(this);

						checkboxPanel.add(copyScenarioCheckbox);

						newScenarioBox.add(checkboxPanel);
					}

					{
						JPanel comboPanel = new JPanel();
						comboPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
						
						sMgr.scenarioConfigFrameCombo.setFont(ScaleDPI.font(sMgr.scenarioConfigFrameCombo.getFont(), 12, Font.PLAIN));
						comboPanel.add(sMgr.scenarioConfigFrameCombo);
						newScenarioBox.add(comboPanel);
					}

					newScenarioBox.add(Box.createVerticalStrut(ScaleDPI.coord(10)));
					
					addButton = new JButton(ADD_BUTTON_TEXT);
					addButton.addActionListener(this);
					addButton.setFont(ScaleDPI.font(addButton.getFont(), 12, Font.PLAIN));
					
					newScenarioBox.add(addButton);
					innerBoxPanel.add(newScenarioBox);
				}

				{ //----------------------- Panel for the table of scenario names.

					initScenarioConfigTable();

					JPanel tblPanel = new JPanel();
					tblPanel.setLayout(new BoxLayout(tblPanel, BoxLayout.X_AXIS));
					
					tblPanel.setPreferredSize(ScaleDPI.dimension(320, 175));
					tblPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
					JScrollPane sp = new JScrollPane(table,
							ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
							ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
					sp.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
					sp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
					sp.getViewport().setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
					tblPanel.add(sp);
					tblPanel.add(Box.createHorizontalStrut(10));

					{
						JPanel buttonPanel = new JPanel();
						buttonPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
						// With three rows and one button, the button gets a third of the panel
						// height. For example, (90 - 2*5) / 3 is about 26 units within the 90-unit
						// maximum.
						buttonPanel.setLayout(new GridLayout(3,0,5,5));
						buttonPanel.setMaximumSize(ScaleDPI.dimension(160,90));
						deleteButton = new JButton(DELETE_BUTTON_TEXT);
						deleteButton.addActionListener(this);
						deleteButton.setFont(ScaleDPI.font(deleteButton.getFont(), 12, Font.PLAIN));
						buttonPanel.add(deleteButton);
						tblPanel.add(buttonPanel);
					}

					innerBoxPanel.add(tblPanel);
				}
				
				sMgrInnerBox.add(innerBoxPanel);

				{
					JPanel textPanel2 = new JPanel();
					textPanel2.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
					JLabel text2 = new JLabel("To rename a scenario, select it by double-clicking in the table above.");
					text2.setFont(ScaleDPI.font(text2.getFont(), 12, Font.PLAIN));
					textPanel2.add(text2);
					sMgrInnerBox.add(textPanel2);
				}
			}

			sMgrBox.add(sMgrInnerBox);
		}

		//---------------------------------------------------------------------

		{
			closeButton = new JButton("Close");
			closeButton.addActionListener(this);
			closeButton.setFont(ScaleDPI.font(closeButton.getFont(), 12, Font.PLAIN));
			JPanel btnP = new JPanel();
			btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			btnP.add(closeButton);
			
			sMgrBox.add(btnP);
		}

		//---------------------------------------------------------------------
		
		topPanel.add(sMgrBox);
		
		add(topPanel);
		
		pack();
		setLocationRelativeTo(null);
		
		// The listener is attached only after initScenarioConfigTable has created the model.
		// Layout and packing produce no table events.
		model.addTableModelListener(this);
	}

	/**
	 * Create the configuration table and make all of its cells editable.
	 */
	private void initScenarioConfigTable() {
		model = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int rowIndex, int mColIndex) {
				// Every cell is editable, and editing a cell is how a scenario is renamed.
				return true;
			}
		};

		model.addColumn("Scenarios");

		table = new JTable(model);
		table.setShowHorizontalLines(false);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
		table.setSelectionForeground(Color.black);
		table.setSelectionBackground(Color.white);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFont(ScaleDPI.font(new Font("Lucida Sans Oblique",Font.PLAIN,12)));
		
		// Row height follows the table font, so rows neither clip nor pad the text.
		table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight());

		// Set column headers to multi-line headers.
		MultiLineHeaderRenderer renderer = new MultiLineHeaderRenderer(CustomizationMgr.SIM_HEADER_COLOR);
		// This must run after addColumn, because only existing columns receive the header
		// renderer.
		Enumeration e = table.getColumnModel().getColumns();
		while (e.hasMoreElements())
			((TableColumn)e.nextElement()).setHeaderRenderer(renderer);
	}

	/**
	 * Deletes all config table rows.
	 */
	public void deleteAllConfigTableRows() {
		// Always removing row 0 empties the table whatever its size. Each removal reselects the
		// new row 0 while rows remain.
		while (model.getRowCount() > 0)
			deleteScenarioConfigTableRow(0);
	}

	/**
	 * Add a row to the scenario configuration table.
	 */
	public void addScenarioConfigTableRow(Object[] columnText) {
		model.addRow(columnText);
		int idx = table.getRowCount();
		// Selects the row just appended. With three rows after the add, idx is 3 and row 2 is
		// selected.
		table.setRowSelectionInterval(idx-1, idx-1);
	}

	/**
	 * Delete a row from the scenario configuration table.
	 */
	public void deleteScenarioConfigTableRow(int idx) {
		// -1 means no row is selected, so nothing is removed.
		if (idx == -1) return; // No row selection.
		model.removeRow(idx);
		// After a removal the row above is selected: deleting row 2 selects row 1. Deleting row 0
		// selects the new row 0 only if rows remain.
		if (idx != 0)
			table.setRowSelectionInterval(idx-1, idx-1);
		else
			if (model.getRowCount() != 0)
				table.setRowSelectionInterval(0, 0);
	}

	/**
	 * Adds a scenario to the list of scenarios, either as a copy of the
	 * scenario selected in the combo box or from the default scenario.
	 */
	private void parseInputDataAndAddScenario() {
		if (copyScenarioCheckbox.isSelected()) {
			// The copy source is the row chosen in the combo box, not the row selected in the
			// table.
			int idx = sMgr.scenarioConfigFrameCombo.getSelectedIndex();
			sMgr.createScenarioFromExistingScenario(newScenarioName.getText(), idx);
		} else {
			sMgr.createScenarioFromDefaultScenario(newScenarioName.getText());
		}
	}

	/**
	 * Process button click events for this GUI frame.
	 * @param evt The button click event that we received.
	 */
	public void actionPerformed(ActionEvent evt) {
		String op = evt.getActionCommand();
		Object source = evt.getSource();

		// Both the source and the action command must match before a button's branch runs.
		if ((source.equals(addButton)) && op.equals(ADD_BUTTON_TEXT))
			parseInputDataAndAddScenario();
		else if ((source.equals(moveUpButton)) && op.equals(MOVE_UP_BUTTON_TEXT)) {
			int idx = table.getSelectedRow();
			if (idx == 0) return;
		}
		else if ((source.equals(moveDownButton)) && op.equals(MOVE_DOWN_BUTTON_TEXT)) {
			int idx = table.getSelectedRow();
			if (idx == -1) return;
			if (idx == table.getRowCount()-1) return;
		}
		else if ((source.equals(deleteButton)) && op.equals(DELETE_BUTTON_TEXT)) {
			int idx = table.getSelectedRow();
			// Deletion needs at least two scenarios and a selected row. getSelectedRow returns -1
			// when nothing is selected.
			if ((sMgr.getScenarioCount() > 1) && (idx < sMgr.getScenarioCount()) && (idx >= 0))
				sMgr.deleteScenario(idx);
		}
		else if (source.equals(copyScenarioCheckbox)) {
			if (copyScenarioCheckbox.isSelected())
				sMgr.scenarioConfigFrameCombo.setEnabled(true);
			else
				sMgr.scenarioConfigFrameCombo.setEnabled(false);
		}

		else if (op.equals("Close")) {
			int idx = table.getSelectedRow();  // Get the selected row.
			// Stopping the editor first commits any half-typed name to the model. That fires
			// tableChanged, so the rename happens before the frame hides.
			TableCellEditor tce = table.getCellEditor();
			if (tce != null)
				tce.stopCellEditing();

			this.setVisible(false);
		}
	}

	/**
	 * Update all data based on changes to the configuration table.
	 * @param e The table change event received.
	 */
	public void tableChanged(TableModelEvent e) {
		// Only in-place edits are renames. Row inserts and deletes also reach this listener and
		// are ignored.
		if (e.getType() != TableModelEvent.UPDATE)
			return;

		// This should be a scenario name change.
		int row = table.getSelectedRow();  // Get the selected row.
		// Appending "" makes newVal a non-null String even for a null cell, so the equals calls
		// below cannot throw.
		String newVal = model.getValueAt(row, 0) + "";
		// This equality check also ends the re-entry caused by the revert below: setValueAt fires
		// another UPDATE whose value now matches the combo entry, so that event returns here.
		if (newVal.equals(sMgr.getComboBox().getItemAt(row)))
			return;

		// Check that the changed scenario name is unique for all but the
		// "current" scenario.
		boolean duplicate = false;
		for (int i = 0; i < model.getRowCount(); i++) {
			// The edited row is skipped because it always equals its own new value.
			if (i == row) continue;
			if (newVal.equals(model.getValueAt(i, 0)))
				duplicate = true;
		}

		// Only a zero-length name counts as blank.
		if (duplicate || (newVal.length() == 0)) {
			JOptionPane.showMessageDialog(this,
					"Scenario names must be unique and can't be blank.\n" +
							"Please enter a unique, non-blank scenario name.\n",
							"Bad Scenario Name", JOptionPane.ERROR_MESSAGE);
			// Restores the name held in the combo box. This fires a second UPDATE event that the
			// check above stops.
			model.setValueAt(sMgr.getComboBox().getItemAt(row), row, 0);
		} else {
			sMgr.renameScenario(row, newVal);
		}
	}
}

/*
 * Shows per-year retirement simulation results in a read-only, sortable Swing table, either as a
 * compact 13-column view or an extended 36-column view. Each constructor sets the view mode, the
 * print-only flag and the colors, then calls initResultsTable. That method builds the model and
 * wraps it in a TableSorter, attaches a header hide/show handler and a right-click popup, and lays
 * the table out either inside a scroll pane or as a bare header plus table for printing. populate
 * clears the model and stores the simulation, which the popup's resizable-window action reads,
 * then formats one row of display strings per plan year.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.TableExporter;
import com.dalsabex.utilities.TableHideShowColumnHandler;
import com.dalsabex.utilities.TableSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

//////////////////////////////////////////////////////////////////////////////////////
// Program..: DetailedResultsTable.java
// Function.: Table showing the details of a retirement simulation output
//////////////////////////////////////////////////////////////////////////////////////
/**
 * The DetailedResultsTable class implements a table which can show detailed simulation results.
 *
 */

public class DetailedResultsTable extends JPanel
{
   /**
    * Constructor
    *
    */

   public DetailedResultsTable()
   {
      // Both color fields must be set before initResultsTable runs, because it reads them to build
      // the sorter header and the table background.
      showExtendedData = false;
      tableForPrintingOnly = false;
      
      tableBackgroundColor = CustomizationMgr.SIM_BACKGROUND_COLOR;
      tableHeaderColor = CustomizationMgr.SIM_HEADER_COLOR;
      
      initResultsTable();
   }

   /**
    * Constructor
    *
	 * @param _showExtendedData Whether or not to show extended data
    */

   public DetailedResultsTable(boolean _showExtendedData)
   {
      showExtendedData = _showExtendedData;
      tableForPrintingOnly = false;
      
      tableBackgroundColor = CustomizationMgr.SIM_BACKGROUND_COLOR;
      tableHeaderColor = CustomizationMgr.SIM_HEADER_COLOR;
      
      initResultsTable();
   }

   /**
    * Constructor
    *
	 * @param _showExtendedData   Whether or not to show extended data
	 * @param _tableForPrintingOnly Set to true to get a table without the panel for printing
    */

   public DetailedResultsTable(boolean _showExtendedData, boolean _tableForPrintingOnly)
   {
      // The print-only variant ignores the customized simulation colors and uses white for both
      // the background and the header.
      showExtendedData = _showExtendedData;
      tableForPrintingOnly = _tableForPrintingOnly;
      
      tableBackgroundColor = Color.white;
      tableHeaderColor = Color.white;
      
      initResultsTable();
   }


   /**
    * Initializes table
    *
    */

   public void initResultsTable()
    {
        // initResultsTable is public and rebuilds the model, sorter, table and handler, so any
        // earlier reference from getTable or getModel no longer refers to the displayed table
        // afterwards.
        sim = null;

        // No cell can be edited; every cell holds a preformatted String built in populate, so
        // sorting works on display text rather than on numbers.
        model = new DefaultTableModel() { @Override
		public boolean isCellEditable(int rowIndex, int mColIndex) {
		          return false;
		      } };


		// The order of the addColumn calls defines the model column indexes shown in the trailing
		// comments. The rowData arrays in populate and the hideColumn and getColumn calls below
		// must use the same indexes.
		if (showExtendedData) {
			model.addColumn("  \nYear\n ");			//  0
			model.addColumn("Avg.\nReturn");		    //  1
			model.addColumn("Std.\nDev");			    //  2
			model.addColumn("Taxable\nReturn\n(Std Dev)");				//  3
			model.addColumn("Tax Def.\nReturn\n(Std Dev)");				//  4
			model.addColumn("Tax Free\nReturn\n(Std Dev)");				//  5
			model.addColumn(" Inflation");		    //  6
			model.addColumn("Std.\nDev");			    //  7
			model.addColumn("Median\nPortfolio\nValue");				//  8
			model.addColumn("Taxable\nPortfolio\nValue");				//  9
			model.addColumn("Tax Def.\nPortfolio\nValue");			//  10
			model.addColumn("Tax Free\nPortfolio\nValue");			//  11

			model.addColumn("Taxes On\nPortfolio\nGrowth"); 		//  12

			model.addColumn("New\nInvestment");			//  13
			model.addColumn("New\nTaxable\nInv");		//  14
			model.addColumn("New\nTax Def.\nInv");		//  15
			model.addColumn("New\nTax Free\nInv"); 	//  16

			model.addColumn("ROTH\nConvert\nAmount");		//  17
			model.addColumn("ROTH\nConvert\nTaxes");		//  18

			model.addColumn("Median\nRMD");		//  19
			model.addColumn("Taxes On\nRMD");		//  20
			
			model.addColumn("RMD Avail.\nFor\nExpenses");		//  21

			model.addColumn("Planned\nExpenses");			//  22
			model.addColumn("%\nExpenses\nTo Fund");			// 23
			model.addColumn("Expenses\nTo Fund");			// 24

			model.addColumn("RMD\nUsed For\nExpenses");		//  25

			model.addColumn("Total\nIncome");			//  26
			model.addColumn("Taxable\nIncome");			//  27
			model.addColumn("Tax Free\nIncome");			//  28
           model.addColumn("Taxes On\nIncome");	// 29
           model.addColumn("After Tax\nIncome");			//  30

           model.addColumn("Additional\nWithdrawal");			//  31
           model.addColumn("Taxes On\nWithdrawal");			//  32
           model.addColumn("Add'l\nWithdrawal\nWith Taxes");			//  33

           model.addColumn("Total\nTaxes\nPaid");			//  34

           model.addColumn("Probability of Success\n(Number of Failures)");  //  35
		}
		else {
			model.addColumn(" \nYear");                           // 0
			model.addColumn("Avg. Return\n(Std Dev)");           // 1
			model.addColumn("Inflation");         		// 2
			model.addColumn("Median\nPortfolio Value");      // 3
			// The bottom and top labels are derived from one setting; for example, a value of 5
			// gives "Bottom 5%" and "Top 95%".
			model.addColumn("Bottom " + Integer.toString(CustomizationMgr.topBottomPortfolioPercentileToShow) + "%\nValue");      // 4
			model.addColumn("Top " + Integer.toString(100 - CustomizationMgr.topBottomPortfolioPercentileToShow) + "%\nValue");      // 5
			model.addColumn("New\nInvestments");      // 6
			model.addColumn("Planned\nExpenses");          // 7
			model.addColumn("After Tax\nIncome");	// 8
			model.addColumn("Median Total\nWithdrawal");      // 9
			model.addColumn("Withdrawal\nRate");      // 10
			model.addColumn("% Expenses\nFunded");          // 11
			model.addColumn("Prob. Success\n(# Failures)");     // 12
		}
      
      clear();

		// The sorter is built with a standalone header and then pointed at the header the JTable
		// created, so that sorting works with the header actually shown.
		JTableHeader header = new JTableHeader();
      sorter = new TableSorter(model, header, tableHeaderColor);
      table = new JTable(sorter);
      sorter.setTableHeader(table.getTableHeader());


      // The handler listens for mouse events on the header, and the initial column hiding at the
      // end of this method also goes through it.
      hideShowColumnHandler = new TableHideShowColumnHandler(table);
      table.getTableHeader().addMouseListener(hideShowColumnHandler);
      
	   // add a popup menu so users can export the table data
      table.addMouseListener(new TablePopupHandler(table));
      
      table.setShowHorizontalLines(false);
      table.setRowSelectionAllowed(true);

      // Single selection matches getSelectedPlanYear and setSelectedRow, which each deal with one
      // row only.
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setColumnSelectionAllowed(false);

      table.setFont(ScaleDPI.font(new Font("Lucida Sans Oblique", Font.PLAIN, 11)));
      // The row height follows the DPI-scaled font's line height, so rows grow with the scaled
      // font.
      table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight());
		table.setBackground(tableBackgroundColor);
		table.setSelectionForeground(Color.black);

		table.setSelectionBackground(Color.white);
      
      
      // Columns cannot be dragged, so view column positions stay in model order for the
      // getColumn(index) width calls below.
      table.getTableHeader().setReorderingAllowed(false);
      
      // sets up the scroller
		if (! tableForPrintingOnly) {
		   JScrollPane sp = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			sp.setBackground(tableBackgroundColor);
	      sp.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
			sp.getViewport().setBackground(tableBackgroundColor);
	      sp.getViewport().setOpaque(true);
	      sp.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
	      
	      // set up the panel holding the scroller
	      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBackground(tableBackgroundColor);
	      setOpaque(true);
	      add(sp, BorderLayout.CENTER);
		}
		else {
			table.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
         setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBackground(tableBackgroundColor);
			setOpaque(true);
			table.getTableHeader().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
         add(table.getTableHeader());
			add(table, BorderLayout.CENTER);
		}
		
      // The extended view starts with fifteen columns hidden: the return and inflation inputs (1
      // to 7), taxes on growth, Roth conversion taxes, the four income columns, total taxes and
      // probability of success. Column 0 is widened to fit the year and age text.
      if (showExtendedData) {
			table.getColumnModel().getColumn(0).setPreferredWidth(180);
			hideShowColumnHandler.hideColumn(1);
			hideShowColumnHandler.hideColumn(2);
			hideShowColumnHandler.hideColumn(3);
			hideShowColumnHandler.hideColumn(4);
			hideShowColumnHandler.hideColumn(5);
			hideShowColumnHandler.hideColumn(6);
			hideShowColumnHandler.hideColumn(7);
			hideShowColumnHandler.hideColumn(12);
			hideShowColumnHandler.hideColumn(18);
			hideShowColumnHandler.hideColumn(26);
			hideShowColumnHandler.hideColumn(27);
			hideShowColumnHandler.hideColumn(28);
			hideShowColumnHandler.hideColumn(29);
			hideShowColumnHandler.hideColumn(34);
			hideShowColumnHandler.hideColumn(35);
		}
		else {
			// Widths are set before column 2 is hidden, so the indexes still refer to the full
			// model layout. Inflation is hidden at the start of the compact view.
			table.getColumnModel().getColumn(0).setPreferredWidth(110);
			table.getColumnModel().getColumn(1).setPreferredWidth(90);
			table.getColumnModel().getColumn(2).setPreferredWidth(50);
			table.getColumnModel().getColumn(3).setPreferredWidth(90);
			table.getColumnModel().getColumn(12).setPreferredWidth(95);
			hideShowColumnHandler.hideColumn(2);
		}
    }




   /**
    * Returns the JTable being used for the detailed results
    *
	 * @return The JTable being used
    */

   public JTable getTable()
   {
		return table;
   }

   /**
    * Returns the TableModel being used for the detailed results
    *
	 * @return The TableModel being used
    */

   public TableModel getModel()
   {
      // This returns the sorter that the JTable displays, not the DefaultTableModel, so row
      // indexes on it follow the sorted view order.
      return table.getModel();
   }

   /**
    * Returns the TableHideShowColumHandler being used for the detailed results
    *
	 * @return The TableHideShowColumHandler being used
    */

   public TableHideShowColumnHandler getHideShowColumnHandler()
   {
      return hideShowColumnHandler;
   }


   /**
    * Sets the selection of a row in the table
    *
	 * @param row The row to select
    */

   public void setSelectedRow(int row)
   {
      // row is a model row index; the sorter converts it to the current view position, so the same
      // year stays selected after re-sorting.
      table.changeSelection(sorter.viewIndex(row), 0, false, false);
   }

   /**
    * Return the plan year of the selected row
    *
	 * @return The plan year of the selected row
    */

   public int getSelectedPlanYear()
   {
      // getSelectedRow gives a view index. The sorter maps it back to the model row, and the +1
      // turns model row 0 into plan year 1, which holds when rows start at year 1 as in
      // populate(_sim); for example, model row 4 gives plan year 5.
      int selectedRow = table.getSelectedRow();
      
      return sorter.modelIndex(selectedRow) + 1;
   }

   /**
    * Clears the table
    *
    */

   public void clear()
   {
      // The count is read once because each removeRow(0) shrinks the model; removing row 0
      // repeatedly empties it from the top.
      int rowcount = model.getRowCount();
      
      for (int i = 1; i <= rowcount; i++)
      {
         model.removeRow(0);
      }
      // With sim null, the popup's resizable-window action receives null until populate runs
      // again.
      sim = null;
   }


   /**
    * Populate the table with detailed results for a retirement simulation
    *
	 * @param _sim Simulation results to put in the table
    */

   public synchronized void populate(RetirementSim _sim)
   {
      // The default window starts at plan year 1 and holds at most 150 rows.
      populate(_sim, 1, 150);
   }




   /**
    * Populate the table with detailed results for a retirement simulation
    *
	 * @param _sim Simulation results to put in the table
	 * @param startYear First plan year to put in the table
	 * @param maxRowsToPopulate Max number of rows to put in the table
    */

   public synchronized void populate(RetirementSim _sim, int startYear, int maxRowsToPopulate)
   {
		// displayDashes turns false as soon as any year has planned expenses or after-tax income
		// above zero, and it stays false for every later year. While it is true, pre-retirement
		// rows in the compact view show dashes.
		boolean displayDashes = true;
		int rowsPopulatedSoFar = 0;

      clear();
      sim = _sim;
		// The table name set here reappears in the print footer built by TablePopupHandler.
		table.setName(sim.name);
      
      // Plan years run from 1 to yearsInPlan and index yearlyInputs and yearlyOutputs directly.
      // Every year is computed, even outside the startYear window, because displayDashes depends
      // on the years before it.
      for (int year = 1; year <= sim.yearsInPlan; year++)
      {
			// Plan year 1 maps to the current calendar year, and each later plan year adds one.
			Calendar cal = new GregorianCalendar();
 			int calendarYear = cal.get(Calendar.YEAR);

			// cf formats whole currency amounts, pf formats percents with one decimal, pf2 formats
			// whole percents, and pf3 formats percents with two decimals.
			NumberFormat cf = NumberFormat.getCurrencyInstance();
	     cf.setMinimumFractionDigits(0);
	     cf.setMaximumFractionDigits(0);
	     NumberFormat pf = NumberFormat.getPercentInstance();
	     pf.setMinimumFractionDigits(1);
	     NumberFormat pf2 = NumberFormat.getPercentInstance();
	     pf2.setMinimumFractionDigits(0);
			NumberFormat pf3 = NumberFormat.getPercentInstance();
			pf3.setMinimumFractionDigits(2);


       	// Invalid output stops populating and leaves the table empty from the earlier clear, while
       	// sim stays set to the new simulation.
       	if (! sim.outputValid)
         {
             return;
         }

			String retireStr;

			if (year == sim.retirementStartYear)
				retireStr = "-R";
			else
				retireStr = "";

         // For plan year 3 with currentAge 60, this gives the current calendar year plus 2
         // followed by " (Age: 62)". The "-R" suffix marks the retirement start year.
         String yearStr = Integer.toString(year + calendarYear - 1) + " (Age: " +
									Integer.toString(sim.currentAge + year - 1) + retireStr + ")";
         String balanceStr = cf.format(sim.getTotalPortfolioValue(year));

	      String top5Str = cf.format(sim.yearlyOutputs[year].topNPercentBalance);
	      String bottom5Str = cf.format(sim.yearlyOutputs[year].bottomNPercentBalance);

			// The three new-investment inflows are summed for the compact view; the extended view
			// may replace this string when a surplus of required minimum distribution (RMD) is
			// reinvested.
			double val = sim.yearlyInputs[year].NewTaxableInvestment + sim.yearlyInputs[year].NewTaxDeferredInvestment +
					sim.yearlyInputs[year].NewTaxFreeInvestment;
			String newInvestmentStr = cf.format(val);
        
			val = sim.yearlyInputs[year].SpendingRequested;
			String plannedExpensesStr = cf.format(val);
			if (val > 0)
				displayDashes = false;

			double incomeRecv;
			// Income received is taxable income after its tax rate plus tax-free income; for
			// example, 10,000 taxed at 0.2 plus 2,000 tax-free gives 10,000.
			val = sim.yearlyInputs[year].ExtraTaxableIncome * (1.0 - sim.yearlyInputs[year].IncomeTaxRate) +
							sim.yearlyInputs[year].ExtraTaxFreeIncome;
			incomeRecv = val;
         String incomeRecvStr = cf.format(val);
			if (val > 0)
				displayDashes = false;

			// RMD taxes are added only when there is a positive median withdrawal, so a year with
			// no withdrawal shows 0.
			double totalMedianWithdrawal = sim.yearlyOutputs[year].medianWithdrawal;
			if (totalMedianWithdrawal > 0)
				totalMedianWithdrawal += sim.yearlyOutputs[year].medianRMDTaxes;
			String totalMedianWithdrawalStr = cf.format(totalMedianWithdrawal);

			String medianWithdrawalPercentStr;
			// The withdrawal rate divides by the previous year's total portfolio value, and year 1
			// uses the starting value; for example, 40,000 over 1,000,000 shows "4.0%".
			if (year > 1)
			   medianWithdrawalPercentStr = pf.format(totalMedianWithdrawal / sim.getTotalPortfolioValue(year - 1));
			else
				medianWithdrawalPercentStr = pf.format(totalMedianWithdrawal / sim.getStartingPortfolioValue());


			// With no decimals, 0.995 and above round to "100%", and anything lower prints fewer
			// digits, so two extra spaces keep the values aligned; for example, 0.87 becomes "
			// 87%".
			String percentFundedStr = " " + pf2.format(sim.yearlyOutputs[year].medianPercentPPMaintained);
			if (sim.yearlyOutputs[year].medianPercentPPMaintained < 0.995)
				percentFundedStr = "  " + percentFundedStr;
			
			String probabilityOfSuccessStr = " " + pf3.format(sim.yearlyOutputs[year].probabilityOfSuccess) +
									" (" +
									Integer.toString((int) sim.yearlyOutputs[year].numberOfFailures) +
									")";
			// Success above 0.9999 prints as "100.00%"; any lower value is one digit shorter and
			// gets two extra spaces for alignment.
			if (sim.yearlyOutputs[year].probabilityOfSuccess <= 0.9999)
				probabilityOfSuccessStr = "  " + probabilityOfSuccessStr;


			// Dashes replace only the expense, income, withdrawal and success columns, and only in
			// the compact view.
			if (year < sim.retirementStartYear && displayDashes && ! showExtendedData) {
				incomeRecvStr = "-";
				totalMedianWithdrawalStr = "-";
				medianWithdrawalPercentStr = "-";
				percentFundedStr = "-";
				plannedExpensesStr = "-";
				probabilityOfSuccessStr = "-";
			}

			Object[] rowData;
			
			if (showExtendedData) {
				// Expenses to fund are planned spending scaled by the median fraction maintained;
				// for example, 50,000 at 0.9 gives 45,000.
				double expensesToFund = sim.yearlyInputs[year].SpendingRequested * sim.yearlyOutputs[year].medianPercentPPMaintained;
	
				double medianWithdrawal = sim.yearlyOutputs[year].medianWithdrawal;
	
				// The RMD available for expenses is the median RMD net of the taxes on it.
				double RMDAvailableForExpenses = sim.yearlyOutputs[year].medianRMD - sim.yearlyOutputs[year].medianRMDTaxes;
				double RMDUsedForExpenses = sim.yearlyOutputs[year].medianRMDUsedForExpenses;
	
				double newTaxableInvestment = sim.yearlyInputs[year].NewTaxableInvestment;
				double newTaxDeferredInvestment = sim.yearlyInputs[year].NewTaxDeferredInvestment;
				double medianWithdrawalTaxes = sim.yearlyOutputs[year].medianWithdrawalTaxes;
				double rothConversionTaxes = sim.yearlyOutputs[year].medianRothConversionTaxes;
	
				// When the net RMD covers expenses after income plus Roth taxes, no extra
				// withdrawal is needed and the unused RMD is moved from tax-deferred to taxable
				// investment. For example, expenses 40,000, income 10,000 and RMD 50,000 give
				// 30,000 used, withdrawal 0, taxable +20,000 and deferred -20,000.
				if (RMDAvailableForExpenses > (expensesToFund - incomeRecv + rothConversionTaxes)) {
					double netExpenses = expensesToFund - incomeRecv;
					netExpenses += rothConversionTaxes;
					if (netExpenses < 0)
						RMDUsedForExpenses = 0;
					else
						RMDUsedForExpenses = netExpenses;
					medianWithdrawal = 0;
					medianWithdrawalTaxes = 0;
					newTaxableInvestment += (RMDAvailableForExpenses - netExpenses);
					newTaxDeferredInvestment -= (RMDAvailableForExpenses - RMDUsedForExpenses);
					double newInvestment = newTaxableInvestment + newTaxDeferredInvestment + sim.yearlyInputs[year].NewTaxFreeInvestment;
	
					newInvestmentStr = cf.format(newInvestment);
				}
				else {
					// Otherwise the whole net RMD goes to expenses and the rest comes from the
					// median withdrawal. Withdrawal taxes are capped at withdrawal times rate,
					// using the rate that includes the IRA penalty before iraWithdrawalStartYear;
					// for example, 30,000 at 0.25 caps taxes of 9,000 to 7,500.
					RMDUsedForExpenses = RMDAvailableForExpenses;
					medianWithdrawal -= RMDAvailableForExpenses;
					double taxRate = sim.yearlyInputs[year].CompoundedIncomeTaxRate;
					if (year < sim.iraWithdrawalStartYear)
						taxRate = sim.yearlyInputs[year].CompoundedTaxAndIraPenaltyRate;

					if (medianWithdrawalTaxes  > medianWithdrawal * taxRate)
						medianWithdrawalTaxes = medianWithdrawal * taxRate;
				}
	
				// Subtracting the RMD can push the withdrawal below zero when the RMD exceeds it,
				// so both the withdrawal and its taxes are floored at 0.
				if (medianWithdrawal < 0)
					medianWithdrawal = 0;
	
				if (medianWithdrawalTaxes < 0)
					medianWithdrawalTaxes = 0;
	
				// This is the amount still unfunded after the RMD and income, before taxes; column
				// 31 shows it, and column 33 shows the withdrawal including taxes.
				double medianWithdrawalWithoutTaxes = expensesToFund  + rothConversionTaxes - RMDUsedForExpenses - incomeRecv;
				if (medianWithdrawalWithoutTaxes < 0)
	            medianWithdrawalWithoutTaxes = 0;
	
	         // Total taxes add growth, income, RMD, withdrawal and Roth conversion taxes for the
	         // year.
	         double taxesOnPortfolioGrowth = sim.getTaxesPaidOnPortfolioGrowth(year);
	         double taxesOnIncome = sim.yearlyInputs[year].ExtraTaxableIncome * sim.yearlyInputs[year].IncomeTaxRate;
	         double totalTaxesPaid = taxesOnPortfolioGrowth + taxesOnIncome + sim.yearlyOutputs[year].medianRMDTaxes + medianWithdrawalTaxes + rothConversionTaxes;

	              // The element order must match the extended column list built in
	              // initResultsTable.
	              rowData = new Object[] {
	       				 " " + yearStr,                                             // 0
	                  " " + pf.format(sim.yearlyInputs[year].ReturnAvg),          // 1
	                  " " + pf.format(sim.yearlyInputs[year].ReturnStdev),        // 2
	                  " " + getReturnStr(sim.yearlyInputs[year].taxableRetAvg, sim.yearlyInputs[year].taxableRetStdev, false),		// 3
	                  " " + getReturnStr(sim.yearlyInputs[year].deferredRetAvg, sim.yearlyInputs[year].deferredRetStdev, false),		// 4
	                  " " + getReturnStr(sim.yearlyInputs[year].taxFreeRetAvg, sim.yearlyInputs[year].taxFreeRetStdev, false),		// 5
	                  " " + pf.format(sim.yearlyInputs[year].InflationAvg),       // 6
	                  " " + pf.format(sim.yearlyInputs[year].InflationStdev),      // 7
	      			   " " + balanceStr,                                          // 8
	                  " " + cf.format(sim.yearlyOutputs[year].medianTaxableBalance),  // 9
	                  " " + cf.format(sim.yearlyOutputs[year].medianTaxDeferredBalance),   // 10
	                  " " + cf.format(sim.yearlyOutputs[year].medianTaxFreeBalance),  // 11
	                  " " + cf.format(taxesOnPortfolioGrowth),										 // 12
	                  " " + newInvestmentStr,                                    // 13
	                  " " + cf.format(newTaxableInvestment),      		 			 // 14
	                  " " + cf.format(newTaxDeferredInvestment),   					 // 15
	                  " " + cf.format(sim.yearlyInputs[year].NewTaxFreeInvestment),  // 16
                     " " + cf.format(sim.yearlyOutputs[year].medianRothConversionAmount),  // 17
                     " " + cf.format(rothConversionTaxes), 												// 18
                   	  " " + cf.format(sim.yearlyOutputs[year].medianRMD),	  				 // 19
                 	  " " + cf.format(sim.yearlyOutputs[year].medianRMDTaxes),			 // 20
                 	  " " + cf.format(sim.yearlyOutputs[year].medianRMD - sim.yearlyOutputs[year].medianRMDTaxes),			 // 21
	                  " " + plannedExpensesStr,                                  // 22
	                  " " + percentFundedStr,                                    // 23
	                  " " + cf.format(expensesToFund),                           // 24
	                  " " + cf.format(RMDUsedForExpenses),                       // 25
	                  " " + cf.format(sim.yearlyInputs[year].ExtraTaxableIncome +
	                                               sim.yearlyInputs[year].ExtraTaxFreeIncome),       // 26

	                  " " + cf.format(sim.yearlyInputs[year].ExtraTaxableIncome),  	// 27
	                  " " + cf.format(sim.yearlyInputs[year].ExtraTaxFreeIncome),   	// 28
	                  " " + cf.format(taxesOnIncome),											// 29
	                  " " + incomeRecvStr,                                       // 30

                  	  " " + cf.format(medianWithdrawalWithoutTaxes), 				 		// 31
	                  " " + cf.format(medianWithdrawalTaxes),				// 32
	                  " " + cf.format(medianWithdrawal),						// 33
                  	  " " + cf.format(totalTaxesPaid),				 		// 34

	                  " " + probabilityOfSuccessStr                              // 35
	         };

			}
			else {
				// Column 1 shows "Various" instead of a figure when the year uses separate returns
				// per account type.
				rowData = new Object[] {
                  	 " " + yearStr,                                      // 0
	                  " " + getReturnStr(sim.yearlyInputs[year].ReturnAvg, sim.yearlyInputs[year].ReturnStdev, sim.yearlyInputs[year].useSeparateReturns),             // 1
	                  "  " + pf.format(sim.yearlyInputs[year].InflationAvg),   // 2
	                  " " + balanceStr,                                       // 3
     		     			" " + bottom5Str,                                              // 4
			     			" " + top5Str,                                                 // 5

	                  "  " + newInvestmentStr,                                                // 6
	                  "  " + plannedExpensesStr,                                              // 7
	                  "  " + incomeRecvStr,                                                   // 8
	                  "  " + totalMedianWithdrawalStr,                                  // 9
	                  "  " + medianWithdrawalPercentStr,                                  // 10
	                  "  " + percentFundedStr,                                          // 11
	                  "  " + probabilityOfSuccessStr                                   // 12
	         };
			}
			

            // Only rows from startYear onward are added, up to maxRowsToPopulate of them; for
            // example, startYear 11 with a maximum of 10 adds years 11 to 20.
            if (year >= startYear && rowsPopulatedSoFar < maxRowsToPopulate) {
            	rowsPopulatedSoFar++;
               model.addRow(rowData);
            }
      	}
   }




   /**
    * Returns a string suitable for displaying an expected return mean and standard deviation in the detailed results table
    *
	 * @param ret Mean return
	 * @param stdDev Standard deviation of return
	 * @param variousReturnsUsed Set to true for portfolios which includes "Various Returns" indicator
	 * 
	 * @return String suitable for displaying the mean return and standard deviation
    */

	private String getReturnStr(double ret, double stdDev, boolean variousReturnsUsed)
	{
	   // The percent format with a minimum of one decimal shows exactly one decimal; for example,
	   // 0.065 and 0.12 give " 6.5% ( 12.0%)".
	   NumberFormat pf = NumberFormat.getPercentInstance();
	   pf.setMinimumFractionDigits(1);
		// The "Various" flag takes precedence, and -1 in either value means no figure is
		// available, so "-" is returned.
		String str = "-";

		if (variousReturnsUsed)
			str = "     Various";
		else if (ret != -1 && stdDev != -1)
			str = " " + pf.format(ret) + " (" + " " + pf.format(stdDev) + ")";

		return str;
	}
	


    /**
     * As an inner class it reads the outer sim field when the resizable window is requested. Menu
     * labels double as action commands, so renaming an item means changing its string in
     * actionPerformed too.
     */
    class TablePopupHandler extends MouseAdapter implements ActionListener {
		  JTable table;
		  JPopupMenu popupMenu;
		  
		  public TablePopupHandler(JTable _table) {
				table = _table;
			  popupMenu = new JPopupMenu();

			  // Applet mode replaces the copy and export items with a resizable window view of the
			  // same simulation.
			  if (! CustomizationMgr.isApplet) {
				  popupMenu.add(createPopupMenuItem("Copy Table To Clipboard"));
			     popupMenu.add(createPopupMenuItem("Export Table Data..."));			  
			  }
			  else {
			     popupMenu.add(createPopupMenuItem("Show resizeable window..."));			  				
			  }

			  // only offer printing under java 1.5 or later
			  if (System.getProperty("java.version").compareTo("1.5") >= 0)
			     popupMenu.add(createPopupMenuItem("Print Table..."));
		  }

		  /**
		   * createPopupMenuItem
		   * Builds a menu item suitable for appearing on a popup menu 
		   * 
		   * @param text Text to appear in the menu item
		   * 
		   * @return The created menu item
		   */

		  
		  private JMenuItem createPopupMenuItem(String text)
		  {
			  JMenuItem menuItem = new JMenuItem(text);
			  // Menu items use a DPI-scaled 12-point plain font.
			  menuItem.setFont(ScaleDPI.font(menuItem.getFont(), 12.0f, Font.PLAIN));
			  // A single handler serves every item; a JMenuItem's action command defaults to its
			  // text, which actionPerformed compares against.
			  menuItem.addActionListener(this);
			  
			  return menuItem;
		  }

		  
		  @Override
		public void mouseReleased(MouseEvent e) {
			// The menu opens only on a right-button release and appears at the click point within
			// the table.
			if (SwingUtilities.isRightMouseButton(e))
			    popupMenu.show(e.getComponent(), e.getX(), e.getY());
		  }
		 
		public void actionPerformed(ActionEvent e) {
			String  op = e.getActionCommand();
			
			if (op.equals("Show resizeable window...")) {
              // The frame shows itself from its constructor, so creating it is enough.
              new DetailedResultsPopup(sim);
			}
			else if (op.equals("Export Table Data...")) {
           new TableExporter(table);
			}
			else if (op.equals("Copy Table To Clipboard")) {
				// The extra true argument is what separates the clipboard action from the file
				// export above.
				new TableExporter(table, true);
			}
			else if (op.equals("Print Table...")) {
				// MessageFormat treats braces and single quotes in the program title or simulation
				// name as pattern syntax.
				MessageFormat header = new MessageFormat(CustomizationMgr.programTitle + " Detailed Results");
				String footerStr = "";
	     		if (! CustomizationMgr.isApplet)
	        	   footerStr = "Simulation Name: " + table.getName();
				MessageFormat footer = new MessageFormat(footerStr);

				try {
					// FIT_WIDTH scales the page so that all displayed columns fit across it; a
					// PrinterException is reported in an error dialog instead of being thrown on.
					table.print(JTable.PrintMode.FIT_WIDTH, header, footer);
				} catch (PrinterException ex) {
					 JOptionPane.showMessageDialog(null, "Cannot print " + ex.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
				}					
			}
		}
	 
	 
    /**
     * A separate window that shows the given simulation in a DetailedResultsPanel sized for
     * reading.
     */
    class DetailedResultsPopup  extends JFrame {
	  
	  DetailedResultsPopup(RetirementSim sim)
	  {
			// The icon is loaded from the classpath, and the default icon remains if the resource
			// is missing.
			URL url = DetailedResultsPopup.class.getClassLoader().getResource("frp.png");
			if (url != null)
				setIconImage(Toolkit.getDefaultToolkit().getImage(url));

         // Closing is handled by processWindowEvent below, which disposes the frame on
         // WINDOW_CLOSING.
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
         setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
         setTitle(CustomizationMgr.programTitle + " - Detailed Results View");

         JPanel boxPanel = new JPanel();
         boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
         boxPanel.setBorder(BorderFactory.createCompoundBorder(
               BorderFactory.createEmptyBorder(0,0,0,0),
               BorderFactory.createEtchedBorder(EtchedBorder.LOWERED))); 
			DetailedResultsPanel resultsPanel = new DetailedResultsPanel(); 

			resultsPanel.setTitleAndSim(true, sim);
			
			boxPanel.add( resultsPanel );
			JPanel fillerPanel = new JPanel();
			fillerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			fillerPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			// The filler panel spans the full width but is limited to a scaled height of 10.
			fillerPanel.setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 10));
			boxPanel.add(fillerPanel);

         getContentPane().add(boxPanel);
         // The preferred size is DPI-scaled and applied before pack; a null location centers the
         // window on the screen.
         setPreferredSize(ScaleDPI.dimension(850, 700));
         pack();
         setLocationRelativeTo(null);
         setVisible(true);
		}
		
    	/**
    	 * The override does not call super, so window events are not passed on to any
    	 * WindowListener added to this frame.
    	 */
    	@Override
		protected void processWindowEvent(WindowEvent e) {
    		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
    			dispose();
    		}
    	}	 	  
	 
   }
	 

	}

   /**
    * The JTable that shows sorter rows, not the model directly.
    */
   private JTable table;
   private TableSorter sorter;
   /**
    * Holds the rows in plan-year order as added; the sorter presents them in sorted order.
    */
   private DefaultTableModel model;
   private TableHideShowColumnHandler hideShowColumnHandler;
	private Color tableBackgroundColor;
	private Color tableHeaderColor;
	
	/**
	 * Chosen at construction and read by both initResultsTable and populate to pick the column set
	 * and row layout.
	 */
	private boolean showExtendedData;
	private boolean tableForPrintingOnly;
   /**
    * The last simulation passed to populate, or null after initialization or clear.
    */
   private RetirementSim sim;
   
}

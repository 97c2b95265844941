package com.dalsabex.common;

import java.text.NumberFormat;
import java.util.Arrays;

import org.scijava.util.MersenneTwisterFast;

/**
 * This class represents a single retirement plan and the inputs required for
 * planning the retirement simulation as well.  This class includes capabilities to 
 * run the retirement planning simulation and perform goal seeking on it as well.
 * 
 */
public class RetirementSim implements Cloneable {
	public static final int MAX_SIMULATION_YEARS = 100;

	public static final int CF_TAXABLE_INV = 1;
	public static final int CF_TAXDEF_INV = 2;
	public static final int CF_TAXFREE_INV = 3;
	public static final int CF_TAXABLE_INCOME = 4;
	public static final int CF_TAXFREE_INCOME = 5;
	public static final int CF_RETIREMENT_SPENDING_NEEDED = 6;
	public static final int CF_ROTH_CONVERSION_TAXABLE = 7;
	public static final int CF_ROTH_CONVERSION_TAXFREE = 8;
	
	public static final int CF_COLA_TYPE_TRACK_INFLATION = 1;
	public static final int CF_COLA_TYPE_FIXED_PERCENT = 2;
	public static final int CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT = 3;
	
	public static final int RATE_INCOME_TAX = 1;
	public static final int RATE_INVESTMENT_TAX = 2;
	public static final int RATE_INFLATION_AVG = 3;
	public static final int RATE_INFLATION_STD = 4;
	public static final int RATE_RETURN_AVG = 5;
	public static final int RATE_RETURN_STD = 6;
	public static final int RATE_TAXABLE_RETURN_AVG = 7;
	public static final int RATE_TAXABLE_RETURN_STD = 8;
	public static final int RATE_DEFERRED_RETURN_AVG = 9;
	public static final int RATE_DEFERRED_RETURN_STD = 10;
	public static final int RATE_TAXFREE_RETURN_AVG = 11;
	public static final int RATE_TAXFREE_RETURN_STD = 12;
	
	public static final int CONSERVATIVE_SPENDING_POLICY = 1;
	public static final int FLEXIBLE_SPENDING_POLICY = 2;
	public static final int STABLE_PP_SPENDING_POLICY = 3;

	public static final int GOAL_SEEK_MODE_NONE = 1;
	public static final int GOAL_SEEK_MODE_WITHDRAWAL = 2;
	public static final int GOAL_SEEK_MODE_RETURN = 3;
	public static final int GOAL_SEEK_MODE_PORTFOLIO_VALUE = 4;
	public static final int GOAL_SEEK_MODE_ANNUAL_SAVINGS = 5;
	
	public String name = "";
	public int runCounter = 0;
	public boolean outputValid;

	// Plan input items
	public int yearsInPlan;
	public int simIterations;
	public int currentAge;

	// First year (one-based) of retirement; plan failures are only counted
	// from this year on.
	public int retirementStartYear;

	// For tax-deferred investments, this is the year that one can
	// withdraw money from the portfolio without a penalty.
	public int iraWithdrawalStartYear;

	// This is the amount of penalty paid for early distributions from a tax-deferred
	// account before they are allowed to do so.
	public double earlyIraWithdrawalPenalty;

	public int spendingPolicy;

	// Sensitivity is a multiplier that is applied to the inflation rate in the spending
	// policies.  It can be used to increase or decrease the impact of an inflation spike.
	public double spendingPolicySensitivity;

	public double spendingPercentFloor;
	public double spendingPercentCeiling;
	
	public int gsMode;
	public double gsTargetProbability;
	
	public double btwTriggerPercent; // Back-To-Work trigger percentage
	public int btwDuration;
	public int btwMaxYear;

	public int RMDStartYear;

	/**
	 * Indexed by years past age 70 and used as the divisor of the deferred balance. Ages past the
	 * end use the last entry.
	 */
	private static final double rmdPayoutTable[] = {
		27.4,27.4,27.4,26.5,25.5,24.6,23.7,22.9,22.0,21.1,
		20.2,19.4,18.5,17.7,16.8,16.0,15.2,14.4,13.7,12.9,
		12.2,11.5,10.8,10.1,9.5,8.9,8.4,7.8,7.3,6.8,6.4,
		6.0,5.6,5.2,4.9,4.6,4.3,4.1,3.9,3.7,3.5,3.4,3.3,
		3.1,3.0,2.9,2.8,2.7,2.5,2.3,2.0,
	};
	
	private static final double rmdPayoutTablejack[] = {
		25.0,25.0,25.0,25.0,25.0,25.0,25.0,25.0,25.0,25.0,
		25.0,25.0,23.6,22.7,21.9,21.0,20.2,19.3,18.5,
		17.7,16.4,15.6,14.8,14.1,13.3,12.6,11.9,11.2, 10.5,
		9.9,9.3,8.7,8.1,7.6,7.1,7.1,6.6,6.1,5.7,5.3,
		4.9,4.6,4.3,4.0,3.7,3.4,3.2,3.0,
	};
	
	// Withdrawal order policies
	public boolean withdrawTaxFreeFirst = false;
	public boolean withdrawTaxDeferredFirst = false;
	// Do tax deferred withdrawals come before or after tax free withdrawals
	// once the taxable balance is used up.
	public boolean withdrawTaxDeferredBeforeTaxFree = true;

	// Percentile of the top and bottom portfolio values saved for each year.
	public int topBottomPortfolioPercentileToSave = 10;

	// Starting portfolio balances.
	public double startingTaxableBalance;
	public double startingTaxDeferredBalance;
	public double startingTaxFreeBalance;
	
	public double baseAnnualWithdrawal;
	
	public YearlyInputs[] yearlyInputs;
	
	// ***** Output items ******
	public double probabilityOfSuccess;
	public double probabilityOfBackToWork;
	public double lowestMedianPPMaintained;
	public double highestMedianPPMaintained;
	public double averageShortfallPercent;
	public double medianGeometricMean;
	public double averageGeometricMean;
	/**
	 * During runsim this is a per-year 0/1 penalty flag, not a total, and it reads 0 once each
	 * year is recorded.
	 */
	public int iraPenaltyPaid;
	public YearlyOutputs[] yearlyOutputs;

	/**
	 * Working balances of the iteration being simulated. The withdrawal helpers and
	 * ProcessPortfolioGrowth change them in place, so an instance runs one simulation at a time.
	 */
	private double taxableBalance;
	private double taxDeferredBalance;
	private double taxFreeBalance;
	
	/**
	 * Inner class that holds all of the annual data for a specific
	 * simulation run year.
	 */
	public class YearlyInputs {

		public double IncomeTaxRate;
		public double InvestmentTaxRate;
		public double CompoundedIncomeTaxRate;
		public double CompoundedTaxAndIraPenaltyRate;
		public double InflationAvg;
		public double InflationStdev;
		public double ReturnAvg;
		public double ReturnStdev;
		
		public boolean useSeparateReturns;
		public double taxableRetAvg;
		public double taxableRetStdev;
		public double deferredRetAvg;
		public double deferredRetStdev;
		public double taxFreeRetAvg;
		public double taxFreeRetStdev;
		
		public double NewTaxableInvestment;
		public double NewTaxDeferredInvestment;
		public double NewTaxFreeInvestment;
		public double rothConversionTaxableAmount;
		public double rothConversionTaxFreeAmount;
		
		public double SpendingRequested;
		public double ExtraTaxableIncome;
		public double ExtraTaxFreeIncome;

		/**
		 * Clears the data items for a year.
		 */
		public void clear() {
			IncomeTaxRate = 0.0;
			CompoundedIncomeTaxRate = 0.0;
			CompoundedTaxAndIraPenaltyRate = 0.0;
			InvestmentTaxRate = 0.0;
			InflationAvg = 0.0;
			InflationStdev = 0.0;
			ReturnAvg = 0.0;
			ReturnStdev = 0.0;
			
			useSeparateReturns = false;
			// -1 marks a separate return as not given; run() replaces it with the overall value.
			taxableRetAvg = -1;
			taxableRetStdev = -1;
			deferredRetAvg = -1;
			deferredRetStdev = -1;
			taxFreeRetAvg = -1;
			taxFreeRetStdev = -1;
			
			NewTaxableInvestment = 0;
			NewTaxDeferredInvestment = 0;
			NewTaxFreeInvestment = 0;
			SpendingRequested = 0;
			ExtraTaxableIncome = 0;
			ExtraTaxFreeIncome = 0;
			
			rothConversionTaxableAmount = 0;
			rothConversionTaxFreeAmount = 0;
		}
		
		public YearlyInputs copy() {
			YearlyInputs obj = new YearlyInputs();
			obj.IncomeTaxRate = IncomeTaxRate;
			obj.CompoundedIncomeTaxRate = CompoundedIncomeTaxRate;
			obj.CompoundedTaxAndIraPenaltyRate = CompoundedTaxAndIraPenaltyRate;
			obj.InvestmentTaxRate = InvestmentTaxRate;
			obj.InflationAvg = InflationAvg;
			obj.InflationStdev = InflationStdev;
			obj.ReturnAvg = ReturnAvg;
			obj.ReturnStdev = ReturnStdev;
			
			obj.useSeparateReturns = useSeparateReturns;
			obj.taxableRetAvg = taxableRetAvg;
			obj.taxableRetStdev = taxableRetStdev;
			obj.deferredRetAvg = deferredRetAvg;
			obj.deferredRetStdev = deferredRetStdev;
			obj.taxFreeRetAvg = taxFreeRetAvg;
			obj.taxFreeRetStdev = taxFreeRetStdev;
			
			obj.NewTaxableInvestment = NewTaxableInvestment;
			obj.NewTaxDeferredInvestment = NewTaxDeferredInvestment;
			obj.NewTaxFreeInvestment = NewTaxFreeInvestment;
			obj.SpendingRequested = SpendingRequested;
			obj.ExtraTaxableIncome = ExtraTaxableIncome;
			obj.ExtraTaxFreeIncome = ExtraTaxFreeIncome;
			obj.rothConversionTaxableAmount = rothConversionTaxableAmount;
			obj.rothConversionTaxFreeAmount = rothConversionTaxFreeAmount;
			return obj;
		}
	}
	
	/**
	 * Output data for a single year.
	 */
	public class YearlyOutputs {
		public double medianTaxableBalance;
		public double medianTaxDeferredBalance;
		public double medianTaxFreeBalance;
		public double medianTotalBalance;
		public double topNPercentBalance;
		public double bottomNPercentBalance;
		
		public double medianWithdrawal;
		public double medianWithdrawalTaxes;
		
		public double medianPercentPPMaintained;
		
		public double medianRMD;
		public double medianRMDTaxes;
		public double medianRMDUsedForExpenses;
		
		public double numberOfFailures;
		public double probabilityOfSuccess;
		public double AvgIraPenaltyPaid;
		
		public double medianRothConversionAmount;
		public double medianRothConversionTaxes;

		void clear() {
			medianTaxableBalance = 0;
			medianTaxDeferredBalance = 0;
			medianTaxFreeBalance = 0;
			medianTotalBalance = 0;
			topNPercentBalance = 0;
			bottomNPercentBalance = 0;

			medianPercentPPMaintained = 0;

			medianWithdrawal = 0;
			medianWithdrawalTaxes = 0;
			
			medianRMD = 0;
			medianRMDTaxes = 0;
			medianRMDUsedForExpenses = 0;
			
			numberOfFailures = 0;
			probabilityOfSuccess = 0;

			AvgIraPenaltyPaid = 0;
			
			medianRothConversionAmount = 0;
			medianRothConversionTaxes = 0;
		}

		public YearlyOutputs copy() {
			YearlyOutputs obj = new YearlyOutputs();
			obj.medianTaxableBalance = medianTaxableBalance;
			obj.medianTaxDeferredBalance = medianTaxDeferredBalance;
			obj.medianTaxFreeBalance = medianTaxFreeBalance;
			obj.medianTotalBalance = medianTotalBalance;
			obj.topNPercentBalance = topNPercentBalance;
			obj.bottomNPercentBalance = bottomNPercentBalance;
			obj.medianPercentPPMaintained = medianPercentPPMaintained;
			obj.medianWithdrawal = medianWithdrawal;
			obj.medianWithdrawalTaxes = medianWithdrawalTaxes;
			obj.medianRMD = medianRMD;
			obj.medianRMDTaxes = medianRMDTaxes;
			obj.medianRMDUsedForExpenses = medianRMDUsedForExpenses;
			obj.numberOfFailures = numberOfFailures;
			obj.probabilityOfSuccess = probabilityOfSuccess;
			obj.AvgIraPenaltyPaid = AvgIraPenaltyPaid;
			obj.medianRothConversionAmount = medianRothConversionAmount;
			obj.medianRothConversionTaxes = medianRothConversionTaxes;
			return obj;
		}
	}
	
	/** 
	 *  Default constructor
	 */
	public RetirementSim() {
		name = "";
		// One slot per year plus index 0, so one-based years 1..MAX_SIMULATION_YEARS index
		// directly.
		yearlyInputs = new YearlyInputs[MAX_SIMULATION_YEARS+1];
		yearlyOutputs = new YearlyOutputs[MAX_SIMULATION_YEARS+1];
		for (int year = 0; year < yearlyInputs.length; year++) {
			yearlyInputs[year] = new YearlyInputs();
			yearlyOutputs[year] = new YearlyOutputs();
		}
		clear();
	}
	
	/* 
	 * Overrides the default class-copying method with one
	 * that handles the objects declared here.
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		RetirementSim obj = (RetirementSim)super.clone();
		// super.clone copies only the array references. Fresh arrays of copied year objects keep
		// goal seeking on the clone from changing this plan's yearly data.
		obj.yearlyInputs = new YearlyInputs[MAX_SIMULATION_YEARS+1];
		obj.yearlyOutputs = new YearlyOutputs[MAX_SIMULATION_YEARS+1];
		for (int year = 0; year < obj.yearlyInputs.length; year++) {
			obj.yearlyInputs[year] = yearlyInputs[year].copy();
			obj.yearlyOutputs[year] = yearlyOutputs[year].copy();
		}
		return obj;
	}
	
	/**
	 * Sums the rate raised to the powers 1 through 20. Used to gross up
	 * withdrawals so the taxes on them are covered as well.
	 */
	private double computeCompoundRate(double rate) {
		double compounded = rate;
		for (int i = 2; i < 21; i++) {
			compounded += Math.pow(rate, i);
		}
		return compounded;
	}
	
	/**
	 * Adds or sets data about investment rates for each year.
	 * 
	 * @param rateType Type of data being added
	 * @param startYear The first year the data should be used. (one-based)
	 * @param endYear The final year the data should be used.
	 * @param rate Rate value for the year(s).
	 */
	public void addPlanRateInfo(int rateType, int startYear, int endYear, double rate) {
		// Just always set the year to be actual 1-based. We error check here as well, to
		// prevent program abends
		if (startYear < 1) {
			// Years are clamped to 1..MAX_SIMULATION_YEARS. If startYear ends up past endYear,
			// nothing is set. Values are assigned, so a later call overwrites overlapping years,
			// and unknown rate types are ignored.
			startYear = 1;
		}
		if (endYear>MAX_SIMULATION_YEARS) {
			endYear = MAX_SIMULATION_YEARS;
		}
		switch (rateType) {
		case RATE_INCOME_TAX:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].IncomeTaxRate = rate;
				yearlyInputs[year].CompoundedIncomeTaxRate = computeCompoundRate(rate);
				// The penalty is read when this runs, so earlyIraWithdrawalPenalty must be set
				// before income tax rates are added. Changing it afterwards leaves this compounded
				// rate unchanged.
				yearlyInputs[year].CompoundedTaxAndIraPenaltyRate =
					computeCompoundRate(rate+earlyIraWithdrawalPenalty);
			}
			break;
		case RATE_INVESTMENT_TAX:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].InvestmentTaxRate = rate;
			}
			break;
		case RATE_INFLATION_AVG:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].InflationAvg = rate;
			}
			break;
		case RATE_INFLATION_STD:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].InflationStdev = rate;
			}
			break;
		case RATE_RETURN_AVG:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].ReturnAvg = rate;
			}
			break;
		case RATE_RETURN_STD:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].ReturnStdev = rate;
			}
			break;
		case RATE_TAXABLE_RETURN_AVG:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].taxableRetAvg = rate;
				// Setting any one separate value turns separate returns on for the year; run()
				// fills the rest from the overall values.
				yearlyInputs[year].useSeparateReturns = true;
			}
			break;
		case RATE_TAXABLE_RETURN_STD:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].taxableRetStdev = rate;
				yearlyInputs[year].useSeparateReturns = true;
			}
			break;
		case RATE_DEFERRED_RETURN_AVG:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].deferredRetAvg = rate;
				yearlyInputs[year].useSeparateReturns = true;
			}
			break;
		case RATE_DEFERRED_RETURN_STD:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].deferredRetStdev = rate;
				yearlyInputs[year].useSeparateReturns = true;
			}
			break;
		case RATE_TAXFREE_RETURN_AVG:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].taxFreeRetAvg = rate;
				yearlyInputs[year].useSeparateReturns = true;
			}
			break;
		case RATE_TAXFREE_RETURN_STD:
			for (int year = startYear; year <= endYear ; year++) {
				yearlyInputs[year].taxFreeRetStdev = rate;
				yearlyInputs[year].useSeparateReturns = true;
			}
			break;
		}
	}
	
	/**
	 * Adds a cash flow for each year of a plan.
	 * 
	 * @param cashflowType Either taxable or deferred investment, Roth Conversion, income or spending.
	 * @param startYear First year the cash flow will be present (one-based)
	 * @param endYear Final year the cash flow will be present.
	 * @param amount Initial amount of the yearly cash flow.
	 */
	public void addPlanCashflow(int cashflowType, int startYear, int endYear, double amount) {
		// simply call the main method with our defaults
		addPlanCashflow(cashflowType, startYear, endYear, amount,
				CF_COLA_TYPE_TRACK_INFLATION, 0.0);
	}
	
	/**
	 * Flexible method to handle cashflows with different COLA types.
	 * 
	 * @param cashflowType One of the types of cash flows defined as constants (inflows, outflows, etc).
	 * @param startYear The first year (one-based) the cash flow will exist.
	 * @param endYear The year the cash flow will exist until (including this year).
	 * @param amount Cashflow amount for the start year.
	 * @param colaType Policy used to adjust the amount between the start and end years.
	 * @param colaPercent Percent used to increase or decrease the amount if colaType says we should do so.
	 */
	public void addPlanCashflow(int cashflowType, int startYear, int endYear, double amount,
			int colaType, double colaPercent) {
				
				// Just always set the year to be actual 1-based. We error check here as well, to
		// prevent program abends
		if (startYear < 1) {
			startYear = 1;
		}
		if (endYear>MAX_SIMULATION_YEARS) {
			endYear = MAX_SIMULATION_YEARS;
		}
		// Amounts are added with +=, so calls for the same type stack. The withdrawal goal seek
		// relies on this to cancel a guess by adding its negative. Unknown types are ignored.
		switch (cashflowType) {
		case CF_TAXABLE_INV:
			double adjustedAmount = amount;
			// The loop starts at year 1 and adjusts the amount after adding it. It reads each
			// year's InflationAvg, so inflation rates must be added before cash flows with a COLA.
			// TRACK_INFLATION leaves the amount unchanged in base-year dollars. FIXED_PERCENT
			// adjusts from year 1, so with startYear 3 the first amount added has already been
			// adjusted twice. TRACK_THEN_FIXED_PERCENT adjusts only from startYear on. Each step
			// multiplies by (1+colaPercent)/(1+InflationAvg): 3% against 2% inflation is about
			// 0.98% real growth a year.
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].NewTaxableInvestment += adjustedAmount;
				}
				// See if we should adjust the amount according to our colaType
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		case CF_TAXDEF_INV:
			adjustedAmount = amount;
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].NewTaxDeferredInvestment += adjustedAmount;
				}
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		case CF_TAXFREE_INV:
			adjustedAmount = amount;
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].NewTaxFreeInvestment += adjustedAmount;
				}
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		case CF_TAXABLE_INCOME:
			adjustedAmount = amount;
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].ExtraTaxableIncome += adjustedAmount;
				}
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		case CF_TAXFREE_INCOME:
			adjustedAmount = amount;
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].ExtraTaxFreeIncome += adjustedAmount;
				}
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		case CF_RETIREMENT_SPENDING_NEEDED:
			adjustedAmount = amount;
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].SpendingRequested += adjustedAmount;
				}
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		case CF_ROTH_CONVERSION_TAXABLE:
			adjustedAmount = amount;
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].rothConversionTaxableAmount += adjustedAmount;
				}
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		case CF_ROTH_CONVERSION_TAXFREE:
			adjustedAmount = amount;
			for (int year = 1; year <= endYear ; year++) {
				if (year >= startYear) {
					yearlyInputs[year].rothConversionTaxFreeAmount += adjustedAmount;
				}
				adjustedAmount = adjustCashflowAmount(year, startYear,
						adjustedAmount, colaPercent, colaType);
			}
			break;
		}
	}
	
	/**
	 * Routine used to increase/decrease amounts through the duration of their presence.
	 * @param year Current year the calculation is being made for (one-based).
	 * @param startYear Start year of the cash flow (one-based).
	 * @param amount Specific amount we are using for the adjustment.
	 * @param colaPercent % to increase/decrease by if appropriate.
	 * @param colaType Policy we should use when adjusting the amount
	 * @return New amount we'll use, which is unaffected if no adjustment occurs for this year.
	 */
	private double adjustCashflowAmount(int year, int startYear,
			double amount, double colaPercent, int colaType) {
		// COLA type can be either INFLATION, FIXED_PERCENT or BOTH
		if (colaType == CF_COLA_TYPE_FIXED_PERCENT
				|| (year >= startYear && colaType == CF_COLA_TYPE_TRACK_THEN_FIXED_PERCENT)) {
			// Factor in inflation and COLA percent
			amount = amount * (1.0+colaPercent) / (1.0+yearlyInputs[year].InflationAvg);
		}
		return (amount);
	}
	
	/**
	 * Clears all input data for the plan.
	 */
	public void clear() {
		// Only the fields listed here and the yearly inputs are reset. name, gsMode,
		// gsTargetProbability, baseAnnualWithdrawal, the withdrawal-order flags and
		// topBottomPortfolioPercentileToSave keep their values.
		yearsInPlan = 0;
		currentAge = 0;
		retirementStartYear = 0;
		iraWithdrawalStartYear = 0;
		earlyIraWithdrawalPenalty = 0.0;
		simIterations = 0;
		spendingPolicy = 0;
		spendingPolicySensitivity = 0.0;
		startingTaxableBalance = 0.0;
		startingTaxDeferredBalance = 0.0;
		startingTaxFreeBalance = 0.0;
		spendingPercentFloor = 0.0;
		spendingPercentCeiling = 0.0;
		btwTriggerPercent = 0.0;
		btwDuration = 0;
		btwMaxYear = 0;
		RMDStartYear = 0;
		// Clear the data for each retirement year
		for (int year = 0; year < MAX_SIMULATION_YEARS+1; year++) {
			yearlyInputs[year].clear();
		}
		clearOutputs();
	}

	/**
	 * Internal routine to call when the output values for this simulation are
	 * no longer valid.
	 */
	private void clearOutputs() {
		probabilityOfSuccess = 0.0;
		probabilityOfBackToWork = 0.0;
		iraPenaltyPaid = 0;
		lowestMedianPPMaintained = 0.0;
		highestMedianPPMaintained = 0.0;
		averageShortfallPercent = 0.0;
		averageGeometricMean = 0.0;
		for (int year = 0; year < MAX_SIMULATION_YEARS+1; year++) {
			yearlyOutputs[year].clear();
		}
		outputValid = false;
	}

	/**
	 * Method called to start the simulation - which may just be a single run
	 * or include goal seeking.
	 */
	public void run() {
		// If separate portfolio returns were specified for any year,
		// ensure values are set if some, but not all of them, were given.
		setupDefaultsForSeparatePortfolioReturns();
		
		// We check to see what goal seeking mode we are in.  If it is none
		// then simply run the simulation.
		if (this.gsMode == GOAL_SEEK_MODE_WITHDRAWAL) {
			// Each goal seek narrows in stages. A 50-iteration pass with 20% steps comes first,
			// then 1000-iteration passes with smaller steps, each starting from the last result.
			// The final 3000-iteration pass has a step of 0, so it only reruns the found value up
			// to 10 times until success lands within 0.0049 of the target, and those runs' outputs
			// are what remain.
			simIterations = 50;
			double foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,baseAnnualWithdrawal, 20, .2);
			simIterations = 1000;
			foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,foundWithdrawal, 10, .1);
			foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,foundWithdrawal, 10, .05);
			// We got near the target probability, now get within
			// about half a percent of it.
			foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,foundWithdrawal, 10, .01);
			foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,foundWithdrawal, 10, .01);
			foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,foundWithdrawal, 10, .002);
			foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,foundWithdrawal, 10, .002);
			simIterations = 3000;
			foundWithdrawal =
				goalseekOnWithdrawal(gsTargetProbability,foundWithdrawal, 10, 0);
		} else if (this.gsMode == GOAL_SEEK_MODE_ANNUAL_SAVINGS) {
			// Savings and portfolio goal seeks overwrite contribution and starting-balance inputs,
			// so afterwards the plan inputs no longer match what the caller set.
			clearInputsForSavingsGoalSeek();
			simIterations = 50;
			double startingGuess = getSavingsGoalSeekStartingGuess();
			double foundSavings =
				goalseekOnSavings(gsTargetProbability,startingGuess, 20, .2);
			simIterations = 1000;
			foundSavings =
				goalseekOnSavings(gsTargetProbability,foundSavings, 10, .1);
			foundSavings =
				goalseekOnSavings(gsTargetProbability,foundSavings, 10, .05);
			// We got near the target probability, now get within
			// about half a percent of it.
			foundSavings =
				goalseekOnSavings(gsTargetProbability,foundSavings, 10, .01);
			foundSavings =
				goalseekOnSavings(gsTargetProbability,foundSavings, 10, .01);
			foundSavings =
				goalseekOnSavings(gsTargetProbability,foundSavings, 10, .002);
			foundSavings =
				goalseekOnSavings(gsTargetProbability,foundSavings, 10, .002);
			simIterations = 3000;
			foundSavings =
				goalseekOnSavings(gsTargetProbability,foundSavings, 10, 0);			
		} else if (this.gsMode == GOAL_SEEK_MODE_PORTFOLIO_VALUE) {
			clearInputsForPortfolioGoalSeek();
			simIterations = 50;
			double startingGuess = getPortfolioGoalSeekStartingGuess();
			double foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,startingGuess, 20, .2);
			simIterations = 1000;
			foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,foundPortfolioValue, 10, .1);
			foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,foundPortfolioValue, 10, .05);
			// We got near the target probability, now get within
			// about half a percent of it.
			foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,foundPortfolioValue, 10, .01);
			foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,foundPortfolioValue, 10, .01);
			foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,foundPortfolioValue, 10, .002);
			foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,foundPortfolioValue, 10, .002);
			simIterations = 3000;
			foundPortfolioValue =
				goalseekOnPortfolio(gsTargetProbability,foundPortfolioValue, 10, 0);			
		} else if (this.gsMode == GOAL_SEEK_MODE_RETURN) {
			// Return goal seek averages 20 coarse sweeps from 1% to 25% at 50 iterations. It then
			// searches ±1.6% around that average in 0.15% steps at 2000 iterations. It rewrites
			// RATE_RETURN_AVG and RATE_RETURN_STD for every year.
			simIterations = 50;
			double foundReturn = 0.0;
			for (int i = 0; i < 20; i++) {
				// Use a fairly broad range to find the min/max range of
				// values that produce our desired results.  Then we zero
				// in on the range for more accurate values.
				foundReturn += goalseekOnAvgReturn(gsTargetProbability,0.01, .25, .01);
			}
			// Average those values for a first guess
			foundReturn = foundReturn / 20.0;
			simIterations = 2000;
			// Years that use separate returns already had their values filled in above, so
			// changing the overall return does not move them.
			foundReturn = goalseekOnAvgReturn(gsTargetProbability,foundReturn-0.016, foundReturn+0.016, .0015);
			if (Math.abs(this.probabilityOfSuccess - this.gsTargetProbability) > .0049) {
				// If we couldn't find our target goal seek value
				foundReturn = 0.0;
			}
		} else {
			runsim();
		}
	}

	/**
	 * Goes through all of the yearly data elements for inputs and if the user
	 * specified separate portfolio return rate values for some but not all of the rates,
	 * fills in the missing ones from the overall return values.
	 */
	private void setupDefaultsForSeparatePortfolioReturns() {
		for (int year = 1; year <= this.yearsInPlan; year++) {
			if (yearlyInputs[year].useSeparateReturns) {
				YearlyInputs inData = yearlyInputs[year];
				// -1 is the "not given" marker set by clear(), so a real rate of exactly -1 cannot
				// be entered. Only years up to yearsInPlan are filled.
				if (inData.taxableRetAvg == -1.0) {
					inData.taxableRetAvg = inData.ReturnAvg;
				}
				if (inData.taxableRetStdev == -1.0) {
					inData.taxableRetStdev = inData.ReturnStdev;
				}
				if (inData.deferredRetAvg == -1.0) {
					inData.deferredRetAvg = inData.ReturnAvg;
				}
				if (inData.deferredRetStdev == -1.0) {
					inData.deferredRetStdev = inData.ReturnStdev;
				}
				if (inData.taxFreeRetAvg == -1.0) {
					inData.taxFreeRetAvg = inData.ReturnAvg;
				}
				if (inData.taxFreeRetStdev == -1.0) {
					inData.taxFreeRetStdev = inData.ReturnStdev;
				}
			}
		}
	}
	
	/**
	 * Runs the numerous simulation iterations of the plan.
	 */
	private void runsim() {
		double sumOfGeometricMeans = 0.0;
		int successCount = 0;
		int backToWorkCount = 0;
		// Every per-iteration array is indexed [year][iteration], both one-based, so row and
		// column 0 stay unused. yearsInPlan must not exceed MAX_SIMULATION_YEARS, because
		// yearlyInputs has only that many one-based slots.
		long[][] yearlyTaxableBalance = 
			new long[yearsInPlan+1][simIterations+1];
		long[][] yearlyTaxDeferredBalance =
			new long[yearsInPlan+1][simIterations+1];
		long[][] yearlyTaxFreeBalance =
			new long[yearsInPlan+1][simIterations+1];
		long[][] yearlyTotalBalance =
			new long[yearsInPlan+1][simIterations+1];
		int[][] yearlyPPMaintained =
			new int[yearsInPlan+1][simIterations+1];
		int[][] yearlyWithdrawalAmount =
			new int[yearsInPlan+1][simIterations+1];
		int[][] yearlyWithdrawalTaxes =
			new int[yearsInPlan+1][simIterations+1];
		int[][] yearlyRMD =
			new int[yearsInPlan+1][simIterations+1];
		int[][] yearlyRMDUsedForExpenses =
			new int[yearsInPlan+1][simIterations+1];
		int[][] yearlyRothConversionAmount =
			new int[yearsInPlan+1][simIterations+1];
		int[][] yearlyRothConversionTaxesPaid =
			new int[yearsInPlan+1][simIterations+1];
		// A new generator per call means each runsim, including every goal-seek rerun, draws a
		// fresh set of samples.
		MersenneTwisterFast rng = new MersenneTwisterFast();
		// Outputs are cleared first because numberOfFailures and AvgIraPenaltyPaid are accumulated
		// with +=.
		clearOutputs();
		// Dollar values stored in arrays will be the calculated value
		// rounded to the nearest dollar.
		double balanceAtRetirementStart = 0.0;
		// Each iteration restarts from the starting balances. Balances stay in base-year dollars
		// because growth divides by one plus that year's inflation.
		for (int iteration = 1; iteration <= simIterations; iteration++) {
			int yearPlanFailed = 0;
			int backToWorkEndYear = 0;
			double growthOfOneDollar = 1.0;
			// Set starting balance to the user-specified values
			taxableBalance = startingTaxableBalance;
			taxDeferredBalance = startingTaxDeferredBalance;
			taxFreeBalance = startingTaxFreeBalance;
			double totalBalance =
				taxableBalance + taxDeferredBalance + taxFreeBalance;
			double previousBalance = totalBalance;
			double previousPercentOfExpensesFunded = 1.0;
			double percentOfExpensesFunded = 1.0;
			for (int year = 1; year <= yearsInPlan; year++) {
				YearlyInputs inData =
					yearlyInputs[year];
				// balanceAtRetirementStart is set only when the loop reaches retirementStartYear,
				// before that year's withdrawal. Otherwise it keeps the value from an earlier
				// iteration, or 0.
				if (year == retirementStartYear) {
					// Save the balance we have at start of retirement,
					// because the spending policies use it later.
					balanceAtRetirementStart = totalBalance;
				}
				double netWithdrawalAmount = 0;
				// While back at work, for years before backToWorkEndYear, the need is zero.
				// ProcessAnnualWithdrawal still runs, so Roth conversions and RMDs still happen
				// and any net RMD lands in taxable.
				if (year >= backToWorkEndYear) {
					// No withdrawal is needed while back at work.
					netWithdrawalAmount = getNetWithdrawalAmount(percentOfExpensesFunded, inData);
				}
				// The withdrawal comes before growth each year. The empty check right after it
				// counts a failure only from retirementStartYear on, and only the first such year.
				WithdrawalDetails withdrawalDetails =
					ProcessAnnualWithdrawal(netWithdrawalAmount, year);
				// See if we have run out of money in our investments.
				if ((taxableBalance+taxFreeBalance+taxDeferredBalance) <= 0.0) {
					// We ran out of money.
					if (yearPlanFailed == 0 && year >= retirementStartYear) {
						// Record only the first year we failed
						yearPlanFailed = year;
					}
				}
				double inflation;
				if (inData.InflationStdev != 0.0) {
					inflation = rng.nextGaussian() * inData.InflationStdev + inData.InflationAvg;
				} else {
					inflation = inData.InflationAvg;
				}
				// Also need to apply inflation into this to reflect impact on portfolio value.
				if (!inData.useSeparateReturns) {
					// Returns are nominal and pre-tax. Tax and inflation are applied inside
					// ProcessPortfolioGrowth, while growthOfOneDollar compounds the raw return.
					double portfolioReturn = rng.nextGaussian() * inData.ReturnStdev + inData.ReturnAvg;
					ProcessPortfolioGrowth(year, portfolioReturn, portfolioReturn, portfolioReturn, inflation);
					growthOfOneDollar *= (1.0+portfolioReturn);
				} else {
					// Get one value that will represent the return across all portfolio types
					// for this iteration and use that for all elements for that year.
					double randomValue = rng.nextGaussian();
					double taxableReturn = randomValue*inData.taxableRetStdev + inData.taxableRetAvg;
					double taxFreeReturn = randomValue*inData.taxFreeRetStdev + inData.taxFreeRetAvg;
					double taxDeferredReturn = randomValue*inData.deferredRetStdev + inData.deferredRetAvg;
					ProcessPortfolioGrowth(year, taxableReturn, taxDeferredReturn, taxFreeReturn, inflation);
					growthOfOneDollar *= (1.0+taxableReturn);
				}
				totalBalance =
					taxableBalance + taxFreeBalance + taxDeferredBalance;
				// Spending policies adjust only after retirement starts and while money remains.
				// The percent set here is applied to the next year's withdrawal.
				if (year >= retirementStartYear && totalBalance > 0.0) {
					// Adjust percent of expenses that will be funded based selected policies
					if (backToWorkEndYear == 0 && this.btwTriggerPercent != 0.0) {
						backToWorkEndYear =
							checkIfBtwNeeded(year, totalBalance,
								balanceAtRetirementStart);
					}
					// Any other spendingPolicy value, including STABLE_PP_SPENDING_POLICY, leaves
					// the percent funded at 1.0.
					if (spendingPolicy == CONSERVATIVE_SPENDING_POLICY) {
						percentOfExpensesFunded =
							SimCalc.ComputeFundingUsingConservativePolicy(totalBalance, previousBalance,
								balanceAtRetirementStart, previousPercentOfExpensesFunded,
								inflation * this.spendingPolicySensitivity, spendingPercentFloor,
								spendingPercentCeiling);
					} else if (spendingPolicy == FLEXIBLE_SPENDING_POLICY) {
						percentOfExpensesFunded =
							SimCalc.ComputeFundingUsingFlexiblePolicy(totalBalance, previousBalance,
								balanceAtRetirementStart, previousPercentOfExpensesFunded,
								inflation * this.spendingPolicySensitivity, spendingPercentFloor,
								spendingPercentCeiling);
					}
				}
				// iraPenaltyPaid is a 0/1 flag set by the withdrawal helpers. Summing it here and
				// dividing by simIterations later gives the share of iterations that paid a
				// penalty this year. It is reset each year, so the field reads 0 after runsim.
				yearlyOutputs[year].AvgIraPenaltyPaid += iraPenaltyPaid;
				iraPenaltyPaid = 0;
				// Accumulate an array of results from this year for all iterations
				// with rounding back to the nearest dollar.
				yearlyTaxableBalance[year][iteration] = (long)(taxableBalance+0.5);
				yearlyTaxDeferredBalance[year][iteration] =
					(long)(taxDeferredBalance+0.5);
				yearlyTaxFreeBalance[year][iteration] = (long)(taxFreeBalance+0.5);
				yearlyTotalBalance[year][iteration] = (long)(totalBalance+0.5);
				if (totalBalance > 0.0) {
					// This is stored in thousandths by truncation, so 0.9576 becomes 957, and the
					// median is divided by 1000 again below. It records last year's percent, the
					// one that set this year's withdrawal.
					yearlyPPMaintained[year][iteration] =
						(int)(previousPercentOfExpensesFunded*1000.0);
					yearlyWithdrawalAmount[year][iteration] =
						(int)(withdrawalDetails.grossWithdrawalAmount+0.5);
					yearlyWithdrawalTaxes[year][iteration] =
						(int)(withdrawalDetails.taxesOnGrossWithdrawal+0.5);
					// Unlike the other amounts, the RMD is truncated rather than rounded. The int
					// cells hold amounts only up to Integer.MAX_VALUE.
					yearlyRMD[year][iteration] = (int)withdrawalDetails.grossRMD;
					yearlyRMDUsedForExpenses[year][iteration] =
						(int)(withdrawalDetails.RMDWithdrawalUsedForExpenses+0.5);
					yearlyRothConversionAmount[year][iteration] =
						(int)(withdrawalDetails.rothConversionAmount+0.5);
					yearlyRothConversionTaxesPaid[year][iteration] =
						(int)(withdrawalDetails.rothConversionTaxesPaid+0.5);

				} else {
					yearlyPPMaintained[year][iteration] = 0;
					yearlyWithdrawalAmount[year][iteration] = 0;
					yearlyWithdrawalTaxes[year][iteration] = 0;
					yearlyRMD[year][iteration] = 0;
					yearlyRMDUsedForExpenses[year][iteration] = 0;
					yearlyRothConversionAmount[year][iteration] = 0;
					yearlyRothConversionTaxesPaid[year][iteration] = 0;
				}
				previousPercentOfExpensesFunded =
					percentOfExpensesFunded;
				previousBalance = totalBalance;
			}
			// Save some info for geometric means computation
			sumOfGeometricMeans += Math.pow(growthOfOneDollar, (1.0/(double)yearsInPlan)) - 1.0;
			// An iteration succeeds only if it ends with money and never emptied after retirement
			// started. Otherwise the failure goes to its first failing year. An iteration that
			// ends empty with no such year goes to slot 0, which the per-year loop below does not
			// read.
			if (totalBalance > 0.0 && yearPlanFailed == 0) {
				successCount += 1;
			} else {
				// Tally for the year when we failed.
				yearlyOutputs[yearPlanFailed].numberOfFailures += 1.0;
			}
			if (backToWorkEndYear > 0) {
				backToWorkCount += 1;
			}
		} // end of iteration loop for multiple runs
		// Determine what each years' portfolio value, median withdrawal and
		// other important values are.
		lowestMedianPPMaintained = 1000.0;
		highestMedianPPMaintained = 0.0;
		int cumulativeFailureCount = 0;
		for (int year = 1; year <= yearsInPlan; year++) {
			YearlyOutputs outData = yearlyOutputs[year];
			outData.medianTaxableBalance =
				getMedian(yearlyTaxableBalance[year], simIterations);
			outData.medianTaxDeferredBalance =
				getMedian(yearlyTaxDeferredBalance[year], simIterations);
			outData.medianTaxFreeBalance =
				getMedian(yearlyTaxFreeBalance[year], simIterations);
			outData.medianTotalBalance =
				getMedian(yearlyTotalBalance[year], simIterations);
			outData.topNPercentBalance =
				getTopNPercent(yearlyTotalBalance[year], simIterations, topBottomPortfolioPercentileToSave);
			outData.bottomNPercentBalance =
				getBottomNPercent(yearlyTotalBalance[year], simIterations, topBottomPortfolioPercentileToSave);
			outData.medianWithdrawal =
				getMedian(yearlyWithdrawalAmount[year], simIterations);
			outData.medianWithdrawalTaxes =
				getMedian(yearlyWithdrawalTaxes[year], simIterations);
			outData.medianRothConversionAmount =
				getMedian(yearlyRothConversionAmount[year], simIterations);
			outData.medianRothConversionTaxes =
				getMedian(yearlyRothConversionTaxesPaid[year], simIterations);
			outData.medianPercentPPMaintained = getMedian(yearlyPPMaintained[year],
				simIterations) / 1000.0;
			// Before RMDStartYear the RMD medians are reported as zero. RMD taxes are the median
			// RMD times the flat income tax rate.
			if (year >= this.RMDStartYear) {
				outData.medianRMD =
					getMedian(yearlyRMD[year], simIterations);
				outData.medianRMDTaxes = outData.medianRMD *
					yearlyInputs[year].IncomeTaxRate;
				outData.medianRMDUsedForExpenses =
					getMedian(yearlyRMDUsedForExpenses[year], simIterations);
			} else {
				outData.medianRMD = 0;
				outData.medianRMDTaxes = 0;
				outData.medianRMDUsedForExpenses = 0;
			}
			// Track lowest percentage of portfolio preservation maintained with
			// median results for every year.
			if (year >= retirementStartYear) {
				if (outData.medianPercentPPMaintained < lowestMedianPPMaintained) {
					lowestMedianPPMaintained = outData.medianPercentPPMaintained;
				}
				if (outData.medianPercentPPMaintained > highestMedianPPMaintained) {
					highestMedianPPMaintained = outData.medianPercentPPMaintained;
				}
			}
			cumulativeFailureCount += outData.numberOfFailures;
			// Per-year success is cumulative. With 1000 iterations, 5 failures in year 10 and 3 in
			// year 12 give 0.995 for years 10 and 11 and 0.992 from year 12 on.
			outData.probabilityOfSuccess = (double)(simIterations - cumulativeFailureCount) /
				(double)simIterations;
			outData.AvgIraPenaltyPaid = outData.AvgIraPenaltyPaid / simIterations;
		}
		averageShortfallPercent = computeAverageShortfallPercent(cumulativeFailureCount);
		averageGeometricMean = sumOfGeometricMeans / (double)simIterations;
		probabilityOfBackToWork = (double)backToWorkCount / (double)simIterations;
		probabilityOfSuccess = (double)successCount / (double)simIterations;
		// A plan with any recorded shortfall never reports above 99.9%: 2 failures in 3000
		// iterations (0.99933) shows as 0.999.
		if (probabilityOfSuccess > 0.999 && averageShortfallPercent != 0.0) {
			probabilityOfSuccess = 0.999;
		}
		this.outputValid = true;
	}

	/**
	 * Routine hanlding end-of-year increase/decrease of portfolio values based on returns
	 * for the year, followed by adding the new investments for the year.
	 * 
	 * @param year Current year of the sim (one-based).
	 * @param taxableReturn Taxable return rate for the year.
	 * @param deferredReturn Tax deferred return rate for the year.
	 * @param taxFreeReturn Tax free return rate for the year.
	 * @param inflation Inflation amount we apply to each portfolio to keep it in equivalent value 
	 *        amounts across years rather than reflect that as income, capital gain or amount withdrawn for expenses.
	 */
	private void ProcessPortfolioGrowth(int year, double taxableReturn, double deferredReturn, double taxFreeReturn, double inflation) {
		// For each account the order is: gain (after investment tax, for taxable), then divide by
		// one plus inflation, then add the year's new investment. 100000 taxable at a 7% return,
		// 20% tax and 3% inflation becomes 105600 / 1.03, about 102524, before contributions. A
		// negative balance skips growth and the contribution and is set to zero.
		double taxRate =
			yearlyInputs[year].InvestmentTaxRate;
		if (taxableBalance >= 0.0) {
			// Get after tax gain.
			double afterTaxGain;
			if (taxableReturn > 0.0) {
				afterTaxGain = taxableBalance * taxableReturn * (1.0-taxRate);
			} else {
				afterTaxGain = taxableBalance * taxableReturn * (1.0-taxRate);
			}
			taxableBalance =
				(taxableBalance + afterTaxGain) / (1.0 + inflation);
			taxableBalance += yearlyInputs[year].NewTaxableInvestment;
		}
		if (taxableBalance < 0.0) {
			taxableBalance = 0.0;
		}
		if (taxFreeBalance >= 0.0) {
			// Get after tax gain.
			double afterTaxGain = taxFreeBalance * taxFreeReturn;
			taxFreeBalance =
				(taxFreeBalance + afterTaxGain) / (1.0 + inflation);
			taxFreeBalance += yearlyInputs[year].NewTaxFreeInvestment;
		}
		if (taxFreeBalance < 0.0) {
			taxFreeBalance = 0.0;
		}
		if (taxDeferredBalance >= 0.0) {
			// Get after tax gain.
			double afterTaxGain = taxDeferredBalance * deferredReturn;
			taxDeferredBalance =
				(taxDeferredBalance + afterTaxGain) / (1.0 + inflation);
			taxDeferredBalance += yearlyInputs[year].NewTaxDeferredInvestment;
		}
		if (taxDeferredBalance < 0.0) {
			taxDeferredBalance = 0.0;
		}
	}
	
	/**
	 * The need is the scaled spending minus tax-free income minus taxable income after income tax.
	 * Spending of 50000 at 90%, with 10000 tax-free and 20000 taxable at 20%, gives 45000 - 10000
	 * - 16000 = 19000. A negative result is a surplus.
	 */
	private double getNetWithdrawalAmount(double percentOfExpensesFunded, YearlyInputs inData) {
		return(percentOfExpensesFunded*inData.SpendingRequested -
			inData.ExtraTaxFreeIncome -
			(inData.ExtraTaxableIncome * (1.0-inData.IncomeTaxRate)));
	}
	
	private class WithdrawalDetails {
		double grossRMD;
		double RMDTaxes;
		double netRMD;
		double RMDWithdrawalUsedForExpenses;
		double grossWithdrawalAmount;
		double taxesOnGrossWithdrawal;
		double rothConversionAmount;
		double rothConversionTaxesPaid;
		
		WithdrawalDetails() {
			grossRMD = 0.0;
			RMDTaxes = 0.0;
			netRMD = 0.0;
			RMDWithdrawalUsedForExpenses = 0.0;
			grossWithdrawalAmount = 0.0;
			taxesOnGrossWithdrawal = 0.0;
			rothConversionAmount = 0.0;
			rothConversionTaxesPaid = 0.0;
		}
	}
	
	/**
	 * Handles withdrawals for the current year. Reduces the appropriate portfolio balance(s) based on
	 * the amount withdrawn and taxes calculated along with tracking the taxes paid on the overall
	 * withdrawal.
	 * 	
	 * @param netWithdrawalNeeded The amount needed by the plan that must be withdrawn this year.
	 *        When this is zero or negative, it represents the amount we have left over and the taxable
	 *        porfolio amount will be increased by that much (i.e.: 0 - -amount = +amount).
	 * @return WithdrawalDetails Details of the grossup of the withdrawal amount needed to satisfy what you
	 *         really planned on isn't known until you try to pull out the needed amount. Then
	 *         taxes due are computed.  Normally this should lead to a higher amount withdrawn
	 *         than that desired.
	 */
	private WithdrawalDetails ProcessAnnualWithdrawal(double netWithdrawalNeeded, int year) {
		YearlyInputs inData = yearlyInputs[year];
		WithdrawalDetails results = new WithdrawalDetails();
		double rothConversionTargetAmount = inData.rothConversionTaxableAmount + inData.rothConversionTaxFreeAmount;
		// Roth conversion runs before the RMD and the spending withdrawal, so the RMD is figured
		// on the deferred balance left after the conversion. Tax is charged only on the taxable
		// share of the converted amount, and that tax is added to this year's withdrawal need.
		if (rothConversionTargetAmount > 0.0) {
			double rothConversionTaxablePercent = inData.rothConversionTaxableAmount/rothConversionTargetAmount;
			double amountConverted = rothConversionTargetAmount;
			if (taxDeferredBalance <= rothConversionTargetAmount) {
				amountConverted = taxDeferredBalance;
			}
			taxDeferredBalance -= amountConverted;
			taxFreeBalance += amountConverted;
			results.rothConversionAmount = amountConverted;
			// Here we add to the withdrawal needed the taxes paid on the Roth conversion
			results.rothConversionTaxesPaid = amountConverted * rothConversionTaxablePercent * inData.IncomeTaxRate;
			netWithdrawalNeeded += results.rothConversionTaxesPaid;
 		}
		if (year >= this.RMDStartYear) {
			// Required minimum distributions start at age 70
			int yearsOver70 = currentAge + year - 1 - 70;
			if (yearsOver70 >= 0) {
				double actuarialLifeExpectancy;
				if (yearsOver70 < rmdPayoutTable.length) {
					actuarialLifeExpectancy =
						rmdPayoutTable[yearsOver70];
				} else {
					// Past the end of the table, use its last entry
					actuarialLifeExpectancy =
						rmdPayoutTable[rmdPayoutTable.length-1];
				}
				// The table entry is the divisor: 500000 over 27.4 gives an RMD of about 18248. At
				// a 20% rate, 3650 goes to taxes and about 14599 is net. The tax uses the flat
				// income rate, not the compounded one.
				results.grossRMD = taxDeferredBalance / actuarialLifeExpectancy;
				taxDeferredBalance -= results.grossRMD;
				results.RMDTaxes = results.grossRMD * inData.IncomeTaxRate;
				results.netRMD =  results.grossRMD - results.RMDTaxes;
				if (netWithdrawalNeeded <= 0.0) {
					results.RMDWithdrawalUsedForExpenses = 0.0;
				} else if (results.netRMD < netWithdrawalNeeded) {
					results.RMDWithdrawalUsedForExpenses = results.netRMD;
				} else {
					results.RMDWithdrawalUsedForExpenses = netWithdrawalNeeded;
				}
				// Net RMD beyond this year's need leaves netWithdrawalNeeded negative, and that
				// surplus goes to the taxable balance below. With a need of 10000 and a net RMD of
				// 14599, 10000 counts as used for expenses and 4599 moves to taxable.
				netWithdrawalNeeded -= results.netRMD;
			}
		}

		// Withdraw in the order selected by the withdrawal policies
		if (netWithdrawalNeeded <= 0.0) {
			// A zero or negative need is a surplus from income or the RMD, and it is added to the
			// taxable balance.
			taxableBalance += -netWithdrawalNeeded;
			results.grossWithdrawalAmount = 0.0;
		} else if (withdrawTaxDeferredFirst) {
			results = handleTaxDeferredThenTaxableThenTaxFreeWithdrawals(
					netWithdrawalNeeded, year, inData, results);
		} else if (withdrawTaxFreeFirst) {
			results = handleTaxFreeThenTaxableThenDeferredWithdrawals(netWithdrawalNeeded,
					year, inData, results);
		} else {
			// The default order draws on taxable first. The helpers read the negative
			// taxableBalance left here as the part still unmet.
			taxableBalance -= netWithdrawalNeeded;
			if (taxableBalance < 0.0) {
				if (!withdrawTaxDeferredBeforeTaxFree) {
					results = handleTaxableThenTaxFreeThenDeferredWithdrawals(netWithdrawalNeeded,
							year, inData, results);
				} else {
					results = handleTaxableThenTaxDeferredThenTaxFreeWithdrawals(netWithdrawalNeeded,
							year, inData, results);
				}
			} else {
				results.grossWithdrawalAmount = netWithdrawalNeeded;
			}
		}
		// Assumes that RMD goes to meet expenses before that balance
		// goes someplace else.
		results.grossWithdrawalAmount += results.RMDWithdrawalUsedForExpenses;
		return(results);
	}

	/**
	 * Handle withdrawing funds using this priority: taxable, tax free, tax deferred
	 * @param netWithdrawalNeeded
	 * @param year
	 * @param inData
	 * @param results
	 * @return
	 */
	private WithdrawalDetails handleTaxableThenTaxFreeThenDeferredWithdrawals(
			double netWithdrawalNeeded, int year, YearlyInputs inData, WithdrawalDetails results) {
		// Precondition: the caller has already subtracted the whole need from taxableBalance and
		// it went negative; its magnitude is what is still unmet.
		double shortfall;
		double taxesDue;
		// taxableBalance must be negative, indicating a shortfall.
		shortfall = 0.0 - taxableBalance;
		taxableBalance = 0.0;
		results.grossWithdrawalAmount = netWithdrawalNeeded;
		// From iraWithdrawalStartYear on, tax-free money is taken with no tax. Before it, the draw
		// is grossed up by the compounded tax-plus-penalty rate and the penalty flag is set.
		if (year >= iraWithdrawalStartYear) {
			taxFreeBalance -= shortfall;
		} else {
			// Subtract the shortfall out after gross-up for taxes
			taxesDue = shortfall * inData.CompoundedTaxAndIraPenaltyRate;
			taxFreeBalance -= shortfall + taxesDue;
			results.taxesOnGrossWithdrawal += taxesDue;
			results.grossWithdrawalAmount += taxesDue;
			iraPenaltyPaid = 1; // Approximation - only one year's occurrence
		}
		if (taxFreeBalance < 0.0) {
			// Extend the shortfall further
			shortfall = 0.0 - taxFreeBalance;
			taxFreeBalance = 0.0;
			if (year >= iraWithdrawalStartYear) {
				// Subtract the shortfall out after gross-up for taxes
				taxesDue = shortfall * inData.CompoundedIncomeTaxRate;
				taxDeferredBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
			} else {
				// Subtract the shortfall out after gross-up for taxes and penalty
				taxesDue = shortfall * inData.CompoundedTaxAndIraPenaltyRate;
				taxDeferredBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
				iraPenaltyPaid = 1; // Approximation - only one year's occurrence
			}
			// All three balances end at zero here, so the caller records an empty portfolio. The
			// gross and tax amounts are zeroed so this year reports no partial withdrawal.
			if (taxDeferredBalance < 0.0) {
				// Extend the shortfall further as a last resort
				taxDeferredBalance = 0.0;
				// Reset the gross withdraw amount, because we didn't really
				// have enough money to grossup and meet expenses.
				results.grossWithdrawalAmount = 0.0;
				results.taxesOnGrossWithdrawal = 0.0;
			}
		}
		return(results);
	}

	/**
	 * Handle withdrawing funds using this priority: taxable, tax deferred, tax free
	 * @param netWithdrawalNeeded
	 * @param year
	 * @param inData
	 * @param results
	 * @return
	 */
	private WithdrawalDetails handleTaxableThenTaxDeferredThenTaxFreeWithdrawals(
			double netWithdrawalNeeded, int year, YearlyInputs inData, WithdrawalDetails results) {
		double shortfall;
		double taxesDue = 0;
		// taxableBalance must be negative, indicating a shortfall.
		shortfall = 0.0 - taxableBalance;
		taxableBalance = 0.0;
		results.grossWithdrawalAmount = netWithdrawalNeeded;
		if (year >= iraWithdrawalStartYear) {
			taxesDue = shortfall * inData.CompoundedIncomeTaxRate;
			// If there isn't enough to gross up all that we need so far,
			// then just grab all that there is and recalculate what we
			// actually received.
			if (shortfall + taxesDue > taxDeferredBalance) {
				taxesDue = taxDeferredBalance * inData.IncomeTaxRate;
			}
			taxDeferredBalance -= shortfall + taxesDue;
			results.taxesOnGrossWithdrawal = taxesDue;
			results.grossWithdrawalAmount += taxesDue;
		} else {
			// Subtract the shortfall out after gross-up for taxes
			taxesDue = shortfall * inData.CompoundedTaxAndIraPenaltyRate;
			taxDeferredBalance -= shortfall + taxesDue;
			results.grossWithdrawalAmount += taxesDue;
			results.taxesOnGrossWithdrawal = taxesDue;
			iraPenaltyPaid = 1; // Approximation - only one year's occurrence
		}
		if (taxDeferredBalance < 0.0) {
			// Extend the shortfall further
			shortfall = 0.0 - taxDeferredBalance;
			taxDeferredBalance = 0.0;
			// Tax-free money is taken at face value in both branches; before
			// iraWithdrawalStartYear only the penalty flag differs.
			if (year >= iraWithdrawalStartYear) {
				// Subtract the shortfall out after no additional gross-up for taxes
				taxFreeBalance -= shortfall;
			} else {
				// Subtract the shortfall out after no additional gross-up for taxes
				taxFreeBalance -= shortfall;
				iraPenaltyPaid = 1; // Approximation - only one year's occurrence
			}
			if (taxFreeBalance < 0.0) {
				// Extend the shortfall further as a last resort
				taxFreeBalance = 0.0;
				// Reset the gross withdraw amount, because we didn't really
				// have enough money to grossup and meet expenses.
				results.grossWithdrawalAmount = 0.0;
				results.taxesOnGrossWithdrawal = 0.0;
			}
		}
		return(results);
	}

	/**
	 * Handle withdrawing funds using this priority: tax free, taxable, tax deferred
	 * @param netWithdrawalNeeded
	 * @param year
	 * @param inData
	 * @param results
	 * @return
	 */
	private WithdrawalDetails handleTaxFreeThenTaxableThenDeferredWithdrawals(double netWithdrawalNeeded,
			int year, YearlyInputs inData, WithdrawalDetails results) {
		double shortfall;
		double taxesDue;
		shortfall = netWithdrawalNeeded;
		results.grossWithdrawalAmount = netWithdrawalNeeded;
		// Tax free first: from iraWithdrawalStartYear on, the need comes out untaxed. Any excess
		// spills to taxable, then to deferred with a gross-up.
		if (year >= iraWithdrawalStartYear) {
			taxFreeBalance -= shortfall;
		} else {
			// Check if adequate tax free balance exists for this amount
			// and the penalty that goes with it. Accounts for gross-up.
			taxesDue = shortfall * inData.CompoundedTaxAndIraPenaltyRate;
			if (taxFreeBalance >= shortfall + taxesDue) {
				// Subtract the shortfall out after gross-up for taxes and
				// penalty.
				taxFreeBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
			} else {
				// Since there isn't enough to gross up all that
				// we need so far, then just grab all that there is and recompute
				// what we actually received.
				taxesDue = taxFreeBalance * inData.CompoundedTaxAndIraPenaltyRate;
				taxFreeBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
			}
			iraPenaltyPaid = 1; // Approximation - only one year's occurrence
		}
		if (taxFreeBalance < 0.0) {
			// Extend the shortfall further
			shortfall = 0.0 - taxFreeBalance;
			taxFreeBalance = 0.0;
			taxableBalance -= shortfall;
			if (taxableBalance < 0.0) {
				shortfall = 0.0 - taxableBalance;
				taxableBalance = 0.0;
				if (year >= iraWithdrawalStartYear) {
					double taxesDueOnWithdrawal = shortfall * inData.CompoundedIncomeTaxRate;
					taxDeferredBalance -= shortfall + taxesDueOnWithdrawal;
					results.taxesOnGrossWithdrawal += taxesDueOnWithdrawal;
					results.grossWithdrawalAmount += taxesDueOnWithdrawal;
				} else {
					double taxesDueOnWithdrawal = shortfall * inData.CompoundedTaxAndIraPenaltyRate;
					taxDeferredBalance -= shortfall + taxesDueOnWithdrawal;
					results.taxesOnGrossWithdrawal += taxesDueOnWithdrawal;
					results.grossWithdrawalAmount += taxesDueOnWithdrawal;
					iraPenaltyPaid = 1; // Approximation - only one year's occurrence
				}
				// Every account is empty at this point, so the gross and tax figures are zeroed.
				if (taxDeferredBalance < 0.0) {
					taxDeferredBalance = 0.0;
					results.grossWithdrawalAmount = 0.0;
					results.taxesOnGrossWithdrawal = 0.0;
				}
			}
		}
		return(results);
	}
	
	/**
	 * Handle withdrawing funds using this priority: tax deferred, taxable, taxr free
	 * @param netWithdrawalNeeded
	 * @param year
	 * @param inData
	 * @param results
	 * @return
	 */
	private WithdrawalDetails handleTaxDeferredThenTaxableThenTaxFreeWithdrawals(double netWithdrawalNeeded,
			int year, YearlyInputs inData, WithdrawalDetails results) {
		double shortfall;
		double taxesDue;
		shortfall = netWithdrawalNeeded;
		results.grossWithdrawalAmount = netWithdrawalNeeded;
		// Deferred first: the draw is grossed up for income tax, plus the penalty before
		// iraWithdrawalStartYear. When the balance cannot cover the gross-up, flat rates on the
		// remaining balance are used, and the rest spills to taxable and then to tax free.
		if (year >= iraWithdrawalStartYear) {
			taxesDue = shortfall * inData.CompoundedIncomeTaxRate;
			// Check if adequate tax deferred balance exists for this amount and the taxes that
			// go with it. Accounts for gross-up.
			if (taxDeferredBalance >= shortfall + taxesDue) {
				// Subtract the shortfall out after gross-up for taxes.
				taxDeferredBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
			} else {
				// Since there isn't enough to gross up all that
				// we need so far, then just grab all that there is and recompute
				// what we actually received.
				taxesDue = taxDeferredBalance * inData.IncomeTaxRate;
				taxDeferredBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
			}
		} else {
			// Check if adequate tax deferred balance exists for this amount
			// and the penalty that goes with it. Accounts for gross-up.
			taxesDue = shortfall * inData.CompoundedTaxAndIraPenaltyRate;
			if (taxDeferredBalance >= shortfall + taxesDue) {
				// Subtract the shortfall out after gross-up for taxes and
				// penalty.
				taxDeferredBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
			} else {
				// Since there isn't enough to gross up all that
				// we need so far, then just grab all that there is and recompute
				// what we actually received.
				taxesDue = taxDeferredBalance *
					(inData.IncomeTaxRate + this.earlyIraWithdrawalPenalty);
				taxDeferredBalance -= shortfall + taxesDue;
				results.taxesOnGrossWithdrawal += taxesDue;
				results.grossWithdrawalAmount += taxesDue;
			}
			iraPenaltyPaid = 1; // Approximation - only one year's occurrence
		}
		if (taxDeferredBalance < 0.0) {
			// Extend the shortfall further
			shortfall = 0.0 - taxDeferredBalance;
			taxDeferredBalance = 0.0;
			taxableBalance -= shortfall;
			if (taxableBalance < 0.0) {
				shortfall = 0.0 - taxableBalance;
				taxableBalance = 0.0;
				if (year >= iraWithdrawalStartYear) {
					taxFreeBalance -= shortfall;
				} else {
					double taxesDueOnWithdrawal = shortfall * inData.CompoundedTaxAndIraPenaltyRate;
					taxFreeBalance -= shortfall + taxesDueOnWithdrawal;
					results.taxesOnGrossWithdrawal += taxesDueOnWithdrawal;
					results.grossWithdrawalAmount += taxesDueOnWithdrawal;
					iraPenaltyPaid = 1; // Approximation - only one year's occurrence
				}
				if (taxFreeBalance < 0.0) {
					taxFreeBalance = 0.0;
					results.grossWithdrawalAmount = 0.0;
					results.taxesOnGrossWithdrawal = 0.0;
				}
			}
		}
		return(results);
	}
	
	/**
	 * Checks whether the portfolio has dropped enough since the start of
	 * retirement to trigger a period of going back to work.
	 * 
	 * @param year Current year of the sim.
	 * @param totalBalance Current portfolio balance value.
	 * @param BalanceAtRetirementStart Portfolio balance at the start of retirement.
	 * @return Year the back-to-work period ends, or 0 if none is triggered.
	 */
	private int checkIfBtwNeeded(int year, double totalBalance,
			double BalanceAtRetirementStart) {
		// A trigger in year 5 with btwDuration 3 returns 8: withdrawals are skipped in years 6 and
		// 7 and resume in year 8. A period that would end after btwMaxYear is not started, and
		// nothing triggers from btwMaxYear on.
		int backToWorkEndYear = 0;
		if (year < this.btwMaxYear) {
			// BalanceAtRetirementStart is the total before the first retirement withdrawal.
			// btwTriggerPercent is a fraction, so 0.7 triggers below 70% of it.
			if (( totalBalance / BalanceAtRetirementStart) < this.btwTriggerPercent) {
				backToWorkEndYear = year + this.btwDuration;
				if (backToWorkEndYear > this.btwMaxYear) {
					backToWorkEndYear = 0;
				}
			}
		}
		return backToWorkEndYear;
	}

	/**
	 * The goal of the goal seek is to adjust the withdrawal amount by looping
	 * and checking the probability of success from each run until a match or
	 * near-match has occurred.
	 * 
	 * @param startingGuess Starting point for the withdrawal amount.
	 * @param iterations Number of loops the code will process before giving up.
	 * @param stepScale Percentage of the starting guess we will use to increase/decrease our new values by.
	 * @return Modified amount used for the withdrawal amount.
	 */
	private double goalseekOnWithdrawal(double target, double startingGuess, int iterations, double stepScale) {
		// Precondition: SpendingRequested for years retirementStartYear..yearsInPlan already holds
		// startingGuess added with the default COLA, since each step subtracts the current guess
		// before adding the next. The withdrawal rises while success is at or above target; a
		// 40000 guess with stepScale 0.2 moves by 8000 per step.
		double guess = startingGuess;
		// Ensure we are up to date with our sim values
		runsim();
		double sign;
		if (this.probabilityOfSuccess >= target) {
			sign = 1.0;
		} else {
			sign = -1.0;
		}
		double step = sign * startingGuess * stepScale;
		boolean stop = false;
		// Loop until we are within about half a percent of our target
		for (int iteration = 0; iteration < iterations && !stop
				&& Math.abs(this.probabilityOfSuccess - target) > .0049; iteration++) {
			// Remove the prior withdrawal amount (I used 0-amount instead of a
			// negative number just to make this clear, and then add in the new
			// amount that is being tested.
			addPlanCashflow(CF_RETIREMENT_SPENDING_NEEDED, retirementStartYear,
				yearsInPlan, 0-guess);
			// A step that would take the withdrawal to zero or below is skipped, and the guess
			// stays as it is for that round.
			if (guess+step > 0.0) {
				guess += step;
			}
			addPlanCashflow(CF_RETIREMENT_SPENDING_NEEDED, retirementStartYear,
				yearsInPlan, guess);
			runsim();
			// The loop stops once the result crosses the target. With a zero step, only the 0.0049
			// tolerance or the iteration count ends it.
			if (step != 0.0) {
				if (sign == -1.0 && this.probabilityOfSuccess >= target) {
					// Found value that generated success greater than or equal to the target
					stop = true;
				} else if (sign == 1.0 && this.probabilityOfSuccess <= target) {
					// Found value that generated success less than or equal to the target
					stop = true;
				}
			}
		}
		return(guess);
	}
	
	/**
	 * The goal of the goal seek is to adjust the initial portfolio amount by looping
	 * and checking the probability of success from each run until a match or
	 * near-match has occurred.
	 * 
	 * @param startingGuess Starting point for the portfolio amount.
	 * @param iterations Number of loops the code will process before giving up.
	 * @param stepScale Percentage of the starting guess we will use to increase/decrease our new values by.
	 * @return Modified amount used for the portfolio amount.
	 */
	private double goalseekOnPortfolio(double target, double startingGuess, int iterations, double stepScale) {
		// More money raises success, so the sign is the reverse of the withdrawal search: the
		// portfolio shrinks while success is at or above target. The guess is kept above 1.
		double guess = startingGuess;
		configurePortfolioGoalSeekGuess(guess);
		// Ensure we are up to date with our sim values
		runsim();
		double sign;
		if (this.probabilityOfSuccess >= target) {
			sign = -1.0;
		} else {
			sign = 1.0;
		}
		double step = sign * startingGuess * stepScale;
		boolean stop = false;
		// Loop until we are within about half a percent of our target
		for (int iteration = 0; iteration < iterations && !stop
				&& Math.abs(this.probabilityOfSuccess - target) > .0049; iteration++) {
			// Handle values near zero carefully.
			// Just make sure whatever we do doesn't produce a negative portfolio value.
			// Just reduce the step size in half if the change in portfolio value
			// is more than $1.  Then take as our new guess "guess+step"
			if (guess+step > 1.0) {
				guess += step;
			} else {
				// Near zero the step is halved once per round until guess+step stays above 1. A
				// step of 1 or less is no longer halved, and the guess stays put.
				if (Math.abs(step) > 1.0) {
					step = step / 2.0;
				}
				if (guess+step > 1.0) {
					guess += step;
				}
			}
			configurePortfolioGoalSeekGuess(guess);
			runsim();
			if (step != 0.0) {
				if (sign == -1.0 && this.probabilityOfSuccess <= target) {
					// Found value that generated success at or below the target
					stop = true;
				} else if (sign == 1.0 && this.probabilityOfSuccess >= target) {
					// Found value that generated success at or above the target
					stop = true;
				}
			}
		}
		return(guess);
	}

	/**
	 * Goal seek on portfolio size clears the starting balances and the
	 * investments made up to the start of retirement.
	 */
	private void clearInputsForPortfolioGoalSeek() {
		startingTaxableBalance = 0.0;
		startingTaxDeferredBalance = 0.0;
		startingTaxFreeBalance = 0.0;
		// This includes retirementStartYear itself, while clearInputsForSavingsGoalSeek stops the
		// year before.
		for (int year = 1; year <= this.retirementStartYear; year++) {
			yearlyInputs[year].NewTaxableInvestment = 0.0;
			yearlyInputs[year].NewTaxDeferredInvestment = 0.0;
			yearlyInputs[year].NewTaxFreeInvestment = 0.0;
		}
	}

	/**
	 * Goal seek on portfolio uses the average requested spending in retirement
	 * (or baseAnnualWithdrawal) to create a starting portfolio value guess.
	 * 
	 * @return Value for starting portfolio that is closer than a wild guess.
	 */
	private double getPortfolioGoalSeekStartingGuess() {
		double total = 0.0;
		for (int year = retirementStartYear; year <= this.yearsInPlan; year++) {
			total += yearlyInputs[year].SpendingRequested;
		}
		// The guess is average spending over the retirement years times 30: 40000 a year gives
		// 1200000. When retirement starts in the last year, baseAnnualWithdrawal is used instead.
		if (retirementStartYear != this.yearsInPlan) {
			total = total / (this.yearsInPlan - retirementStartYear + 1);
		} else {
			total = this.baseAnnualWithdrawal;
		}
		// Starting guess is 30 years of annual spending
		return total * 30;
	}
	
	/**
	 * Places the guess amount into the taxable investment of the year before
	 * retirement, or into the starting taxable balance.
	 * @param guess
	 */
	private void configurePortfolioGoalSeekGuess(double guess) {
		// The guess is added at the end of the year before retirement, after growth, so it is at
		// full value when retirement starts. With retirement in year 1 it becomes the starting
		// taxable balance. It replaces the value rather than adding to it.
		if (this.retirementStartYear > 1) {
			yearlyInputs[retirementStartYear - 1].NewTaxableInvestment = guess;
		} else {
			startingTaxableBalance = guess;
		}
	}

	/**
	 * The goal of the goal seek is to adjust the yearly amount being saved
	 * by looping and checking the probability of success from each run until
	 * a match or near-match has occurred.
	 * 
	 * @param startingGuess Starting point for the savings amount.
	 * @param iterations Number of loops the code will process before giving up.
	 * @param stepScale Percentage of the starting guess we will use to increase/decrease our new values by.
	 * @return Modified amount used for the savings amount.
	 */
	private double goalseekOnSavings(double target, double startingGuess, int iterations, double stepScale) {
		// This works like goalseekOnPortfolio, but the guess is the yearly taxable contribution
		// placed by configureSavingsGoalSeekGuess.
		double guess = startingGuess;
		configureSavingsGoalSeekGuess(guess);
		// Ensure we are up to date with our sim values
		runsim();
		double sign;
		if (this.probabilityOfSuccess >= target) {
			sign = -1.0;
		} else {
			sign = 1.0;
		}
		double step = sign * startingGuess * stepScale;
		boolean stop = false;
		// Loop until we are within about half a percent of our target
		for (int iteration = 0; iteration < iterations && !stop
				&& Math.abs(this.probabilityOfSuccess - target) > .0049; iteration++) {
			// Handle values near zero carefully.
			// Just make sure whatever we do doesn't produce a negative savings value.
			// Just reduce the step size in half if the change in savings value
			// is more than $1.  Then take as our new guess "guess+step"
			if (guess + step > 1.0) {
				guess += step;
			} else {
				if (Math.abs(step) > 1.0) {
					step = step / 2.0;
				}
				if (guess + step > 1.0) {
					guess += step;
				}
			}
			configureSavingsGoalSeekGuess(guess);
			runsim();
			if (step != 0.0) {
				if (sign == -1.0 && this.probabilityOfSuccess <= target) {
					// Found value that generated success at or below the target
					stop = true;
				} else if (sign == 1.0 && this.probabilityOfSuccess >= target) {
					// Found value that generated success at or above the target
					stop = true;
				}
			}
		}
		return(guess);
	}

	/**
	 * Goal seek on savings clears the investments made before retirement.
	 */
	private void clearInputsForSavingsGoalSeek() {
		for (int year = 1; year < this.retirementStartYear; year++) {
			yearlyInputs[year].NewTaxableInvestment = 0.0;
			yearlyInputs[year].NewTaxDeferredInvestment = 0.0;
			yearlyInputs[year].NewTaxFreeInvestment = 0.0;
		}
	}

	/**
	 * Attempts to compute a more accurate estimate of annual savings amount.
	 * 
	 * @return Estimate of annual savings.
	 */
	private double getSavingsGoalSeekStartingGuess() {
		double total = 0.0;
		for (int year = retirementStartYear; year <= this.yearsInPlan; year++) {
			// Net need over retirement, less the starting portfolio, is spread over
			// retirementStartYear years and halved. A need of 900000, 300000 on hand and
			// retirement in year 21 give 600000 / 21 / 2, about 14286.
			total += (yearlyInputs[year].SpendingRequested-
				((yearlyInputs[year].ExtraTaxableIncome *
					(1.0-yearlyInputs[year].IncomeTaxRate)
						+ yearlyInputs[year].ExtraTaxFreeIncome)));
		}
		total -= getStartingPortfolioValue();
		total = total / retirementStartYear;
		// Assume some growth every year will reduce the need
		// for withdrawal by about half.
		total = total / 2.0;
		return(total);
	}
	
	/**
	 * Places the guess amount into the taxable investment of each year
	 * before retirement.
	 * @param guess Caclculated value of the Annual Savings amount.
	 */
	private void configureSavingsGoalSeekGuess(double guess) {
		// Every pre-retirement year gets the same amount. With retirement in year 1 there is no
		// such year, so year 1 gets it, added at the end of that year.
		if (this.retirementStartYear != 1) {
			for (int i = 1; i < this.retirementStartYear; i++) {
				yearlyInputs[i].NewTaxableInvestment = guess;
			}
		} else {
			yearlyInputs[1].NewTaxableInvestment = guess;
		}
	}

	/**
	 * Both tables must have the same length, at least 2, with gsReturnTable ascending, for the
	 * interpolation to work.
	 */
	static private final double gsReturnTable[] =
			{0.03, 0.065, 0.075, 0.085, 0.1, 0.103, 0.105, 0.15, 0.2, 0.25};
	static private final double gsStdevTable[] =
			{0.02, 0.043, 0.071, 0.099, 0.143, 0.145, 0.158, 0.2, 0.2, 0.25};
	
	/**
	 * Function returns an estimated average standard deviation value for the
	 * input average rate of return, interpolated from a table.
	 * The value used as return and stdev are actual, not 4.3% should be .043.
	 * 
	 * @param avgReturn Average rate of return we are studying
	 * @return Estimated standard deviation for the rate of return.
	 */
	private double getStddevForGoalseek(double avgReturn) {
		// The result is a linear interpolation between the nearest table return and its neighbour
		// on the side of avgReturn. It is extrapolated past both ends and floored at 0 below. For
		// 0.09 the nearest entry is 0.085, and the slope to 0.1 is 0.044 / 0.015, about 2.933,
		// giving about 0.1137.
		int bestReturnIdx = 0;
		double smallestDifference = 100;
		int maxIdx = gsReturnTable.length-1;
		for (int i = 0; i <= maxIdx; i++) {
			// Find the closest table entry
			if (Math.abs(avgReturn - gsReturnTable[i]) < smallestDifference) {
				bestReturnIdx = i;
				smallestDifference =
					Math.abs(avgReturn - gsReturnTable[i]);
			}
		}
		// Find the standard deviation.
		double stdDev;
		if (bestReturnIdx == 0 && avgReturn <= gsReturnTable[0]) {
			double scale =
				(gsStdevTable[1] - gsStdevTable[0]) / (gsReturnTable[1] - gsReturnTable[0]);
			stdDev = gsStdevTable[0] - ((gsReturnTable[0] - avgReturn) * scale);
			if (stdDev < 0.0) {
				stdDev = 0.0;
			}
		} else if (bestReturnIdx == maxIdx && avgReturn >= gsReturnTable[bestReturnIdx]) {
			double scale = (gsStdevTable[maxIdx] - gsStdevTable[maxIdx-1]) /
				(gsReturnTable[maxIdx] - gsReturnTable[maxIdx-1]);
			stdDev = gsStdevTable[maxIdx] + ((avgReturn - gsReturnTable[maxIdx]) * scale);
		} else if (avgReturn > gsReturnTable[bestReturnIdx]) {
			double scale = (gsStdevTable[bestReturnIdx+1] - gsStdevTable[bestReturnIdx]) /
				(gsReturnTable[bestReturnIdx+1] - gsReturnTable[bestReturnIdx]);
			stdDev = gsStdevTable[bestReturnIdx] + ((avgReturn - gsReturnTable[bestReturnIdx]) * scale);
		} else {
			double scale = (gsStdevTable[bestReturnIdx] - gsStdevTable[bestReturnIdx-1]) /
				(gsReturnTable[bestReturnIdx] - gsReturnTable[bestReturnIdx-1]);
			stdDev = gsStdevTable[bestReturnIdx] - ((gsReturnTable[bestReturnIdx] - avgReturn) * scale);
		}
		return(stdDev);
	}
	
	/**
	 * The goal of the goal seek is to adjust the return amount by looping
	 * and checking the probability of success from each run until a match or
	 * near-match has occurred.
	 * 
	 * @param target Target probability of success we want to satisfy.
	 * @param lowGuess The starting guess value for our average portfolio return.
	 * @param highGuess The ending guess value for our average portfolio return.
	 *        We will loop through all guess values from the start to this value.
	 * @param step Amount to add to our guess value with each iteration.
	 * @return The return value that best generated the closest result to the target.
	 */
	private double goalseekOnAvgReturn(double target, double lowGuess, double highGuess, double step) {
		// The sweep runs from lowGuess to highGuess, keeps the closest rate, and stops once within
		// 0.0049. If the last run was not that close, the best rate is rerun so the stored outputs
		// and return inputs match the returned value. If no step is taken, it returns 0.
		double bestReturn = 0.0;
		double bestDistanceFromTarget = 1.0;
		for (double guess = lowGuess;
				guess <= highGuess && bestDistanceFromTarget > .0049; guess += step) {
			// Set the return value to our guess
			addPlanRateInfo(RATE_RETURN_AVG, 1, yearsInPlan,guess);
			// Estimate the standard deviation that goes with the guessed return.
			addPlanRateInfo(RATE_RETURN_STD, 1, yearsInPlan, getStddevForGoalseek(guess));
			runsim();
			if (Math.abs(this.probabilityOfSuccess - target) < bestDistanceFromTarget) {
				bestReturn = guess;
				bestDistanceFromTarget =
					Math.abs(this.probabilityOfSuccess - target);
			}
		}
		if (Math.abs(this.probabilityOfSuccess - target) > .0049) {
			// The last run wasn't close enough, so rerun with the best return found
			addPlanRateInfo(RATE_RETURN_AVG, 1, yearsInPlan, bestReturn);
			addPlanRateInfo(RATE_RETURN_STD, 1, yearsInPlan, getStddevForGoalseek(bestReturn));
			runsim();
		}
		return(bestReturn);
	}

	/**
	 * Computes the average shortfall in the form of a percent of withdrawals needed
	 * while the failures used funds from other resources.
	 * 
	 * @param cumulativeFailureCount Number of failures overall.
	 * @return Average shortfall percent.
	 *         If there are no failures or no withdrawals, then this method returns zero.
	 */
	private double computeAverageShortfallPercent(int cumulativeFailureCount) {
		// Each failure counts the full-policy need from its failure year to the end of the plan,
		// weighed against the need for the whole plan. 30 years of 20000 is 600000; 10 failures in
		// year 21 each miss 200000, so 2000000 / (600000 * 10) is about 0.333.
		double cumulativeShortfallAmount = 0.0;
		// Compute a weighted amount based on when the failures occurred: each failure
		// counts the withdrawals needed from its failure year to the end of the plan
		int year;
		for (year = 1; year <= yearsInPlan; year++) {
			if (yearlyOutputs[year].numberOfFailures > 0) {
				double totalShortfall = 0.0;
				for (int i = year; i <= yearsInPlan; i++) {
					totalShortfall += (getNetWithdrawalAmount(1.0, yearlyInputs[i]));
				}
				// Adjust the cumulative shortfall amount that the failures caused this year
				totalShortfall = totalShortfall * yearlyOutputs[year].numberOfFailures;
				cumulativeShortfallAmount += totalShortfall;
			}
		}
		// Now determine the total of all planned spending needs over the entire sim period
		double totalWithdrawalsNeeded = 0.0;
		for (year = 1; year <= yearsInPlan; year++) {
			totalWithdrawalsNeeded += (getNetWithdrawalAmount(1.0, yearlyInputs[year]));
		}
		// Now we can compute the percent to return.
		double averageShortfallPercent = 0.0;
		if (cumulativeFailureCount > 0 && totalWithdrawalsNeeded > 0) {
			averageShortfallPercent = cumulativeShortfallAmount /
				(totalWithdrawalsNeeded * cumulativeFailureCount);
		}
		return averageShortfallPercent;
	}
	
	/**
	 * Sorts the array values and returns one whose position represents the median value.
	 * 	
	 * @param arrayData
	 * @param numberOfElements The number of elements we will sort and pull a value
	 *        from.  If this is less than the total size of the array we'll just ignore
	 *        any overallocation.
	 * @return the <a href='http://en.wikipedia.org/wiki/Median'>median</a> for the subset of
	 *         numbers we examined.
	 */
	private long getMedian(long[] arrayData, int numberOfElements) {
		// Values sit at indexes 1..numberOfElements, so index 0 stays out of the in-place sort.
		// For an even count this returns the upper middle: 1000 values give index 501. With one
		// element it returns index 1 unsorted.
		if (numberOfElements > 1) {
			Arrays.sort(arrayData,1, numberOfElements+1);
			int mid = numberOfElements / 2 + 1;
			return arrayData[mid];
		}
		return arrayData[numberOfElements];
	}

	/**
	 * Sorts the array values and returns one whose position represents the median value.
	 * 	
	 * @param arrayData
	 * @param numberOfElements The number of elements we will sort and pull a value
	 *        from.  If this is less than the total size of the array we'll just ignore
	 *        any overallocation.
	 * @return the <a href='http://en.wikipedia.org/wiki/Median'>median</a> for the subset of
	 *         numbers we examined.
	 */
	private long getMedian(int[] arrayData, int numberOfElements) {
		// Same rule as the long version.
		if (numberOfElements > 1) {
			Arrays.sort(arrayData,1, numberOfElements+1);
			int mid = numberOfElements / 2 + 1;
			return arrayData[mid];
		}
		return arrayData[numberOfElements];
	}

	/**
	 * Sorts the array values and returns the one at the top nth percentile.
	 * 
	 * @param arrayData Array of all value for this portfolio at the time it was
	 *        examined for top value.
	 * @param numberOfElements The number of elements we will sort and pull a value
	 *        from.  If this is less than the total size of the array we'll just ignore
	 *        any overallocation.
	 * @param percent Percent defining the nth value that we want picked out from the list.
	 * @return the nth percentile rank value.
	 */
	public long getTopNPercent(long[] arrayData, int numberOfElements, int percent) {
		// percent must be 1..100, because 100 / percent is a divisor. 10 with 1000 values gives
		// idx 100 and returns index 900. The integer division coarsens the bucket: 30 gives 100 /
		// 30 = 3, roughly the top third.
		if (numberOfElements > 1) {
			Arrays.sort(arrayData, 1, numberOfElements+1);
			int idx = numberOfElements / (100 / percent);
			return arrayData[numberOfElements-idx];
		}
		return arrayData[numberOfElements];
	}

	/**
	 * Sorts the array values and returns the one at the bottom nth percentile.
	 * 
	 * @param arrayData Array of all value for this portfolio at the time it was
	 *        examined for bottom value.
	 * @param numberOfElements The number of elements we will sort and pull a value
	 *        from.  If this is less than the total size of the array we'll just ignore
	 *        any overallocation.
	 * @param percent Percent defining the nth value that we want picked out from the list.
	 * @return the nth percentile rank value.
	 */
	public long getBottomNPercent(long[] arrayData, int numberOfElements, int percent) {
		// 10 with 1000 values returns index 100.
		if (numberOfElements > 1) {
			Arrays.sort(arrayData, 1, numberOfElements+1);
			int idx = numberOfElements / (100 / percent);
			return arrayData[idx];
		}
		return arrayData[numberOfElements];
	}

	/**
	 * Adds the input values of the starting taxable, tax deferred and tax free.
	 * @return Total portfolio value in base year dollars.
	 */
	public double getStartingPortfolioValue() {
		return startingTaxableBalance + startingTaxDeferredBalance +
			startingTaxFreeBalance;
	}
	
	/**
	 * Adds the year's total values for taxable, tax deferred and tax free.
	 * @param year The one-based year that this data represents.
	 * @return Total portfolio value in base year dollars.
	 */
	public double getTotalPortfolioValue(int year) {
		return yearlyOutputs[year].medianTaxableBalance +
			yearlyOutputs[year].medianTaxDeferredBalance +
			yearlyOutputs[year].medianTaxFreeBalance;
	}

	/**
	 * Computes the taxes paid in a year on investment earnings in the taxable
	 * portfolio.  There are no taxes on tax deferred accounts.
	 * 
	 * @param year
	 * @return
	 */
	public double getTaxesPaidOnPortfolioGrowth(int year) {
		YearlyInputs inData = yearlyInputs[year];
		YearlyOutputs outData = yearlyOutputs[year];
		// We need to discount out the new investment portion
		double medianBalance =
			outData.medianTaxableBalance - inData.NewTaxableInvestment;
		if (medianBalance < 0.0) {
			medianBalance = 0.0;
		}
		double returnAvg = inData.ReturnAvg;
		if (inData.useSeparateReturns) {
			returnAvg = inData.taxableRetAvg;
		}
		if (returnAvg == 0 || inData.InvestmentTaxRate == 0.0) {
			return 0.0;
		}
		return (medianBalance / 
			(1.0 + (returnAvg * (1.0-inData.InvestmentTaxRate)))) * returnAvg * inData.InvestmentTaxRate;
	}
	
	/**
	 * Calculates the portfolio value for the year before the year retirement
	 * started to determine what amount of money the user has at the time
	 * they began to withdraw it for their expenses.
	 * 	
	 * @return Value in base year dollars of the portfolio when it started
	 *         to fund expenses through withdrawal.
	 */
	public double getPortfolioValueAtRetirement() {
		// Portfolio value at start of retirement year will come from the 
		// prior year values. If we are already at retirement year 1,
		// then use the input starting balance values.
		if (this.retirementStartYear == 1) {
			return getStartingPortfolioValue();
		}
		return getTotalPortfolioValue(this.retirementStartYear-1);
	}

	/**
	 * Returns the median withdrawal in the first year of retirement.
	 * @return Initial withdrawal amount based on median.
	 */
	public double getInitialWithdrawalAmount() {
		return(yearlyOutputs[this.retirementStartYear].medianWithdrawal);
	}

	public double getInitialWithdrawalPercent() {
		double initialWithdrawalPercent = 0.0;
		double retirementStartPortfolioValue = getPortfolioValueAtRetirement();
		double initialWithdrawalAmount = getInitialWithdrawalAmount();
		// Returns 0 instead of dividing when either value is zero.
		if (initialWithdrawalAmount != 0.0 && retirementStartPortfolioValue != 0.0) {
			initialWithdrawalPercent = initialWithdrawalAmount / retirementStartPortfolioValue;
		}
		return(initialWithdrawalPercent);
	}
	
	/**
	 * Returns the median withdrawal plus median RMD taxes in the final
	 * year of the plan.
	 * 
	 * @return Ending withdrawal amount based on median.
	 */
	public double getEndingWithdrawalAmount() {
		// RMD taxes are added because the reported withdrawal holds only the net RMD.
		return(yearlyOutputs[yearsInPlan].medianWithdrawal +
				yearlyOutputs[yearsInPlan].medianRMDTaxes);
	}
	
	/**
	 * Compute percentage of portfolio that will be withdrawn for expenses
	 * during the last year of the simulation.
	 * @return
	 */
	public double getEndingWithdrawalPercent() {
		double endingWithdrawalWithRMD = getEndingWithdrawalAmount();
		double endingPortfolioValue = getTotalPortfolioValue(yearsInPlan);
		double endingWithdrawalPercent = 0.0;
		if (endingPortfolioValue != 0.0) {
			endingWithdrawalPercent = endingWithdrawalWithRMD / endingPortfolioValue;
		}
		return(endingWithdrawalPercent);
	}
	
	/**
	 * Determines the lowest and highest percentage of withdrawal over the previous portfolio
	 * value for all years of retirement.
	 * @return String in the form of "X% - Y%" where we will format as a percent.
	 */
	public String getWithdrawalRateRangeString() {
		String rangeStr = "";
		// Starting min at 1 and max at 0 means an empty range, with retirement after the last plan
		// year, formats as 100.0% - 0.0%.
		double minPercent = 1.0;
		double maxPercent = 0.0;
		for (int year = retirementStartYear; year <= yearsInPlan; year++) {
			// Compute the start of year value for this year if we are not in retirement year 1
			double portfolioValue;
			// The rate is measured against the prior year's median balance. Year 1 has no prior
			// year, so it uses its own end-of-year median.
			if (year == 1) {
				portfolioValue = getTotalPortfolioValue(year);
			} else {
				portfolioValue = getTotalPortfolioValue(year-1);
			}
			double totalWithdrawal = yearlyOutputs[year].medianWithdrawal + yearlyOutputs[year].medianRMDTaxes;
			double withdrawalPercent = 0.0;
			if (totalWithdrawal != 0.0 && portfolioValue != 0.0) {
				withdrawalPercent = totalWithdrawal / portfolioValue;
			}
			if (withdrawalPercent < minPercent) {
				minPercent = withdrawalPercent;
			}
			if (withdrawalPercent > maxPercent) {
				maxPercent = withdrawalPercent;
			}
		}
		// Ensure percents are within range to look our best
		if (minPercent < 0) { minPercent = 0; }
		if (maxPercent > 1) { maxPercent = 1; }
		// The default locale is used with at least one decimal, so 0.04 shows as 4.0%.
		NumberFormat pf = NumberFormat.getPercentInstance();
		pf.setMinimumFractionDigits(1);
		rangeStr = pf.format(minPercent) + " - " + pf.format(maxPercent);
		return(rangeStr);
	}
}

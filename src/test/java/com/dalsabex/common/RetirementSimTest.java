/*
 * Arithmetic checks of RetirementSim that need no randomness. plan() builds a 30-year retirement
 * with a zero average return, spending equal to the withdrawal, and RMDs that never start, so
 * every iteration has the same outcome. One test has the portfolio outlast the spending, one has
 * it run out, and one places the early-withdrawal penalty by the IRA withdrawal start year.
 */
package com.dalsabex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RetirementSimTest {

   /** A plan without volatility, inflation or taxes: retired from year 1 on a taxable portfolio. */
   static RetirementSim plan(double portfolio, double spending) {
      RetirementSim sim = new RetirementSim();
      sim.currentAge = 65;
      sim.yearsInPlan = 30;
      sim.retirementStartYear = 1;
      sim.iraWithdrawalStartYear = 1;
      sim.simIterations = 200;
      sim.spendingPolicy = RetirementSim.STABLE_PP_SPENDING_POLICY;
      sim.gsMode = RetirementSim.GOAL_SEEK_MODE_NONE;
      // Integer.MAX_VALUE is a start year the plan never reaches, so no required minimum
      // distributions change the withdrawals.
      sim.RMDStartYear = Integer.MAX_VALUE;
      sim.startingTaxableBalance = portfolio;
      sim.baseAnnualWithdrawal = spending;
      sim.addPlanRateInfo(RetirementSim.RATE_RETURN_AVG, 1, 30, 0.0);
      sim.addPlanCashflow(RetirementSim.CF_RETIREMENT_SPENDING_NEEDED, 1, 30, spending);
      return sim;
   }

   @Test
   void portfolioThatCoversEverySpendingYearSucceeds() {
      RetirementSim sim = plan(1000000, 20000);
      sim.run();
      assertTrue(sim.outputValid);
      assertEquals(1.0, sim.probabilityOfSuccess, 1e-9);
      // With no return, 30 withdrawals of 20,000 leave 1,000,000 - 600,000 = 400,000.
      assertEquals(1000000 - 30 * 20000, sim.getTotalPortfolioValue(30), 1.0);
   }

   @Test
   void portfolioThatRunsOutFailsInEveryIteration() {
      // Spending 100,000 a year at zero return uses up the 1,000,000 after 10 of the 30 years, so
      // every iteration falls short.
      RetirementSim sim = plan(1000000, 100000);
      sim.run();
      assertTrue(sim.outputValid);
      assertEquals(0.0, sim.probabilityOfSuccess, 1e-9);
      assertTrue(sim.averageShortfallPercent > 0);
   }

   @Test
   void earlyWithdrawalPenaltyCountsOnlyInTheYearsBeforeTheWithdrawalAge() {
      // With no taxable balance, all spending must come from the tax-deferred balance, which
      // withdrawals before year 5 are penalized for.
      RetirementSim sim = plan(0, 20000);
      sim.startingTaxDeferredBalance = 1000000;
      sim.iraWithdrawalStartYear = 5;
      sim.run();
      assertEquals(1, sim.yearlyOutputs[4].AvgIraPenaltyPaid, 1e-9);
      assertEquals(0, sim.yearlyOutputs[5].AvgIraPenaltyPaid, 1e-9);
   }
}

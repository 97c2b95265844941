package com.dalsabex.common;

public class SimCalc {
  /**
   * Returns next year's funding fraction, where 1.0 is fully funded. Increases stop at 1.0 even if
   * the ceiling is higher, unless the previous value was already above 1.0. Example: rate 0.08 at
   * 0.99 with the balance at 1.5 times the start gives 1.01, which is capped to 1.0.
   */
  public static double ComputeFundingUsingConservativePolicy(final double currentBalance,
                                                             final double previousBalance,
                                                             final double startBalance,
                                                             final double previousFundingPercent,
                                                             final double adjustmentRate,
                                                             final double spendingPercentFloor,
                                                             final double spendingPercentCeiling) {
      // Calculate how much funding we'll provide during the next year
      double percentOfExpensesToFund = previousFundingPercent;
      // Funding is cut only when the balance is both falling and below the start. A drop that
      // stays above the start, or a balance exactly equal to the start, leaves the value
      // unchanged.
      if ((currentBalance < previousBalance) && (currentBalance < startBalance)) {
          // Portfolio has reached a new low, and it is at a level lower than what it was when the
          // retirement period started. Reduce expense funding the next year.
          percentOfExpensesToFund -= adjustmentRate;
      } else if (currentBalance > startBalance) {
          // A value already at or above 1.0 skips the increase and is only clamped below.
          if (percentOfExpensesToFund < 1.0) {
              if (currentBalance > 2.0 * startBalance) {
                  // Balance is more than twice what it was when retirement period started, so the
                  // full adjustment rate is applied (4 times the increase of the case below).
                  percentOfExpensesToFund += adjustmentRate;
              } else {
                  // Balance is over the level we started the retirement period with, but not more than
                  // twice as big. Provide a small increase in funding, without going over the fully
                  // funded rate. We do this by reducing the adjustment factor down to 25%
                  percentOfExpensesToFund += adjustmentRate / 4.0;
              }
              // This cap runs before the floor and ceiling clamp, so the clamp can still change
              // the result.
              if (percentOfExpensesToFund > 1.0) {
                  percentOfExpensesToFund = 1.0;
              }
          }
      }

      // If we are up against one of the spending percent boundaries, limit it to the boundary rate
      if (percentOfExpensesToFund > spendingPercentCeiling) {
          percentOfExpensesToFund = spendingPercentCeiling;
      } else if (percentOfExpensesToFund < spendingPercentFloor) {
          percentOfExpensesToFund = spendingPercentFloor;
      }
      return percentOfExpensesToFund;
  }

  /**
   * This is the same as the conservative policy except there is no 1.0 cap, so funding can rise
   * past full funding up to the ceiling. Example: rate 0.08 at 0.98 with the balance at 3 times
   * the start gives 1.06.
   */
  public static double ComputeFundingUsingFlexiblePolicy(final double currentBalance,
                                                         final double previousBalance,
                                                         final double startBalance,
                                                         final double previousFundingPercent,
                                                         final double adjustmentRate,
                                                         final double spendingPercentFloor,
                                                         final double spendingPercentCeiling) {
        // Calculate how much funding we'll provide during the next year
        double percentOfExpensesToFund = previousFundingPercent;
        if ((currentBalance < previousBalance) && (currentBalance < startBalance)) {
            // Portfolio has reached a new low, and it is at a level lower than what it was when the
            // retirement period started. Reduce expense funding the next year.
            percentOfExpensesToFund -= adjustmentRate;
        } else if (currentBalance > startBalance) {
            // The portfolio balance is above the level it was at when the retirement period started. Funding
            // for expenses can be increased.
            if (currentBalance > (2.0 * startBalance)) {
                // Balance is more than twice what it was when retirement period started, so the
                // full adjustment rate is applied (4 times the increase of the case below).
                percentOfExpensesToFund += adjustmentRate;
            } else {
                // Balance is over the level we started the retirement period with, but not more than
                // twice as big. Provide a small increase in funding by reducing the adjustment factor
                // down to 25%.
                percentOfExpensesToFund += (adjustmentRate / 4.0);
            }
        }

        // If we are up against one of the spending percent boundaries, limit it to the boundary rate
        if (percentOfExpensesToFund > spendingPercentCeiling) {
            percentOfExpensesToFund = spendingPercentCeiling;
        } else if (percentOfExpensesToFund < spendingPercentFloor) {
            percentOfExpensesToFund = spendingPercentFloor;
        }
        return percentOfExpensesToFund;
    }
}

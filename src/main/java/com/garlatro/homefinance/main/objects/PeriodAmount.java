/*
 * Immutable pair of a long period key and the double amount recorded for it.
 */
package com.garlatro.homefinance.main.objects;

public class PeriodAmount {
    private final long period;
    private final double amount;

    public PeriodAmount(long period, double amount) {
        this.period = period;
        this.amount = amount;
    }

    public long getPeriod() {
        return period;
    }

    public double getAmount() {
        return amount;
    }
}

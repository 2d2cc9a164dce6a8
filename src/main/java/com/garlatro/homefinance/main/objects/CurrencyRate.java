/*
 * Rate record for one date, holding the rate, a cross rate, a nominal and a manual flag. The
 * object does not know its currency, so save receives the currency and passes both to
 * AppManager.saveRate.
 */
package com.garlatro.homefinance.main.objects;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.util.Date;

public class CurrencyRate {
    /**
     * Date and nominal are fixed at construction, while the rate and cross rate can be changed
     * later.
     */
    private final Date mDate;
    private double mRate;
    private double mCrossRate;
    private final double mNominal;
    private boolean mManual;

    public CurrencyRate(Date date, double rate, double crossRate, double nominal, boolean manual) {
        this.mDate = date;
        this.mRate = rate;
        this.mCrossRate = crossRate;
        this.mNominal = nominal;
        this.mManual = manual;
    }

    public boolean isManual() {
        return mManual;
    }

    /**
     * Can only mark the rate as manual; nothing here clears the flag.
     */
    public void setManual() {
        this.mManual = true;
    }

    public double getNominal() {
        return mNominal;
    }

    public double getCrossRate() {
        return mCrossRate;
    }

    public void setCrossRate(double crossRate) {
        this.mCrossRate = crossRate;
    }

    public Date getDate() {
        return mDate;
    }

    public double getRate() {
        return mRate;
    }

    public void setRate(double rate) {
        this.mRate = rate;
    }

    public void save(Currency currency) {
        AppManager.get().saveRate(this, currency);
    }
}

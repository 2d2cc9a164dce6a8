/*
 * Holds a budget document, meaning an amount for a category and currency over a date range with a
 * period type and count, and moves it between local storage and the Firebase Realtime Database.
 * Local saves go through AppManager. Uploads go through send, which writes a Bdgt snapshot under
 * the budget's id and records the send time. checkChanges applies an incoming snapshot field by
 * field and rewrites the database row only if something differed. addPeriod uses the period type
 * and count to push a calendar to the end of one budget period.
 */
package com.garlatro.homefinance.main.objects.docs;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.firebase.Bdgt;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.util.Calendar;
import java.util.Date;

public class Budget extends AbstractItem implements Synchronize {
    private static final String TABLE = "doc_Budget";

    private Category mCategory;
    private Currency mCurrency;
    private double mAmount;
    private Calendar mBeginDate;
    private Calendar mEndDate;
    private TypeOfPeriod mTypeOfPeriod;
    /**
     * Number of period units in one budget period; addPeriod multiplies by it, so WEEK with a
     * count of 2 advances 14 days.
     */
    private int mCountPeriod;

    public Budget(boolean New) {
        super(New);
    }

    @Override
    public void save(boolean addToSync) {
        AppManager.saveBudget(this, addToSync);
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double value) {
        mAmount = value;
    }

    public Calendar getBeginDate() {
        return mBeginDate;
    }

    public void setBeginDate(Calendar date) {
        mBeginDate = date;
    }

    public Calendar getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Calendar date) {
        mEndDate = date;
    }

    public TypeOfPeriod getTypeOfPeriod() {
        return mTypeOfPeriod;
    }

    public void setTypeOfPeriod(TypeOfPeriod typeOfPeriod) {
        mTypeOfPeriod = typeOfPeriod;
    }

    public int getCountPeriod() {
        return mCountPeriod;
    }

    public void setCountPeriod(int countPeriod) {
        mCountPeriod = countPeriod;
    }

    /**
     * Removes the local record first, then passes the id to AppManager under the BUDGET type for
     * removal on the Firebase side.
     */
    public void delete() {
        AppManager.deleteBudget(this);
        AppManager.get().removeObject(ObjectFBType.BUDGET, this.getId());
    }

    @Override
    public void send() {
        // The Bdgt arguments are the category id, currency id, amount, begin and end times in
        // epoch milliseconds, period type id and count; checkChanges reads them back as A to G in
        // that order. Category, currency, both dates and the period type are all dereferenced, so
        // each must be set before sending.
        getRef().setValue(new Bdgt(mCategory.getId(), mCurrency.getId(), mAmount, mBeginDate.getTimeInMillis(), mEndDate.getTimeInMillis(), mTypeOfPeriod.getId(), mCountPeriod));
        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.BUDGET.getId());
    }

    public DatabaseReference getRef() {
        return FB.getInstance().getBudgetRef().child(getId());
    }

    /**
     * Moves the given calendar in place to the last millisecond of one period starting at its
     * current value. For example, 1 March 00:00:00.000 with MONTH and count 1 first becomes 1
     * April, and the final step turns that into 31 March 23:59:59.999.
     */
    public void addPeriod(Calendar calendar) {
        int count = getCountPeriod();
        switch (getTypeOfPeriod()) {
            case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, count);
                break;
            case WEEK:
                calendar.add(Calendar.DAY_OF_MONTH, count * 7);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, count);
                break;
            case QUARTER:
                calendar.add(Calendar.MONTH, count * 3);
                break;
            case YEAR:
                calendar.add(Calendar.YEAR, count);
                break;
        }
        // Taking off one millisecond makes the end inclusive without overlapping the next period's
        // start; a period type not listed in the switch gets only this step.
        calendar.add(Calendar.MILLISECOND, -1);
    }

    @Override
    public void checkChanges(ObjectSync objectSync, long timeEvent) {
        // Each field is compared with the remote value and replaced only on a difference. Dates
        // get fresh Calendar objects rather than being mutated, so holders of the old instance
        // keep its value. The currency is resolved for the current date.
        Bdgt b = (Bdgt) objectSync;
        boolean changed = false;
        if (mTypeOfPeriod.getId() != b.getF()) {
            mTypeOfPeriod = TypeOfPeriod.getType(b.getF());
            changed = true;
        }
        if (mBeginDate.getTimeInMillis() != b.getD()) {
            mBeginDate = Calendar.getInstance();
            mBeginDate.setTimeInMillis(b.getD());
            changed = true;
        }
        if (mEndDate.getTimeInMillis() != b.getE()) {
            mEndDate = Calendar.getInstance();
            mEndDate.setTimeInMillis(b.getE());
            changed = true;
        }
        if (mCountPeriod != b.getG()) {
            mCountPeriod = b.getG();
            changed = true;
        }
        if (!mCategory.getId().equals(b.getA())) {
            mCategory = AppManager.get().getCategory(b.getA());
            changed = true;
        }
        if (!mCurrency.getId().equals(b.getB())) {
            mCurrency = AppManager.get().getCurrency(b.getB(), new Date());
            changed = true;
        }
        if (mAmount != b.getC()) {
            mAmount = b.getC();
            changed = true;
        }
        // Persists with saveStrong, which writes the row straight through the database helper
        // instead of AppManager.saveBudget, then records timeEvent for this id; with no difference
        // nothing is written.
        if (changed) {
            saveStrong();
            AppManager.getDbHelper().addSyncObject(getId(), timeEvent);
        }
    }

    public void saveStrong() {
        AppManager.getDbHelper().insertBudget(AppManager.getDbHelper().getWritableDatabase(), this);
    }

    @Override
    public String getTable() {
        return TABLE;
    }
}

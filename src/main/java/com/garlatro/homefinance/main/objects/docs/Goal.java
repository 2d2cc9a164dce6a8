/*
 * Represents a savings goal: a named target amount in a currency with a finish date, description,
 * image and a list of account ids whose balances count toward it. The ids travel to Firebase as
 * one comma-joined string built by getAccountsString. checkChanges splits that string back apart
 * and drops ids that no longer resolve to an account. getFact converts the linked balances into
 * the goal's currency and sums them to give the amount reached so far. Saving goes through
 * AppManager and, when asked, queues the id for upload; send writes the Gls snapshot and records
 * the send time.
 */
package com.garlatro.homefinance.main.objects.docs;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.firebase.Gls;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Goal extends AbstractItem implements Synchronize {
    private static final String TABLE = "doc_Goal";

    private String mName = "";
    private Currency mCurrency;
    private Calendar mFinishDate;
    private double mAmount;
    private String mDescription;
    private String mImage;
    /**
     * Holds account ids, not Account objects. getAccounts returns this same list, so removals made
     * by getFact or checkAccounts are seen by every holder of it.
     */
    private List<String> mAccounts = new ArrayList<>();

    public Goal(boolean New) {
        super(New);
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public Calendar getFinishDate() {
        return mFinishDate;
    }

    public void setFinishDate(Calendar finishDate) {
        mFinishDate = finishDate;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public String getDescription() {
        // A null description reads as an empty string here, but send and checkChanges use the raw
        // field.
        if (mDescription == null) {
            return "";
        }
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public List<String> getAccounts() {
        return mAccounts;
    }

    public void setAccounts(List<String> accounts) {
        mAccounts = accounts;
    }

    @Override
    public void save(boolean sendToFB) {
        AppManager.saveGoal(this);
        if (sendToFB) {
            AppManager.get().addObjectFB(ObjectFBType.GOAL, this.getId(), isNew());
        }
    }

    /**
     * Every id is followed by a comma, so ids a and b give "a,b," and an empty list gives an empty
     * string; checkChanges compares the remote value against this exact form.
     */
    public String getAccountsString() {
        StringBuilder sb = new StringBuilder();
        for (String account : mAccounts) {
            sb.append(account);
            sb.append(",");
        }
        return sb.toString();
    }

    @Override
    public void send() {
        // The finish date and currency are dereferenced and must be set before sending.
        getRef().setValue(new Gls(mName, mFinishDate.getTimeInMillis(), mCurrency.getId(), mAmount, mDescription, mImage, getAccountsString()));
        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.GOAL.getId());
    }

    public DatabaseReference getRef() {
        return FB.getInstance().getGoalRef().child(getId());
    }

    public void delete() {
        super.delete();
        AppManager.get().removeObject(ObjectFBType.GOAL, this.getId());
    }

    @Override
    public void checkChanges(ObjectSync objectSync, long timeEvent) {
        Gls g = (Gls) objectSync;
        boolean changed = false;
        // Name and description are compared with stringsMatch. The finish date gets a new
        // Calendar, and the currency is resolved for the current date.
        if (!CommonUtils.stringsMatch(getName(), g.getA())) {
            setName(g.getA());
            changed = true;
        }
        if (mFinishDate.getTimeInMillis() != g.getB()) {
            mFinishDate = Calendar.getInstance();
            mFinishDate.setTimeInMillis(g.getB());
            changed = true;
        }
        if (!mCurrency.getId().equals(g.getC())) {
            mCurrency = AppManager.get().getCurrency(g.getC(), new Date());
            changed = true;
        }
        if (mAmount != g.getD()) {
            mAmount = g.getD();
            changed = true;
        }
        if (!CommonUtils.stringsMatch(mDescription, g.getE())) {
            mDescription = g.getE();
            changed = true;
        }

        // the image is taken over only when neither side refers to a .png file
        String img1 = mImage != null && !mImage.isEmpty() ? mImage : null;
        // Empty strings become null on both sides, so an empty image and a missing one compare as
        // equal.
        String img2 = g.getF() != null && !g.getF().isEmpty() ? g.getF() : null;
        if (img1 != null && img1.contains(".png")) {

        } else if (img2 != null && img2.contains(".png")) {

        } else if (!CommonUtils.stringsMatch(img1, img2)) {
            mImage = g.getF();
            changed = true;
        }

        // A differing remote string is split on commas, and String.split drops the trailing empty
        // piece, so "a,b," yields a and b. checkAccounts then removes ids that have no matching
        // account.
        if (!CommonUtils.stringsMatch(getAccountsString(), g.getG())) {
            List<String> accounts = Arrays.asList((g.getG().split(",")));
            setAccounts(new ArrayList<>(accounts));
            checkAccounts();
            changed = true;
        }

        // save(false) stores the goal without queueing it for upload, and timeEvent is then
        // recorded for this id.
        if (changed) {
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), timeEvent);
        }
    }

    /**
     * Sums the balances of the linked accounts, converting any account in another currency into
     * the goal's currency at today's rate. For example, 50 in the goal's currency plus an account
     * whose 100 converts to 40 gives 90. As a side effect, ids with no matching account are
     * removed from mAccounts.
     */
    public double getFact() {
        double fact = 0;
        Account account;
        // Looping over a copy lets mAccounts lose entries inside the loop without a
        // ConcurrentModificationException.
        for (String accountId : new ArrayList<>(getAccounts())) {
            account = AppManager.get().getAccount(accountId);
            if (account != null) {
                if (account.getCurrency().getId().equals(getCurrency().getId())) {
                    fact += account.getBalance();
                } else {
                    fact += CurrencyUtils.recalculationFromCurrencyToCurrency(new Date(), account.getCurrency().getId(), getCurrency().getId(), account.getBalance());
                }
            } else {
                mAccounts.remove(accountId);
            }
        }
        return fact;
    }

    public void checkAccounts() {
        for (int i = 0; i < mAccounts.size(); i++) {
            String s = mAccounts.get(i);
            Account account = AppManager.get().getAccount(s);
            if (account == null) {
                mAccounts.remove(i);
                // Stepping the index back means the element that shifted into slot i is checked
                // next, so runs of consecutive missing ids are all removed.
                i--;
            }
        }
    }

    @Override
    public String getTable() {
        return TABLE;
    }
}

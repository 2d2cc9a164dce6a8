/*
 * Records one movement against a debt: the account, the debt, the entry type, the period, the
 * amount and a description. save stores the record, recomputes the debt's balance and saves the
 * debt's account, and when asked it also queues the record for cloud sync; delete removes the
 * record, drops it from the sync queue and refreshes the balance. send writes a RecDebts snapshot
 * under this record's id, and checkChanges merges an incoming snapshot, resaving only when a field
 * differs. getAmountForDebt gives the amount signed and converted into the debt's currency.
 */
package com.garlatro.homefinance.main.objects.docs;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.DebtType;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.RecordDebtType;
import com.garlatro.homefinance.main.firebase.RecDebts;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

public class RecordDebt extends AbstractItem implements Synchronize {
    private Account mAccount;
    private Debt mDebt;
    private RecordDebtType mRecordDebtType;
    private Calendar mPeriod;
    private double mAmount;
    private String mDescription;
    private Account mPrevAccount;

    public RecordDebt(boolean newObject) {
        super(newObject);
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        this.mAccount = account;
    }

    public Debt getDebt() {
        return mDebt;
    }

    public void setDebt(Debt debt) {
        this.mDebt = debt;
    }

    public RecordDebtType getRecordDebtType() {
        return mRecordDebtType;
    }

    public void setRecordDebtType(RecordDebtType type) {
        this.mRecordDebtType = type;
    }

    public Calendar getPeriod() {
        return mPeriod;
    }

    public void setPeriod(Calendar period) {
        this.mPeriod = period;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        this.mAmount = amount;
    }

    /**
     * Sign comes from getCoefficient, so 100 on a GIVE debt with a non-REDUCTION entry becomes
     * -100. Conversion runs only when an account is set and its currency id differs from the
     * debt's, using the period's date, so mDebt and mPeriod must be set. With no account the
     * signed amount is returned unconverted.
     */
    public double getAmountForDebt(){
        double tmpAmount = mAmount * getCoefficient();
        // если валюта счета отличается от валюты долга пересчитываем сумму
        if (mAccount != null &&
                !mDebt.getCurrency().getId().equals(mAccount.getCurrency().getId())) {
            double r = CurrencyUtils.recalculationFromCurrencyToCurrency(getPeriod().getTime(),
                    mAccount.getCurrency().getId(),
                    getDebt().getCurrency().getId(),
                    tmpAmount);
            // Rounds the converted value half-up to two decimals, e.g. 33.3333 becomes 33.33.
            tmpAmount = new BigDecimal(r).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
        return tmpAmount;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public Account getPrevAccount() {
        return mPrevAccount;
    }

    public void setPrevAccount(Account prevAccount) {
        this.mPrevAccount = prevAccount;
    }

    @Override
    public void save(boolean add){
        // The record is stored before the debt balance is refreshed and before any sync entry is
        // queued.
        AppManager.saveRecordDebt(this);
        updateBalanceDebt();
        // checkChanges calls save(false), so changes that came from the remote copy skip
        // addObjectFB.
        if(add) AppManager.get().addObjectFB(ObjectFBType.RECORD_DEBT,getId(),isNew());
    }

    private void updateBalanceDebt() {
        // Needs mDebt and its account to be non-null; the account is saved with true, the same
        // flag save uses for queuing sync.
        mDebt.updateBalance();
        mDebt.getAccount().save(true);
    }

    @Override
    public void send() {
        // Snapshot fields run account id, debt id, period millis, type id, amount, description,
        // matching getA to getF in checkChanges; mAccount must be non-null here.
        getRef().setValue(new RecDebts(mAccount.getId(), mDebt.getId(), mPeriod.getTimeInMillis(),
                mRecordDebtType.getId(), mAmount, mDescription));
        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.RECORD_DEBT.getId());
    }

    @Override
    public DatabaseReference getRef() {
        return FB.getInstance().getRecordDebtRef().child(getId());
    }

    @Override
    public String getTable() {
        return TABLE;
    }

    @Override
    public void delete() {
        // The balance refresh comes after the record's row and its sync entry are removed.
        super.delete();
        AppManager.get().removeObject(ObjectFBType.RECORD_DEBT,getId());
        updateBalanceDebt();
    }

    /**
     * GIVE debts start at -1 and REDUCTION entries flip the sign: GIVE+REDUCTION gives 1, any
     * other debt type with REDUCTION gives -1.
     */
    public int getCoefficient() {
        int coefficient = 1;
        if(getDebt().getDebtType().equals(DebtType.GIVE))
            coefficient = -1;
        if(getRecordDebtType().equals(RecordDebtType.REDUCTION))
            coefficient *= -1;
        return coefficient;
    }

    @Override
    public void checkChanges(ObjectSync object, long changeTime) {
        boolean update = false;
        RecDebts recDebts = (RecDebts)object;
        // новые данные
        if(mRecordDebtType.getId() != recDebts.getD()){
            mRecordDebtType = RecordDebtType.getType(recDebts.getD());
            update = true;
        }
        // A new Calendar is built from the remote millis instead of changing the existing one.
        if(mPeriod.getTimeInMillis() != recDebts.getC()){
            mPeriod = Calendar.getInstance();
            mPeriod.setTimeInMillis(recDebts.getC());
            update = true;
        }
        // связи
        if(!mAccount.getId().equals(recDebts.getA())){
            mAccount = AppManager.get().getAccount(recDebts.getA());
            update = true;
        }
        if(!mDebt.getId().equals(recDebts.getB())){
            mDebt = AppManager.get().getDebt(recDebts.getB());
            update = true;
        }
        // значения
        if(mAmount != recDebts.getE()){
            mAmount = recDebts.getE();
            update = true;
        }
        if(!CommonUtils.stringsMatch(mDescription,recDebts.getF())){
            mDescription = recDebts.getF();
            update = true;
        }
        // The change time is recorded only after a local save, and only when some field changed.
        if(update) {
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), changeTime);
        }
    }

    private static final String TABLE = "reg_Records_debt";
}

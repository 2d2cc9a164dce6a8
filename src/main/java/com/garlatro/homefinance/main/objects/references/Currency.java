/*
 * A currency reference item holding names, code, symbol and rate data, with helpers that format
 * amounts. It is saved locally through AppManager, optionally queued for sync, and pushed to a
 * Firebase node keyed by id. The pushed object holds only name, code, short name and symbol, and
 * checkChanges merges back only those four. Rates, nominal, favorite and main-currency flags stay
 * local. Deleting a currency is always refused with a toast.
 */
package com.garlatro.homefinance.main.objects.references;

import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.firebase.Cur;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.FormatDecimal;

public class Currency extends AbstractItem implements Synchronize {

    private String mName;
    private String mCode;
    private String mShortName;
    private double mRate;
    private boolean mFavorite;
    private String mSymbol;
    private String mCbrId;
    private double mNominal;
    private boolean mMainCurrency;
    private double mCrossRate;
    private boolean mSymbolRight;

    public Currency(boolean isNew) {
        super(isNew);
    }

    public boolean isSymbolRight() {
        return mSymbolRight;
    }

    public void setSymbolRight(boolean mSymbolRight) {
        this.mSymbolRight = mSymbolRight;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getShortName() {
        return mShortName;
    }

    public void setShortName(String shortName) {
        this.mShortName = shortName;
    }

    public Double getRate() {
        return mRate;
    }

    /**
     * The parameter is a boxed Double unboxed into a primitive field, so passing null throws
     * NullPointerException. The same holds for setNominal and setCrossRate.
     */
    public void setRate(Double rate) {
        this.mRate = rate;
    }

    public Double getCurrentRate(){
        // A non-zero cross rate takes precedence over the base rate. With cross 0 and rate 75.5
        // the result is 75.5; with cross 1.2 it is 1.2.
        return  mCrossRate != 0 ? mCrossRate : mRate;
    }

    public Double getCurrentNominal(){
        // The nominal is forced to 1 only when this is the main currency and its cross rate is
        // exactly 1. In every other case the stored nominal is returned.
        return  mCrossRate == 1 && mMainCurrency ? 1 : mNominal;
    }

    @Override
    public void save(boolean sync) {
        // Before the local save, the main currency's symbol is copied onto the instance
        // AppManager.getMainCurrency returns, keeping that instance's symbol in step with this
        // one.
        if(isMainCurrency()){
            AppManager.getMainCurrency().setSymbol(mSymbol);
        }
        AppManager.saveCurrency(this);

        if (sync)
            AppManager.get().addObjectFB(ObjectFBType.CURRENCY, getId(), isNew());
    }

    @Override
    public void send(){
        getRef().setValue(new Cur(
                mName,
                mCode,
                mShortName,
                mSymbol
        ));

        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.CURRENCY.getId());
    }

    @Override
    public DatabaseReference getRef(){
        return FB.getInstance().getCurrencyRef().child(getId());
    }

    @Override
    public String getTable() {
        return "ref_Currency";
    }

    @Override
    public void delete(){
        // A currency is never deleted; the only effect is a short toast.
        Toast.makeText(AppManager.get().getAppContext(), R.string.currency_cannot_deleted, Toast.LENGTH_SHORT).show();
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean mFavorite) {
        this.mFavorite = mFavorite;
    }

    public String getSymbolFull(){
        String shortName = mShortName == null ? "" : mShortName;
        // An empty or null symbol falls back to the short name plus a trailing space. Example:
        // symbol null and short name "USD" give "USD ".
        return (mSymbol == null || mSymbol.isEmpty()) ? shortName + " " : mSymbol;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public void setSymbol(String mSymbol) {
        this.mSymbol = mSymbol;
    }

    public String getCbrId() {
        return mCbrId;
    }

    public void setCbrId(String mCbrId) {
        this.mCbrId = mCbrId;
    }

    public Double getNominal() {
        return mNominal;
    }

    public void setNominal(Double nominal) {
        this.mNominal = nominal;
    }

    public String getNominalWithCurrency(){
        return CommonUtils.getAmountWithCurrency(mNominal, this);
    }

    /**
     * mShortName must be non-null because it is compared with equals. For "RUB" the symbol goes
     * after the formatted amount with a space. Otherwise it goes in front. Only a null symbol
     * falls back to the short name, so an empty symbol yields just the amount for non-RUB
     * currencies. Example: symbol null and short name "USD" give "USD " followed by the formatted
     * amount.
     */
    public String getNominalWithCurrency(double amount){
        String sym = mSymbol;

        if(mShortName.equals("RUB")){
            if (sym == null)
                sym = mShortName;
            return FormatDecimal.withTtriadsFormat(amount) + " " + sym;
        } else {
            if (sym == null)
                sym = mShortName + " ";
            return sym + FormatDecimal.withTtriadsFormat(amount);
        }
    }

    public boolean isMainCurrency() {
        return mMainCurrency;
    }

    public void setMainCurrency() {
        this.mMainCurrency = true;
    }

    public Double getCrossRate() {
        return mCrossRate;
    }

    public void setCrossRate(Double mCrossRateId) {
        this.mCrossRate = mCrossRateId;
    }

    @Override
    public void checkChanges(ObjectSync obj, long modifyDate) {
        Cur cur = (Cur) obj;

        boolean isChangedFromFb = false;

        if(!CommonUtils.stringsMatch(mName, cur.getA())){
            isChangedFromFb = true;
            mName = cur.getA();
        }

        if(!CommonUtils.stringsMatch(mShortName, cur.getC())){
            isChangedFromFb = true;
            mShortName = cur.getC();
        }

        if(!CommonUtils.stringsMatch(mCode, cur.getB())){
            isChangedFromFb = true;
            mCode = cur.getB();
        }

        if(!CommonUtils.stringsMatch(mSymbol, cur.getD())){
            isChangedFromFb = true;
            mSymbol = cur.getD();
        }

        // save(false) also reapplies the main-currency symbol copy before the local write. No sync
        // is queued, and modifyDate is recorded for this id.
        if(isChangedFromFb){
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), modifyDate);
        }
    }
}

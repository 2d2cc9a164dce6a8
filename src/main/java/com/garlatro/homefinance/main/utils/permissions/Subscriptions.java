/*
 * Holds the in-memory subscription flags and derives the tiers from them. Gold comes from gold
 * month, gold year, unlimited, or an active free week; silver comes from silver month or year.
 * Setting gold or unlimited to true starts FirebaseBackgroundService. The free-week end is
 * computed on every call from the FREE timestamp kept in SharedPreferences and DbConstants.
 */
package com.garlatro.homefinance.main.utils.permissions;

import android.app.Activity;
import android.content.SharedPreferences;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.services.FirebaseBackgroundService;

import java.util.Calendar;

public class Subscriptions {
    /**
     * Бесконечная подстка
     */
    private boolean mIsUnlim = false;

    /**
     * Серебрянная подписка на месяц
     */
    private boolean mIsSilverMonth = false;

    /**
     * Серебрянная подписка на год
     */
    private boolean mIsSilverYear = false;

    /**
     * Золотая подписка на месяц
     */
    private boolean mIsGoldMonth = false;

    /**
     * Золотая подписка на год
     */
    private boolean mIsGoldYear = false;

    /**
     * Возвращает дату окончания бесплатного периода или null, если он не был активирован
     */
    public static Calendar getFreeDate() {
        SharedPreferences pref = AppManager.get().getAppContext().getSharedPreferences(Premium.PREF_PREMIUM, Activity.MODE_PRIVATE);
        long storeData = pref.getLong(Premium.FREE, 0L);
        if (storeData == 0L) {
            String dbString = DbConstants.getValue(Premium.FREE);
            storeData = dbString != null ? Long.parseLong(dbString) : storeData;
        } else {
            String dbString = DbConstants.getValue(Premium.FREE);
            long dbData = dbString != null ? Long.parseLong(dbString) : storeData;
            storeData = Math.min(storeData, dbData);
        }

        if (storeData != 0L) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(storeData);
            // 8 дней после
            MyCalendar.getEndDay(date).add(Calendar.SECOND, 1);
            date.add(Calendar.DAY_OF_MONTH, 7);
            MyCalendar.getEndDay(date);
            return date;
        }
        return null;
    }

    /**
     * Clears the five flags only. isGold can still return true while the free week computed by
     * getFreeDate has not ended.
     */
    public void disable() {
        mIsUnlim = false;
        mIsSilverMonth = false;
        mIsSilverYear = false;
        mIsGoldMonth = false;
        mIsGoldYear = false;
    }

    boolean isUnlim() {
        return mIsUnlim;
    }

    /**
     * Passing false does not stop the service that a true value started.
     */
    public void setUnlim(boolean unlim) {
        mIsUnlim = unlim;
        if (unlim) {
            AppManager.get().startFBService(FirebaseBackgroundService.class);
        }
    }

    private boolean isSilverMonth() {
        return mIsSilverMonth;
    }

    public void setSilverMonth(boolean isSilverMonth) {
        this.mIsSilverMonth = isSilverMonth;
    }

    private boolean isSilverYear() {
        return mIsSilverYear;
    }

    public void setSilverYear(boolean isSilverYear) {
        this.mIsSilverYear = isSilverYear;
    }

    boolean isGoldMonth() {
        return mIsGoldMonth;
    }

    public void setGoldMonth(boolean goldMonth) {
        mIsGoldMonth = goldMonth;
        if (goldMonth) {
            AppManager.get().startFBService(FirebaseBackgroundService.class);
        }
    }

    boolean isGoldYear() {
        return mIsGoldYear;
    }

    public void setGoldYear(boolean goldYear) {
        mIsGoldYear = goldYear;
        if (goldYear) {
            AppManager.get().startFBService(FirebaseBackgroundService.class);
        }
    }

    public boolean isSilverOrGold() {
        return isSilver() || isGold();
    }

    /**
     * Evaluated on every call; through isFreeGold it rereads both stores each time.
     */
    public boolean isGold() {
        return isGoldMonth() || isGoldYear() || isUnlim() || isFreeGold();
    }

    boolean isSilver() {
        return isSilverMonth() || isSilverYear();
    }

    private boolean isFreeGold() {
        Calendar freeDate = getFreeDate();
        // True only strictly before the computed end time.
        return freeDate != null && Calendar.getInstance().before(freeDate);
    }
}

/*
 * Turns bank SMS text into Transaction objects, using the templates that DbSMS stores for the
 * sender. doSMS matches a template by its card and type texts and swaps the recognised pieces for
 * placeholders such as {card} and {type}. It reads the amount and currency near a chosen
 * placeholder and may save the result. execute rescans the inbox for messages newer than
 * last_sms_date and feeds each unlinked one to doSMS. getTemplates runs the same matching without
 * saving, to list every fitting template.
 */
package com.garlatro.homefinance.main.utils.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.Alias;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.database.db.DbSMS;
import com.garlatro.homefinance.main.enums.SuccessKey;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.sms.dummy.SMSTemplateItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ParsingSMS {
    /**
     * This key names a boolean in the "pref" preferences file. It defaults to false, so parsing
     * stays on until disableParsing(true) is called.
     */
    private static final String PREF_DISABLE_PARSING = "pref_key_disable_parsing";

    /**
     * On every normal path this returns the transaction under construction, even when extraction
     * fails. It is saved only when save is true, a template supplied a type and amount, the
     * success key is not NOT_SUCCESSFULLY, and the amount is non-zero.
     */
    public static Transaction doSMS(SMS sms, boolean showToast, boolean save) {
        // The key starts as SUCCESSFULLY, so an SMS with no known success phrase counts as
        // successful.
        SuccessKey successKey = SuccessKey.SUCCESSFULLY;
        AppContext appContext = AppContext.get();
        List<SMSTemplate> smsTemplates = DbSMS.getSmsTemplates(sms.getBank());
        String textSMS = sms.getText();
        Transaction transaction = new Transaction(true);
        transaction.setDate(sms.getDate());
        transaction.setTextSMS(textSMS);
        String categoryText = null;
        String strAmount = null;
        Currency currency = null;
        String transactionTypeText = null;
        String accountText = null;
        double amount = 0;
        // Templates are tried in order, and each match overwrites what earlier ones set. The loop
        // ends early only once the account, category and type texts are all known.
        for (SMSTemplate smsTemplate : smsTemplates) {
            // A template fits when the text contains both its card text and its type text. textSMS
            // keeps the placeholders written by earlier matching templates, so later templates
            // test against the rewritten text.
            if (textSMS.contains(smsTemplate.getCardNumberText())
                    &&
                    (textSMS.contains(smsTemplate.getTransactionTypeText()))) {
                textSMS = textSMS.replace(smsTemplate.getTransactionTypeText(), "{type}");
                transaction.setTransactionType(smsTemplate.getTransactionType());
                transactionTypeText = smsTemplate.getTransactionType().getName(AppContext.get(), false);
                if (transaction.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
                    transaction.setAccountTo(smsTemplate.getAccountTo());
                }
                // Replacing the type text can consume the card text when one contains the other.
                // The template is then skipped, but the type it already set stays on the
                // transaction.
                if (!textSMS.contains(smsTemplate.getCardNumberText())) {
                    continue;
                }
                textSMS = textSMS.replace(smsTemplate.getCardNumberText(), "{card}");
                accountText = smsTemplate.getAccount().getName();
                transaction.setAccount(smsTemplate.getAccount());
                // Only the first success phrase in the map's iteration order is used. Empty keys
                // are skipped because every string contains "".
                for (Map.Entry<String, SuccessKey> entry : DbSMS.getSuccessTexts().entrySet()) {
                    String key = entry.getKey();
                    if (textSMS.contains(key) && !key.isEmpty()) {
                        textSMS = textSMS.replace(key, "{success}");
                        successKey = entry.getValue();
                        break;
                    }
                }

                // The same first-match rule applies to category phrases. The template's own
                // category is used only as a fallback when no phrase matches.
                for (Map.Entry<String, Category> entry : DbSMS.getCategoriesTexts().entrySet()) {
                    String key = entry.getKey();
                    if (textSMS.contains(key) && !key.isEmpty()) {
                        textSMS = textSMS.replace(key, "{category}");
                        categoryText = entry.getValue().getName();
                        transaction.setCategory(entry.getValue());
                        break;
                    }
                }
                if (transaction.getCategory() == null && smsTemplate.getCategory() != null) {
                    transaction.setCategory(smsTemplate.getCategory());
                }


                // whereAmount picks the placeholder where the amount search begins: 1 card, 2
                // type, 3 success, 4 category. Any other value leaves index 0, so the search
                // starts at the beginning of the text.
                int index = 0;
                switch (smsTemplate.whereAmount()) {
                    case 1:
                        index = textSMS.indexOf("{card}");
                        break;
                    case 2:
                        index = textSMS.indexOf("{type}");
                        break;
                    case 3:
                        index = textSMS.indexOf("{success}");
                        break;
                    case 4:
                        index = textSMS.indexOf("{category}");
                        break;
                }
                // -1 means the chosen placeholder is absent, for example option 3 when no success
                // phrase was found. That template is then skipped.
                if (index == -1) {
                    showToast(appContext, R.string.cannotExtractSMS, showToast);
                    continue;
                }
                // Runs of two or more non-digits become ";", and single spaces or commas between
                // digits survive. Example: "{card} 1 234,50 RUB" becomes ";1 234,50;". The pieces
                // are "" and "1 234,50", and spaces are removed only for parsing.
                String str = textSMS.substring(index).replaceAll("\\D{2,}", ";");
                String amountText = "";
                // The first piece that parses as a double wins, and pieces that fail to parse are
                // logged and skipped. For example, "1 234,50" loses its space and its comma
                // becomes a point, giving 1234.5.
                for (String value : str.split(";")) {
                    amountText = value.trim();
                    try {
                        amount = Double.parseDouble(amountText.replace(" ", "").replace(".", ".").replace(",", "."));
                        transaction.setAmount(amount);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // strAmount is set even when no piece parsed. In that case amount keeps the value
                // from an earlier template, or 0, and amountText holds the last piece tried.
                strAmount = String.valueOf(amount);
                textSMS = textSMS.replace(amountText, "{amount}");
                String currencyStr;
                // After the amount, the currency is the first word following {amount}, whose
                // length is 8. If the text right after {amount} is a separator, the second word is
                // used instead.
                if (smsTemplate.currencyAfterAmount()) {
                    // Example: " RUB. Balance" splits into "", "RUB" and "Balance", so the empty
                    // first piece makes RUB the currency.
                    int starInd = textSMS.indexOf("{amount}") + 8;
                    String[] list = textSMS.substring(starInd).split("\\p{P}?[ \\t\\n\\r]+");
                    currencyStr = list[0];
                    if (currencyStr.isEmpty() && list.length > 1) {
                        currencyStr = list[1];
                    }
                } else {
                    // Before the amount, the currency is the last word preceding {amount}.
                    // Example: "Spent USD " splits into "Spent" and "USD", because split drops
                    // trailing empty strings.
                    int starInd = textSMS.indexOf("{amount}");
                    String[] list = textSMS.substring(0, starInd).split("\\p{P}?[ \\t\\n\\r]+");
                    currencyStr = list[list.length - 1];
                }
                if (currencyStr != null && !currencyStr.isEmpty()) {
                    // The currency name is looked up as of the current date, not the SMS date.
                    currency = AppManager.get().getCurrencyByName(currencyStr, new Date());
                }
            }
            if (accountText != null && categoryText != null && transactionTypeText != null) {
                break;
            }
        }
        // This rejects a declined SMS, or one where no template got as far as reading an amount or
        // type. The unsaved transaction is still returned.
        if (successKey == SuccessKey.NOT_SUCCESSFULLY || strAmount == null || transactionTypeText == null) {
            showToast(appContext, R.string.cannotExtractSMS, showToast);
            return transaction;
        }
        // A CANCEL phrase turns the amount negative, for example 150.0 becomes -150.0.
        if (successKey.equals(SuccessKey.CANCEL)) {
            transaction.setAmount(-transaction.getAmount());
        }
        // If neither a phrase nor the template gave a category, the one with id
        // Alias.ID_NONAME_CATEGORY is used.
        if (transaction.getCategory() == null) {
            String nonameID = Alias.ID_NONAME_CATEGORY;
            transaction.setCategory(AppManager.get().getCategory(nonameID));
        }
        // The currency is set only when it differs from the account's currency. A rate of exactly
        // 1 on a currency other than the main one calls updateCurrencyRate; any other rate calls
        // reCountCurrencyAmount.
        if (currency != null && !currency.equals(transaction.getAccount().getCurrency())) {
            transaction.setCurrency(currency);
            if (transaction.getCurrency().getRate().doubleValue() == 1 && !transaction.getCurrency().getId().equals(AppManager.getMainCurrency().getId())) {
                transaction.updateCurrencyRate();
            } else {
                transaction.reCountCurrencyAmount();
            }
        }
        // For a transfer, the target account receives the same amount.
        if (transaction.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
            transaction.setAmountTo(transaction.getAmount());
        }
        if (transaction.getAmount() == 0) {
            showToast(appContext, R.string.cannotExtractSMS, showToast);
            return transaction;
        }
        // last_sms_date becomes this message's time, and execute only fetches messages strictly
        // newer than it.
        if (save) {
            transaction.save(true);
            DbConstants.setValue("last_sms_date", String.valueOf(sms.getDate().getTime()));
            showToast(appContext, R.string.transaction_saved, showToast);
        }
        return transaction;
    }

    private static void showToast(Context context, int res, boolean showToast) {
        if (showToast) Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    /**
     * apply writes the value asynchronously. getStatusDisable reads the same file and key.
     */
    public static void disableParsing(boolean status) {
        SharedPreferences prefs = AppContext.get().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_DISABLE_PARSING, status);
        editor.apply();

    }

    /**
     * While disabled, each call also moves last_sms_date to now, so a later execute skips messages
     * that arrived during that time.
     */
    public static boolean getStatusDisable() {
        SharedPreferences prefs = AppContext.get().getSharedPreferences("pref", Context.MODE_PRIVATE);
        boolean disable = prefs.getBoolean(PREF_DISABLE_PARSING, false);
        if (disable) {
            DbConstants.setValue("last_sms_date", String.valueOf(new Date().getTime()));
        }
        return disable;
    }

    /**
     * This runs only when the subscription passes isGold. The sms_pars_execute and
     * sms_pars_last_time values act as a guard: a run marked as executing within the last 5
     * seconds makes a new call return.
     */
    public static void execute(Context context) {
        if (!AppManager.get().getSubscriptios().isGold()) return;
        String status = DbConstants.getValue("sms_pars_execute");
        if (status != null && status.equals("true")) {
            String lastTime = DbConstants.getValue("sms_pars_last_time");
            // Example: with the marker "true" and a last time 3000 ms ago, the call returns; at
            // 6000 ms ago it proceeds.
            if (lastTime != null && (new Date().getTime() - Long.valueOf(lastTime) <= 5 * 1000))
                return;
        }
        DbConstants.setValue("sms_pars_execute", "true");
        List<SMS> sms;
        try {
            String lastDate = DbConstants.getValue("last_sms_date");
            // On the first run last_sms_date is set to now, so messages already in the inbox are
            // never imported.
            if (lastDate == null) {
                lastDate = String.valueOf(new Date().getTime());
                DbConstants.setValue("last_sms_date", lastDate);
            }
            sms = SMS.getSMS(context, lastDate, true);
        } catch (Exception e) {
            return;
        }
        for (SMS smsItem : sms) {
            // The guard time is refreshed for each message, so a long run keeps blocking
            // overlapping calls.
            DbConstants.setValue("sms_pars_last_time", String.valueOf(new Date().getTime()));
            Transaction transaction = null;
            // Messages already linked to a transaction, as looked up by getSMS, are not parsed
            // again.
            if (smsItem.getTransaction() == null) {
                try {
                    transaction = doSMS(smsItem, false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Only a transaction that is no longer new produces a notification.
                if (transaction != null && !transaction.isNew()) {
                    CommonUtils.showNotification(transaction, context);
                }
            }
        }
        DbConstants.setValue("sms_pars_execute", "false");
        DbConstants.setValue("sms_pars_last_time", String.valueOf(new Date().getTime()));
    }

    /**
     * Lists every matching template with a trial transaction and never saves. Unlike doSMS, each
     * template starts again from the original SMS text. The success, category, amount and currency
     * texts it finds are written back onto the SMSTemplate objects returned by DbSMS.
     */
    public static List<SMSTemplateItem> getTemplates(SMS sms) {
        List<SMSTemplateItem> smstemplates = new ArrayList<>();
        List<SMSTemplate> templates = DbSMS.getSmsTemplates(sms.getBank());
        for (SMSTemplate smsTemplate : templates) {
            if (!(sms.getText().contains(smsTemplate.getCardNumberText())
                    &&
                    (sms.getText().contains(smsTemplate.getTransactionTypeText())))) continue;
            Transaction transaction = new Transaction(true);
            String text = sms.getText();
            text = text.replace(smsTemplate.getTransactionTypeText(), "{type}");
            transaction.setTransactionType(smsTemplate.getTransactionType());
            if (transaction.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
                transaction.setAccountTo(smsTemplate.getAccountTo());
            }
            if (!text.contains(smsTemplate.getCardNumberText())) continue;
            text = text.replace(smsTemplate.getCardNumberText(), "{card}");
            transaction.setAccount(smsTemplate.getAccount());
            for (Map.Entry<String, SuccessKey> entry : DbSMS.getSuccessTexts().entrySet()) {
                String key = entry.getKey();
                if (text.contains(key) && !key.isEmpty()) {
                    text = text.replace(key, "{success}");
                    smsTemplate.setKeySuccesses(key);
                    break;
                }
            }
            for (Map.Entry<String, Category> entry : DbSMS.getCategoriesTexts().entrySet()) {
                String key = entry.getKey();
                if (text.contains(key) && !key.isEmpty()) {
                    text = text.replace(key, "{category}");
                    transaction.setCategory(entry.getValue());
                    smsTemplate.setCategoryText(key);
                    break;
                }
            }
            if (transaction.getCategory() == null && smsTemplate.getCategory() != null) {
                transaction.setCategory(smsTemplate.getCategory());
            }
            int index = 0;
            switch (smsTemplate.whereAmount()) {
                case 1:
                    index = text.indexOf("{card}");
                    break;
                case 2:
                    index = text.indexOf("{type}");
                    break;
                case 3:
                    index = text.indexOf("{success}");
                    break;
                case 4:
                    index = text.indexOf("{category}");
                    break;
            }
            // A template whose placeholder is missing is left out of the result, with no toast.
            if (index == -1) continue;

            String str = text.substring(index).replaceAll("\\D{2,}", ";");
            String strAmount = "";
            for (String value : str.split(";")) {
                strAmount = value.trim();
                try {
                    double amount = Double.parseDouble(strAmount.replace(" ", "").replace(".", ".").replace(",", "."));
                    transaction.setAmount(amount);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If no piece parsed, strAmount holds the last piece tried and setAmount is never
            // called.
            text = text.replace(strAmount, "{amount}");
            smsTemplate.setAmountText(strAmount);
            String currencyStr;
            if (smsTemplate.currencyAfterAmount()) {
                int starInd = text.indexOf("{amount}") + 8;
                String[] list = text.substring(starInd).split("\\p{P}?[ \\t\\n\\r]+");
                currencyStr = list[0];
                if (currencyStr.isEmpty() && list.length > 1) {
                    currencyStr = list[1];
                }
            } else {
                int starInd = text.indexOf("{amount}");
                String[] list = text.substring(0, starInd).split("\\p{P}?[ \\t\\n\\r]+");
                currencyStr = list[list.length - 1];
            }
            // Unlike doSMS, the currency is set on the trial transaction even when it equals the
            // account's currency.
            if (currencyStr != null && !currencyStr.isEmpty()) {
                Currency currency = AppManager.get().getCurrencyByName(currencyStr, new Date());
                transaction.setCurrency(currency);
                smsTemplate.setCurrencyText(currencyStr);
            }
            smstemplates.add(new SMSTemplateItem(smsTemplate, transaction));
        }
        return smstemplates;
    }
}

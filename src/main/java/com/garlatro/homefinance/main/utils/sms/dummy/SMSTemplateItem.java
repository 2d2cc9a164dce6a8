/*
 * Holds an SMS template and a transaction in two final fields set once by the constructor.
 * SMSTemplateListFragment shows lists of these that ParsingSMS.getTemplates returns.
 */
package com.garlatro.homefinance.main.utils.sms.dummy;

import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.utils.sms.SMSTemplate;

public class SMSTemplateItem {
    public final SMSTemplate mSMSTemplate;
    public final Transaction mTransaction;

    public SMSTemplateItem(SMSTemplate mSMSTemplate, Transaction mTransaction) {
        this.mSMSTemplate = mSMSTemplate;
        this.mTransaction = mTransaction;
    }
}

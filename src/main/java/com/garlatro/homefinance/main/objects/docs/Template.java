/*
 * Keeps a named transaction pattern that is stored only locally, with no cloud sync. save stores
 * it, refreshes widgets, resaves the limit for the current date if there is one, then clears the
 * new flag; delete removes it and refreshes widgets.
 */
package com.garlatro.homefinance.main.objects.docs;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.objects.docs.abstracts.TransactionAbstract;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.Calendar;

public class Template extends TransactionAbstract {
    private String mName;

    public Template(boolean isNew){
        super(isNew);
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void save(){
        AppManager.saveTemplate(this);
        CommonUtils.updateWidgets();
        // The limit is looked up for the current moment, not for any date held by the template.
        Limit limit = AppManager.get().getLimit(Calendar.getInstance());
        if(limit != null)
            limit.save(false);
        mNew = false;
    }

    @Override
    public void delete() {
        AppManager.deleteTemplate(this);
        CommonUtils.updateWidgets();
    }
}

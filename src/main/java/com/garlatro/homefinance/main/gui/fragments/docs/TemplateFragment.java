/*
 * Screen for creating, copying or editing a saved transaction template, and for turning an
 * existing template into a real transaction. onCreate picks the Template the shared form works on,
 * using the fragment arguments. onCreateView builds on the base layout and adds the use button and
 * a name field that writes straight into that template. Pressing use copies the template's fields
 * into a new Transaction, saves it and pops the back stack; the template itself is not saved on
 * that path.
 */
package com.garlatro.homefinance.main.gui.fragments.docs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.fragments.docs.abstracts.TransactionAbstractFragment;
import com.garlatro.homefinance.main.objects.docs.Template;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.docs.abstracts.TransactionAbstract;

import java.util.Calendar;

public class TemplateFragment extends TransactionAbstractFragment {

    /**
     * Back-stack tag made of the class name plus the creation time in milliseconds, so instances
     * created at different moments get different tags; getBackStack returns it.
     */
    private final String mBackStack = getClass().getName() + Calendar.getInstance().getTimeInMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the template object across configuration changes, so the
        // arguments are not read into a fresh template again.
        setRetainInstance(true);

        String transactionId = getArguments().getString("com.garlatro.homefinance.transaction_id");
        if (transactionId != null) {
            // Copy mode fills a fresh Template field by field, so the stored template is left as
            // it was; target account, category, description and name are only copied when they are
            // set.
            if (getArguments().getBoolean("com.garlatro.homefinance.copy", false)) { //copy
                Template t = AppManager.get().getTemplate(transactionId);
                setTransaction(new Template(true));
                Template template = (Template) getTransaction();
                template.setTransactionType(t.getTransactionType());
                template.setAccount(t.getAccount());
                if (t.getAccountTo() != null)
                    template.setAccountTo(t.getAccountTo());
                if (t.getCategory() != null)
                    template.setCategory(t.getCategory());
                template.setAmount(t.getAmount());
                template.setAmountTo(t.getAmountTo());
                if (t.getDescription() != null)
                    template.setDescription(t.getDescription());
                if (t.getName() != null)
                    template.setName(t.getName());
            } else { //edit
                // Edit mode works directly on the object returned by AppManager, so changes made
                // in the form land on that object.
                setTransaction(AppManager.get().getTemplate(transactionId));
            }

        } else {
            // When the key is absent the default is the EXPENSE id; a type id of 0 leaves the new
            // template's own default type in place.
            int transactionType = getArguments().getInt("com.garlatro.homefinance.transaction_type",
                    TransactionType.EXPENSE.getId());

            setTransaction(new Template(true));
            if (transactionType != 0)
                getTransaction().setTransactionType(TransactionType.getType(transactionType));

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, R.layout.fragment_template);

        ImageView buttonUse = (ImageView) root.findViewById(R.id.use_imageView);
        // A new template has nothing stored yet to use, so the button is hidden and gets no
        // listener.
        if (getTransaction().isNew()) {
            buttonUse.setVisibility(View.GONE);
        } else {
            buttonUse.setOnClickListener(this);
        }

        EditText name = (EditText) root.findViewById(R.id.name_editText);
        String name_s = ((Template) getTransaction()).getName();
        if (name_s != null)
            name.setText(name_s);

        // Keeps the template name in step with every edit; clearing the field stores null rather
        // than an empty string, which is the same unset value the copy branch in onCreate checks
        // for.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    ((Template) getTransaction()).setName(null);
                } else {
                    ((Template) getTransaction()).setName(s.toString());
                }
            }
        });

        return root;
    }

    @Override
    public void onClick(View view) {
        // The base class handles the shared controls first; this switch only adds the use button.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.use_imageView:
                // The name is not copied because Transaction gets no name here; the new
                // transaction is saved, a toast confirms it, and the screen closes.
                Transaction newT = new Transaction(true);
                TransactionAbstract tempT = getTransaction();
                newT.setTransactionType(tempT.getTransactionType());
                newT.setAccount(tempT.getAccount());
                newT.setAccountTo(tempT.getAccountTo());
                newT.setCategory(tempT.getCategory());
                newT.setAmount(tempT.getAmount());
                newT.setAmountTo(tempT.getAmountTo());
                newT.setDescription(tempT.getDescription());

                newT.save(true);
                Toast.makeText(mActivity, mActivity.getString(R.string.transaction_saved),
                        Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
                break;
        }
    }


    @Override
    public String getBackStack() {
        return mBackStack;
    }
}

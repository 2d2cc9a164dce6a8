/*
 * Builds a parsing template for one bank's SMS by letting the user mark parts of a sample message
 * and link them to accounts, a category and a transaction type. onCreate searches the message for
 * strings already stored through DbSMS and pre-fills the template and the start/end indices of
 * each part. onCreateView binds the views and shows the detected parts in bold; tapping a field
 * label turns on text selection, and the save label copies the current selection into that field.
 * Account and category pickers return through the fragment's arguments, read again in onResume,
 * while the type and success-key dialogs return through onActivityResult. Saving orders field
 * markers by start index into the template and stores it with DbSMS.
 */
package com.garlatro.homefinance.main.utils.sms;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbSMS;
import com.garlatro.homefinance.main.enums.SmsFields;
import com.garlatro.homefinance.main.enums.SuccessKey;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.SuccessKeyFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.TransactionTypesFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CategoriesListFragment;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every selectable part keeps a start/end index pair into mSMSParam that drives both the bold
 * display and the marker order on save, so the pair and the template text must be updated
 * together.
 */
public class SMSSettingsFragment extends MyFragment implements View.OnClickListener {

	/**
	 * ключи аргументов фрагмента
	 */
	private static final String ARG_BANK = "bank";
	private static final String ARG_SMS = "sms";

	// коды запросов диалогов выбора
	private static final int TRANSACTION_TYPE_CODE = 0;
	/**
	 * Request codes given to setTargetFragment; onActivityResult uses them to tell the transaction
	 * type dialog's result from the success key dialog's.
	 */
	private static final int SUCCESS_KEY_CODE = 24;

	private TextView mTitleTV;// заголовок
	private TextView mSmsTV;// сообщение которое выводится
	private TextView mTransactionTypeText;
	private TextView mTransactionTypeView;
	private TextView mSuccessKeyText;// ключевое слово успешности выполнения транзакции

	/**
	 * вывод информации о транзакции
	 */
	private TextView mAccountTV;
	private TextView mAccountToTV;
	private ImageView mAccountIV;
	private ImageView mAccountToIV;
	private TextView mCategoryTV;
	private ImageView mCategoryIV;
	private TextView mSuccessKeyTV;
	private ImageView mTransactionTypeIV;
	private TextView mCardText;// ключевое слово с номером карты
	private TextView mAmountText;// ключевое слово содержащее сумму платежа
	private TextView mCurrencyText;// ключевое слово содержащее символ валюты, в которой производится платеж

	// ключевое слово с категорией платежа
	private TextView mCategoryText;

	private RelativeLayout mButtonsRL;// кнопки сохранения и отмены выбора значений

	private SMSTemplate mTemplate;
	/**
	 * Unmodified sample message; all index fields refer to positions in this string, not in the
	 * styled text shown.
	 */
	private String mSMSParam;// сообщение в строковом представлении

	/**
	 * Decides which field the save label writes the current selection into; it starts as CARD in
	 * onCreate and is changed only by enableSelecting.
	 */
	private SmsFields mField;// последнее выбранное поле для замены

	/**
	 * Индексы начала и конца выделенных полей в тексте сообщения
	 */
	private int mCardStart;
	/**
	 * An end of 0 means the part was never found or selected, which saveItem uses to leave out the
	 * optional category and success markers. Amount and currency are never detected in onCreate,
	 * so their pairs stay at 0 until the user selects them.
	 */
	private int mCardEnd;
	private int mAmountStart;
	private int mAmountEnd;
	private int mCategoryStart;
	private int mCategoryEnd;
	private int mTransactionTypeStart;
	private int mTransactionTypeEnd;
	private int mCurrencyStart;
	private int mCurrencyEnd;
	private int mSuccessStart;
	private int mSuccessEnd;

	/**
	 * Name made unique per instance from the class name plus creation time in milliseconds, so
	 * several copies of this screen get separate back stack entries.
	 */
	private final String mBackStack = SMSSettingsFragment.class.getSimpleName()
			+ Calendar.getInstance().getTimeInMillis();

	private View mCategoryLL;
	private View mAccountToLL;

	/**
	 * Success key saved with the success text; it holds this default until the success key dialog
	 * returns another value.
	 */
	private SuccessKey mSuccessKey = SuccessKey.SUCCESSFULLY;
	/**
	 * Transaction type before the dialog opens, kept so transactionTypeSelected can tell whether
	 * the type really changed.
	 */
	private TransactionType mPrevTransactionType;

	/**
	 * Both values go into the argument bundle; onCreate calls contains and indexOf on the message,
	 * so it must not be null.
	 */
	public static SMSSettingsFragment newInstance(String bank, String smsParam) {
		SMSSettingsFragment fragment = new SMSSettingsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_BANK, bank);
		args.putString(ARG_SMS, smsParam);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Detection uses four dictionaries from DbSMS. In each, the first key (in the map's iteration
	 * order) that occurs in the message wins, and indexOf takes its first occurrence. For example,
	 * the card key "*1234" in "Card *1234 purchase 500 RUB" gives mCardStart 5 and mCardEnd 10.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String bank = getArguments().getString(ARG_BANK);
		mSMSParam = getArguments().getString(ARG_SMS);

		// по умолчанию выбрано поле номера карты
		mField = SmsFields.CARD;
		mTemplate = new SMSTemplate();
		mTemplate.setBank(bank);

		// Keys are stored type texts and values are type ids, turned into a TransactionType with
		// getType.
		Map<String, Integer> transactionTypeTexts = DbSMS.getTransactionTypeTexts();

		for (Map.Entry<String, Integer> entry : transactionTypeTexts.entrySet()) {
			String transactionType = entry.getKey();

			if (mSMSParam.contains(transactionType)) {
				mTemplate.setTransactionTypeText(transactionType);// параметр замены из загруженной смс
				mTransactionTypeStart = mSMSParam.indexOf(transactionType);
				mTransactionTypeEnd = mTransactionTypeStart + transactionType.length();

				TransactionType type = TransactionType.getType(entry.getValue().intValue());
				mTemplate.setTransactionType(type);

				break;
			}
		}
		// Only cards tied to this bank are tried; a match sets both the card text and the account
		// it belongs to.
		Map<String, Account> accountsList = DbSMS.getCardsByBank(bank);
		for (Map.Entry<String, Account> entry : accountsList.entrySet()) {
			String renumComparison = entry.getKey();

			if (mSMSParam.contains(renumComparison)) {

				mTemplate.setCardNumberText(renumComparison);// параметр замены из загруженной смс
				mCardStart = mSMSParam.indexOf(renumComparison);
				mCardEnd = mCardStart + renumComparison.length();

				Account account = entry.getValue();

				mTemplate.setAccount(account);

				break;
			}
		}

		// A matching category text also sets the template's Category object, so the picker starts
		// from it.
		Map<String, Category> categoriesList = DbSMS.getCategoriesTexts();
		for (Map.Entry<String, Category> entry : categoriesList.entrySet()) {
			String category = entry.getKey();

			if (mSMSParam.contains(category)) {

				mTemplate.setCategoryText(category);// параметр замены из загруженной смс
				mCategoryStart = mSMSParam.indexOf(category);
				mCategoryEnd = mCategoryStart + category.length();

				Category categoryObj = entry.getValue();

				mTemplate.setCategory(categoryObj);
				break;
			}
		}

		// Only the text and its indices are taken here; the SuccessKey value in the map is not
		// applied, and mSuccessKey keeps its default.
		Map<String, SuccessKey> successList = DbSMS.getSuccessTexts();
		for (Map.Entry<String, SuccessKey> entry : successList.entrySet()) {
			String successKey = entry.getKey();

			if (mSMSParam.contains(successKey)) {

				mTemplate.setKeySuccesses(successKey);// параметр замены из загруженной смс
				mSuccessStart = mSMSParam.indexOf(successKey);
				mSuccessEnd = mSuccessStart + successKey.length();
				break;
			}
		}
	}

	/**
	 * The order below matters: updateViews needs the two layout containers found first, and
	 * updateSMSText needs mSmsTV.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_sms_settings, container, false);
		mSmsTV = (TextView) view.findViewById(R.id.sms_view);// текст смс, в котором можно выделить нужную часть
		mTransactionTypeText = (TextView) view.findViewById(R.id.transactionType);
		mCardText = (TextView) view.findViewById(R.id.card);
		mAmountText = (TextView) view.findViewById(R.id.amount);
		mCurrencyText = (TextView) view.findViewById(R.id.currency);
		mCategoryText = (TextView) view.findViewById(R.id.category);
		mSuccessKeyText = (TextView) view.findViewById(R.id.successKey_textView);
		TextView mSuccessTV = (TextView) view.findViewById(R.id.save_textView);
		TextView mCancelTV = (TextView) view.findViewById(R.id.cancel_textView);
		mTitleTV = (TextView) view.findViewById(R.id.title_textView);
		mTransactionTypeView = (TextView) view.findViewById(R.id.transactionType_view);
		mButtonsRL = (RelativeLayout) view.findViewById(R.id.buttons_linearLayout);

		mAccountTV = (TextView) view.findViewById(com.garlatro.homefinance.R.id.account_textView);
		mAccountToTV = (TextView) view.findViewById(com.garlatro.homefinance.R.id.accountTo_textView);
		mCategoryTV = (TextView) view.findViewById(com.garlatro.homefinance.R.id.category_textView);
		mSuccessKeyTV = (TextView) view.findViewById(com.garlatro.homefinance.R.id.successKey);
		mAccountIV = (ImageView) view.findViewById(com.garlatro.homefinance.R.id.account_imageView);
		mAccountToIV = (ImageView) view.findViewById(com.garlatro.homefinance.R.id.accountTo_imageView);
		mCategoryIV = (ImageView) view.findViewById(com.garlatro.homefinance.R.id.category_imageView);
		mTransactionTypeIV = (ImageView) view.findViewById(com.garlatro.homefinance.R.id.transactionType_ImageView);
		mCategoryLL = view.findViewById(com.garlatro.homefinance.R.id.category_linerLayout);
		mAccountToLL = view.findViewById(com.garlatro.homefinance.R.id.account_linearLayout);

		// Shows either the category row or the target account row, based on the type detected in
		// onCreate.
		updateViews();

		mSuccessTV.setOnClickListener(this);
		mCancelTV.setOnClickListener(this);
		mTransactionTypeText.setOnClickListener(this);
		mCardText.setOnClickListener(this);
		mAmountText.setOnClickListener(this);
		mCurrencyText.setOnClickListener(this);
		mCategoryText.setOnClickListener(this);
		mSuccessKeyText.setOnClickListener(this);

		mAccountTV.setOnClickListener(this);
		mAccountToTV.setOnClickListener(this);
		mCategoryTV.setOnClickListener(this);
		mSuccessKeyTV.setOnClickListener(this);
		mTransactionTypeView.setOnClickListener(this);

		// Draws the detected parts in bold; each label is then filled from the template only when
		// that value is non-null, so undetected fields keep their hint text.
		updateSMSText();
		if (mTemplate.getCardNumberText() != null) {
			mCardText.setText(mTemplate.getCardNumberText());
		}
		if (mTemplate.getTransactionTypeText() != null) {
			mTransactionTypeText.setText(mTemplate.getTransactionTypeText());
			// The type's name and icon are shown only when a type text was detected.
			updateTransactionTypeView();
		}
		if (mTemplate.getCategoryText() != null) {
			mCategoryText.setText(mTemplate.getCategoryText());
		}
		if (mTemplate.getAmountText() != null) {
			mAmountText.setText(mTemplate.getAmountText());
		}
		if (mTemplate.getCurrencyText() != null) {
			mCurrencyText.setText(mTemplate.getCurrencyText());
		}
		if (mTemplate.getKeySuccesses() != null) {
			mSuccessKeyText.setText(mTemplate.getKeySuccesses());
		}

		ImageView mSaveBT = (ImageView) view.findViewById(R.id.save_imageView);
		ImageView mDeleteBT = (ImageView) view.findViewById(R.id.delete_imageView);

		mSaveBT.setOnClickListener(this);
		mDeleteBT.setOnClickListener(this);

		return view;
	}

	@Override
	public String getBackStack() {
		return mBackStack;
	}

	/**
	 * Field labels only open selection mode. The selection itself is taken when the save label is
	 * tapped, and the image buttons save or discard the whole template.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.card:
				enableSelecting(SmsFields.CARD, R.string.selectCardNumber);
				break;

			case R.id.amount:
				enableSelecting(SmsFields.AMOUNT, R.string.selectAmountPayment);
				break;

			case R.id.category:
				enableSelecting(SmsFields.CATEGORY, R.string.selectCategory);
				break;

			case R.id.currency:
				enableSelecting(SmsFields.CURRENCY, R.string.selectCurrency);
				break;

			case R.id.successKey_textView:
				enableSelecting(SmsFields.SUCCESS_KEY, R.string.SelectKeySuccess);
				break;

			case R.id.transactionType:
				enableSelecting(SmsFields.TRANSACTION_TYPE, R.string.selectTransactionType);
				break;

			case R.id.save_textView:
				/**
				 * обновляем информацию о переменной для заполнения
				 */
				int start = mSmsTV.getSelectionStart();
				// Selection offsets index into the shown text, which holds the same characters as
				// mSMSParam, so they can be stored directly as field indices.
				int end = mSmsTV.getSelectionEnd();
				// Each case stores the new range and the selected substring in the template, then
				// shows that substring on the field's label. A new selection replaces the field's
				// previous range.
				switch (mField) {

					case TRANSACTION_TYPE:

						mTransactionTypeStart = start;
						mTransactionTypeEnd = end;

						mTemplate.setTransactionTypeText(mSmsTV.getText().toString().substring(start, end));
						mTransactionTypeText.setText(mTemplate.getTransactionTypeText());
						break;

					case CARD:

						mCardStart = start;
						mCardEnd = end;

						mTemplate.setCardNumberText(mSmsTV.getText().toString().substring(start, end));
						mCardText.setText(mTemplate.getCardNumberText());
						break;

					case AMOUNT:

						mAmountStart = start;
						mAmountEnd = end;

						mTemplate.setAmountText(mSmsTV.getText().toString().substring(start, end));
						mAmountText.setText(mSmsTV.getText().toString().substring(start, end));
						break;

					case CURRENCY:

						mCurrencyStart = start;
						mCurrencyEnd = end;

						mTemplate.setCurrencyText(mSmsTV.getText().toString().substring(start, end));
						mCurrencyText.setText(mSmsTV.getText().toString().substring(start, end));
						break;

					case CATEGORY:

						mCategoryStart = start;
						mCategoryEnd = end;

						mTemplate.setCategoryText(mSmsTV.getText().toString().substring(start, end));
						mCategoryText.setText(mSmsTV.getText().toString().substring(start, end));
						break;

					case SUCCESS_KEY:

						mSuccessStart = start;
						mSuccessEnd = end;

						mTemplate.setKeySuccesses(mSmsTV.getText().toString().substring(start, end));
						mSuccessKeyText.setText(mSmsTV.getText().toString().substring(start, end));
						break;

					default:
						break;
				}

				// Redraws bold spans from the new indices. setText also drops the selection, and
				// turning selectability off closes selection mode.
				updateSMSText();
				mButtonsRL.setVisibility(View.GONE);
				mTitleTV.setVisibility(View.GONE);
				mSmsTV.setTextIsSelectable(false);
				break;

			// Leaves the field, its indices and the template as they were and only closes
			// selection mode.
			case R.id.cancel_textView:
				mButtonsRL.setVisibility(View.GONE);
				mTitleTV.setVisibility(View.GONE);
				mSmsTV.setTextIsSelectable(false);
				break;

			case R.id.save_imageView:
				saveItem();
				break;

			case R.id.delete_imageView:
				deleteItem();
				break;

			case com.garlatro.homefinance.R.id.accountTo_textView:
				selectAccountTo();
				break;

			case com.garlatro.homefinance.R.id.account_textView:
				selectAccount();
				break;

			case com.garlatro.homefinance.R.id.category_textView:
				selectCategory();
				break;

			case com.garlatro.homefinance.R.id.successKey:
				selectSuccessKey();
				break;

			case com.garlatro.homefinance.R.id.transactionType_view:
				selectTransactionType();
				break;

			default:
				break;
		}
	}

	/**
	 * Закрытие экрана без сохранения шаблона сообщения
	 */
	private void deleteItem() {
		// Leaves without writing anything; on a tablet the callback is still fired so the other
		// pane refreshes.
		CommonUtils.hideKeyboard(mActivity);
		getFragmentManager().popBackStack();
		if (AppManager.get().isTablet()) {
			mCallBacks.onItemUpdated();
		}
	}

	/**
	 * Сохранение шаблона сообщения
	 */
	private void saveItem() {
		// When validation fails it returns before anything is written, and the screen stays open
		// so the highlighted fields can be fixed.
		CommonUtils.hideKeyboard(mActivity);
		if (!checkFields()) {
			return;
		}

		/**
		 * формируем шаблон: идентификаторы полей в порядке возрастания их позиций
		 * ключ - позиция вставки, значение - название вставляемого типа данных
		 */
		TreeMap<Integer, String> smsSettings = new TreeMap<Integer, String>();

		// TreeMap keys are start indices, so iterating values gives markers in the order the parts
		// appear in the message. For "Card *1234 purchase 500 RUB" with card 5, type 11, amount 20
		// and currency 24 the rule becomes "{card}{type}{amount}{currency}". If two parts share a
		// start index, the later put replaces the earlier marker.
		smsSettings.put(mCardStart, "{card}");
		smsSettings.put(mAmountStart, "{amount}");
		smsSettings.put(mCurrencyStart, "{currency}");
		smsSettings.put(mTransactionTypeStart, "{type}");

		// Category and success are optional. A zero end means the part was never chosen, so its
		// marker is left out instead of taking index 0.
		if (mCategoryEnd != 0) {
			smsSettings.put(mCategoryStart, "{category}");
		}

		if (mSuccessEnd != 0) {
			smsSettings.put(mSuccessStart, "{success}");
		}

		/**
		 * формируем строку с правилом разбора смс
		 */
		StringBuilder smsStringBuilder = new StringBuilder();
		// Only the marker order is kept in the rule; the text between parts is not included.
		for (String str1 : smsSettings.values()) {
			smsStringBuilder.append(str1);
		}

		String smsParam = smsStringBuilder.toString();

		mTemplate.setSMSText(smsParam);
		// The category text is read back from the label, so it matches what the user sees,
		// detected or selected.
		mTemplate.setCategoryText(mCategoryText.getText().toString());

		// The template is stored first. The category and success texts are then saved as separate
		// dictionary entries, which later runs of onCreate use for detection.
		DbSMS.saveSMSTemplate(mTemplate);
		if (mTemplate.getCategory() != null) {
			DbSMS.saveCategoryText(mTemplate.getCategory(), mCategoryText.getText().toString());
		}

		// The success text is stored only when one was detected or selected; an empty label skips
		// the write.
		if (mSuccessKey != null && !mSuccessKeyText.getText().toString().isEmpty()) {
			DbSMS.saveSuccessText(mSuccessKey, mSuccessKeyText.getText().toString());
		}

		// On a tablet the list pane is told before this fragment is popped.
		if (AppManager.get().isTablet()) {
			mCallBacks.onItemUpdated();
		}

		getFragmentManager().popBackStack();
	}

	/**
	 * Проверка обязательных полей для сохранения шаблона сообщения
	 */
	private boolean checkFields() {
		// The four text checks run one after another without stopping, so every missing selection
		// gets its own toast and a red hint at the same time.
		boolean isChecked = true;

		if (mTransactionTypeText.getText().length() == 0) {
			Toast.makeText(mActivity, "Не выделен тип транзакции", Toast.LENGTH_SHORT).show();
			mTransactionTypeText.setHintTextColor(ImageUtils.getColor(R.color.red));
			isChecked = false;
		}
		if (mCardText.getText().length() == 0) {
			Toast.makeText(mActivity, "Не выделен номер карты", Toast.LENGTH_SHORT).show();
			mCardText.setHintTextColor(ImageUtils.getColor(R.color.red));
			isChecked = false;
		}
		if (mAmountText.getText().length() == 0) {
			Toast.makeText(mActivity, "Не выделена сумма платежа", Toast.LENGTH_SHORT).show();
			mAmountText.setHintTextColor(ImageUtils.getColor(R.color.red));
			isChecked = false;
		}
		if (mCurrencyText.getText().length() == 0) {
			Toast.makeText(mActivity, "Не выделена валюта платежа", Toast.LENGTH_SHORT).show();
			mCurrencyText.setHintTextColor(ImageUtils.getColor(R.color.red));
			isChecked = false;
		}

		// Account, category and target account checks run only once all four parts are marked.
		if (isChecked) {

			if (mTemplate.getAccount() == null) {
				Toast.makeText(mActivity, "Не выбран счет, к которому необходимо привязать платеж",
						Toast.LENGTH_SHORT).show();
				mAccountTV.setHintTextColor(ImageUtils.getColor(R.color.red));
				isChecked = false;
			}
			// A category is needed only for non-transfer templates that have a category text;
			// without a category text the category link is optional.
			if (!mTemplate.getTransactionType().equals(TransactionType.MONEY_TRANSFER) && mCategoryText.getText().length() != 0
					&& mTemplate.getCategory() == null) {
				Toast.makeText(mActivity, "Не выбрана категория, к которой необходимо привязать платеж",
						Toast.LENGTH_SHORT).show();
				mCategoryTV.setHintTextColor(ImageUtils.getColor(R.color.red));
				isChecked = false;
			}

			// Transfers need a target account instead of a category.
			if (mTemplate.getTransactionType().equals(TransactionType.MONEY_TRANSFER) && mTemplate.getAccountTo() == null) {
				Toast.makeText(mActivity, "Не выбран счет, к которому необходимо привязать платеж",
						Toast.LENGTH_SHORT).show();
				mAccountToTV.setHintTextColor(ImageUtils.getColor(R.color.red));
				isChecked = false;
			}
		}

		return isChecked;
	}

	/**
	 * Выделение жирным шрифтом выбранных значений
	 */
	private void updateSMSText() {
		// Unselected fields have start and end 0, which gives an empty span that styles nothing,
		// so all six spans can be set every time.
		SpannableString span = new SpannableString(mSMSParam);
		span.setSpan(new StyleSpan(Typeface.BOLD), mTransactionTypeStart, mTransactionTypeEnd,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), mCardStart, mCardEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), mAmountStart, mAmountEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), mCurrencyStart, mCurrencyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), mCategoryStart, mCategoryEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), mSuccessStart, mSuccessEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSmsTV.setText(span);
	}

	/**
	 * The current type is saved before the dialog opens so the result handler can compare the old
	 * and new types.
	 */
	private void selectTransactionType() {
		mPrevTransactionType = mTemplate.getTransactionType();

		FragmentManager fm = getFragmentManager();
		TransactionTypesFragment selectDialog = new TransactionTypesFragment();

		Bundle args = new Bundle();
		// Both flags are passed to the dialog; the result comes back to onActivityResult with
		// TRANSACTION_TYPE_CODE.
		args.putBoolean("com.garlatro.homefinance.show_all", true);
		args.putBoolean("com.garlatro.homefinance.show_short_name", true);

		selectDialog.setArguments(args);
		selectDialog.setTargetFragment(SMSSettingsFragment.this, TRANSACTION_TYPE_CODE);
		selectDialog.show(fm, "com.garlatro.homefinance.transactionType");
	}

	/**
	 * Shows the save/cancel buttons and the prompt, records which field the next save fills, and
	 * makes the message selectable.
	 */
	private void enableSelecting(SmsFields field, int title) {
		mButtonsRL.setVisibility(View.VISIBLE);
		mTitleTV.setVisibility(View.VISIBLE);
		mTitleTV.setText(title);
		mField = field;
		mSmsTV.setTextIsSelectable(true);
	}

	/**
	 * The chosen key comes back in onActivityResult with SUCCESS_KEY_CODE.
	 */
	private void selectSuccessKey() {
		FragmentManager fm = getFragmentManager();
		SuccessKeyFragment selectDialog = new SuccessKeyFragment();
		selectDialog.setTargetFragment(SMSSettingsFragment.this, SUCCESS_KEY_CODE);
		selectDialog.show(fm, "com.garlatro.homefinance.success_key");

	}

	/**
	 * Passes the current transaction type's id to the category list along with show_deleted false;
	 * the choice comes back through this fragment's arguments and is read in onResume.
	 */
	private void selectCategory() {
		Bundle args = new Bundle();
		args.putBoolean("com.garlatro.homefinance.show_deleted", false);
		args.putInt("com.garlatro.homefinance.transaction_type_id", mTemplate.getTransactionType().getId());
		mCallBacks.onSelectItem(this, new CategoriesListFragment(), args);
	}

	/**
	 * The account and target account pickers differ only in the is_account flag, true here and
	 * false in selectAccountTo.
	 */
	private void selectAccount() {
		Bundle args = new Bundle();
		args.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", true);
		args.putBoolean("com.garlatro.homefinance.show_deleted", false);
		mCallBacks.onSelectItem(this, new AccountsListFragment(), args);
	}

	private void selectAccountTo() {
		Bundle args = new Bundle();
		args.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", false);
		args.putBoolean("com.garlatro.homefinance.show_deleted", false);
		mCallBacks.onSelectItem(this, new AccountsListFragment(), args);
	}

	/**
	 * Runs on every resume, so a name put into the arguments by a picker is applied when the
	 * screen comes back. Only the row that matches the current type is refreshed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateAccount();
		if (mTemplate.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
			updateAccountTo();
		} else {
			updateCategory();
		}
	}

	/**
	 * When no category name is in the arguments, the existing category (for example one detected
	 * in onCreate) is kept and only redrawn.
	 */
	private void updateCategory() {
		String categoryName = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.category");
		if (categoryName != null) {
			mTemplate.setCategory(AppManager.get().getCategory(categoryName));
		}
		updateCategoryView();
	}

	/**
	 * With no category the name is cleared and the icon is made INVISIBLE, not GONE, so the row
	 * keeps its layout.
	 */
	private void updateCategoryView() {
		Category category = mTemplate.getCategory();
		if (category != null) {
			mCategoryIV.setImageBitmap(CommonUtils.getImageBitmap(category.getImage()));
			mCategoryIV.setVisibility(View.VISIBLE);
			mCategoryTV.setText(category.getName());
		} else {
			mCategoryTV.setText("");
			mCategoryIV.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resolves the account name through AppManager; a name in the arguments replaces the card's
	 * account found in onCreate.
	 */
	private void updateAccount() {
		String accountName = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.account");
		if (accountName != null) {
			mTemplate.setAccount(AppManager.get().getAccount(accountName));
		}
		updateAccountView();
	}

	/**
	 * Same steps as updateAccount, but for the transfer target stored under account_to.
	 */
	private void updateAccountTo() {
		String accountToName = getArguments().getString("com.garlatro.homefinance.main.gui.fragments.account_to");
		if (accountToName != null) {
			mTemplate.setAccountTo(AppManager.get().getAccount(accountToName));
		}
		updateAccountToView();
	}

	/**
	 * Same pattern as updateCategoryView: icon and name when set, empty text and an invisible icon
	 * otherwise.
	 */
	private void updateAccountView() {
		Account account = mTemplate.getAccount();
		if (account != null) {
			mAccountIV.setImageBitmap(CommonUtils.getImageBitmap(account.getImage()));
			mAccountIV.setVisibility(View.VISIBLE);
			mAccountTV.setText(account.getName());
		} else {
			mAccountTV.setText("");
			mAccountIV.setVisibility(View.INVISIBLE);
		}
	}

	private void updateAccountToView() {
		Account account = mTemplate.getAccountTo();
		if (account != null) {
			mAccountToIV.setImageBitmap(CommonUtils.getImageBitmap(account.getImage()));
			mAccountToIV.setVisibility(View.VISIBLE);
			mAccountToTV.setText(account.getName());
		} else {
			mAccountToTV.setText("");
			mAccountToIV.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the short name, that is getName with false.
	 */
	private void updateTransactionTypeView() {
		mTransactionTypeView.setText(mTemplate.getTransactionType().getName(mActivity, false));
		int transactionImage = mTemplate.getTransactionType().getImage();
		// The icon is set and shown only for a non-zero resource id; otherwise the previous icon
		// and its visibility are left as they are.
		if (transactionImage != 0) {
			mTransactionTypeIV.setImageResource(transactionImage);
			mTransactionTypeIV.setVisibility(View.VISIBLE);
		}
	}

	private void updateSuccessKeyView() {
		mSuccessKeyTV.setText(mSuccessKey.getName(mActivity));
	}

	/**
	 * Applies the dialog's type, clears the category when the type changed, then switches the
	 * visible rows. Transfers also drop any category, and other types drop the target account, so
	 * the template never holds both.
	 */
	private void transactionTypeSelected(Intent data) {
		// If the intent has no type extra, getType gets the default value 2.
		TransactionType transactionType = TransactionType.getType(data.getIntExtra("com.garlatro.homefinance.type", 2));

		mTemplate.setTransactionType(transactionType);

		updateTransactionTypeView();
		if (mPrevTransactionType != mTemplate.getTransactionType()) {
			mTemplate.setCategory(null);
			updateCategoryView();
		}
		if (mTemplate.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
			mTemplate.setCategory(null);
			mCategoryLL.setVisibility(View.GONE);
			mAccountToLL.setVisibility(View.VISIBLE);
		} else {
			mCategoryLL.setVisibility(View.VISIBLE);
			mAccountToLL.setVisibility(View.GONE);
			mTemplate.setAccountTo(null);
		}
	}

	/**
	 * Same row switch and clearing as at the end of transactionTypeSelected, used once when the
	 * view is built from the detected type.
	 */
	private void updateViews() {
		if (mTemplate.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
			mTemplate.setCategory(null);
			mCategoryLL.setVisibility(View.GONE);
			mAccountToLL.setVisibility(View.VISIBLE);
		} else {
			mCategoryLL.setVisibility(View.VISIBLE);
			mAccountToLL.setVisibility(View.GONE);
			mTemplate.setAccountTo(null);
		}
	}

	/**
	 * Cancelled results leave the state unchanged; only RESULT_OK is handled, split by the request
	 * code set in the select methods.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					case TRANSACTION_TYPE_CODE:
						transactionTypeSelected(data);
						break;

					case SUCCESS_KEY_CODE:
						// If the key extra is missing, getKey gets the default 2; the new key is
						// used the next time saveItem runs.
						mSuccessKey = SuccessKey.getKey(data.getIntExtra("com.garlatro.homefinance.key", 2));
						updateSuccessKeyView();
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}
}

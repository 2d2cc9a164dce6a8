/*
 * A dialog calculator lets the user type an arithmetic expression and returns its value to the
 * fragment that opened it. onClick edits the expression as a string. After each edit, calc splits
 * it into number and operator tokens, calcMD folds multiplications and divisions left to right,
 * and the remaining additions and subtractions are summed into the result line. A starting amount
 * comes from the arguments. The final value goes back through the target fragment's
 * onActivityResult, either from the insert button with RESULT_OK or from onDestroy with
 * RESULT_CANCELED if nothing was sent yet. Commas become dots before any parsing.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.utils.FormatDecimal;

import java.util.ArrayList;

public class CalcFragment extends DialogFragment implements View.OnClickListener{

    /**
     * mAmountET shows the computed result and mAmountFull shows the expression being typed; both
     * are bound in onCreateView.
     */
    private TextView mAmountET, mAmountFull;
    private View mBtn0, mBtn1, mBtn2, mBtn3, mBtn4, mBtn5, mBtn6, mBtn7, mBtn8, mBtn9, mInsertBtn, mBtnCE, mBtnIs;
    /**
     * These operator views, mBtnDot, mBtnIs and mBtnC are looked up only in the full layout and
     * stay null otherwise, so each use sits behind a mIsHideButtons check.
     */
    private View mBtnPlus, mBtnMinus, mBtnDivide, mBtnMultiplication, mBtnC;
    private Button mBtnDot;
    /**
     * mAmountFullStr is the expression as typed, using mDot as separator; mAmountStr is the
     * formatted result of the last calc, empty until an edit reaches calc.
     */
    private String mAmountStr = "", mAmountFullStr = "";
    /**
     * True when the operand being typed already has a decimal separator, so btnDot adds no second
     * one.
     */
    private boolean isDotUsed;
    /**
     * Tokens built by calc: operands with '.' as separator, alternating with single-character
     * operators.
     */
    private ArrayList<String> mStrings;
    /**
     * Decimal separator of the current format, either '.' or ','.
     */
    private String mDot;
    /**
     * mIsAnswerSent is set by sendResult so onDestroy does not send a second result.
     */
    private boolean mIsAnswerSent = false, mIsHideButtons = false;

    /**
     * Key for the starting amount in the arguments and for the double returned in the result
     * intent.
     */
    public static final String EXTRA_AMOUNT = "com.garlatro.homefinance.main.gui.fragments.calc.amount";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double amount = getArguments().getDouble(EXTRA_AMOUNT, 0);
        // Request code 13 opens the short layout without operator buttons
        if (getTargetRequestCode() == AppContext.REQUEST_CALC_COUNT){
            mIsHideButtons = true;
        }
        // An amount of 0 is treated like none, leaving the expression empty.
        if (amount != 0) {
            mAmountFullStr = FormatDecimal.withoutTriadsFormat(amount);
        }
        // Formats 0.1 to learn which separator FormatDecimal produces; any output other than "0.1"
        // is taken to mean a comma.
        String dot = FormatDecimal.withoutTriadsFormat(0.1);
        if (dot.equals("0.1")) {
            mDot = ".";
        } else {
            mDot = ",";
        }
        // A preset amount such as 12.5 already holds a separator, so the dot button is blocked for
        // it.
        isDotUsed = mAmountFullStr.contains(mDot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (mIsHideButtons) {
            view = inflater.inflate(R.layout.calc_short, container, false);
        } else {
            view = inflater.inflate(R.layout.calc, container, false);
        }
        mAmountFull = (TextView) view.findViewById(R.id.amountFull_TV);
        mAmountET = (TextView) view.findViewById(R.id.amount_ET);
        mBtn0 = view.findViewById(R.id.btn0);
        mBtn1 = view.findViewById(R.id.btn1);
        mBtn2 = view.findViewById(R.id.btn2);
        mBtn3 = view.findViewById(R.id.btn3);
        mBtn4 = view.findViewById(R.id.btn4);
        mBtn5 = view.findViewById(R.id.btn5);
        mBtn6 = view.findViewById(R.id.btn6);
        mBtn7 = view.findViewById(R.id.btn7);
        mBtn8 = view.findViewById(R.id.btn8);
        mBtn9 = view.findViewById(R.id.btn9);

        if (!mIsHideButtons) {
            mBtnPlus = view.findViewById(R.id.btnPlus);
            mBtnMinus = view.findViewById(R.id.btnMinus);
            mBtnDivide = view.findViewById(R.id.btnDivide);
            mBtnMultiplication = view.findViewById(R.id.btnMultiplication);
            mBtnDot = (Button) view.findViewById(R.id.btnDot);
            mBtnIs = view.findViewById(R.id.btnIs);
            mBtnC = view.findViewById(R.id.btnC);
            // The dot key shows the same separator that is appended to the expression.
            mBtnDot.setText(mDot);
        }
        mInsertBtn = view.findViewById(R.id.insert_btn);
        mBtnCE = view.findViewById(R.id.btnCE);

        mStrings = new ArrayList<>();

        setOnClickListeners();
        // mAmountStr is still empty here, so only the preset expression shows.
        updateAmount();

        return view;
    }

    /**
     * Routes every button of the inflated layout to onClick; the short layout registers only
     * digits, insert and CE.
     */
    private void setOnClickListeners() {
        mBtn0.setOnClickListener(this);
        mBtn1.setOnClickListener(this);
        mBtn2.setOnClickListener(this);
        mBtn3.setOnClickListener(this);
        mBtn4.setOnClickListener(this);
        mBtn5.setOnClickListener(this);
        mBtn6.setOnClickListener(this);
        mBtn7.setOnClickListener(this);
        mBtn8.setOnClickListener(this);
        mBtn9.setOnClickListener(this);
        if (!mIsHideButtons) {
            mBtnDot.setOnClickListener(this);
            mBtnPlus.setOnClickListener(this);
            mBtnMinus.setOnClickListener(this);
            mBtnDivide.setOnClickListener(this);
            mBtnMultiplication.setOnClickListener(this);
            mBtnIs.setOnClickListener(this);
            mBtnC.setOnClickListener(this);
        }
        mInsertBtn.setOnClickListener(this);
        mBtnCE.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each key press vibrates before it is handled. Cases that break fall through to calc and
        // updateAmount; =, insert, C and the clearing paths of CE return early.
        AppManager.vibrate();
        switch (view.getId()){
            case R.id.btn0:
                mAmountFullStr += "0";
                break;
            case R.id.btn1:
                mAmountFullStr += "1";
                break;
            case R.id.btn2:
                mAmountFullStr += "2";
                break;
            case R.id.btn3:
                mAmountFullStr += "3";
                break;
            case R.id.btn4:
                mAmountFullStr += "4";
                break;
            case R.id.btn5:
                mAmountFullStr += "5";
                break;
            case R.id.btn6:
                mAmountFullStr += "6";
                break;
            case R.id.btn7:
                mAmountFullStr += "7";
                break;
            case R.id.btn8:
                mAmountFullStr += "8";
                break;
            case R.id.btn9:
                mAmountFullStr += "9";
                break;

            // An operator pressed at the start gets a leading "0"; pressed after another operator,
            // it replaces that one, together with a '*' or '/' before a trailing sign.
            case R.id.btnPlus:
                if (!mAmountFullStr.isEmpty()) {
                    char c = mAmountFullStr.charAt(mAmountFullStr.length() - 1);
                    if (c == '+' || c == '-' || c == '*' || c == '/') {
                        mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                        // With this step, "5*-" followed by plus becomes "5+".
                        if (mAmountFullStr.endsWith("*") || mAmountFullStr.endsWith("/")) {
                            mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                        }
                    }
                } else {
                    mAmountFullStr  += "0";
                }
                mAmountFullStr += "+";
                // A new operand starts, so a separator may be typed again.
                isDotUsed = false;
                break;
            // Minus replaces only a trailing '+' or '-', so after '*' or '/' it is kept as the
            // sign of the next operand, e.g. "5*" becomes "5*-"; on an empty expression it starts
            // a negative number.
            case R.id.btnMinus:
                if (!mAmountFullStr.isEmpty()) {
                    char c = mAmountFullStr.charAt(mAmountFullStr.length() - 1);
                    if (c == '+' || c == '-') {
                        mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                    }
                }
                mAmountFullStr  += "-";
                isDotUsed = false;
                break;
            case R.id.btnDivide:
                if (!mAmountFullStr.isEmpty()) {
                    char c = mAmountFullStr.charAt(mAmountFullStr.length() - 1);
                    if (c == '+' || c == '-' || c == '*' || c == '/') {
                        mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                        if (mAmountFullStr.endsWith("*") || mAmountFullStr.endsWith("/")) {
                            mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                        }
                    }
                }
                // Checked after the replacement too, so a lone "-" followed by divide becomes
                // "0/".
                if (mAmountFullStr.isEmpty()) {
                    mAmountFullStr  += "0";
                }
                mAmountFullStr += "/";
                isDotUsed = false;
                break;
            case R.id.btnMultiplication:
                if (!mAmountFullStr.isEmpty()) {
                    char c = mAmountFullStr.charAt(mAmountFullStr.length() - 1);
                    if (c == '+' || c == '-' || c == '*' || c == '/') {
                        mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                        if (mAmountFullStr.endsWith("*") || mAmountFullStr.endsWith("/")) {
                            mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                        }
                    }
                }
                if (mAmountFullStr.isEmpty()) {
                    mAmountFullStr  += "0";
                }
                mAmountFullStr += "*";
                isDotUsed = false;
                break;
            case R.id.btnDot:
                // Inserts a leading 0 when the operand is empty, so "5+" becomes "5+0." with '.'
                // as separator.
                if (!isDotUsed){
                    if (mAmountFullStr.length() == 0) {
                        mAmountFullStr += "0";
                    } else {
                        char c = mAmountFullStr.charAt(mAmountFullStr.length() - 1);
                        if (c == '+' || c == '-' || c == '*' || c == '/') {
                            mAmountFullStr += "0";
                        }
                    }
                    mAmountFullStr += mDot;
                    isDotUsed = true;
                }
                break;
            // Copies the result into the expression and returns before calc(). An infinite result,
            // where U+221E is first or follows a sign, or a not-a-number result, becomes "0".
            case R.id.btnIs:
                if (mAmountStr.length() > 0) {
                    if (mAmountStr.charAt(0) == '\u221e') {
                        mAmountStr = "0";
                    } else if (mAmountStr.length() > 1 && mAmountStr.charAt(1) == '\u221e') {
                        mAmountStr = "0";
                    } else if (mAmountStr.equals(FormatDecimal.withoutTriadsFormat(Double.NaN))) {
                        mAmountStr = "0";
                    }
                    mAmountFullStr = mAmountStr;
                }
                // The result may carry a separator, e.g. "2.5", which blocks a second one on
                // further typing.
                isDotUsed = mAmountFullStr.contains(mDot);
                // With the result cleared, the next insert sends the expression, which now holds
                // that result.
                mAmountStr = "";
                updateAmount();
                return;
            case R.id.insert_btn:
                // A computed result replaces the expression so sendResult parses a single number
                // rather than an expression.
                if (mAmountStr.length() > 0) {
                    mAmountFullStr = mAmountStr;
                }
                sendResult(Activity.RESULT_OK);
                dismiss();
                return;
            case R.id.btnC:
                mAmountFullStr = "";
                mAmountStr = "";
                isDotUsed = false;
                // Setting the views to a space directly, instead of running calc, leaves the
                // result line blank rather than showing 0.
                mAmountET.setText(" ");
                mAmountFull.setText(" ");
                return;
            case R.id.btnCE:
                // Deleting the only character empties everything and skips calc, which would
                // otherwise show a 0 result.
                if(mAmountFullStr.length() == 1) {
                    if (mAmountFullStr.equals(mDot)) {
                        isDotUsed = false;
                    }
                    mAmountFullStr = "";
                    mAmountStr = "";
                    mAmountET.setText(" ");
                    mAmountFull.setText(" ");
                    return;
                }
                if(mAmountFullStr.length() > 1) {
                    String lastChar = mAmountFullStr.substring(mAmountFullStr.length() - 1);
                    if (lastChar.equals(mDot)) {
                        isDotUsed = false;
                    }
                    mAmountFullStr = mAmountFullStr.substring(0, mAmountFullStr.length() - 1);
                    // The dot flag follows the operand that is now last.
                    int opIndex = Math.max(Math.max(mAmountFullStr.lastIndexOf('+'), mAmountFullStr.lastIndexOf('-')),
                            Math.max(mAmountFullStr.lastIndexOf('*'), mAmountFullStr.lastIndexOf('/')));
                    // For "1.5+2", deleting '2' gives "1.5+", opIndex 3 and an empty tail, so
                    // false; deleting '+' then gives "1.5", opIndex -1, the whole string, and
                    // true.
                    isDotUsed = mAmountFullStr.substring(opIndex + 1).contains(mDot);
                    // A lone minus left over is cleared like an empty expression.
                    if(mAmountFullStr.length() == 1 && mAmountFullStr.equals("-")){
                        mAmountFullStr = "";
                        mAmountStr = "";
                        mAmountET.setText(" ");
                        mAmountFull.setText(" ");
                        return;
                    }
                    break;
                }
                // Empty expression: nothing to delete.
                return;
        }
        calc();
        updateAmount();
    }

    /**
     * Calculate amount.
     */
    private void calc() {
        // Builds the tokens in mStrings, then evaluates them into mAmountStr.
        StringBuilder sb = new StringBuilder();
        mStrings.clear();
        char c, pastChar;
        pastChar = 0;
        for (int i = 0; i < mAmountFullStr.length(); i++) {
            c = mAmountFullStr.charAt(i);
            if (c == '+' || c == '-' || c == '*' || c == '/') {
                // A sign right after '*' or '/', or at the start, belongs to the next operand, so
                // "2*-3+4" gives the tokens 2, *, -3, +, 4.
                if (pastChar == '*' || pastChar == '/' || pastChar == 0){
                    sb.append(c);
                } else {
                    // Commas become dots so Double.valueOf can parse the operand.
                    String temp = sb.toString().replaceAll(",", ".");
                    mStrings.add(temp);
                    mStrings.add(String.valueOf(c));
                    sb = new StringBuilder();
                }
            } else {
                sb.append(c);
            }
            pastChar = c;
        }

        // When the expression ends in an operator, or in '*' or '/' followed by '-', the dangling
        // operator token is dropped: "5+" evaluates as 5 and "5*-" as 5.
        if (sb.length() > 0 && !sb.toString().equals("-")) {
            String temp = sb.toString().replaceAll(",", ".");
            mStrings.add(temp);
        } else if (mStrings.size() != 0){
            mStrings.remove(mStrings.size()-1);
        }
        // A lone "-" leaves no tokens and shows 0.
        if (mStrings.size() != 0) {
            // After calcMD only operands joined by '+' or '-' remain; the first operand has no
            // sign and sets amount directly. For 2, *, -3, +, 4 this becomes -6.0, +, 4 and sums
            // to -2.0.
            calcMD();
            String sign = "";
            double amount = 0;
            for (String str:mStrings) {
                if (str.equals("+") || str.equals("-")) {
                    sign = str;
                } else {
                    switch (sign) {
                        case "+":
                            amount += Double.valueOf(str);
                            break;
                        case "-":
                            amount -= Double.valueOf(str);
                            break;
                        default:
                            amount = Double.valueOf(str);
                    }
                }
            }
            // An infinite or NaN amount from division by zero is formatted as is; btnIs maps such
            // results to 0.
            mAmountStr = FormatDecimal.withoutTriadsFormat(amount);
        } else {
            mAmountStr = FormatDecimal.withoutTriadsFormat(0.0);
        }
    }

    /**
     * Apply multiplication and division in the string array.
     */
    private void calcMD() {
        // Folds the first '*' or '/' found from the left, then recurses to rescan, so "8/2*2"
        // gives 4.0 and then 8.0.
        int i = 0;
        for (String s:mStrings){
            if (s.equals("*")){
                double temp = Double.valueOf(mStrings.get(i-1))*Double.valueOf(mStrings.get(i+1));
                // String.valueOf writes '.' as separator, matching the other tokens.
                mStrings.set(i-1, String.valueOf(temp));
                // Removes i+1 before i; the other order would shift the right operand into i and
                // delete the wrong token.
                mStrings.remove(i+1);
                mStrings.remove(i);
                calcMD();
                // Leaves the for-each loop after the list changed, since its iterator cannot go on
                // over a modified ArrayList; the recursive call already handled the rest.
                break;
            } else if (s.equals("/")){
                double temp = Double.valueOf(mStrings.get(i-1))/Double.valueOf(mStrings.get(i+1));
                mStrings.set(i-1, String.valueOf(temp));
                mStrings.remove(i+1);
                mStrings.remove(i);
                calcMD();
                break;
            }
            i++;
        }
    }

    /**
     * Send amount to target fragment.
     * @param resultCode result
     */
    private void sendResult(int resultCode) {
        // Parses the expression, not mAmountStr, so a result has to be copied into mAmountFullStr
        // first, as insert and = do.
        String amountStr = mAmountFullStr.replaceAll(",",".");
        Intent intent = new Intent();
        // An empty expression sends 0.
        if (amountStr.isEmpty() || amountStr.equals("NaN")) {
            intent.putExtra(EXTRA_AMOUNT, 0);
        } else {
            try {
                intent.putExtra(EXTRA_AMOUNT, Double.valueOf(amountStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The result goes straight to the target fragment set by the opener, with the same request
        // code that chose the layout.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        mIsAnswerSent = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the dialog without insert, e.g. by back, still reports the current expression,
        // marked RESULT_CANCELED.
        if (!mIsAnswerSent) {
            sendResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Update amount on calc window.
     */
    private void updateAmount() {
        // Writes the result and the expression to their views; an empty result leaves its line
        // empty.
        mAmountET.setText(mAmountStr);
        mAmountFull.setText(mAmountFullStr);
    }
}

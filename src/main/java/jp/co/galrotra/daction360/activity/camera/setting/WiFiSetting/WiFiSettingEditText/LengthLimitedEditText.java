/*
 * Base for the Wi-Fi input fields: subclasses supply inclusive length bounds, and each constructor
 * calls init to install a keyboard-action handler, a character filter and a text watcher. The
 * watcher recomputes outOfRange after every edit and calls the ValidityListener if one is set;
 * isOutOfRange reads false until the first text change, including one made by setText.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.WiFiSettingEditText;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that accepts only printable ASCII other than ','. It tracks whether its length lies
 * within getMinLength() to getMaxLength() and reports every change to a ValidityListener.
 */
public abstract class LengthLimitedEditText extends EditText {

    private boolean outOfRange;
    private ValidityListener callback;

    public LengthLimitedEditText(Context context) {
        super(context);
        init(context);
    }

    public LengthLimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LengthLimitedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LengthLimitedEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    // 小さい値を入れておく
    protected abstract int getMinLength();
    // 大きい値を入れておく
    protected abstract int getMaxLength();

    // コンストラクタから共通で呼ばれる
    private void init(final Context context) {
        // For NEXT, GO and DONE the keyboard is hidden; with bounds 8 to 16, a 5-character entry
        // returns false so the default action still runs, while 10 characters consumes it. Any
        // other action id is consumed.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // 文字数が範囲内のときだけイベントを消費する
                        return v.length() >= getMinLength() && v.length() <= getMaxLength();
                }
                return true;
            }
        });
        installFilter();
        installWatcher();
        outOfRange = false;
    }

    // 入力してよい文字のみ通す
    private void installFilter() {
        // setFilters replaces the whole filter array, so a length filter from layout attributes
        // would not stay in effect; length is tracked through outOfRange rather than limited here.
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    // Only ' ' through '~' may pass, except ',', which separates the SSID from
                    // the password in the camera's argument. One disallowed character rejects the
                    // whole insertion, so pasting "ab\tc" inserts nothing.
                    if (source.charAt(i) < ' ' || source.charAt(i) > '~' || source.charAt(i) == ',')
                        return "";
                }
                // null accepts the inserted text unchanged.
                return null;
            }
        }});
    }

    // 入力を監視
    private void installWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Bounds are inclusive: with 8 to 31, lengths 3 and 32 set outOfRange while 8 and
                // 31 clear it. The listener is called on every change, even when the state stays
                // the same.
                outOfRange = str.length() < getMinLength() || str.length() > getMaxLength();
                if(callback != null) {
                    callback.onValidityChanged(outOfRange);
                }
            }
        });
    }

    /**
     * Returns the current text as a plain String, without spans.
     */
    public String getString() {
        return getText().toString();
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setCallback(ValidityListener callback) {
        this.callback = callback;
    }

    public boolean isOutOfRange() {
        return outOfRange;
    }

    public interface ValidityListener {
        void onValidityChanged(boolean outOfRange);
    }
}

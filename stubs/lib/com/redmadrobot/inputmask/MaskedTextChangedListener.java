package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Stand-in for MaskedTextChangedListener of the input-mask library (com.redmadrobot.inputmask),
 * which no reachable registry serves. Written from the app's calls, not from the library.
 * Mask: {...} fixed text that is part of the value, [0] a required digit, [9] an optional digit,
 * any other character a literal. With autocomplete, literals after the typed text are added
 * while typing and when the field gains focus.
 */
public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    private final String format;
    private final boolean autocomplete;
    private final EditText field;
    private final TextWatcher listener;
    private final ValueListener valueListener;
    private boolean inserted;
    private boolean editing;
    private boolean filled;

    public MaskedTextChangedListener(String format, boolean autocomplete, EditText field, TextWatcher listener, ValueListener valueListener) {
        this.format = format;
        this.autocomplete = autocomplete;
        this.field = field;
        this.listener = listener;
        this.valueListener = valueListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (listener != null) listener.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        inserted = count > before;
        if (listener != null) listener.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) return;
        StringBuilder value = new StringBuilder();
        String text = apply(s.toString(), autocomplete && inserted, value);
        boolean maskFilled = filled;
        if (!text.contentEquals(s)) {
            editing = true;
            s.replace(0, s.length(), text);
            Selection.setSelection(s, s.length());
            editing = false;
        }
        if (listener != null) listener.afterTextChanged(s);
        if (valueListener != null) valueListener.onTextChanged(maskFilled, value.toString());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && autocomplete) {
            inserted = true;
            afterTextChanged(field.getText());
        }
    }

    /**
     * Lays the text over the mask: digits fill the slots, other typed characters are kept only
     * where they match the mask, the mask's own characters are put in. Sets filled when every
     * required slot got a digit; the extracted value goes to value.
     */
    private String apply(String text, boolean complete, StringBuilder value) {
        StringBuilder out = new StringBuilder();
        boolean inValue = false, inSlot = false, end = false;
        int t = 0;
        filled = true;
        for (char m : format.toCharArray()) {
            if (m == '{' || m == '}') {
                inValue = m == '{';
            } else if (m == '[' || m == ']') {
                inSlot = m == '[';
            } else if (inSlot) {
                while (t < text.length() && !Character.isDigit(text.charAt(t))) t++;
                if (end || t == text.length()) {
                    end = true;
                    if (m == '0') filled = false;
                } else {
                    out.append(text.charAt(t));
                    value.append(text.charAt(t++));
                }
            } else if (!end && (t < text.length() || complete && t > 0)) {
                if (t < text.length() && text.charAt(t) == m) t++;
                out.append(m);
                if (inValue) value.append(m);
            } else {
                end = true;
            }
        }
        return out.toString();
    }
}

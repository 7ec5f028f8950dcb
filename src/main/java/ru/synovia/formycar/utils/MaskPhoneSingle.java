/*
 * Formats a phone number field as it is typed by swapping between input-mask listeners from the
 * inputmask library. A country listener with mask "{+}[0]" reads one leading digit. When its value
 * becomes "+7", "+3", "+9" or "+4", that listener is detached, the matching full-number mask is
 * attached and a wider set of characters is accepted. Each full mask swaps back to the country
 * listener once its value falls to empty or "+", and it enables the next button only while the
 * mask is completely filled. init must run before typing, since the callbacks read the listener
 * fields it assigns.
 */
package ru.synovia.formycar.utils;

import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

public class MaskPhoneSingle {
    private EditText etxt_phone;
    private View btnNext ;
    /**
     * Full-number masks, one per leading code; after each swap only one of these or
     * countryListener stays registered as a text watcher.
     */
    private MaskedTextChangedListener mask3Listener;
    private MaskedTextChangedListener mask7Listener;
    private MaskedTextChangedListener mask9Listener;
    private MaskedTextChangedListener mask4Listener;
    private MaskedTextChangedListener countryListener;

    public void init(EditText etxt_phone, View btnNext){
        this.etxt_phone= etxt_phone;
        this.btnNext = btnNext;

        // Until a code is chosen, only '+' and the four digits that start a mask can be typed, so
        // the country listener sees only codes that onCountryCodeChanged knows.
        etxt_phone.setKeyListener(DigitsKeyListener.getInstance("+7934"));

        // Starts disabled; only a full mask's callback turns it on again.
        nextBtnEnable(false, btnNext);

        countryListener = new MaskedTextChangedListener(
                "{+}[0]",
                true,
                this.etxt_phone,
                null,
                new MaskedTextChangedListener.ValueListener() {
                    @Override
                    public void onTextChanged(boolean maskFilled, String value) {
                        onCountryCodeChanged(value);
                    }
                }
        );
        this.etxt_phone.addTextChangedListener(countryListener);
        // A View keeps a single focus listener, so each later swap in setMaskPhoneEditText
        // overwrites this registration instead of adding to it.
        this.etxt_phone.setOnFocusChangeListener(countryListener);

        // The fixed "+3" is followed by 3+3+2+2 = 10 required digits; mask7 also needs 10, mask9
        // needs 2+2+3+2+2 = 11 and mask4 needs 1+4+3+2+2 = 12.
        mask3Listener = new MaskedTextChangedListener(
                "{+3}[000] ([000]) [00]-[00]",
                true,
                this.etxt_phone,
                null,
                new MaskedTextChangedListener.ValueListener() {
                    @Override
                    public void onTextChanged(boolean maskFilled, String value) {
                        // Erasing back to empty or a bare "+" returns to the country mask and the
                        // narrow key set; the three other full masks do the same with their own
                        // listener.
                        if((value.equals("") || (value.equals("+"))) && !maskFilled){
                            setMaskPhoneEditText("+7934",MaskPhoneSingle.this.etxt_phone ,MaskPhoneSingle.this.mask3Listener,MaskPhoneSingle.this.countryListener);
                        }
                        // Runs on every change, so deleting a single digit from a filled number
                        // disables the button again.
                        nextBtnEnable(maskFilled, btnNext);
                    }
                }
        );


        mask7Listener = new MaskedTextChangedListener(
                "{+7} ([000]) [000]-[00]-[00]",
                true,
                this.etxt_phone,
                null,
                new MaskedTextChangedListener.ValueListener() {
                    @Override
                    public void onTextChanged(boolean maskFilled, String value) {
                        if((value.equals("") || (value.equals("+"))) && !maskFilled){
                            setMaskPhoneEditText("+7934",MaskPhoneSingle.this.etxt_phone ,MaskPhoneSingle.this.mask7Listener,MaskPhoneSingle.this.countryListener);
                        }
                        nextBtnEnable(maskFilled, btnNext);
                    }
                }
        );


        mask9Listener = new MaskedTextChangedListener(
                "{+9}[00] ([00]) [000]-[00]-[00]",
                true,
                this.etxt_phone,
                null,
                new MaskedTextChangedListener.ValueListener() {
                    @Override
                    public void onTextChanged(boolean maskFilled, String value) {
                        if((value.equals("") || (value.equals("+"))) && !maskFilled){
                            setMaskPhoneEditText("+7934",MaskPhoneSingle.this.etxt_phone ,MaskPhoneSingle.this.mask9Listener,MaskPhoneSingle.this.countryListener);
                        }
                        nextBtnEnable(maskFilled, btnNext);
                    }
                }
        );



        mask4Listener = new MaskedTextChangedListener(
                "{+4}[0] ([0000]) [000]-[00]-[00]",
                true,
                this.etxt_phone,
                null,
                new MaskedTextChangedListener.ValueListener() {
                    @Override
                    public void onTextChanged(boolean maskFilled, String value) {
                        if((value.equals("") || (value.equals("+"))) && !maskFilled){
                            setMaskPhoneEditText("+7934",MaskPhoneSingle.this.etxt_phone ,MaskPhoneSingle.this.mask4Listener,MaskPhoneSingle.this.countryListener);
                        }
                        nextBtnEnable(maskFilled, btnNext);
                    }
                }
        );



    }

    /**
     * Runs on every change of the country mask; any other value, such as "+" alone, leaves the
     * country listener attached. Passing true triggers the refocus and cursor move in
     * setMaskPhoneEditText.
     */
    private void onCountryCodeChanged(String value) {
        if(value.equals("+7")){
            setMaskPhoneEditText("+0123456789() -",this.etxt_phone ,MaskPhoneSingle.this.countryListener,this.mask7Listener,true);
        }
        if(value.equals("+3")){
            setMaskPhoneEditText("+0123456789() -",this.etxt_phone ,MaskPhoneSingle.this.countryListener,this.mask3Listener,true);
        }
        if(value.equals("+9")){
            setMaskPhoneEditText("+0123456789() -",this.etxt_phone ,MaskPhoneSingle.this.countryListener,this.mask9Listener,true);
        }
        if(value.equals("+4")){
            setMaskPhoneEditText("+0123456789() -",this.etxt_phone ,MaskPhoneSingle.this.countryListener,this.mask4Listener,true);
        }
    }

    /**
     * Swap without the refocus step, used when falling back to the country mask.
     */
    private void setMaskPhoneEditText(String dugits, EditText etxt_phone, MaskedTextChangedListener removeListener, MaskedTextChangedListener setListener ) {
        setMaskPhoneEditText(dugits,etxt_phone,removeListener,setListener,false);
    }


    private void setMaskPhoneEditText(String dugits, EditText etxt_phone, MaskedTextChangedListener removeListener, MaskedTextChangedListener setListener , boolean needPastePlus) {
        // addTextChangedListener appends rather than replaces, so the old watcher has to be
        // removed or both masks would react to the same edits.
        etxt_phone.setKeyListener(DigitsKeyListener.getInstance(dugits));
        etxt_phone.removeTextChangedListener(removeListener);
        etxt_phone.setOnFocusChangeListener(setListener );
        etxt_phone.addTextChangedListener(setListener);
        if(needPastePlus){
            // Clearing and then requesting focus fires the focus listener that was just set, which
            // is the new mask.
            etxt_phone.clearFocus();
            etxt_phone.requestFocus();
            // Posted with a 25 ms delay rather than run at once, so the cursor lands after the
            // last character once the current call has returned.
            etxt_phone.postDelayed(new Runnable() {

                @Override
                public void run() {
                    etxt_phone.setSelection(etxt_phone.getText().length());
                }
            }, 25);
        }
    }

    /**
     * Full opacity when enabled and 0.6 alpha when disabled, so the state is visible.
     */
    private void nextBtnEnable(boolean maskFilled, View btnNext) {
        if (maskFilled){
            btnNext.setEnabled(true);
            btnNext.setAlpha(1f);
        }else {
            btnNext.setEnabled(false);
            btnNext.setAlpha(0.6f);
        }
    }

}

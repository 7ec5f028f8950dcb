/*
 * Formats phone numbers typed into three EditText fields in two stages, keeping all three fields
 * on the same calling-code prefix. init() limits the keys, dims the three buttons and attaches a
 * prefix watcher to each field. After each keystroke that watcher narrows which digit may come
 * next, and it cuts back any sequence that leads to no handled prefix. When the watcher's value
 * equals a complete prefix, onCountryCodeChanged() uses setMaskPhoneEditText() to move all three
 * fields to that prefix's full-number mask, and only the field being typed in is refocused. Each
 * full-number watcher enables its field's button only while its mask is filled, and moves all
 * three fields back to the prefix watchers when the text shrinks to the short prefix or to empty.
 */
package ru.synovia.formycar.utils;

import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

/**
 * Holds one trio of phone fields and their buttons. init() has to be called once, before the user
 * types, because every callback reads the listener fields that it fills.
 */
public class MaskPhone {

    /**
     * Mode passed to onCountryCodeChanged() so that only the field the user is typing in gets the focus cycle
     * and cursor move after a mask swap. Any value other than these three refocuses no field.
     */
    private final static int CHECK = 0;
    private final static int REG = 1;
    private final static int ENTER = 2;

    /**
     * The three fields never get masks of their own. Every swap and every revert below is applied
     * to all three together, so a prefix typed into one field changes the mask and allowed keys of
     * the other two as well.
     */
    private EditText etxt_phone_check;
    /**
     * Button paired with the check field. It stays dimmed and disabled until a full-number watcher
     * on the check field reports its mask as filled.
     */
    private View next_check;
    /**
     * The registration field, with its button declared on the next line.
     */
    private EditText etxt_phone_registration;
    private View next_registration;
    /**
     * The enter field, with its button declared on the next line.
     */
    private EditText etxt_phone_enter;
    private View next_enter;

    /**
     * Watchers for the check field. listener1_Check handles the prefix, and each of the others
     * formats a full number after one exact prefix. Only one of them should be the field's text
     * watcher at a time; setMaskPhoneEditText() removes one and adds the other, and it also makes
     * the new one the single focus listener.
     */
    private MaskedTextChangedListener listener1_Check;
    private MaskedTextChangedListener listener7_Check;
    private MaskedTextChangedListener listener358_Check;
    private MaskedTextChangedListener listener370_Check;
    private MaskedTextChangedListener listener371_Check;
    private MaskedTextChangedListener listener372_Check;
    private MaskedTextChangedListener listener373_Check;
    private MaskedTextChangedListener listener374_Check;
    private MaskedTextChangedListener listener375_Check;
    private MaskedTextChangedListener listener380_Check;
    private MaskedTextChangedListener listener381_Check;
    private MaskedTextChangedListener listener992_Check;
    private MaskedTextChangedListener listener993_Check;
    private MaskedTextChangedListener listener994_Check;
    private MaskedTextChangedListener listener995_Check;
    private MaskedTextChangedListener listener996_Check;
    private MaskedTextChangedListener listener998_Check;
    private MaskedTextChangedListener listener49_Check;

    /**
     * Watchers for the registration field, in the same roles as the check set. They are passed
     * alongside the check set in every swap, so the two sets move together.
     */
    private MaskedTextChangedListener listener1_Reg;
    private MaskedTextChangedListener listener7_Reg;
    private MaskedTextChangedListener listener358_Reg;
    private MaskedTextChangedListener listener370_Reg;
    private MaskedTextChangedListener listener371_Reg;
    private MaskedTextChangedListener listener372_Reg;
    private MaskedTextChangedListener listener373_Reg;
    private MaskedTextChangedListener listener374_Reg;
    private MaskedTextChangedListener listener375_Reg;
    private MaskedTextChangedListener listener380_Reg;
    private MaskedTextChangedListener listener381_Reg;
    private MaskedTextChangedListener listener992_Reg;
    private MaskedTextChangedListener listener993_Reg;
    private MaskedTextChangedListener listener994_Reg;
    private MaskedTextChangedListener listener995_Reg;
    private MaskedTextChangedListener listener996_Reg;
    private MaskedTextChangedListener listener998_Reg;
    private MaskedTextChangedListener listener49_Reg;

    /**
     * Watchers for the enter field, in the same roles as the other two sets. A swap triggered from
     * any field passes the matching listener from all three sets.
     */
    private MaskedTextChangedListener listener1_Enter;
    private MaskedTextChangedListener listener7_Enter;
    private MaskedTextChangedListener listener358_Enter;
    private MaskedTextChangedListener listener370_Enter;
    private MaskedTextChangedListener listener371_Enter;
    private MaskedTextChangedListener listener372_Enter;
    private MaskedTextChangedListener listener373_Enter;
    private MaskedTextChangedListener listener374_Enter;
    private MaskedTextChangedListener listener375_Enter;
    private MaskedTextChangedListener listener380_Enter;
    private MaskedTextChangedListener listener381_Enter;
    private MaskedTextChangedListener listener992_Enter;
    private MaskedTextChangedListener listener993_Enter;
    private MaskedTextChangedListener listener994_Enter;
    private MaskedTextChangedListener listener995_Enter;
    private MaskedTextChangedListener listener996_Enter;
    private MaskedTextChangedListener listener998_Enter;
    private MaskedTextChangedListener listener49_Enter;

    /**
     * Builds all 54 listeners and attaches the prefix listeners to the three fields. Must run before
     * any typing, because every callback refers to listeners built later in this method. The
     * fields are only read when a callback fires, after init has finished.
     */
    public void init(EditText etxt_phone_check, EditText etxt_phone_registration, EditText etxt_phone_enter, View next_check, View next_registration, View next_enter) {

        this.etxt_phone_check = etxt_phone_check;
        this.etxt_phone_registration = etxt_phone_registration;
        this.etxt_phone_enter = etxt_phone_enter;
        this.next_check = next_check;
        this.next_registration = next_registration;
        this.next_enter = next_enter;

        // Before any prefix is typed, only '+' and the digits that can start a handled prefix (3,
        // 4, 7 and 9) are accepted. The same set is restored whenever a field is cleared back to
        // empty.
        etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+7934"));
        this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+7934"));
        this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+7934"));

        // All three buttons start dimmed and disabled. Only a full-number watcher reporting
        // maskFilled true enables them again, so a field still on the prefix mask can never leave
        // its button enabled.
        nextBtnEnable(false, next_check);
        nextBtnEnable(false, this.next_registration);
        nextBtnEnable(false, this.next_enter);

        //Начало блока 1
        listener1_Check = new MaskedTextChangedListener("{+}[099]", true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The prefix mask keeps the '+' fixed and takes one required digit plus two optional
            // ones, so the value reported here runs from "+d" to "+ddd". The checks that follow
            // turn each partial value into a smaller set of allowed keys for the next digit.
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // A cleared field, or one holding only '+', goes back to the first-digit set.
                // After a deletion, only prefixes that this callback handles can be started again.
                if ((value.equals("") || value.equals("+")) && (!maskFilled))
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+7934"));
                // After "+3" the next digit may be 5, 7 or 8, which start the "+35", "+37" and
                // "+38" families. A repeated 3 also passes this set and is cut back below.
                if (value.equals("+3"))
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+3578"));
                // After "+37" the digits 0 to 5 complete a prefix that onCountryCodeChanged()
                // recognises. A 7 also passes this set and is removed by the "+377" step.
                if (value.equals("+37"))
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+0123457"));
                // After "+38" the digits 0 and 1 complete "+380" and "+381". A 3 or an 8 passes
                // the set and is cut back by the step further down.
                if (value.equals("+38"))
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+0138"));
                // After "+35" only 8 completes a prefix ("+358"). The 3 and 5 that the set also
                // lets through are cut back below.
                if (value.equals("+35"))
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+358"));
                // For "+33", the text is rewritten to "+3". That setText passes through this same
                // watcher, which then reports "+3" and re-applies the "+3" set. The cursor is
                // moved to the end in a posted Runnable, after the current change has been
                // handled, so the next digit is appended after the prefix.
                if (value.equals("+33")) {
                    MaskPhone.this.etxt_phone_check.setText("+3");
                    MaskPhone.this.etxt_phone_check.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_check.setSelection(MaskPhone.this.etxt_phone_check.getText().length());
                        }
                    }, 0);
                }
                // "+377" matches no handled prefix and is trimmed back to "+37". The same re-entry
                // as above restores the "+37" set, and the posted Runnable puts the cursor at the
                // end.
                if (value.equals("+377")) {
                    MaskPhone.this.etxt_phone_check.setText("+37");
                    MaskPhone.this.etxt_phone_check.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_check.setSelection(MaskPhone.this.etxt_phone_check.getText().length());
                        }
                    }, 0);
                }
                // The two values that the "+38" set lets through without completing a prefix are
                // trimmed back to "+38". For example, typing 8 after "+38" leaves "+38" on screen
                // with the cursor at its end.
                if (value.equals("+388") || value.equals("+383")) {
                    MaskPhone.this.etxt_phone_check.setText("+38");
                    MaskPhone.this.etxt_phone_check.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_check.setSelection(MaskPhone.this.etxt_phone_check.getText().length());
                        }
                    }, 0);
                }
                // The same trimming for "+35": a 5 or a 3 typed after it is removed, and only
                // "+358" can then be formed.
                if (value.equals("+355") || value.equals("+353")) {
                    MaskPhone.this.etxt_phone_check.setText("+35");
                    MaskPhone.this.etxt_phone_check.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_check.setSelection(MaskPhone.this.etxt_phone_check.getText().length());
                        }
                    }, 0);
                }
                // After "+4" only 9 completes a prefix ("+49"). That value is two digits long, so
                // onCountryCodeChanged() matches it before a third digit is typed.
                if (value.equals("+4"))
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+49"));
                // A 4 typed after "+4" passes the set and is trimmed off again. This keeps the
                // value on the path to "+49".
                if (value.equals("+44")) {
                    MaskPhone.this.etxt_phone_check.setText("+4");
                    MaskPhone.this.etxt_phone_check.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_check.setSelection(MaskPhone.this.etxt_phone_check.getText().length());
                        }
                    }, 0);
                }

                // After "+9" only a second 9 is accepted. Every handled prefix in this family
                // begins "+99".
                if (value.equals("+9"))
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+9"));

                // After "+99" the digits 2 to 6 and 8 complete a handled prefix. A third 9 also
                // passes the set and is trimmed by the next step.
                if (value.equals("+99"))//Если вводится значение код страны Азии
                    MaskPhone.this.etxt_phone_check.setKeyListener(DigitsKeyListener.getInstance("+2345689"));
                // "+999" is trimmed back to "+99". The re-entry restores the set chosen for "+99",
                // and the cursor is moved to the end.
                if (value.equals("+999")) {
                    MaskPhone.this.etxt_phone_check.setText("+99");
                    MaskPhone.this.etxt_phone_check.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_check.setSelection(MaskPhone.this.etxt_phone_check.getText().length());
                        }
                    }, 0);
                }
                // Runs for every value. onCountryCodeChanged() acts only on an exact complete prefix. For
                // "+37" the narrowing above applies and nothing is swapped. For "+375" the fields
                // move to the number mask.
                onCountryCodeChanged(value, CHECK);

            }
        });

        // Same prefix steps as the check field, applied to the registration field. Passing REG
        // makes onCountryCodeChanged() refocus this field after a swap.
        listener1_Reg = new MaskedTextChangedListener("{+}[099]", true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // The registration field gets the same first-digit reset as the check field. It
                // touches only the registration field's key listener, not the other two fields.
                if ((value.equals("") || value.equals("+")) && (!maskFilled))
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+7934"));
                if (value.equals("+3"))
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+3578"));
                if (value.equals("+37"))
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+0123457"));
                if (value.equals("+38"))
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+0138"));
                if (value.equals("+35"))
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+358"));
                // The cut-backs here call setText on the registration field only. Partial prefixes
                // are never copied between fields; only a completed prefix, handled in
                // onCountryCodeChanged(), affects all three.
                if (value.equals("+33")) {
                    MaskPhone.this.etxt_phone_registration.setText("+3");
                    MaskPhone.this.etxt_phone_registration.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_registration.setSelection(MaskPhone.this.etxt_phone_registration.getText().length());
                        }
                    }, 0);
                }
                if (value.equals("+377")) {
                    MaskPhone.this.etxt_phone_registration.setText("+37");
                    MaskPhone.this.etxt_phone_registration.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_registration.setSelection(MaskPhone.this.etxt_phone_registration.getText().length());
                        }
                    }, 0);
                }
                if (value.equals("+388") || value.equals("+383")) {
                    MaskPhone.this.etxt_phone_registration.setText("+38");
                    MaskPhone.this.etxt_phone_registration.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_registration.setSelection(MaskPhone.this.etxt_phone_registration.getText().length());
                        }
                    }, 0);
                }
                if (value.equals("+355") || value.equals("+353")) {
                    MaskPhone.this.etxt_phone_registration.setText("+35");
                    MaskPhone.this.etxt_phone_registration.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_registration.setSelection(MaskPhone.this.etxt_phone_registration.getText().length());
                        }
                    }, 0);
                }
                if (value.equals("+4"))
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+49"));
                if (value.equals("+44")) {
                    MaskPhone.this.etxt_phone_registration.setText("+4");
                    MaskPhone.this.etxt_phone_registration.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_registration.setSelection(MaskPhone.this.etxt_phone_registration.getText().length());
                        }
                    }, 0);
                }
                // Same single-choice set as the check field. The registration field can only go on
                // to "+99" from here.
                if (value.equals("+9"))
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+9"));

                if (value.equals("+99"))//Если вводится значение код страны Азии
                    MaskPhone.this.etxt_phone_registration.setKeyListener(DigitsKeyListener.getInstance("+2345689"));

                if (value.equals("+999")) {
                    MaskPhone.this.etxt_phone_registration.setText("+99");
                    MaskPhone.this.etxt_phone_registration.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_registration.setSelection(MaskPhone.this.etxt_phone_registration.getText().length());
                        }
                    }, 0);
                }
                onCountryCodeChanged(value, REG);
            }
        });

        // Same prefix steps as the check field, applied to the enter field. Passing ENTER makes
        // onCountryCodeChanged() refocus this field after a swap.
        listener1_Enter = new MaskedTextChangedListener("{+}[099]", true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if ((value.equals("") || value.equals("+")) && (!maskFilled))
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+7934"));
                // The enter field's narrowing follows the same order: the family set at one digit,
                // then a narrower set at two digits, then trimming of dead ends at three.
                if (value.equals("+3"))
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+3578"));
                if (value.equals("+37"))
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+0123457"));
                if (value.equals("+38"))
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+0138"));
                if (value.equals("+35"))
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+358"));
                if (value.equals("+33")) {
                    MaskPhone.this.etxt_phone_enter.setText("+3");
                    MaskPhone.this.etxt_phone_enter.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_enter.setSelection(MaskPhone.this.etxt_phone_enter.getText().length());
                        }
                    }, 0);
                }
                // The same "+377" trim for the enter field. Its setText re-enters listener1_Enter,
                // which re-applies the "+37" set.
                if (value.equals("+377")) {
                    MaskPhone.this.etxt_phone_enter.setText("+37");
                    MaskPhone.this.etxt_phone_enter.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_enter.setSelection(MaskPhone.this.etxt_phone_enter.getText().length());
                        }
                    }, 0);
                }
                if (value.equals("+388") || value.equals("+383")) {
                    MaskPhone.this.etxt_phone_enter.setText("+38");
                    MaskPhone.this.etxt_phone_enter.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_enter.setSelection(MaskPhone.this.etxt_phone_enter.getText().length());
                        }
                    }, 0);
                }
                if (value.equals("+355") || value.equals("+353")) {
                    MaskPhone.this.etxt_phone_enter.setText("+35");
                    MaskPhone.this.etxt_phone_enter.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_enter.setSelection(MaskPhone.this.etxt_phone_enter.getText().length());
                        }
                    }, 0);
                }
                if (value.equals("+4"))
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+49"));
                if (value.equals("+44")) {
                    MaskPhone.this.etxt_phone_enter.setText("+4");
                    MaskPhone.this.etxt_phone_enter.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_enter.setSelection(MaskPhone.this.etxt_phone_enter.getText().length());
                        }
                    }, 0);
                }
                // Same single-choice set after "+9" for the enter field.
                if (value.equals("+9"))
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+9"));

                if (value.equals("+99"))//Если вводится значение код страны Азии
                    MaskPhone.this.etxt_phone_enter.setKeyListener(DigitsKeyListener.getInstance("+2345689"));

                if (value.equals("+999")) {
                    MaskPhone.this.etxt_phone_enter.setText("+99");
                    MaskPhone.this.etxt_phone_enter.postDelayed(new Runnable() {
                        public void run() {
                            MaskPhone.this.etxt_phone_enter.setSelection(MaskPhone.this.etxt_phone_enter.getText().length());
                        }
                    }, 0);
                }
                onCountryCodeChanged(value, ENTER);
            }
        });
        // Only the prefix watchers are attached here. The full-number watchers built below are
        // attached later by onCountryCodeChanged(). Each listener is registered both as text
        // watcher and as focus listener, which matches the way setMaskPhoneEditText() installs its
        // replacement.
        this.etxt_phone_check.addTextChangedListener(listener1_Check);
        this.etxt_phone_check.setOnFocusChangeListener(listener1_Check);
        this.etxt_phone_registration.addTextChangedListener(listener1_Reg);
        this.etxt_phone_registration.setOnFocusChangeListener(listener1_Reg);
        this.etxt_phone_enter.addTextChangedListener(listener1_Enter);
        this.etxt_phone_enter.setOnFocusChangeListener(listener1_Enter);
        //Конец блока 1

        //Начало блока 7
        listener7_Check = new MaskedTextChangedListener("{+7} ([000]) [000]-[00]-[00]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+7 (" and takes 10 required digits, so typing 9123456789 gives "+7
            // (912) 345-67-89". The value passed to this callback starts with the fixed prefix
            // held in braces, which is why it can be compared with "+" and with the empty string.
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // Once the value falls back to "" or "+", all three fields return to the prefix
                // watchers with the first-digit set used in init(). The watcher running this
                // callback is removed from its own field during the call, and the next change is
                // handled by listener1_Check.
                if ((value.equals("")||value.equals("+"))&&(!maskFilled)){
                    setMaskPhoneEditText("+7934", etxt_phone_check, listener7_Check, listener1_Check);
                    setMaskPhoneEditText("+7934", etxt_phone_enter, listener7_Enter, listener1_Enter);
                    setMaskPhoneEditText("+7934", etxt_phone_registration, listener7_Reg, listener1_Reg);
                }
                // maskFilled is true only once all 10 digits are present. Any deletion after that
                // disables and dims the check button again. After a revert, this call still runs
                // with the value reported before the swap.
                nextBtnEnable(maskFilled, next_check);

            }

        });

        // The same "+7" mask on the registration field. Its own button is the one it toggles, but
        // its revert still moves all three fields.
        listener7_Reg = new MaskedTextChangedListener("{+7} ([000]) [000]-[00]-[00]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if ((value.equals("")||value.equals("+"))&&(!maskFilled)){
                    setMaskPhoneEditText("+7934", etxt_phone_check, listener7_Check, listener1_Check);
                    setMaskPhoneEditText("+7934", etxt_phone_enter, listener7_Enter, listener1_Enter);
                    setMaskPhoneEditText("+7934", etxt_phone_registration, listener7_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter-field copy of the "+7" mask. Like the others, it reverts all three fields and
        // toggles only the enter button.
        listener7_Enter = new MaskedTextChangedListener("{+7} ([000]) [000]-[00]-[00]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if ((value.equals("")||value.equals("+"))&&(!maskFilled)){
                    setMaskPhoneEditText("+7934", etxt_phone_check, listener7_Check, listener1_Check);
                    setMaskPhoneEditText("+7934", etxt_phone_enter, listener7_Enter, listener1_Enter);
                    setMaskPhoneEditText("+7934", etxt_phone_registration, listener7_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 7

        //Начало блока 358
        listener358_Check = new MaskedTextChangedListener("{+358} ([000]) [000]-[00]-[00]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+358 (" and takes 10 required digits, so 1234567890 becomes "+358
            // (123) 456-78-90". This watcher is installed only after the prefix stage has seen the
            // exact value "+358".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // Deleting into the prefix leaves "+35". All fields go back to the prefix mask
                // with the same character set the prefix step applies at "+35", so retyping
                // behaves like first entry. Clearing the field leaves "", which reverts the same
                // way in every block; a typed '+' then restores the first-digit set.
                if (value.equals("+35") || value.isEmpty()){
                    setMaskPhoneEditText("+358", etxt_phone_check, listener358_Check, listener1_Check);
                    setMaskPhoneEditText("+358", etxt_phone_registration, listener358_Reg, listener1_Reg);
                    setMaskPhoneEditText("+358", etxt_phone_enter, listener358_Enter, listener1_Enter);
                }
                // The button follows maskFilled on every change, including the one that triggers
                // the revert above.
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+358" mask, with its own button. The revert list matches
        // the check copy, so all three fields leave the "+358" watchers together.
        listener358_Reg = new MaskedTextChangedListener("{+358} ([000]) [000]-[00]-[00]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+35") || value.isEmpty()){
                    setMaskPhoneEditText("+358", etxt_phone_check, listener358_Check, listener1_Check);
                    setMaskPhoneEditText("+358", etxt_phone_registration, listener358_Reg, listener1_Reg);
                    setMaskPhoneEditText("+358", etxt_phone_enter, listener358_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+358" mask, which reverts the same three listeners.
        listener358_Enter = new MaskedTextChangedListener("{+358} ([000]) [000]-[00]-[00]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+35") || value.isEmpty()){
                    setMaskPhoneEditText("+358", etxt_phone_check, listener358_Check, listener1_Check);
                    setMaskPhoneEditText("+358", etxt_phone_registration, listener358_Reg, listener1_Reg);
                    setMaskPhoneEditText("+358", etxt_phone_enter, listener358_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 358

        //Начало блока 370
        listener370_Check = new MaskedTextChangedListener("{+370} ([000]) [00]-[000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+370 (" and takes 8 digits, so 12345678 becomes "+370 (123) 45-678".
            // Deleting back into the prefix reports "+37", which is the point where this watcher
            // gives the fields back to the prefix stage.
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // The restored key set holds the same characters as the set the prefix stage
                // applies at "+37", just in a different order. After the revert, a 0 to 5 typed
                // next completes a prefix again, and a 7 is trimmed by listener1.
                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener370_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener370_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener370_Enter, listener1_Enter);
                }
                // Toggles the check button from this mask's fill state. For the 8-digit "+370"
                // mask, the button is enabled only after the eighth digit.
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+370" mask, reverting on "+37" or on an empty field.
        listener370_Reg = new MaskedTextChangedListener("{+370} ([000]) [00]-[000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener370_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener370_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener370_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+370" mask, with the same revert.
        listener370_Enter = new MaskedTextChangedListener("{+370} ([000]) [00]-[000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener370_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener370_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener370_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 370

        //Начало блока 371
        listener371_Check = new MaskedTextChangedListener("{+371}-[00]-[000]-[000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+371-" and takes 8 digits in groups of 2, 3 and 3, so 12345678
            // becomes "+371-12-345-678".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // Only listener371 is removed from each field. This relies on onCountryCodeChanged() having
                // moved all three fields onto the same "+37x" listener.
                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener371_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener371_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener371_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+371" mask. Its revert removes only the "+371" watchers,
        // as the comment on the check copy notes.
        listener371_Reg = new MaskedTextChangedListener("{+371}-[00]-[000]-[000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener371_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener371_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener371_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+371" mask.
        listener371_Enter = new MaskedTextChangedListener("{+371}-[00]-[000]-[000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener371_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener371_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener371_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 371

        //Начало блока 372
        listener372_Check = new MaskedTextChangedListener("{+372}-[0000]-[0000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+372-" and takes two groups of 4 digits, so 12345678 becomes
            // "+372-1234-5678". Its revert uses the same "+37" key set as the rest of the "+37"
            // family.
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // Only the "+372" watchers are detached here. All three fields are assumed to have
                // been moved onto them together by the same branch of onCountryCodeChanged().
                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener372_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener372_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener372_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+372" mask.
        listener372_Reg = new MaskedTextChangedListener("{+372}-[0000]-[0000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener372_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener372_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener372_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+372" mask.
        listener372_Enter = new MaskedTextChangedListener("{+372}-[0000]-[0000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener372_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener372_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener372_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 372

        //Начало блока 373
        listener373_Check = new MaskedTextChangedListener("{+373}-[0000]-[0000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The same shape as the "+372" mask, two groups of 4 digits, with "+373-" fixed in
            // front. For example, 87654321 becomes "+373-8765-4321".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener373_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener373_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener373_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+373" mask.
        listener373_Reg = new MaskedTextChangedListener("{+373}-[0000]-[0000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener373_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener373_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener373_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+373" mask.
        listener373_Enter = new MaskedTextChangedListener("{+373}-[0000]-[0000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener373_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener373_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener373_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 373

        //Начало блока 374
        listener374_Check = new MaskedTextChangedListener("{+374}-[00]-[000]-[000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The same grouping as the "+371" mask (2, 3 and 3 digits) with "+374-" fixed in
            // front, so 12345678 becomes "+374-12-345-678".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener374_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener374_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener374_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+374" mask.
        listener374_Reg = new MaskedTextChangedListener("{+374}-[00]-[000]-[000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener374_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener374_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener374_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+374" mask.
        listener374_Enter = new MaskedTextChangedListener("{+374}-[00]-[000]-[000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener374_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener374_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener374_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 374

        //Начало блока 375
        listener375_Check = new MaskedTextChangedListener("{+375} ([00]) [000]-[00]-[00]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+375 (" and takes 9 digits, so 123456789 becomes "+375 (12)
            // 345-67-89". It is the last prefix of the "+37" family handled in
            // onCountryCodeChanged().
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener375_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener375_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener375_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+375" mask.
        listener375_Reg = new MaskedTextChangedListener("{+375} ([00]) [000]-[00]-[00]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener375_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener375_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener375_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+375" mask.
        listener375_Enter = new MaskedTextChangedListener("{+375} ([00]) [000]-[00]-[00]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+37") || value.isEmpty()){
                    setMaskPhoneEditText("+37012345", etxt_phone_check, listener375_Check, listener1_Check);
                    setMaskPhoneEditText("+37012345", etxt_phone_registration, listener375_Reg, listener1_Reg);
                    setMaskPhoneEditText("+37012345", etxt_phone_enter, listener375_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 375

        //Начало блока 380
        listener380_Check = new MaskedTextChangedListener("{+380} ([00]) [000]-[00]-[00]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+380 (" and takes 9 digits, so 123456789 becomes "+380 (12)
            // 345-67-89". Deleting back into the prefix reports "+38" and triggers the revert.
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // The restored set holds the same characters as the set the prefix stage applies
                // at "+38". Retyping 0 or 1 completes a prefix again, and a 3 or 8 is trimmed.
                if (value.equals("+38") || value.isEmpty()){
                    setMaskPhoneEditText("+3801", etxt_phone_check, listener380_Check, listener1_Check);
                    setMaskPhoneEditText("+3801", etxt_phone_registration, listener380_Reg, listener1_Reg);
                    setMaskPhoneEditText("+3801", etxt_phone_enter, listener380_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+380" mask.
        listener380_Reg = new MaskedTextChangedListener("{+380} ([00]) [000]-[00]-[00]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+38") || value.isEmpty()){
                    setMaskPhoneEditText("+3801", etxt_phone_check, listener380_Check, listener1_Check);
                    setMaskPhoneEditText("+3801", etxt_phone_registration, listener380_Reg, listener1_Reg);
                    setMaskPhoneEditText("+3801", etxt_phone_enter, listener380_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+380" mask.
        listener380_Enter = new MaskedTextChangedListener("{+380} ([00]) [000]-[00]-[00]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+38") || value.isEmpty()){
                    setMaskPhoneEditText("+3801", etxt_phone_check, listener380_Check, listener1_Check);
                    setMaskPhoneEditText("+3801", etxt_phone_registration, listener380_Reg, listener1_Reg);
                    setMaskPhoneEditText("+3801", etxt_phone_enter, listener380_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 380

        //Начало блока 381
        listener381_Check = new MaskedTextChangedListener("{+381}-[00]-[000]-[0000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+381-" and takes 9 digits in groups of 2, 3 and 4, so 123456789
            // becomes "+381-12-345-6789".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // The same "+38" revert as the "+380" watchers, but it detaches only the "+381"
                // set.
                if (value.equals("+38") || value.isEmpty()){
                    setMaskPhoneEditText("+3801", etxt_phone_check, listener381_Check, listener1_Check);
                    setMaskPhoneEditText("+3801", etxt_phone_registration, listener381_Reg, listener1_Reg);
                    setMaskPhoneEditText("+3801", etxt_phone_enter, listener381_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+381" mask.
        listener381_Reg = new MaskedTextChangedListener("{+381}-[00]-[000]-[0000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+38") || value.isEmpty()){
                    setMaskPhoneEditText("+3801", etxt_phone_check, listener381_Check, listener1_Check);
                    setMaskPhoneEditText("+3801", etxt_phone_registration, listener381_Reg, listener1_Reg);
                    setMaskPhoneEditText("+3801", etxt_phone_enter, listener381_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+381" mask.
        listener381_Enter = new MaskedTextChangedListener("{+381}-[00]-[000]-[0000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+38") || value.isEmpty()){
                    setMaskPhoneEditText("+3801", etxt_phone_check, listener381_Check, listener1_Check);
                    setMaskPhoneEditText("+3801", etxt_phone_registration, listener381_Reg, listener1_Reg);
                    setMaskPhoneEditText("+3801", etxt_phone_enter, listener381_Enter, listener1_Enter);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 381

        //Начало блока 992
        listener992_Check = new MaskedTextChangedListener("{+992}-[00]-[000]-[0000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+992-" and takes 9 digits in groups of 2, 3 and 4, so 123456789
            // becomes "+992-12-345-6789". This family's revert point is "+99".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // The restored set matches the prefix stage's "+99" set character for character,
                // in a different order. The fields are processed in a different order here than in
                // the "+37" family; each call touches one field, so the order has no effect.
                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener992_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener992_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener992_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+992" mask.
        listener992_Reg = new MaskedTextChangedListener("{+992}-[00]-[000]-[0000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener992_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener992_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener992_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+992" mask.
        listener992_Enter = new MaskedTextChangedListener("{+992}-[00]-[000]-[0000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener992_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener992_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener992_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 992

        //Начало блока 993
        listener993_Check = new MaskedTextChangedListener("{+993}-[0]-[000]-[0000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+993-" and takes 8 digits in groups of 1, 3 and 4, so 12345678
            // becomes "+993-1-234-5678".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener993_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener993_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener993_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+993" mask.
        listener993_Reg = new MaskedTextChangedListener("{+993}-[0]-[000]-[0000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener993_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener993_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener993_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+993" mask.
        listener993_Enter = new MaskedTextChangedListener("{+993}-[0]-[000]-[0000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener993_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener993_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener993_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 993

        //Начало блока 994
        listener994_Check = new MaskedTextChangedListener("{+994}-[00]-[000]-[00]-[00]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+994-" and takes 9 digits in groups of 2, 3, 2 and 2, so 123456789
            // becomes "+994-12-345-67-89".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener994_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener994_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener994_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+994" mask.
        listener994_Reg = new MaskedTextChangedListener("{+994}-[00]-[000]-[00]-[00]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener994_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener994_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener994_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+994" mask.
        listener994_Enter = new MaskedTextChangedListener("{+994}-[00]-[000]-[00]-[00]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener994_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener994_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener994_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 994

        //Начало блока 995
        listener995_Check = new MaskedTextChangedListener("{+995} ([000]) [000]-[000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+995 (" and takes 9 digits, so 123456789 becomes "+995 (123)
            // 456-789".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener995_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener995_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener995_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+995" mask.
        listener995_Reg = new MaskedTextChangedListener("{+995} ([000]) [000]-[000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener995_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener995_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener995_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+995" mask.
        listener995_Enter = new MaskedTextChangedListener("{+995} ([000]) [000]-[000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener995_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener995_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener995_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 995

        //Начало блока 996
        listener996_Check = new MaskedTextChangedListener("{+996} ([000]) [00]-[00]-[00]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+996 (" and takes 9 digits, so 123456789 becomes "+996 (123)
            // 45-67-89".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener996_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener996_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener996_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+996" mask.
        listener996_Reg = new MaskedTextChangedListener("{+996} ([000]) [00]-[00]-[00]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener996_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener996_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener996_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+996" mask.
        listener996_Enter = new MaskedTextChangedListener("{+996} ([000]) [00]-[00]-[00]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener996_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener996_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener996_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 996

        //Начало блока 998
        listener998_Check = new MaskedTextChangedListener("{+998}-[00]-[000]-[0000]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The same grouping as the "+992" mask (2, 3 and 4 digits) with "+998-" fixed in
            // front, so 987654321 becomes "+998-98-765-4321".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener998_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener998_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener998_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+998" mask.
        listener998_Reg = new MaskedTextChangedListener("{+998}-[00]-[000]-[0000]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener998_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener998_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener998_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // The enter copy of the "+998" mask.
        listener998_Enter = new MaskedTextChangedListener("{+998}-[00]-[000]-[0000]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+99") || value.isEmpty()){
                    setMaskPhoneEditText("+9234568", etxt_phone_check, listener998_Check, listener1_Check);
                    setMaskPhoneEditText("+9234568", etxt_phone_enter, listener998_Enter, listener1_Enter);
                    setMaskPhoneEditText("+9234568", etxt_phone_registration, listener998_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 998

        //Начало блока 49
        listener49_Check = new MaskedTextChangedListener("{+49} ([0000]) [000]-[00]-[09]",true, this.etxt_phone_check, null, new MaskedTextChangedListener.ValueListener() {
            // The mask fixes "+49 (" and takes 10 required digits plus one optional last digit.
            // 1234567890 becomes "+49 (1234) 567-89-0", and 12345678901 becomes "+49 (1234)
            // 567-89-01".
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                // This family's revert point is "+4", one digit shorter than the prefix. The "+49"
                // set restored here is the one the prefix stage applies at "+4".
                if (value.equals("+4") || value.isEmpty()){
                    setMaskPhoneEditText("+49", etxt_phone_check, listener49_Check, listener1_Check);
                    setMaskPhoneEditText("+49", etxt_phone_enter, listener49_Enter, listener1_Enter);
                    setMaskPhoneEditText("+49", etxt_phone_registration, listener49_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_check);
            }
        });

        // The registration copy of the "+49" mask, with the same grouping as the check copy.
        listener49_Reg = new MaskedTextChangedListener("{+49} ([0000]) [000]-[00]-[09]",true, this.etxt_phone_registration, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+4") || value.isEmpty()){
                    setMaskPhoneEditText("+49", etxt_phone_check, listener49_Check, listener1_Check);
                    setMaskPhoneEditText("+49", etxt_phone_enter, listener49_Enter, listener1_Enter);
                    setMaskPhoneEditText("+49", etxt_phone_registration, listener49_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_registration);
            }
        });

        // In this copy the last group is three required digits and one optional digit with no
        // hyphen between them. The same 1234567890 shows as "+49 (1234) 567-890" here, not "+49
        // (1234) 567-89-0" as in the other two fields.
        listener49_Enter = new MaskedTextChangedListener("{+49} ([0000]) [000]-[0009]",true, this.etxt_phone_enter, null, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean maskFilled, final String value) {

                if (value.equals("+4") || value.isEmpty()){
                    setMaskPhoneEditText("+49", etxt_phone_check, listener49_Check, listener1_Check);
                    setMaskPhoneEditText("+49", etxt_phone_enter, listener49_Enter, listener1_Enter);
                    setMaskPhoneEditText("+49", etxt_phone_registration, listener49_Reg, listener1_Reg);
                }
                nextBtnEnable(maskFilled, next_enter);
            }
        });

        //Конец блока 49

    }

    /**
     * Runs after every change seen by a prefix watcher. On an exact match with a complete prefix,
     * it moves all three fields from listener1 to that prefix's watchers. The prefix stage allows
     * one digit per keystroke and trims dead ends, so a typed prefix stops on its exact value
     * before any longer value is reported. Partial values such as "+37" match no branch and change
     * nothing here.
     */
    private void onCountryCodeChanged(String value, int mode) {
        boolean checkEditText = false, regEditText = false, enterEditText = false;

        // Exactly one flag becomes true for the three known modes. Only that field is refocused,
        // because requesting focus on either of the others would move focus away from the field
        // being typed in.
        checkEditText = mode == CHECK;
        regEditText = mode == REG;
        enterEditText = mode == ENTER;


        // A value of "+7" is reached as soon as 7 is typed into an empty field. The new key set
        // adds parentheses, space and hyphen to the digits, the formatting characters that the
        // number masks write into the text.
        if (value.equals("+7")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener7_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener7_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener7_Enter, enterEditText);
        }
        // A value of "+358" is reachable only through "+3" and "+35", the steps whose narrowed
        // sets lead to it.
        if (value.equals("+358")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener358_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener358_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener358_Enter, enterEditText);
        }
        // The "+37" family has one branch per final digit, 0 to 5. These are the same six digits
        // the "+37" set allows besides the trimmed 7.
        if (value.equals("+370")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener370_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener370_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener370_Enter, enterEditText);
        }
        if (value.equals("+371")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener371_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener371_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener371_Enter, enterEditText);
        }
        if (value.equals("+372")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener372_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener372_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener372_Enter, enterEditText);
        }
        if (value.equals("+373")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener373_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener373_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener373_Enter, enterEditText);
        }
        if (value.equals("+374")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener374_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener374_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener374_Enter, enterEditText);
        }
        if (value.equals("+375")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener375_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener375_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener375_Enter, enterEditText);
        }
        // "+380" and "+381" are the only completions of "+38". The other two digits its set allows
        // are trimmed before they reach this method.
        if (value.equals("+380")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener380_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener380_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener380_Enter, enterEditText);
        }
        if (value.equals("+381")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener381_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener381_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener381_Enter, enterEditText);
        }
        // The "+99" family has six branches, matching the six digits other than 9 in the "+99"
        // set.
        if (value.equals("+992")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener992_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener992_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener992_Enter, enterEditText);
        }
        if (value.equals("+993")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener993_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener993_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener993_Enter, enterEditText);
        }
        if (value.equals("+994")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener994_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener994_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener994_Enter, enterEditText);
        }
        if (value.equals("+995")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener995_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener995_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener995_Enter, enterEditText);
        }
        if (value.equals("+996")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener996_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener996_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener996_Enter, enterEditText);
        }
        if (value.equals("+998")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener998_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener998_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener998_Enter, enterEditText);
        }
        // "+49" is one of the two handled prefixes with a single digit after the first one, so it
        // is matched when the second digit is typed.
        if (value.equals("+49")){
            setMaskPhoneEditText("+0123456789() -", etxt_phone_check, listener1_Check, listener49_Check, checkEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_registration, listener1_Reg, listener49_Reg, regEditText);
            setMaskPhoneEditText("+0123456789() -", etxt_phone_enter, listener1_Enter, listener49_Enter, enterEditText);
        }

    }

    /**
     * Used by every revert. It passes false, so returning to the prefix stage never moves focus or
     * the cursor, in the field being typed in or in the others.
     */
    private void setMaskPhoneEditText(final String digits, final EditText et_phone, MaskedTextChangedListener oldListener, MaskedTextChangedListener currentListener) {
        setMaskPhoneEditText(digits,et_phone,oldListener,currentListener,false);

    }

    /**
     * Swaps the mask on one field. The watcher named oldListener is removed, and currentListener
     * is installed as both focus listener and text watcher. digits is the set of accepted
     * characters, not a number.
     */
    private void setMaskPhoneEditText(final String digits, final EditText et_phone, MaskedTextChangedListener oldListener, MaskedTextChangedListener currentListener, boolean regainingFocus) {
        // The key set is changed first, so the allowed characters already fit the new mask by the
        // time the new watcher receives its first change.
        et_phone.setKeyListener(DigitsKeyListener.getInstance(digits));
        // The old watcher is removed before the new one is added, so the field is never formatted
        // by both masks at once. Android's removeTextChangedListener does nothing if the given
        // watcher is not attached. setOnFocusChangeListener replaces the previous focus listener,
        // so that needs no removal.
        et_phone.removeTextChangedListener(oldListener);
        et_phone.setOnFocusChangeListener(currentListener);
        et_phone.addTextChangedListener(currentListener);
        // Clearing and then requesting focus gives the newly installed focus listener a focus-gain
        // event for the text already in the field. The posted Runnable moves the cursor to the end
        // 25 milliseconds later, after the refocus has been handled.
        if (regainingFocus) {
            et_phone.clearFocus();
            et_phone.requestFocus();
            et_phone.postDelayed(new Runnable() {
                public void run() {
                    et_phone.setSelection(et_phone.getText().length());
                }
            }, 25);
        }
    }

    /**
     * Enabled buttons are drawn fully opaque, and disabled ones are dimmed to 60 percent opacity.
     * Every caller passes maskFilled or false, so the button tracks whether the field currently
     * holds a complete number.
     */
    private void nextBtnEnable(boolean enable, View nextBtn) {
        if (enable) {
            nextBtn.setEnabled(true);
            nextBtn.setAlpha(1.0f);
        } else {
            nextBtn.setEnabled(false);
            nextBtn.setAlpha(0.6f);
        }
    }

}

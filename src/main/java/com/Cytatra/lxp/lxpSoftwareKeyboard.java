/*
 * Shows a translucent full-screen popup holding one edit field, so native code can collect text
 * through the platform soft keyboard. Setup builds the popup and field on the UI thread and waits
 * for that work to finish. Open and Close only queue their work on the UI thread, so isOpened
 * changes later, when that work runs. Focus loss, Done/Next, Back and pause set closeRequested
 * instead of closing at once. The polled Update then performs the Close and copies the field's
 * contents into text, which GetText trims to maxTextLength.
 */
package com.Cytatra.lxp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import res.Strings;
import widget.BaseEditText;

public class lxpSoftwareKeyboard
{
    /**
     * Black backdrop at alpha (int)(0.5 * 255) = 127.
     */
    static public final ColorDrawable backgroundDrawable =
            new ColorDrawable(Color.argb((int)(0.5f * 255), 0, 0, 0));

    public lxpNativeActivity activity = null;

    public PopupWindow popup;

    /**
     * Volatile because the focus listener reads it on the UI thread without holding the lock.
     */
    public volatile boolean isOpened = false;

    public BaseEditText editText = null;

    /**
     * Used both as the field's LengthFilter and as the cut-off in GetText.
     */
    public int maxTextLength = 0;

    public String text = "";

    /**
     * Bitmask tested with hasInputFlag; the bit valued 2 makes the field single-line.
     */
    public int inputFlags = 0;

    /**
     * Set by UI callbacks and consumed by Update on the polling thread.
     */
    public volatile boolean closeRequested = false;

    /**
     * Returns true once dismissal is queued. isOpened stays true until the dismiss listener runs;
     * if the popup is already hidden, the flags are reset at once on the UI thread.
     */
    public synchronized boolean Close()
    {
        if (!IsEnable()) {
            return false;
        }

        if (!isOpened) {
            return false;
        }

        lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(this,
                null,
                new lxpHelper.IntrRun() {
                    @Override
                    public void run(Object param, Object dummy) {
                        synchronized (lxpSoftwareKeyboard.this)
                        {
                            if (!popup.isShowing()) {
                                isOpened = false;
                                closeRequested = false;
                                return;
                            }

                            final lxpSoftwareKeyboard keyboard = (lxpSoftwareKeyboard)param;

                            // The listener is attached just before dismiss, so the flags reset and
                            // UpdateUI run only once the popup is actually gone.
                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    synchronized (lxpSoftwareKeyboard.this)
                                    {
                                        keyboard.isOpened = false;
                                        keyboard.closeRequested = false;
                                        keyboard.activity.UpdateUI();
                                    }
                                }
                            });

                            popup.dismiss();
                        }
                    }
                }
        ));

        return true;
    }

    public String GetText()
    {
        if (!IsEnable()) {
            return null;
        }

        // With text "abcdef" and maxTextLength 4 this returns "abcd"; if the limit exceeds the
        // length, the whole text comes back.
        int copyCharCount = Math.min(maxTextLength, text.length());
        return text.substring(0, copyCharCount);
    }

    public boolean IsEnable()
    {
        return (activity != null && editText != null);
    }

    public synchronized boolean IsOpening()
    {
        return (isOpened && (popup != null) && popup.isShowing());
    }

    /**
     * If already open it returns true and leaves text and limit untouched. type 0 gives plain
     * text, 1 email, 2 signed number, and any other value plain text.
     */
    public synchronized boolean Open(String inputText, int theMaxTextLength, int type)
    {
        if (!IsEnable()) {
            return false;
        }

        if (isOpened) {
            return true;
        }

        if (inputText == null) {
            inputText = "";
        }

        text = inputText;
        maxTextLength = theMaxTextLength;

        lxpHelper.RunUIThreadAsync(this.activity, new lxpHelper.IntrTask(this,
                null,
                new lxpHelper.IntrRun() {
                    @Override
                    public void run(Object param, Object dummy) {
                        synchronized (lxpSoftwareKeyboard.this)
                        {
                            final lxpSoftwareKeyboard keyboard = (lxpSoftwareKeyboard)param;

                            BaseEditText thisEditText = editText;

                            // Catches a second Open queued before the first one had set isOpened.
                            if (popup.isShowing()) {
                                return;
                            }

                            popup.showAsDropDown(activity.GetContentView());
                            popup.update();

                            thisEditText.setText(keyboard.text);

                            if (keyboard.text.length() > 0) {
                                // The full-range selection is immediately replaced by a cursor
                                // after the last character.
                                thisEditText.setSelection(0, keyboard.text.length());
                                thisEditText.setSelection(keyboard.text.length());
                            }
                            InputFilter[] filterArray = new InputFilter[1];
                            filterArray[0] = new InputFilter.LengthFilter(keyboard.maxTextLength);
                            thisEditText.setFilters(filterArray);

                            int inputType = InputType.TYPE_CLASS_TEXT;
                            if (type == 0) {
                                inputType = InputType.TYPE_CLASS_TEXT;
                            }
                            else if (type == 1) {
                                inputType =
                                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                                                InputType.TYPE_CLASS_TEXT;
                            }
                            else if (type == 2) {
                                inputType =
                                        InputType.TYPE_NUMBER_FLAG_SIGNED |
                                                InputType.TYPE_CLASS_NUMBER;
                            }
                            thisEditText.setInputType(inputType);

                            thisEditText.requestFocus();

                            // Set only after the popup is shown, which is why IsOpening and the
                            // isShowing guard above both check the window itself.
                            keyboard.isOpened = true;
                        }
                    }
                }
        ));

        return true;
    }

    public boolean Setup(lxpNativeActivity _activity, int _inputFlags)
    {
        this.activity = _activity;
        this.inputFlags = _inputFlags;

        // Blocks until the UI thread has built the views and returns that call's result; Open and
        // Close fail through IsEnable until editText is assigned.
        return lxpHelper.RunUIThreadSync(_activity, new lxpHelper.IntrTask(
                this,
                null,
                new lxpHelper.IntrRun() {
                    @Override
                    public void run(Object param, Object dummy) {
                        final lxpSoftwareKeyboard keyboard = (lxpSoftwareKeyboard)param;

                        BaseEditText newEditText = new KeyboardEditText(keyboard.activity);
                        newEditText.setOnFocusChangeListener(new FocusChangeListener());
                        newEditText.setSingleLine(hasInputFlag(2));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        newEditText.setLayoutParams(params);
                        newEditText.setBackgroundColor(Color.WHITE);
                        newEditText.setTop(keyboard.activity.GetContentView().getHeight());
                        newEditText.setVisibility(View.VISIBLE);
                        newEditText.setHint(Strings.keyboardHint);
                        newEditText.setSelected(true);

                        RelativeLayout layout = new RelativeLayout(keyboard.activity);
                        layout.addView(newEditText);

                        PopupWindow newPopup = new PopupWindow();
                        newPopup.setContentView(layout);
                        newPopup.setFocusable(true);
                        newPopup.setTouchable(true);
                        newPopup.setWindowLayoutMode(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        newPopup.setBackgroundDrawable(backgroundDrawable);

                        keyboard.popup = newPopup;
                        keyboard.editText = newEditText;

                        lxpEventData eventData = new lxpEventData();
                        eventData.onPause = new lxpEventData.EventOnPause() {
                            @Override
                            public void run(Object param) {
                                // Pausing only flags the close; the next Update performs it.
                                if (IsOpening()) {
                                    closeRequested = true;
                                }
                            }
                        };
                        activity.RegistEvent(this, eventData);
                    }
                }
        ));
    }

    /**
     * Must be polled. Any deferred close is queued first, but isOpened is still true at that
     * point, so the final edits are captured in text on this pass.
     */
    public synchronized boolean Update()
    {
        if (!IsEnable()) {
            return false;
        }

        if (closeRequested) {
            Close();
        }

        if (isOpened) {
            text = editText.getText().toString();
        }

        return true;
    }

    public final boolean hasInputFlag(int flag)
    {
        // With inputFlags 3 and flag 2, 3 & 2 = 2, so the result is true.
        return (inputFlags & flag) != 0;
    }

    public final void hideKeyboard()
    {
        if (!IsEnable()) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)this.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // After hiding the IME, the popup itself is left for Update to close.
        closeRequested = true;
    }

    public final void showKeyboard()
    {
        if (!IsEnable()) {
            return;
        }

        // Posted to the field's queue, so the IME request runs after the current focus handling;
        // the null check covers state cleared in between.
        editText.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && editText != null) {
                    InputMethodManager imm =
                            (InputMethodManager)activity.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public class FocusChangeListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus) {
                showKeyboard();
            }
            else {
                if (isOpened) {
                    // Focus loss closes only an open popup, and only through the next Update.
                    closeRequested = true;
                }
            }
        }
    }

    /**
     * Routes Done, Next and Back to hideKeyboard, which hides the IME and queues the close.
     */
    public class KeyboardEditText extends BaseEditText implements TextView.OnEditorActionListener
    {

        public KeyboardEditText(Context context) {
            super(context);
            setOnEditorActionListener(this);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                hideKeyboard();
                return true;
            }
            return false;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    hideKeyboard();
                    // Returning false lets Back continue to the default handling after the close
                    // is requested.
                    return false;
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Intercepting before the IME lets Back request the close even when the IME would
            // otherwise consume the key to hide itself.
            if(keyCode == KeyEvent.KEYCODE_BACK &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                hideKeyboard();
                return false;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}

/*
 * Overlays a native single-line EditText on the Unity activity and reports input back through
 * EditTextPluginCallback. Init builds the field on the UI thread, hidden, and adds it to a
 * full-screen FrameLayout held in a static field, created once and shared by every instance. Each
 * setter posts to the UI thread and uses mEditText, so it relies on Init's runnable having run and
 * Destroy not having run. Only GetText and the selection getters read the field on the calling
 * thread, and they allow for null. Text set by the game is applied with the watcher detached, so
 * only user edits reach onTextChanged.
 */
package com.norrino.edittext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class EditTextPlugin {

    /**
     * Created in Init's runnable and set to null by Destroy, both on the UI thread; the getters
     * read it from the caller's thread.
     */
    private CustomEditText mEditText = null;
    /**
     * Static, so every instance adds its field to the same layout; Destroy removes only the field
     * and leaves the layout in the content view.
     */
    private static FrameLayout layout;
    /**
     * Kept so that SetText can detach and reattach the same listener.
     */
    private TextWatcher textWatcher;

    public void Init(EditTextPluginCallback callback){
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText = new CustomEditText(activity);
                mEditText.setBackgroundColor(Color.TRANSPARENT);
                mEditText.setTextColor(Color.BLACK);
                mEditText.setVisibility(View.GONE);
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.setPadding(1,0,1,0);
                // IME_FLAG_NO_EXTRACT_UI stops the landscape full-screen editor from covering the
                // game. Search is the starting action, and SetReturnKeyType can change it.
                mEditText.setSingleLine();
                mEditText.setGravity(Gravity.CENTER_VERTICAL);
                mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Any of these four actions calls onReturn and consumes the event; other
                        // action ids return false and get default handling.
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_GO:
                            case EditorInfo.IME_ACTION_DONE:
                            case EditorInfo.IME_ACTION_SEND:
                            case EditorInfo.IME_ACTION_SEARCH:
                                callback.onReturn();
                                return true;
                        }
                        return false;
                    }
                });

                textWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
                    public void afterTextChanged(Editable editable) {}
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Sends the whole current text on each change, not just the changed range.
                        callback.onTextChanged(charSequence.toString());
                    }
                };

                mEditText.addTextChangedListener(textWatcher);

                mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        callback.onFocusChanged(hasFocus);
                    }
                });

                // Only the first Init creates and adds the layout; later calls add their fields to
                // the existing one.
                if(layout == null) {
                    layout = new FrameLayout(activity);
                    activity.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                }

                // Starts full screen; SetMargins later narrows the field to its rectangle.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                layout.addView(mEditText, params);
            }
        });
    }

    /**
     * Posts the removal, so the field disappears only once the UI thread runs it; GetText returns
     * null from then on.
     */
    public void Destroy(){
        Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mEditText != null) {
                    layout.removeView(mEditText);
                    mEditText = null;
                }
            }
        });
    }

    public void SetMargins(final int left, final int top, final int right, final int bottom) {
        // Margins are in pixels and cut in from a full-screen box. Example: on a 1080-pixel-wide
        // screen, left 100 and right 200 leave a field 780 pixels wide.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        params.setMargins(left, top, right, bottom);
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setLayoutParams(params);
            }
        });
    }

    public void SetTextSize(final float size) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TextView.setTextSize(float) takes scaled-pixel (sp) units.
                mEditText.setTextSize(size);
            }
        });
    }

    public void SetFont(final String name, final boolean isBold) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Typeface type = Typeface.create(name, isBold ? Typeface.BOLD : Typeface.NORMAL);
                mEditText.setTypeface(type);
            }
        });
    }

    public void SetBold(final boolean isBold) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps the current family and changes only the style.
                Typeface type = mEditText.getTypeface();
                mEditText.setTypeface(Typeface.create(type, isBold ? Typeface.BOLD : Typeface.NORMAL));
            }
        });
    }

    public void SetColor(final float r, final float g, final float b, final float a) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each 0–1 component is scaled to 0–255 and truncated. Example: 0.5 gives 127.
                mEditText.setTextColor(Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255)));
            }
        });
    }

    public void SetVisibility(final boolean visibility) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding also disables the field and the shared layout; showing enables both
                // again.
                if (visibility) {
                    mEditText.setEnabled(true);
                    layout.setEnabled(true);
                    mEditText.setVisibility(View.VISIBLE);
                } else {
                    mEditText.setEnabled(false);
                    layout.setEnabled(false);
                    mEditText.setVisibility(View.GONE);
                }
            }
        });
    }

    public String GetText() {
        // Read once, so a Destroy on the UI thread cannot null it between the check and the use.
        CustomEditText editText = mEditText;
        if (editText == null) return null;
        return editText.getText().toString();
    }

    public void SetText(final String text) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The watcher is detached so that text set here does not come back through
                // onTextChanged. The caret goes to the end: "abc" puts it at 3.
                mEditText.removeTextChangedListener(textWatcher);
                mEditText.setText(text);
                mEditText.setSelection(text.length());
                mEditText.addTextChangedListener(textWatcher);
            }
        });
    }

    public void SetText(final String text, final int pos) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.removeTextChangedListener(textWatcher);
                mEditText.setText(text);
                // pos must lie within 0 to text.length(), or setSelection throws on the UI thread.
                mEditText.setSelection(pos);
                mEditText.addTextChangedListener(textWatcher);
            }
        });
    }

    /**
     * Like GetText, these give -1, TextView's "no selection", before Init's runnable has run or
     * after Destroy.
     */
    public int GetSelectionStart() {
        CustomEditText editText = mEditText;
        return editText == null ? -1 : editText.getSelectionStart();
    }

    public int GetSelectionEnd() {
        CustomEditText editText = mEditText;
        return editText == null ? -1 : editText.getSelectionEnd();
    }

    /**
     * Callers pass the ordinal, so the order here fixes the mapping: 0 Search, 1 Send, 2 Done, 3
     * Go. Reordering changes it, and an out-of-range value throws in values()[value].
     */
    private enum ReturnButtonType {
        Search, Send, Done, Go
    }

    public void SetReturnKeyType(final int value) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReturnButtonType btnType = ReturnButtonType.values()[value];
                int type;

                switch (btnType) {
                    case Search: {
                        type = EditorInfo.IME_ACTION_SEARCH;
                    }
                    break;

                    case Send: {
                        type = EditorInfo.IME_ACTION_SEND;
                    }
                    break;

                    case Done: {
                        type = EditorInfo.IME_ACTION_DONE;
                    }
                    break;

                    case Go: {
                        type = EditorInfo.IME_ACTION_GO;
                    }
                    break;

                    // All four constants have a case, but without a default, type is not
                    // definitely assigned after the switch and the code does not compile.
                    default: {
                        type = EditorInfo.IME_ACTION_SEARCH;
                    }
                    break;
                }

                // Re-adds the no-extract flag, because setImeOptions replaces every option.
                mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | type);
            }
        });
    }

    public void SetNumeric(final boolean isNumeric) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TYPE_CLASS_NUMBER limits input to digits; false restores plain text.
                mEditText.setInputType(isNumeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            }
        });
    }

    public void TurnKeyboard(final boolean turnOn) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (turnOn)
                    OpenKeyboard(activity);
                else
                    CloseKeyboard(activity);
            }
        });
    }

    /**
     * Focus is requested first so that the keyboard attaches to this field.
     */
    void OpenKeyboard(Activity activity) {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    void CloseKeyboard(Activity activity) {
        if (mEditText.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            // Hiding a focused view clears its focus, so this quick GONE/VISIBLE toggle drops
            // focus, and onFocusChanged(false) fires, while the field stays on screen.
            mEditText.setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same as CloseKeyboard, but it runs whether or not the field has focus, and it returns
     * quietly once Destroy has run.
     */
    void CloseKeyboardOnOrientationChange() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEditText == null) return;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                mEditText.setVisibility(View.GONE);
                mEditText.setVisibility(View.VISIBLE);
            }
        });
    }
}

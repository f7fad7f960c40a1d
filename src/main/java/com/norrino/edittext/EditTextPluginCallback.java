package com.norrino.edittext;

/**
 * Implemented on Unity's side; EditTextPlugin reports the field's events through it.
 */
public interface EditTextPluginCallback {
    void onReturn();

    void onTextChanged(String text);

    void onFocusChanged(boolean hasFocus);
}

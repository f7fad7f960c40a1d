/*
 * An EditText subclass built only from a Context, adding no behavior.
 */
package com.norrino.edittext;

import android.content.Context;
import android.widget.EditText;

public class CustomEditText extends EditText {
    public CustomEditText(Context context) {
        super(context);
    }
}

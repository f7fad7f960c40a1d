/*
 * Checks EditTextPlugin on a Robolectric activity. Init adds a full-size FrameLayout to the
 * content view, shared by all plugin objects through a static field, and places one CustomEditText
 * in it per plugin. The tests reach the field as the last child of that layout and drive it both
 * through the plugin's setters and directly, as the keyboard would. They then compare the callback
 * events recorded as text.
 */
package com.norrino.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTextPluginTest {
    private Activity activity;
    private final EditTextPlugin plugin = new EditTextPlugin();
    private final List<String> events = new ArrayList<>();
    private final EditTextPluginCallback callback = new EditTextPluginCallback() {
        public void onReturn() { events.add("return"); }
        public void onTextChanged(String text) { events.add("text:" + text); }
        public void onFocusChanged(boolean hasFocus) { events.add("focus:" + hasFocus); }
    };

    @Before
    public void setUp() throws Exception {
        // The layout lives in a static field; clearing it makes Init build a new one on this
        // test's activity instead of reusing the previous test's.
        Field layout = EditTextPlugin.class.getDeclaredField("layout");
        layout.setAccessible(true);
        layout.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin.Init(callback);
    }

    private FrameLayout layout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plugin's layout is the content view's last child, and the newest field is the
        // layout's last child.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private CustomEditText field() {
        return (CustomEditText) layout().getChildAt(layout().getChildCount() - 1);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Test
    public void fieldIsCreatedTypedReadAndDestroyed() {
        FrameLayout layout = layout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
        CustomEditText field = field();
        // A new field starts hidden; SetVisibility(true) shows it and enables both the field and
        // the layout.
        assertEquals(View.GONE, field.getVisibility());
        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(field.isEnabled() && layout.isEnabled());

        // Text typed through the input connection reaches onTextChanged, while SetText below
        // raises no event, so the list only ever holds "text:Hi".
        field.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
        plugin.SetText("Hello");
        assertEquals("Hello", plugin.GetText());
        // SetText with no position leaves the caret at the end, 5 for "Hello"; with a position, as
        // "World" at 2, the selection sits there.
        assertEquals(5, plugin.GetSelectionStart());
        plugin.SetText("World", 2);
        assertEquals(2, plugin.GetSelectionEnd());
        assertEquals(List.of("text:Hi"), events);

        plugin.SetVisibility(false);
        assertEquals(View.GONE, field.getVisibility());
        // Hiding disables the field and the layout as well, so neither takes input.
        assertFalse(field.isEnabled() || layout.isEnabled());

        plugin.Destroy();
        assertNull(plugin.GetText());
        // Destroy removes the field, after which GetText gives null, while the static layout
        // itself remains.
        assertEquals(0, layout.getChildCount());
        new EditTextPlugin().Init(callback);
        new EditTextPlugin().Init(callback);
        assertSame(layout, layout());
        // Two more plugins share that same layout, each adding its own field.
        assertEquals(2, layout.getChildCount());
    }

    @Test
    public void actionKeysAndFocusAreReported() {
        plugin.SetVisibility(true);
        CustomEditText field = field();
        for (int action : new int[]{EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_NEXT}) {
            field.onEditorAction(action);
        }
        // GO, DONE, SEND and SEARCH each report a return, while NEXT reports nothing.
        assertEquals(List.of("return", "return", "return", "return"), events);
        events.clear();
        field.requestFocus();
        assertEquals(List.of("focus:true"), events);
    }

    @Test
    public void settersChangeTheView() {
        CustomEditText field = field();
        plugin.SetMargins(10, 20, 30, 40);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
        assertEquals(List.of(10, 20, 30, 40), List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));

        plugin.SetTextSize(20);
        // Size is given in scaled pixels, so 20 becomes 20 × scaledDensity pixels.
        assertEquals(20 * activity.getResources().getDisplayMetrics().scaledDensity, field.getTextSize(), 0.01);

        plugin.SetFont("serif", true);
        assertEquals(Typeface.create("serif", Typeface.BOLD), field.getTypeface());
        plugin.SetBold(false);
        // SetBold switches the typeface style between NORMAL and BOLD.
        assertEquals(Typeface.NORMAL, field.getTypeface().getStyle());
        plugin.SetBold(true);
        assertEquals(Typeface.BOLD, field.getTypeface().getStyle());

        plugin.SetColor(1f, 0.5f, 0f, 1f);
        // Colour channels are floats from 0 to 1, scaled to 0–255 with the fraction dropped, so
        // 0.5 gives 127, not 128.
        assertEquals(Color.argb(255, 255, 127, 0), field.getCurrentTextColor());

        int[] actions = {EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO};
        for (int type = 0; type < 4; type++) {
            plugin.SetReturnKeyType(type);
            // Return key types 0 to 3 map to SEARCH, SEND, DONE and GO, each with the
            // no-extract-UI flag added.
            assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | actions[type], field.getImeOptions());
        }

        plugin.SetNumeric(true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        plugin.SetNumeric(false);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
    }

    @Test
    public void keyboardOpensAndCloses() {
        plugin.SetVisibility(true);
        CustomEditText field = field();
        plugin.TurnKeyboard(true);
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(keyboard()).isSoftInputVisible());

        plugin.TurnKeyboard(false);
        assertFalse(shadowOf(keyboard()).isSoftInputVisible());
        assertFalse(field.hasFocus());
        // Opening the keyboard focuses the field and closing it clears focus, with each change
        // reported once.
        assertEquals(List.of("focus:true", "focus:false"), events);

        keyboard().showSoftInput(field, 0);
        plugin.CloseKeyboardOnOrientationChange();
        assertFalse(shadowOf(keyboard()).isSoftInputVisible());

        plugin.Destroy();
        // After Destroy there is no field, and closing the keyboard must still return without an
        // exception.
        plugin.CloseKeyboardOnOrientationChange();
    }
}

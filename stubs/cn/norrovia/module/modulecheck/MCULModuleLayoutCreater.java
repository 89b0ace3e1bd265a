/*
 * Stand-in for the NorroVia module framework's (the host's) MCULModuleLayoutCreater: the plain
 * views the test panels are built from, made in code (a vertical panel, a result text, a row, row
 * texts, an input field and a spacer).
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MCULModuleLayoutCreater {
    private static final int PADDING = 16;
    private static final int BLANK_WIDTH = 24;

    /** The panel: a vertical layout as wide as its parent. */
    public static LinearLayout getModuleCommonLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(PADDING, PADDING, PADDING, PADDING);
        return layout;
    }

    /** The panel's result text, where callbacks are shown. */
    public static TextView getModuleCommonText(Activity activity) {
        TextView textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.BLACK);
        textView.setPadding(PADDING, PADDING, PADDING, PADDING);
        return textView;
    }

    /** Makes the view take every touch on it, so touches never reach the views below it. */
    public static void setInterceptListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /** One row of the panel: a horizontal layout. */
    public static LinearLayout getSameLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** A text of a row showing text. */
    public static TextView getSameText(Activity activity, String text) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(PADDING, PADDING, PADDING, PADDING);
        return textView;
    }

    /** An input field of a row with hint as its hint. */
    public static EditText getSameEdit(Activity activity, String hint) {
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return editText;
    }

    /** An empty spacer between a row's views. */
    public static View getBlankView(Activity activity) {
        View view = new View(activity);
        view.setLayoutParams(new LinearLayout.LayoutParams(BLANK_WIDTH, 1));
        return view;
    }
}

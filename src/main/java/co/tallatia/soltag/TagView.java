/*
 * Builds one tag as a single-line, end-ellipsized white 13sp label with 10dp by 4dp padding on a
 * 12dp rounded background that changes shade while pressed, and keeps the index it was created
 * with for the click callbacks.
 */
package co.tallatia.soltag;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One tag of a TagContainerLayout: its text on a rounded background that darkens while pressed.
 */
public class TagView extends TextView {

    /**
     * Index in the list given to setTags; it is fixed at construction.
     */
    private final int position;

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);
    }

    public TagView(Context context, int position, String text) {
        super(context);
        this.position = position;
        float density = getResources().getDisplayMetrics().density;
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(0xFFFFFFFF);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setPadding(Math.round(10 * density), Math.round(4 * density), Math.round(10 * density), Math.round(4 * density));
        StateListDrawable background = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first entry that
        // matches, and the empty state set added next matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, shape(0xFF7E3F99, density));
        background.addState(new int[]{}, shape(0xFFB666D2, density));
        setBackground(background);
    }

    /**
     * Returns a new drawable on each call, so each state gets its own instance.
     */
    private static GradientDrawable shape(int color, float density) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(12 * density);
        return shape;
    }

    public int getPosition() {
        return position;
    }
}

/*
 * Lays out child tag views in wrapped rows. setTags rebuilds the children from a list of strings,
 * making one TagView per entry with its index and the two shared listeners, which pass that index
 * and the tag text on to the single OnTagClickListener. onMeasure and onLayout walk the visible
 * children with the same wrapping rule and the same gap, so the measured size matches where the
 * children are placed. onLayout uses the widths and heights recorded by onMeasure, and children
 * that are GONE take neither space nor a gap.
 */
package co.tallatia.soltag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Lays TagViews out left to right in rows, starting a new row when the next tag does not fit.
 */
public class TagContainerLayout extends ViewGroup {

    private TagView.OnTagClickListener onTagClickListener;
    /**
     * Space in pixels between tags in a row and between rows: 4dp converted once at construction,
     * for example 8 px at density 2.0.
     */
    private final int gap;

    /**
     * Shared by every tag; it casts the clicked view to TagView, so it must only be set on
     * TagViews.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onTagClickListener != null) {
                onTagClickListener.onTagClick(((TagView) v).getPosition(), ((TagView) v).getText().toString());
            }
        }
    };

    /**
     * Returning true consumes the long press, so the click listener does not also fire when the
     * finger lifts.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onTagClickListener != null) {
                onTagClickListener.onTagLongClick(((TagView) v).getPosition(), ((TagView) v).getText().toString());
            }
            return true;
        }
    };

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gap = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces every current child, so positions always restart at 0 and match the indexes of the
     * new list; the list must not be null.
     */
    public void setTags(List<String> tags) {
        removeAllTags();
        for (int i = 0; i < tags.size(); i++) {
            TagView tagView = new TagView(getContext(), i, tags.get(i));
            tagView.setOnClickListener(clickListener);
            tagView.setOnLongClickListener(longClickListener);
            addView(tagView);
        }
    }

    public void removeAllTags() {
        removeAllViews();
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width there is no row limit, and every tag stays on one row.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // AT_MOST with the content width lets a tag longer than a row shrink to it, so TagView's
        // end ellipsis applies; Math.max keeps padding wider than the spec from producing a
        // negative size.
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), MeasureSpec.AT_MOST);
        // Heights are left free, since rows simply stack.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            // Wraps only when the row already holds a tag (x > 0), so a tag wider than the row
            // gets a row to itself. With maxWidth 200, gap 8 and widths 120 then 90: x is 128
            // after the first tag, and 128 + 90 = 218 > 200, so the second tag starts row two.
            if (!unbounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            // Taken before the gap is added, so a trailing gap never counts toward the width.
            widest = Math.max(widest, x);
            x += gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Adds the last row with no gap after it; with no visible children the height is 0 and
        // only the padding remains.
        height += rowHeight;
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge of the content area in the container's own coordinates.
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same rule as in onMeasure, shifted by the padding: x > getPaddingLeft() means the
            // row already holds a tag.
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}

package com.zalmetor.zalmetor;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsSpinner;

/**
 * The host's spinner, named in robolectric.properties: Robolectric's ShadowAbsSpinner calls the
 * item-selected listener from setSelection(int) itself, and then the framework's SelectionNotifier
 * calls it again. A phone calls it once, from the framework; so does this shadow.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAbsSpinner {
    /**
     * Runs after the real AbsSpinner.setSelection and replaces the shadow's own, so only the
     * framework's SelectionNotifier reaches the listener.
     */
    @Filter(order = Filter.Order.AFTER)
    @Override
    protected void setSelection(int position) {
    }
}

// Stand-in for the AVLoadingIndicatorView library (com.wang.avi, not served by any registry): a plain view
// with the calls the app makes.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for AVLoadingIndicatorView (not served): a plain view with show()/hide(). */
public class AVLoadingIndicatorView extends View {
    public AVLoadingIndicatorView(Context context) { super(context); }
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public void show() { setVisibility(VISIBLE); }
    public void hide() { setVisibility(GONE); }
    public void smoothToShow() { show(); }
    public void smoothToHide() { hide(); }
    public void setIndicator(String indicatorName) { }
    public void setIndicatorColor(int color) { }
}

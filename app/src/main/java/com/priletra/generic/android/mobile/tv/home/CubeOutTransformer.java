/*
 * Turns each page about its vertical axis by 90 degrees per page of offset, pivoting on the edge
 * it shares with its neighbour.
 */
package com.priletra.generic.android.mobile.tv.home;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class CubeOutTransformer implements ViewPager2.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        view.setPivotX(position < 0f ? view.getWidth() : 0f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(90f * position);
    }
}

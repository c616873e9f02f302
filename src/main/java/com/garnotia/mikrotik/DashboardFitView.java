/*
 * Shrinks its single child uniformly so that it fits the height left in the activity's content
 * area, never enlarging it. onMeasure works out the scale from the child's natural height, and
 * onLayout applies that scale and centres the child horizontally.
 */
package com.garnotia.mikrotik;

import android.view.View;
import android.widget.FrameLayout;

final class DashboardFitView extends FrameLayout {
    private float scale = 1f; private final MainActivity activity;
    DashboardFitView(MainActivity a) { super(a); activity = a; }
    @Override protected void onMeasure(int width,int height) {
        int w=MeasureSpec.getSize(width); View child=getChildAt(0);
        // Measuring at full width with unbounded height yields the child's natural height.
        child.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
        int natural=child.getMeasuredHeight(); int available=activity.content.getHeight()-activity.content.getPaddingTop()-activity.content.getPaddingBottom()-activity.body.getPaddingTop()-activity.body.getPaddingBottom();
        // With natural 1200 and available 900, the height is 900 and the scale 0.75; before the
        // content has a height, available is 0 and no scaling happens.
        int h=available>0 ? Math.min(natural, available) : natural; scale=natural>0 ? Math.min(1f,(float)h/natural) : 1f; setMeasuredDimension(w,h);
    }
    /**
     * A top-left pivot keeps the scaled child at the top; with width 800 and scale 0.75, the
     * offset (800-600)/2 centres it at 100.
     */
    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){ View child=getChildAt(0); child.layout(0,0,child.getMeasuredWidth(),child.getMeasuredHeight()); child.setPivotX(0); child.setPivotY(0); child.setScaleX(scale); child.setScaleY(scale); child.setTranslationX((getWidth()-child.getMeasuredWidth()*scale)/2f); }
}

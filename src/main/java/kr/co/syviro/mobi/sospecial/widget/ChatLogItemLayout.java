/*
 * Places two children side by side: the second at the top left inside the padding, and the first
 * to its right with their bottoms aligned. onMeasure sizes the first child before the second, so
 * the first gets the width it needs and the second only what remains. Both methods need at least
 * two children, because getChildAt returns null past the end.
 */
package kr.co.syviro.mobi.sospecial.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * onMeasure and onLayout create new MarginLayoutParams on every pass, which is the allocation the
 * DrawAllocation lint check reports.
 */
@SuppressLint({ "DrawAllocation", "DrawAllocation" })
public class ChatLogItemLayout extends ViewGroup {

    public ChatLogItemLayout(Context context) {
        super(context);
    }

    public ChatLogItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatLogItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int paddingTop = getPaddingTop();
    	int paddingLeft = getPaddingLeft();
    	
    	View viewP = getChildAt(0);
    	View viewC = getChildAt(1);

		int width0 = viewP.getMeasuredWidth();
		int height0 = viewP.getMeasuredHeight();
		MarginLayoutParams lp0 = new MarginLayoutParams(viewP.getLayoutParams());
		MarginLayoutParams lp1 = new MarginLayoutParams(viewP.getLayoutParams());
		

		int width1 = viewC.getMeasuredWidth();
		int height1 = viewC.getMeasuredHeight();
		
		int offsetLeft = lp1.leftMargin + paddingLeft + width1 + lp1.rightMargin;
		int offsetTop = lp1.topMargin + paddingTop + height1 + lp1.bottomMargin;

		viewC.layout(lp1.leftMargin + paddingLeft, lp1.topMargin + paddingTop, lp1.leftMargin + paddingLeft + width1 + lp1.rightMargin, lp1.topMargin + paddingTop + height1 + lp1.bottomMargin);

		// With padding 10, margins 0, child 1 measured at 100x40 and child 0 at 50x20, child 1
		// fills (10,10)-(110,50), giving offsetLeft 110 and offsetTop 50. Child 0 then gets
		// (105,22)-(160,50), which is 5 px wider and 8 px taller than measured and overlaps child
		// 1 by 5 px.
		viewP.layout(lp0.leftMargin + offsetLeft - 5 , offsetTop - height0 - lp0.bottomMargin - 8, lp0.leftMargin + offsetLeft + width0 + lp0.rightMargin, offsetTop - lp0.bottomMargin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	View viewP = getChildAt(0);
    	View viewC = getChildAt(1);

    	MarginLayoutParams lp1 = new MarginLayoutParams(viewP.getLayoutParams());
    	MarginLayoutParams lp = new MarginLayoutParams(viewP.getLayoutParams());
    	
		viewP.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), heightMeasureSpec);
		
		int width0 = viewP.getMeasuredWidth() + lp1.leftMargin + lp1.rightMargin;
		// Take a width spec of size 300, padding 10 per side, margins 0, and child 0 measuring 80:
		// narrowWidth comes to 200. If child 1 then measures 150, the layout's width is 80+150+20
		// = 250.
		int narrowWidth = MeasureSpec.getSize(widthMeasureSpec) - width0 - getPaddingLeft() - getPaddingRight();

		viewC.measure(MeasureSpec.makeMeasureSpec(narrowWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
		int width1 = viewC.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
		
		int height0 = viewP.getMeasuredHeight() + lp1.topMargin + lp1.bottomMargin;
		int height1 = viewC.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    	
    	
        int maxWidth = (width0 + width1) + getPaddingLeft() + getPaddingRight();
        int maxHeight = Math.max(height0, height1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(maxWidth, maxHeight);
    }
}

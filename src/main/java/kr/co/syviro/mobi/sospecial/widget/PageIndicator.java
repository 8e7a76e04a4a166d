/*
 * Contract for an indicator that listens to ViewPager page changes, binds to a pager at an
 * optional start page, forwards events and refreshes on demand.
 */
package kr.co.syviro.mobi.sospecial.widget;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

  public void setViewPager(ViewPager view);

  public void setViewPager(ViewPager view, int initialPosition);

  public void setCurrentItem(int item);

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

  public void notifyDataSetChanged();

}

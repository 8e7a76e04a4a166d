/*
 * Supplies profile-image pages to a view pager, creating a LoveProfileImageFragment per page with
 * the page number, user id and, when images exist, that page's image. The page count is held apart
 * from the image list and changes only through addItem and delItem.
 */
package kr.co.syviro.mobi.sospecial.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.activities.love.LoveProfileImageFragment;

public class LovePageIndicatorAdapter extends FragmentPagerAdapter {

    /**
     * Kept apart from mUserImages; when that list is not empty the count must stay within its
     * size, since getItem reads the image at every page position.
     */
    private int mCount;
    private String mUserid;
    private ArrayList<String> mUserImages;

    public LovePageIndicatorAdapter(FragmentManager fm, int count, String userid, ArrayList<String> userimage) {
        super(fm);
        mCount = count;
        mUserid = userid;
        if (userimage != null) {
            mUserImages = userimage;
        }
    }

    @Override
    public Fragment getItem(int position) {

        LoveProfileImageFragment mFragment = new LoveProfileImageFragment();
        Bundle data = new Bundle();
        data.putInt("page", position);
        data.putString("userid", mUserid);
        if (mUserImages != null && mUserImages.size() > 0) {
            data.putString("image", mUserImages.get(position));
        }

        mFragment.setArguments(data);

        return mFragment;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void addItem() {
        mCount++;
        this.notifyDataSetChanged();
    }

    public void delItem() {
        mCount--;
        this.notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is just the page index, so page 0 is titled "0".
        return String.valueOf(position);
    }

}

/*
 * Supplies the two pages of a ViewPager. Position 0 inflates the media controller layout, and any
 * other position inflates the next-ringtone list layout. Each page's root view is both the child
 * added to the pager and the key object, so isViewFromObject compares them by identity and
 * destroyItem removes that same view. After a page is added, its view and position go to
 * DetailActivity.onPageBound when the context is that activity, and the activity fills the page.
 */
package com.obralix.ringtonefree.forphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.obralix.ringtonefree.forphone.DetailActivity;
import com.obralix.ringtonefree.forphone.R;

public class DetailPagerAdapter extends PagerAdapter {
    private final Context context;

    public DetailPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        ViewGroup layout;
        if (position == 0) {
            // attachToRoot is false, so the parent only supplies layout params. The explicit
            // addView below is what puts the page into the pager.
            layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.detail_media_controller_page, collection, false);
        } else {
            layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.detail_next_list_ringtone, collection, false);

        }
        collection.addView(layout);
        if (context instanceof DetailActivity) ((DetailActivity) context).onPageBound(layout, position);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
        collection.removeView((View) view);
    }

}

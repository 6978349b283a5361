/*
 * A popup that sends the user to search, built on RateView. Its link text has two parts, and only
 * the second part is coloured and underlined. A click starts SearchActivity, logs the open with
 * the current home tab name, and dismisses the popup with id 7. The send and close buttons are
 * bound through RateView with the same id.
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.SearchActivity;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

public class PopupToRequestOrSearch extends RateView {


    public PopupToRequestOrSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the resource colour lookup by API level: Resources.getColor below Android M,
     * Context.getColor from M on.
     */
    private int resolveColor(int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            return getResources().getColor(color);
        } else {
            return getContext().getColor(color);
        }
    }

    /**
     * The activity is started before the dismissal is reported, and the dismissal is skipped while
     * no callback is set.
     */
    private void onSearchClicked(View v) {

        Intent intent = new Intent(getContext(), SearchActivity.class);
        getContext().startActivity(intent);
        // Analytics records the tab that is home at the moment of the click.
        String homeTab = AppUtils.getTabName(MainApplication.getInstance().getHomeTab());

        AnalyticsManager.getInstance().logEvent("e2_search_open");
        AnalyticsTracker.getInstance().logSearchOpen(homeTab);
        if (callback != null) {
            callback.onDismiss(7);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView searchButton = findViewById(R.id.txt_go_to_search);

        String searchText1 =  getContext().getString(R.string.suggest_search_ring_txt_2);
        // The two strings are joined by one space, which is why each span starts at
        // searchText1.length() + 1.
        String searchText2 = searchText1 + " " +
                getContext().getString(R.string.suggest_search_ring_txt_3);

        Spannable spannable = new SpannableString(searchText2);

        UnderlineSpan uSpan = new UnderlineSpan();

        // The span covers just the second string. If the first string has 10 characters, the
        // colour and underline run from index 11 to the end.
        spannable.setSpan(new ForegroundColorSpan(resolveColor(R.color.color_text_go_to_search)),
                searchText1.length() + 1 ,
                searchText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(uSpan , searchText1.length() + 1,
                searchText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        searchButton.setText(spannable, TextView.BufferType.SPANNABLE);
        searchButton.setOnClickListener(this::onSearchClicked);

        // The same id 7 is used for every action of this popup.
        bindSendButton(7);

        bindCloseButton(7);


    }


}

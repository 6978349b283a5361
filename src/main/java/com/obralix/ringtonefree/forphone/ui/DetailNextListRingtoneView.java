package com.obralix.ringtonefree.forphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of the detail pager's second page (R.layout.detail_next_list_ringtone), holding the up-next
 * list that DetailActivity.onPageBound looks up.
 */
public class DetailNextListRingtoneView extends FrameLayout {
    public DetailNextListRingtoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.obralix.ringtonefree.forphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the detail pager's first page (R.layout.detail_media_controller_page): the play, previous,
 * next and action buttons that DetailActivity.onPageBound looks up and wires.
 */
public class DetailMediaControllerView extends LinearLayout {
    public DetailMediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

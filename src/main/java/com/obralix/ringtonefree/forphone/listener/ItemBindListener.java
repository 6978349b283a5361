package com.obralix.ringtonefree.forphone.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called by RingtoneListAdapter for each row it binds.
 */
public interface ItemBindListener {
    void onBind(RecyclerView.ViewHolder holder);
}

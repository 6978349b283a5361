/*
 * A "hard to use" feedback form. A RecyclerView lists labels from a string array as check boxes,
 * and the adapter tracks which positions are checked. On send, each checked label is logged
 * together with the key at the same index in a second array. The labels are written one per line
 * into the feedback_form resource and passed to the RateListener under screen id 5. Closing
 * reports id 5.
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedbackHardToUseLayout extends LinearLayout {

    private HardToUseAdapter adapter;
    private RateListener callback;

    public FeedbackHardToUseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing while no callback is set; the analytics events are logged inside
     * getFeedbackForm, so they only happen on a send with a callback.
     */
    private void onSendClicked(View v) {
        if (callback != null) {

            Bundle bundle = new Bundle();
            String feedback = getFeedbackForm();
            bundle.putString("FeedbackHardToUseContentKey", feedback);
            callback.onSend(5, bundle);

        }
    }

    private void onCloseClicked(View v) {
        if (callback != null) {
            callback.onClose(5);
        }
    }

    /**
     * With no adapter, or nothing checked, the form is filled with an empty string.
     */
    private String getFeedbackForm() {
        List<String> selectedContentList = new ArrayList<>();
        if (adapter != null) {
            selectedContentList = adapter.getCheckedLabels();
        }
        StringBuilder builder = new StringBuilder();
        // For example, checking rows 0 and 2 gives "label0\nlabel2\n", in ascending position
        // order.
        for (String content : selectedContentList) {
            builder.append(content+"\n");
        }
        return getContext().getString(R.string.feedback_form, builder.toString());

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The adapter is created here rather than in the constructor because it needs the inflated
        // list and the resources.
        RecyclerView recyclerView = findViewById(R.id.list_feedback);
        findViewById(R.id.btn_send).setOnClickListener(this::onSendClicked);
        findViewById(R.id.btn_close_feedback).setOnClickListener(this::onCloseClicked);
        adapter = new HardToUseAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void setCallback(RateListener callback) {
        this.callback = callback;
    }

    /**
     * labels and keys are parallel arrays: the key at an index names the label at that index in
     * analytics.
     */
    private class HardToUseAdapter extends RecyclerView.Adapter<HardToUseAdapter.HardToUseViewHolder> {
        private final List<String> labels;

        private final List<String> keys;

        /**
         * Checked state is kept per position, not in the views, so it survives rows being recycled
         * during scrolling; only checked positions are stored.
         */
        private final SparseBooleanArray checkedPositions = new SparseBooleanArray();

        HardToUseAdapter() {

            String[] labelArray = getResources().getStringArray(R.array.feedback_hard_to_use_list);
            String[] keyArray = getResources().getStringArray(R.array.feedback_hard_to_use_list_key);
            labels = Arrays.asList(labelArray);
            keys = Arrays.asList(keyArray);
        }

        @Override
        public void onBindViewHolder(HardToUseViewHolder holder, int position) {

            holder.checkBox.setText(labels.get(position));
            // The old listener is removed before setChecked; otherwise restoring a recycled row's
            // state would fire the listener of the position it last showed and overwrite that
            // position's entry.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(checkedPositions.get(position));
            // The listener captures this bind's position, so it updates the entry of the row
            // currently shown.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedPositions.put(position, true);
                    } else {
                        checkedPositions.delete(position);
                    }
                }
            });
        }

        @Override
        public HardToUseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedback_row, parent, false);
            return new HardToUseViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }

        /**
         * The entries are visited in ascending position order. Every call logs each checked key
         * again, so two sends log the same choices twice. An index is used only if it is below the
         * label count, and the keys array must be at least as long.
         */
        List<String> getCheckedLabels() {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < checkedPositions.size(); i++) {
                int index = checkedPositions.keyAt(i);
                if (index < labels.size()) {
                    String key = keys.get(index);
                    AnalyticsManager.getInstance().logEvent("e2_feedback_hard_" + key);
                    AnalyticsTracker.getInstance().logFeedbackHard(key);
                    texts.add(labels.get(index));
                }
            }
            return texts;
        }

        private class HardToUseViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            HardToUseViewHolder(View itemView) {
                super(itemView);
                this.checkBox = itemView.findViewById(R.id.selected_feedback);
            }
        }
    }
}

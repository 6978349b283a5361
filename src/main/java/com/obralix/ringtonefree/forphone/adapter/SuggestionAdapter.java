/*
 * Drives a search box's dropdown in two modes. For three or more typed characters, the Filter
 * fetches remote suggestions synchronously and publishResults shows them in mode 0, where a row's
 * arrow icon passes the suggestion to the SuggestionHandler. For fewer characters, it loads stored
 * history asynchronously: the matching entries for one or two characters, or all of them for none.
 * The callback swaps those rows in and sets mode 1, where a row's icon deletes that entry and
 * reloads the history for the last short text.
 */
package com.obralix.ringtonefree.forphone.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.BaseDialogActivity;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.data.model.Suggestion;
import com.obralix.ringtonefree.forphone.handler.SuggestionHandler;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter implements Filterable {

    private final BaseDialogActivity baseActivity;
    /**
     * Always replaced as a whole, never edited in place. getItem and getCount read whichever list
     * was assigned last.
     */
    private List<Suggestion> suggestions = new ArrayList<>();
    private int mode = 0; // 0: Suggestion, 1: History
    private SuggestionHandler suggestionHandler;
    // The text of the history shown, and its load; a new load replaces the one before it.
    private volatile String typed = "";
    private final SerialDisposable historyLoad = new SerialDisposable();

    public SuggestionAdapter(BaseDialogActivity activity) {
        this.baseActivity = activity;
    }

    /**
     * The throws clause matches the callback type passed to subscribe(...).
     */
    private void updateSuggestions(List<Suggestion> suggestionList) throws Exception {
        this.suggestions = suggestionList;
        notifyDataSetChanged();
    }

    private void refreshDefaultSuggestions() throws Exception {
        // Reloads the history for the typed text, all of it for none; suggestions is replaced when
        // the result arrives, not when this returns.
        MainApplication.getInstance().disposables.add((typed.isEmpty() ? MainApplication.getInstance().dataRepository.loadDefaultSuggestions()
                : MainApplication.getInstance().dataRepository.searchSuggestions(typed))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateSuggestions));
    }

    @SuppressLint("CheckResult")
    private void onSuggestionAction(int position, View view) {
        Suggestion suggestion = getItem(position);
        // mode tells what the icon in the clicked row meant: 1 is a delete, 0 is a pick.
        if (mode == 1) {
            // The removal runs on the io scheduler. The history is reloaded only after the removal
            // completes, so the deleted entry is already gone from the reload.
            MainApplication.getInstance().disposables.add(MainApplication.getInstance().dataRepository.removeSuggestion(suggestion)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::refreshDefaultSuggestions));
        } else {
            // The handler receives the suggestion through this view tag. setSuggestionHandler must
            // have been called before a mode-0 row is clicked.
            view.setTag(R.id.id_set_tag_suggestion, suggestion);
            suggestionHandler.onSuggestionClick(view);
            getFilter();
        }

    }

    @Override
    public Suggestion getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressLint("CheckResult")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                List<Suggestion> suggestionList = new ArrayList<>();

                // constraint must not be null. For 0 to 2 characters the load is asynchronous: the
                // empty list is returned here, and the rows appear when the callback assigns
                // suggestions. The mode changes on the UI thread with the rows it belongs to.
                if (constraint.length() < 3) {
                    // Remembered so that a later delete in history mode reloads the same filtered
                    // history.
                    typed = constraint.toString();

                    if (constraint.toString().length() == 0) {
                        // Setting historyLoad disposes any load still pending from an earlier
                        // keystroke, so a slow older result cannot overwrite the rows for newer
                        // text.
                        historyLoad.set(MainApplication.getInstance().dataRepository.loadDefaultSuggestions()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(history -> applyFilteredSuggestions(filterResults, history)));
                    } else {
                        historyLoad.set(MainApplication.getInstance().dataRepository.searchSuggestions(constraint.toString())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(history -> applyTypedSuggestions(filterResults, history)));
                    }
                } else {
                    // This call blocks the Filter's worker thread until it returns. Its list
                    // becomes the results published below.
                    suggestionList = RingtoneRepository.getSuggestions(constraint.toString(), 3);
                }

                // On the history paths, suggestionList is still empty here, so count is 0 and
                // publishResults takes the invalidate branch.
                filterResults.values = suggestionList;
                filterResults.count = suggestionList.size();

                return filterResults;
            }

            @SuppressLint("NotifyDataSetChanged")
            private void applyFilteredSuggestions(FilterResults filterResults, List<Suggestion> history) throws Exception {
                // Runs later on the main thread. The rows change through the suggestions
                // assignment and the notify, and mode 1 turns each row's icon into a delete.
                mode = 1;
                suggestions = history;
                filterResults.values = history;
                filterResults.count = history.size();
                notifyDataSetChanged();
            }

            @SuppressLint("NotifyDataSetChanged")
            private void applyTypedSuggestions(FilterResults filterResults, List<Suggestion> history) throws Exception {
                mode = 1;
                SuggestionAdapter.this.suggestions = history;
                filterResults.values = history;
                filterResults.count = history.size();
                SuggestionAdapter.this.notifyDataSetChanged();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Only a non-empty result switches to mode 0 and replaces the rows. An empty one,
                // from every history path or from no remote matches, leaves suggestions as they
                // were and only invalidates.
                if (filterResults != null && filterResults.count > 0) {
                    mode = 0;
                    suggestions = (List<Suggestion>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                convertView = layoutInflater.inflate(R.layout.dropdown_item_line, parent, false);
            } else {
                convertView = null;
            }
        }
        if (convertView != null) {
            TextView textView = convertView.findViewById(R.id.text_display);
            if (textView != null) {
                textView.setText(getItem(position).getName());
            }

            ImageView deleteIcon = convertView.findViewById(R.id.ivDelete);
            // The icon follows the current mode: a delete icon for history rows and an arrow for
            // remote suggestions.
            deleteIcon.setImageResource(mode == 1 ? R.drawable.ic_delete_suggestion : R.drawable.ic_diagonal_arrow);
            // The listener captures this position, so it acts on whatever list suggestions holds
            // when the click happens.
            deleteIcon.setOnClickListener(v -> onSuggestionAction(position, v));
        }
        return convertView;
    }

    public void setSuggestionHandler(SuggestionHandler suggestionHandler) {
        this.suggestionHandler = suggestionHandler;
    }
}

/*
 * Search screen built around a RingAutoCompleteTextView. Keyboard actions, suggestion picks and
 * the top-bar button all end in runSearch, which hands the query to every QueryListener registered
 * through addSearchListener. A query passed in the intent is kept as pendingQuery, shown in the
 * field and handed out once through consumePendingQuery. The static skipHistorySave flag and
 * clearOnBack change what back does. The picked suggestion is kept for callers of
 * getSelectedSuggestion.
 */
package com.obralix.ringtonefree.forphone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.adapter.SuggestionAdapter;
import com.obralix.ringtonefree.forphone.data.model.Suggestion;
import com.obralix.ringtonefree.forphone.listener.BusEvent;
import com.obralix.ringtonefree.forphone.listener.KeyEventListener;
import com.obralix.ringtonefree.forphone.listener.QueryListener;
import com.obralix.ringtonefree.forphone.search.SearchFragment;
import com.obralix.ringtonefree.forphone.ui.RingAutoCompleteTextView;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by all instances. runSearch resets it to false; while it is true,
	 * back with text skips the unexpected-search log.
	 */
	public static boolean skipHistorySave = false;
	/**
	 * Keyed by identifier, so registering again under the same key replaces the old listener.
	 * HashMap gives no call order.
	 */
	private final Map<String, QueryListener> searchListeners = new HashMap<>();
	public CompositeDisposable disposables;
	private RingAutoCompleteTextView searchInput;
	private View addRequestButton;
	private View clearButton;
	private boolean clearOnBack = false;
	/**
	 * Intent query not yet taken by consumePendingQuery. It is never null after initContent.
	 */
	private String pendingQuery = "";
	private Suggestion selectedSuggestion;

	private int getScreenWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	/**
	 * Handles events from the search field. It searches only on a submit action or when the last
	 * character is deleted.
	 */
	private final KeyEventListener<KeyEvent> keyListener = new KeyEventListener<KeyEvent>() {
		// Cleared only by a delete on an already empty query, and set back to true in the same
		// call, so that delete is ignored.
		private boolean firstEventPending = true;

		@Override
		public void onEvent(BusEvent<KeyEvent> event) {
			KeyEvent keyEvent = event.getPayload();
			int action = keyEvent.getAction();
			String query = event.getAction();
			int keyCode = keyEvent.getKeyCode();

			// Goes on only for search, done or go actions, Enter, or Delete when the query has at
			// most one character. For example, Delete on "ab" returns here.
			if (action != EditorInfo.IME_ACTION_SEARCH &&
					action != EditorInfo.IME_ACTION_DONE &&
					action != EditorInfo.IME_ACTION_GO &&
					keyCode != KeyEvent.KEYCODE_ENTER &&
					(keyCode != KeyEvent.KEYCODE_DEL || query.length() > 1)) {
				return;
			}
			// Delete on "a" leaves the flag true and later searches with "". Delete on "" makes it
			// false, so the next check returns.
			if (keyCode == KeyEvent.KEYCODE_DEL && query.length() <= 1) {
				clearButton.setVisibility(View.GONE);
				firstEventPending = (query.length() > 0);
			}
			// An empty query that is not a deletion, or a blocked event, only resets the flag
			if (query.length() <= 0 && keyCode != KeyEvent.KEYCODE_DEL || !firstEventPending) {
				firstEventPending = true;
				return;
			}
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				query = "";
			}
			// Only non-empty queries are logged as keyword searches. The empty search after a
			// delete is not logged.
			if (!query.isEmpty()) {
				firstEventPending = true;
				AnalyticsTracker.getInstance().getSearchLog()
						.setKeyword(query)
						.setSearchBy("keyword");
			}
			// A typed or deleted query drops any suggestion picked before.
			setSelectedSuggestion(null);
			runSearch(query);
			searchInput.dismissDropDown();
		}
	};

	private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long id) {
		// Shows the picked name, keeps the suggestion, and searches for it, logging it as searched
		// by suggestion.
		Suggestion sug = (Suggestion) parent.getItemAtPosition(position);
		setSearchText(sug.getName());
		setSelectedSuggestion(sug);
		AnalyticsTracker.getInstance().getSearchLog()
				.setKeyword(sug.getName())
				.setSearchBy("suggestion");
		runSearch(sug.getName());
	}

	private void onSuggestionTagClicked(View tag) {
		// A tag tap only fills the field and moves the cursor to its end; it does not search.
		Suggestion sug = (Suggestion) tag.getTag(R.id.id_set_tag_suggestion);
		searchInput.setText(sug.getName());
		searchInput.setSelection(sug.getName().length());
	}

	private boolean onSearchTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setSuggestionsShown(true);
			if (searchInput.getText().length() <= 0) {
				searchInput.setText("");
			}
			searchInput.setCursorVisible(true);
		}
		// Returning false leaves the touch unconsumed, so the field still handles it normally.
		return false;
	}

	private void openRequestActivity(View v) {
		Intent intent = new Intent(getApplicationContext(), RequestRingtoneActivity.class);
		startActivity(intent);
		// Playback is stopped after the request screen is started.
		RingtonePlayer.getInstance().stop();
	}

	@Override
	protected boolean requiresLogin() {
		return true;
	}
	
	public void setClearOnBack(boolean clearOnBack) {
		this.clearOnBack = clearOnBack;
	}
	
	public void addSearchListener(String identifier, QueryListener listener) {
		searchListeners.put(identifier, listener);
	}
	
	public void setSuggestionsShown(boolean show) {
		searchInput.setShowSuggestion(show);
	}

	public void setSelectedSuggestion(Suggestion suggestion) {
		selectedSuggestion = suggestion;
	}

	public void setSearchText(String query) {
		// Suggestions are switched off before the text is set. The clear button shows only for a
		// non-empty query, and the cursor is hidden then. For "" the cursor is left as it was.
		setSuggestionsShown(false);
		clearButton.setVisibility((query.length() > 0) ? View.VISIBLE : View.GONE);
		searchInput.setText(query);
		searchInput.setSelection(query.length());
		if (!query.isEmpty()) {
			searchInput.setCursorVisible(false);
		}
	}

	public void setAddRequestVisible(boolean visible) {
		addRequestButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void toggleKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		// The field takes focus before the keyboard is shown, and gives it up before it is hidden.
		if (show) {
			searchInput.requestFocus();
			imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
		} else {
			searchInput.clearFocus();
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public String getBannerUnitId() {
		return getString(R.string.admod_ad_search_banner_unit_id);
	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_search);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		disposables = new CompositeDisposable();

		bindViews();
		View topBar = findViewById(R.id.layout_topbar);
		if (topBar != null) {
			topBar.setVisibility(View.VISIBLE);
			topBar.setOnClickListener(this);
		}
		searchInput = findViewById(R.id.edt_search);
		clearButton = findViewById(R.id.layout_delete_search);
		clearButton.setOnClickListener(this);
		if (searchInput != null) {
			searchInput.setTypeface(AppUtils.getTypeface(getApplicationContext()));
			searchInput.setEventListener(keyListener);
			// Suggestions start after one typed character, and the drop-down spans the full screen
			// width in pixels.
			searchInput.setThreshold(1);
			searchInput.setAdapter(new SuggestionAdapter(this));
			searchInput.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
			searchInput.setClearButton(clearButton);
			searchInput.setDropDownWidth(getScreenWidth());
			// A list pick runs a search, while the adapter's tag handler only fills in the text.
			searchInput.setOnItemClickListener(this::onSuggestionClicked);
			((SuggestionAdapter)searchInput.getAdapter()).setSuggestionHandler(this::onSuggestionTagClicked);
			searchInput.dismissDropDown();
			searchInput.setOnTouchListener(this::onSearchTouch);
		}

		findViewById(R.id.layout_delete_search).setOnClickListener(this);
		findViewById(R.id.icon_back).setOnClickListener(this);

		addRequestButton = findViewById(R.id.icon_add_request);
		addRequestButton.setOnClickListener(this::openRequestActivity);

		String query = getIntent().getStringExtra("onSearchKey");
		// A null or empty extra is stored as "". A non-empty one is also shown in the field with
		// the drop-down closed.
		pendingQuery = query;
		if (pendingQuery != null && !pendingQuery.isEmpty()) {
			setSearchText(query);
			searchInput.dismissDropDown();
		} else {
			pendingQuery = "";
		}

		// The fragment is attached last, after pendingQuery is set.
		getSupportFragmentManager().beginTransaction().replace(R.id.container_search, new SearchFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		// Back first drops the picked suggestion and hides suggestions. It then clears a non-empty
		// query instead of leaving.
		setSelectedSuggestion(null);
		setSuggestionsShown(false);
		String query = searchInput.getText().toString();
		if (!query.isEmpty()) {
			// Only this typed-text path can log the query as an unexpected search.
			if (!skipHistorySave) {
				AnalyticsTracker.getInstance().logSearchUnexpected(query.trim());
			}
			setSearchText("");
			runSearch("");
			RingtonePlayer.getInstance().stop();
		} else if (clearOnBack) {
			setSearchText("");
			runSearch("");
			RingtonePlayer.getInstance().stop();
		} else {
			// Hides the keyboard before the activity finishes.
			toggleKeyboard(false);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_topbar) {
			RingtonePlayer.getInstance().stop();
			searchInput.dismissDropDown();
			toggleKeyboard(true);
			// The field is emptied first, so the search below always receives "".
			setSearchText("");
			runSearch(searchInput.getText().toString());
		} else if (v.getId() == R.id.layout_delete_search) {
			// Empties the field and reopens suggestions and the keyboard without running a search.
			setSuggestionsShown(true);
			searchInput.setText("");
			searchInput.setCursorVisible(true);
			toggleKeyboard(true);
			searchInput.requestFocus();
			clearButton.setVisibility(View.GONE);
			setSelectedSuggestion(null);
		} else if (v.getId() == R.id.icon_back) {
			onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume shows the pending query and the keyboard again until consumePendingQuery
		// empties it.
		if (pendingQuery != null && !pendingQuery.isEmpty()) {
			setSearchText(pendingQuery.trim());
			toggleKeyboard(true);
		}
	}

	public void runSearch(String query) {
		if (query.length() >= 0) {
			if (query.length() > 0) {
				// The keyboard is hidden only for a non-empty query; an empty query leaves it as
				// it is.
				toggleKeyboard(false);
			}
			skipHistorySave = false;

			for (QueryListener listener :searchListeners.values()) {
				// Each listener's exception is caught and logged, so the remaining listeners still
				// get the query.
				try {
					listener.onQueryChanged(query);
				} catch (Exception e) {
					AppUtils.logError(e, "doSearchListener");
				}
			}
		}
	}

	public String consumePendingQuery() {
		// Returns the intent query once; later calls get "".
		String query = pendingQuery;
		pendingQuery = "";
		return query;
	}

	public Suggestion getSelectedSuggestion() {
		return selectedSuggestion;
	}
}

package com.obralix.ringtonefree.forphone.handler;

import android.view.View;

/**
 * Told when a suggestion row's arrow is tapped; the view carries the Suggestion under
 * R.id.id_set_tag_suggestion.
 */
public interface SuggestionHandler {
    void onSuggestionClick(View view);
}

/*
 * An auto-complete field that debounces filtering through a Handler, so only the latest request
 * within autoCompleteDelay milliseconds reaches the base class's filter. The override of
 * performFiltering shows the loading indicator and the clear button, then queues a message. The
 * handler later calls the base filter directly. onFilterComplete hides the indicator again.
 * Suggestions stay off until setShowSuggestion(true) is called, and onKeyDown forwards each key
 * with the current text to an optional listener.
 */
package com.obralix.ringtonefree.forphone.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.listener.BusEvent;
import com.obralix.ringtonefree.forphone.listener.KeyEventListener;

public class RingAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * Debounce window in milliseconds; 100 by default and changed only through
     * setAutoCompleteDelay.
     */
    private int autoCompleteDelay;
    private ProgressBar loadingIndicator;

    private View clearButton;
    private boolean showSuggestion;
    private KeyEventListener<KeyEvent> eventListener;

    /**
     * Each queued message carries the text in obj and the key code in arg1, and uses 101220 as its
     * what code so pending requests can be removed by that code.
     */
    private final Handler filterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Calls the base class's performFiltering rather than this class's override, so a
            // delivered message runs the real filter instead of queuing another delayed message.
            RingAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public RingAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        autoCompleteDelay = 100;
        showSuggestion = false;
        eventListener = null;
        setDropDownBackgroundResource(R.color.transparent);
    }

    @Override
    public boolean enoughToFilter() {return true;}

    @Override
    public void onFilterComplete(int count) {
        // The indicator stays visible from the moment filtering is queued until the filter reports
        // its result count here.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // On gaining focus, the current text is filtered at once, through the debounce, so
        // suggestions can appear before the user types; nothing happens while no adapter is set.
        if (focused && getAdapter() != null) {
            performFiltering(getText(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener gets the text as it stands before the base class handles this key.
        if (eventListener != null) {
            eventListener.onEvent(new BusEvent<>(getText().toString(), event));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // With suggestions off, any queued request is dropped as well, so a message queued before
        // the flag was turned off never runs the filter.
        if (!showSuggestion) {
            filterHandler.removeMessages(101220);
            return;
        }

        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        // The clear button is only ever revealed here, once the text is non-empty; hiding it again
        // is left to other code.
        if (text.length() > 0 && clearButton != null && clearButton.getVisibility()
                != View.VISIBLE) {
            clearButton.setVisibility(View.VISIBLE);
        }

        // Only the last request within the delay reaches the real filter.
        filterHandler.removeMessages(101220);
        // For example, three keystrokes 40 ms apart with the 100 ms default leave only the third
        // message, which fires 100 ms after the last key.
        filterHandler.sendMessageDelayed(filterHandler.obtainMessage(101220, keyCode, 0, text),
                             autoCompleteDelay);
    }

    /**
     * Takes effect for requests queued after the call; a message already queued keeps its old
     * delay.
     */
    public void setAutoCompleteDelay(int delay) {
        autoCompleteDelay = delay;
    }

    public void setEventListener(KeyEventListener<KeyEvent> eventListener) {
        this.eventListener = eventListener;
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    public void setClearButton(View clearButton) {
        this.clearButton = clearButton;
    }

    /**
     * Read on every performFiltering call, so switching it takes effect from the next keystroke or
     * focus change.
     */
    public void setShowSuggestion(boolean showSuggestion) {
        this.showSuggestion = showSuggestion;
    }
}

/*
 * Shows a list of ringtones in a RecyclerView and handles taps on each row: a tap either previews
 * the ringtone through the shared RingtonePlayer singleton or opens DetailActivity. Subclasses
 * inflate the layout in createContentView and find their views in setupView. The click handler,
 * the player listener and the spinner helpers share playingId and playingPosition to find the row
 * that is currently playing. On that row the player listener shows or hides a wait spinner and
 * keeps the screen on while an online ringtone loads. onDestroyView removes the listener and
 * unregisters the adapter's receivers.
 */
package com.obralix.ringtonefree.forphone.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.ringtonefree.forphone.BaseDialogActivity;
import com.obralix.ringtonefree.forphone.DetailActivity;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.RingtonePlayer;
import com.obralix.ringtonefree.forphone.SearchActivity;
import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.adapter.RingtoneListAdapter;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.listener.ItemBindListener;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.gson.Gson;

/**
 * T is the host activity type; onCreate sets it with an unchecked cast from getActivity(), so a
 * host of the wrong type only fails at the point it is used.
 */
public abstract class BaseRingtoneFragment<T extends BaseDialogActivity> extends Fragment {

    /**
     * Null until onCreate runs; getHostActivity and the progress helpers depend on it being set.
     */
    protected T activity;
    protected RecyclerView recyclerView;
    protected ProgressBar progressBar;
    protected boolean listenEnabled;
    protected int maxListenCount;

    /**
     * -1 means nothing is playing; playRingtone updates playingId with the parsed ringtone id and
     * openDetail updates playingPosition, which findItemView reads to locate the row.
     */
    protected int playingId = -1;
    protected int playingPosition = -1;

    protected View rootView = null;
    /**
     * Last status icon passed to playRingtone; onStop resets it to the normal icon.
     */
    protected ImageView statusIcon = null;
    /**
     * Registered with the player under this class's simple name in playRingtone and removed under
     * the same key in onDestroyView.
     */
    protected RingtonePlayer.PlayerListener playerListener = new RingtonePlayer.PlayerListener() {
        @Override
        public void onResume(Ringtone ringtone) {
        }

        @Override
        public void onStop(Ringtone ringtone) {
            getHostActivity().clearKeepScreenOn();
            hideProgressWait();
            if (statusIcon != null) {
                statusIcon.setImageResource(R.drawable.icon_normal);
            }
        }

        @Override
        public void onPause(Ringtone ringtone) {
        }

        @Override
        public void onIdle(Ringtone ringtone) {
            // Only online ringtones show the wait spinner and keep the screen on; onStop,
            // onPlaying and onError hide the spinner again, and onStop also clears keep-screen-on.
            if (ringtone != null && ringtone.isOnline()) {
                getHostActivity().keepScreenOn();
                showProgressWait();
            }
        }

        @Override
        public void onPlaying(Ringtone ringtone) {
            hideProgressWait();
        }

        @Override
        public void onError(Ringtone ringtone) {
            hideProgressWait();
        }

        @Override
        public void onCompleted(Ringtone ringtone) {
        }
    };

    /**
     * Runs on every row bind and attaches one shared click handler to four of the row's views, so
     * the tapped view's id picks the action.
     */
    protected ItemBindListener itemClickListener = new ItemBindListener() {
        @Override
        public void onBind(RecyclerView.ViewHolder vh) {

            try {
                final RingtoneListAdapter.RingtoneViewHolder holder = (RingtoneListAdapter.RingtoneViewHolder) vh;
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        Ringtone ringtone = (Ringtone) holder.listLayout.getTag(R.id.id_set_tag_ringtone);
                        // Rows holding a ringtone either preview or open detail; other rows go to
                        // onRingtoneSelected, but only when they have a URL.
                        if (ringtone.isRingtone()) {
                            // For new users, taps on the name or time views open the detail screen
                            // instead of starting a preview.
                            boolean open = (v.getId() == R.id.ringtone_list_name
                                    || v.getId() == R.id.ringtone_time)
                                    && AppPreferences.getInstance().isNewUser();
                            if (v.getId() == R.id.layout_btn_click_detail || open) {
                                RingtoneListAdapter adapter = (RingtoneListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    // Hands the adapter's whole list to DetailActivity through a
                                    // static field before it starts.
                                    DetailActivity.ringtones = adapter.getRingtones();
                                }
                                openDetail(ringtone, false, holder.position);
                            } else {
                                // When the tap was on the status icon itself that view is used;
                                // otherwise the row's own status icon is used.
                                statusIcon = id == R.id.icon_list_ringtone_status ? (ImageView) v
                                        : holder.statusIcon;
                                playRingtone(holder.timeProgress, statusIcon, ringtone, holder.position);
                            }

                            SearchActivity.skipHistorySave = true;
                        } else {
                            if (ringtone.getUrl() != null) {
                                int position = holder.position;
                                SearchActivity.skipHistorySave = false;
                                onRingtoneSelected(position, ringtone);
                            }
                        }
                    }
                };

                holder.listLayout.setOnClickListener(listener);
                holder.statusIcon.setOnClickListener(listener);
                holder.nameText.setOnClickListener(listener);
                holder.detailClickLayout.setOnClickListener(listener);

                Ringtone ringtone = (Ringtone) holder.listLayout.getTag(R.id.id_set_tag_ringtone);
                // Rows get recycled, so a row bound to the playing ringtone has its progress bar
                // and icon handed back to the player; e.g. playingId 42 becomes "42" and matches a
                // ringtone whose id is "42".
                if (ringtone != null && String.valueOf(playingId).equals(ringtone.getId())) {
                    RingtonePlayer.getInstance().bindViews(holder.timeProgress, holder.statusIcon);
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    };

    protected T getHostActivity() {
        return activity;
    }

    /**
     * Falls back to the application context when the fragment is detached, so this override does
     * not return null.
     */
    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context != null) {
            return context;
        } else return MainApplication.getInstance().getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (T) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // detach the cached root view from its previous parent before reusing it
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The view is inflated with no container, so it is not attached to a parent here.
        rootView = createContentView(inflater, null);

        try {
            setupView(rootView);
            // The stored value is read with the current field as its default, which is 0 the first
            // time.
            maxListenCount = AppPreferences.getInstance().getInt("max_listen", maxListenCount);
            listenEnabled = AppPreferences.getInstance().isInterSupported();
        } catch (Exception e) {
            AppUtils.logException(e, "Error: ");
        }

        return rootView;
    }


    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected abstract void setupView(View rootView);

    protected void onRingtoneSelected(final int position, final Ringtone ringtone) {

    }

    /**
     * Stops any preview before leaving; the ringtone goes to DetailActivity as Gson JSON, and
     * request code 1111 is matched again in onActivityResult.
     */
    protected void openDetail(final Ringtone ringtone, boolean isPlay, int position) {
        RingtonePlayer.getInstance().stop();

        this.playingPosition = position;

        Intent intent = new Intent(activity, DetailActivity.class);
        String detailRingtone = new Gson().toJson(ringtone);
        intent.putExtra("KeyRingtone", detailRingtone);
        intent.putExtra("KeyPositionRingtone", position);
        intent.putExtra("isPlay", isPlay);

        startActivityForResult(intent, 1111);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared player so a preview does not keep playing while the fragment is not in
        // the foreground.
        RingtonePlayer.getInstance().pause();
    }

    protected void hideProgressBar() {
        if (progressBar != null) {
            // Posted through the host activity so subclasses can call this from a background
            // thread.
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    protected void showProgressBar() {
        if (progressBar != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Uses the same simple-name key as addListener in playRingtone, so only this fragment
        // class's listener is removed.
        RingtonePlayer.getInstance().removeListener(this.getClass().getSimpleName());
        try {
            if (recyclerView.getAdapter() != null) {
                RingtoneListAdapter adapter = (RingtoneListAdapter) recyclerView.getAdapter();
                adapter.unregisterReceivers();
            }

        } catch (Exception e) {
            AppUtils.logException(e);
        }

        super.onDestroyView();
    }

    /**
     * Does nothing when playingPosition is -1 or the row is scrolled off screen, because
     * findItemView then returns null.
     */
    private void hideProgressWait() {
        View viewPlayingAtPosition = findItemView(playingPosition);
        if (viewPlayingAtPosition != null &&
                viewPlayingAtPosition.findViewById(R.id.progress_wait_play_ringtone) != null) {
            viewPlayingAtPosition.findViewById(R.id.progress_wait_play_ringtone).setVisibility(View.GONE);
        }
    }

    private void showProgressWait() {
        View viewPlayingAtPosition = findItemView(playingPosition);
        if (viewPlayingAtPosition != null &&
                viewPlayingAtPosition.findViewById(R.id.progress_wait_play_ringtone) != null) {
            viewPlayingAtPosition.findViewById(R.id.progress_wait_play_ringtone).setVisibility(View.VISIBLE);
        }
    }

    protected void playRingtone(ProgressBar timeProgress, ImageView statusIcon, Ringtone ringtone, int position) {
        int keyId = 0;
        try {
            // A non-numeric or null id leaves keyId at 0.
            keyId = Integer.valueOf(ringtone.getId());
        } catch (Exception ignore) {
        }
        try {
            // Clears the wait spinner on the previously playing row and resets its icon, choosing
            // the icon from that row's ringtone's online flag.
            View viewPlayingAtPosition = findItemView(playingPosition);
            if (viewPlayingAtPosition != null &&
                    viewPlayingAtPosition.findViewById(R.id.progress_wait_play_ringtone) != null) {
                viewPlayingAtPosition.findViewById(R.id.progress_wait_play_ringtone).setVisibility(View.GONE);
                ImageView previousIcon = viewPlayingAtPosition.findViewById(R.id.icon_list_ringtone_status);
                previousIcon.setImageResource(((Ringtone) previousIcon.getTag(R.id.id_set_tag_ringtone)).isOnline()
                        ? R.drawable.icon_normal : R.drawable.icon_download_status);
            }

            RingtonePlayer player = RingtonePlayer.getInstance();
            // A different id starts a new preview; the same id toggles play and pause. E.g. while
            // 42 plays, tapping 42 pauses it and tapping 7 starts 7.
            if (player.getCurrentId() != keyId) {
                this.playingId = keyId;
                this.playingPosition = position;

                // Hands the adapter the hash of the active icon so it can tell which row's icon is
                // the one playing.
                RingtoneListAdapter.playingViewHash = statusIcon.hashCode();

                // Registering again under the same key on each new play keeps a single entry for
                // this class.
                player.addListener(this.getClass().getSimpleName(), playerListener);
                // start now
                player.play(ringtone, getHostActivity(), timeProgress, statusIcon, "list");

                AnalyticsManager.getInstance().logEvent("e2_play_click_icon");
            } else {
                player.togglePlayPause();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns null for negative positions, before recyclerView is set, or when no holder is laid
     * out at that adapter position.
     */
    private View findItemView(int position) {
        View itemView = null;
        if (recyclerView != null && position >= 0) {
            RecyclerView.ViewHolder viewHolderAtPosition = recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolderAtPosition != null) {
                itemView = viewHolderAtPosition.itemView;
            }
        }
        return itemView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the detail request that carries the flag extra tries to show an
        // interstitial ad.
        if (resultCode == Activity.RESULT_OK && requestCode == 1111) {
            if (data != null && data.hasExtra("showFANInterAds")) {
                AdsHelper.tryShowInterstitial(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

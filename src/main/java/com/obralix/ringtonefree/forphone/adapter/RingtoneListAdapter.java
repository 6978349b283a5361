/*
 * Feeds a RecyclerView with one flat list made of three sections in a row: ringtone rows first,
 * then collection rows, then app rows. A position is mapped to its section through ringtoneCount,
 * collectionCount and appCount. Native ad placeholders are spliced into the section lists as
 * entries carrying the ad marker id, unless ads are removed or unsupported (or, for ringtones
 * only, the list is a detail list). More pages come from a PagedList through loadMore and
 * addRingtones, which notify only the inserted range. Two receivers registered in the constructor
 * rebuild or rebind ad rows when ad state changes, and ringtone binding keeps the shared
 * RingtonePlayer attached to whichever row holds its current id.
 */
package com.obralix.ringtonefree.forphone.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obralix.ringtonefree.forphone.BaseDialogActivity;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.RingtonePlayer;
import com.obralix.ringtonefree.forphone.SearchActivity;
import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.remote.RequestUrl;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.listener.KeyEventListener;
import com.obralix.ringtonefree.forphone.listener.ItemBindListener;
import com.obralix.ringtonefree.forphone.model.App;
import com.obralix.ringtonefree.forphone.model.Collection;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.TimeAgoFormatter;
import com.obralix.ringtonefree.forphone.utils.PagedList;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.tp.inappbilling.tracking.EventTracker;

import lib.common.utils.LinkUtils;
import lib.common.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class RingtoneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Marker id that tags placeholder entries in all three section lists. getItemViewType turns
     * any entry carrying it into an ad row.
     */
    private static final String adId = "nativeAd";
    /**
     * Static, so every adapter instance shares it. setRingtoneUpdateListener keeps at most one
     * listener in it.
     */
    private static final List<KeyEventListener<Ringtone>> ringtoneUpdateListeners = new ArrayList<>();
    /**
     * Static set of ringtone ids already bound. Set.add returns false for a repeat, so the
     * tracking event in onBindViewHolder fires once per id across all adapter instances.
     */
    private static final Set<String> trackedRingtoneIds = new HashSet<>();
    /**
     * Hash of the status icon that was last bound as the player's current row. updatePlayState
     * compares recycled holders against it to notice that the playing row now shows another
     * ringtone.
     */
    public static int playingViewHash;
    /**
     * Interval between ad rows in the ringtone section. The default of 15 is replaced in the
     * constructor by the stored "native_ad_count" value.
     */
    private int nativeAdCount = 15;
    /**
     * The ringtone section exactly as displayed, ad placeholders and heading entries included.
     */
    private List<Ringtone> ringtones;
    private PagedList<Ringtone> ringtonePager;
    /**
     * Size of the ringtone section, ad rows included. It is also the position where the collection
     * section starts.
     */
    private int ringtoneCount;
    /**
     * Size of the collection section, counting its leading blank entry and its ad rows.
     */
    private int collectionCount;
    /**
     * Counts ad binds and successful loads. loadNativeAd uses it to choose between requesting a
     * fresh ad and rebinding the cached one.
     */
    private int adLoadCount = 0;
    /**
     * Size of the app section, counting its leading blank entry and its ad row.
     */
    private int appCount;
    /**
     * True when the host is a SearchActivity. It selects the search ad unit id in loadNativeAd.
     */
    private boolean isSearch = false;

    private ItemBindListener ringtoneCallback;
    private ItemBindListener collectionCallback;

    private List<Collection> collections = new ArrayList<>();
    private List<App> apps = new ArrayList<>();

    /**
     * Used for inflating, ad loading, Glide and receiver registration.
     */
    private final BaseDialogActivity activity;
    /**
     * isRequest and isDetail choose the ringtone row layout. isDetail also keeps ads out of the
     * ringtone section and skips play-state syncing.
     */
    private final boolean isRequest;
    private final boolean isDetail;
    /**
     * Unlike adsEnabled, this can change after construction through setNativeAdsDisabled. The
     * receivers and the ad binding read its current value.
     */
    private boolean nativeAdsDisabled;
    private final boolean adsEnabled;
    /**
     * The ad loaded most recently. Later ad rows rebind it instead of requesting again, and it is
     * destroyed when a new one replaces it.
     */
    private NativeAd nativeAd;
    private final AdsStateReceiver adsStateReceiver;
    private final OpenAdsStateReceiver openAdsReceiver;
    /**
     * Set by OpenAdsStateReceiver. While it is true, ad placeholders are INVISIBLE and no native
     * ad is loaded.
     */
    private boolean openAdsEnabled = false;
    private boolean openAdsHidden = false;

    /**
     * The ad settings are read before appendRingtones runs, because the ad splicing in that method
     * depends on them.
     */
    public RingtoneListAdapter(BaseDialogActivity activity, List<Ringtone> ringtones, boolean isRequest, boolean isDetail) {
        if (activity instanceof SearchActivity) {
            isSearch = true;
        }
        this.activity = activity;
        this.isRequest = isRequest;
        this.isDetail = isDetail;
        adsEnabled = AppPreferences.getInstance().isNativeSupported();
        nativeAdsDisabled = AppPreferences.getInstance().isRemoveAds();
        nativeAdCount = AppPreferences.getInstance().getInt("native_ad_count", nativeAdCount);

        appendRingtones(ringtones);

        adsStateReceiver = new AdsStateReceiver();
        openAdsReceiver = new OpenAdsStateReceiver();

        // Both receivers stay registered with the activity until unregisterReceivers is called.
        activity.registerAppReceiver(adsStateReceiver, new IntentFilter("changeAdsStateAction"));
        activity.registerAppReceiver(openAdsReceiver, new IntentFilter("changeAdsStateshowOpenAds"));
    }

    /**
     * Appends one batch to the displayed list and recomputes ringtoneCount. With ads on, an ad row
     * goes in before batch index i once real ringtones have started, if i > 1 and (i +
     * nativeAdCount - 5) % nativeAdCount == 0. With 15 that is (i + 10) % 15 == 0, so i = 5, 20,
     * 35. Because i counts within the batch, each page restarts the pattern.
     */
    private void appendRingtones(List<Ringtone> ringtones) {
        if (this.ringtones == null) {
            this.ringtones = new ArrayList<>();
        }
        // The no-ads path also covers detail lists, which never get ad rows here.
        if (nativeAdsDisabled || !adsEnabled || isDetail) {
            if (this.ringtones.size() > 0) {
                this.ringtones.addAll(ringtones);
            } else {
                // The list passed in becomes the backing list itself, so later batches are added
                // straight into it.
                this.ringtones = ringtones;
            }
        } else {
            // Stays false through leading entries that are not ringtones (headings), so no ad
            // lands among them. Once it turns true it stays true for the rest of the batch.
            boolean ringtonesStarted = false;
            for (int i = 0; i < ringtones.size(); i++) {
                if (!ringtonesStarted) {
                    ringtonesStarted = ringtones.get(i).isRingtone();
                }
                // once real ringtones start, insert a native ad row at a fixed interval
                if (ringtonesStarted && i > 1 && (i + nativeAdCount - 5) % nativeAdCount == 0) {
                    this.ringtones.add(Ringtone.newRingtone(adId, "", ""));
                }
                this.ringtones.add(ringtones.get(i));
            }
        }

        ringtoneCount = this.ringtones.size();
    }

    /**
     * Offset into collections for an adapter position, or -1 inside the ringtone section. With
     * ringtoneCount 40, position 42 gives 2.
     */
    private int collectionIndex(int position) {
        if (position >= ringtoneCount) {
            return position - ringtoneCount;
        } else {
            return -1;
        }
    }

    /**
     * Offset into apps, counted past both earlier sections. With 40 ringtone rows and 12
     * collection rows, position 55 gives 3.
     */
    private int appIndex(int position) {
        if (position >= ringtoneCount + collectionCount) {
            return position - (ringtoneCount + collectionCount);
        } else {
            return -1;
        }
    }

    public static List<KeyEventListener<Ringtone>> getRingtoneUpdateListeners() {
        return ringtoneUpdateListeners;
    }

    public void setRingtoneUpdateListener(KeyEventListener<Ringtone> listener) {
        if (ringtoneUpdateListeners.size() > 0) {
            ringtoneUpdateListeners.clear();
        }
        ringtoneUpdateListeners.add(listener);
    }

    /**
     * Clamps an offset past the end down to the last collection. It returns a new empty
     * Collection, never null, when no entry applies, such as when collectionIndex gives -1.
     */
    public Collection getCollection(int index) {
        index = collectionIndex(index);
        while (index >= collectionCount && index > 0) {
            index--;
        }
        return collections != null && !collections.isEmpty() && index >= 0 ? collections.get(index) : new Collection();
    }

    public PagedList<Ringtone> getRingtonePager() {
        return ringtonePager;
    }

    public List<Ringtone> getRingtones() {
        return ringtones;
    }

    /**
     * Clamps like getCollection, but returns null when nothing applies. onBindViewHolder hides the
     * row in that case.
     */
    public App getApp(int index) {
        index = appIndex(index);
        while (index >= appCount && index > 0) {
            index--;
        }
        return apps != null && !apps.isEmpty() && index >= 0 ? apps.get(index) : null;
    }

    /**
     * The ringtone section starts at position 0, so the position is used directly. Positions past
     * the section clamp to its last entry.
     */
    public Ringtone getRingtone(int index) {
        while (index >= ringtoneCount && index > 0) {
            index--;
        }
        return ringtones != null && !ringtones.isEmpty() && index >= 0 ? ringtones.get(index) : new Ringtone();
    }

    public boolean isNativeAdsDisabled() {
        return nativeAdsDisabled;
    }

    /**
     * Returns true when a next page existed and was appended, and false when there is no pager or
     * no further page. The home counter rises while it is at most 400 / AppUtils.pageLimitDivisor
     * (integer division) and then restarts at 1. For example, a divisor of 20 gives a bound of 20,
     * so the counter runs 1 to 21 and then wraps.
     */
    public boolean loadMore(boolean fromHome) {
        if (ringtonePager != null && ringtonePager.hasNextPage()) {
            if (fromHome) {
                String key = "e2_scroll_home_page_";
                int count = AppPreferences.getInstance().getHomePageLoadCount();
                if (count <= 400 / AppUtils.pageLimitDivisor) {
                    count = count + 1;
                } else {
                    count = 1;
                }
                AppPreferences.getInstance().setHomePageLoadCount(count);
                AnalyticsTracker.getInstance().logScrollPage();
                AnalyticsManager.getInstance().logEvent(key + count);
            }

            // The page returned by loadNextPage goes through addRingtones, so it gets ad rows and
            // a range notification like any other batch.
            addRingtones(ringtonePager.loadNextPage());
            return true;
        }
        return false;
    }

    /**
     * Any exception from the full refresh is logged instead of propagating to the caller.
     */
    public void refreshList() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    public void notifyRangeInserted(int positionStart, int itemCount) {
        try {
            notifyItemRangeInserted(positionStart, itemCount);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * New collections are taken only while none are held, so replacing them needs an empty call
     * first. An empty list clears the section without any notification. A blank first entry is
     * added when ringtones exist; it sits at position ringtoneCount, which getItemViewType treats
     * as the separator. With ads on, an ad goes before index i when i > 1 and (i + 4) % 7 == 0, so
     * i = 3, 10, 17.
     */
    public void setCollections(List<Collection> collections) {
        if (collections.size() == 0) {
            this.collections.clear();
            collectionCount = 0;
        }
        // Taken before the counts change, so the insertion is reported from the old end of the
        // list.
        int size = getItemCount();
        if (this.collections.size() == 0 && collections.size() > 0) {
            List<Collection> results = new ArrayList<>();
            if (ringtoneCount > 0) {
                results.add(0, new Collection());
            }

            if (nativeAdsDisabled || !adsEnabled) {
                results.addAll(collections);
            } else {
                for (int i = 0; i < collections.size(); i++) {
                    if (i > 1 && (i + 7 - 3) % 7 == 0) {
                        results.add(new Collection().setId(adId));
                    }
                    results.add(collections.get(i));
                }
            }
            this.collections = results;
            collectionCount = this.collections.size();
            notifyItemRangeInserted(size, collectionCount);
        }
    }

    public void setCollectionCallback(ItemBindListener collectionCallback) {
        this.collectionCallback = collectionCallback;
    }

    /**
     * A null list is ignored. Otherwise the ringtone section is rebuilt from scratch, the
     * collection and app sections are emptied, and a single full refresh redraws everything.
     */
    public void setRingtones(List<Ringtone> ringtones) {
        if (ringtones != null) {
            this.ringtones = null;
            appendRingtones(ringtones);
            setCollections(new ArrayList<>());
            setApps(new ArrayList<>());
            refreshList();
        }
    }

    public void setRingtonePager(PagedList<Ringtone> ringtonePager) {
        this.ringtonePager = ringtonePager;
    }

    public void setRingtoneCallback(ItemBindListener ringtoneCallback) {
        this.ringtoneCallback = ringtoneCallback;
    }

    /**
     * The three sections sit back to back, so the total is the sum of their sizes.
     */
    @Override
    public int getItemCount() {
        return ringtoneCount + collectionCount + appCount;
    }

    /**
     * Works like setCollections: apps are taken only while none are held, and an empty list clears
     * them. The caller's list is copied. A blank first entry fills the separator position when an
     * earlier section has rows, and one ad row follows it. For example, 3 apps with ads on and
     * ringtones present give [blank, ad, a1, a2, a3], so appCount is 5.
     */
    public void setApps(List<App> apps) {
        if (apps.size() == 0) {
            this.apps.clear();
            appCount = 0;
        }
        int size = getItemCount();
        if (this.apps.size() == 0 && apps.size() > 0) {
            List<App> list = new ArrayList<>(apps);
            int index = 0;
            if (ringtoneCount > 0 || collectionCount > 0) {
                list.add(0, new App());
                index = 1;
            }

            if (!nativeAdsDisabled && adsEnabled) {
                list.add(index, new App().setId(adId));
            }
            this.apps = list;
            appCount = this.apps.size();
            notifyItemRangeInserted(size, appCount);
        }
    }

    /**
     * Affects lists built later and ad binding. AdsStateReceiver reads it to decide whether to
     * strip ad rows or restore them.
     */
    public void setNativeAdsDisabled(boolean disabled) {
        this.nativeAdsDisabled = disabled;
    }

    /**
     * Sections are checked in order. Example with 40 ringtone rows, 12 collection rows and 5 app
     * rows: positions 0–39 are ringtone or ad rows, 40 is a separator, 41–51 are collection or ad
     * rows, 52 is a separator, and 53–56 are app or ad rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (ringtoneCount > 0 && position < ringtones.size()) {
            return ringtones.get(position).getId().equals(adId) ? RowType.NATIVE_AD_ITEM : RowType.RINGTONE_ITEM;
        }
        // The first row of the collection and app sections is the blank entry their setters added,
        // and it is shown as a separator. The position > 0 check keeps row 0 as content when it
        // opens the list.
        if (position > 0 && (position == ringtoneCount || position == ringtoneCount + collectionCount)) {
            return RowType.SEPARATOR_ITEM;
        }
        if (collectionCount > 0 && position < ringtoneCount + collectionCount) {
            return collections.get(collectionIndex(position)).getId().equals(adId) ? RowType.NATIVE_AD_ITEM : RowType.COLLECTION_ITEM;
        }
        if (appCount > 0 && position < ringtoneCount + collectionCount + appCount) {
            // The marker is the receiver of equals here, so an app whose id is null counts as an
            // app row.
            return adId.equals(apps.get(appIndex(position)).getId()) ? RowType.NATIVE_AD_ITEM : RowType.APP_ITEM;
        }
        return RowType.SEPARATOR_ITEM;
    }

    /**
     * Unregisters only when both receivers exist. NullPointerException and IllegalStateException
     * are logged rather than thrown.
     */
    public void unregisterReceivers() {
        if (adsStateReceiver != null && openAdsReceiver != null) {
            try {
                activity.unregisterReceiver(adsStateReceiver);
                activity.unregisterReceiver(openAdsReceiver);
            } catch (NullPointerException e) {
                AppUtils.logError(e, "Error unregisterAdsStateReceiver");
            } catch (IllegalStateException ex) {
                AppUtils.logError(ex, "Error unregisterAdsStateReceiver");
            }
        }
    }

    /**
     * Null or empty batches do nothing. The reported count includes any ad rows appendRingtones
     * spliced in.
     */
    public void addRingtones(List<Ringtone> ringtones) {
        if (ringtones == null || ringtones.isEmpty()) {
            return;
        }

        // The rows go in after the last ringtone, before any collections and apps.
        int previousRingtoneCount = ringtoneCount;
        appendRingtones(ringtones);
        notifyRangeInserted(previousRingtoneCount, ringtoneCount - previousRingtoneCount);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RingtoneViewHolder) {
            RingtoneViewHolder ringtoneViewHolder = (RingtoneViewHolder) holder;
            Ringtone ringtone = getRingtone(position);
            // Stored on the holder so the bind callback can read which row it serves.
            ringtoneViewHolder.position = position;

            // The ringtone goes in the keyed tag slot and the position in the plain tag slot.
            // These are separate slots on a View, so click handlers can read both.
            ringtoneViewHolder.listLayout.setTag(R.id.id_set_tag_ringtone, ringtone);
            ringtoneViewHolder.statusLayout.setTag(R.id.id_set_tag_ringtone, ringtone);
            ringtoneViewHolder.statusIcon.setTag(R.id.id_set_tag_ringtone, ringtone);
            ringtoneViewHolder.nameText.setTag(R.id.id_set_tag_ringtone, ringtone);
            ringtoneViewHolder.detailClickLayout.setTag(R.id.id_set_tag_ringtone, ringtone);

            ringtoneViewHolder.listLayout.setTag(position);
            ringtoneViewHolder.statusIcon.setTag(position);
            ringtoneViewHolder.nameText.setTag(position);
            ringtoneViewHolder.detailClickLayout.setTag(position);

            if (trackedRingtoneIds.add(ringtone.getId())) {
                EventTracker.getInstance().trackEvent("pjt2r9");
            }

            if (ringtone.isRingtone()) {
                // A holder that showed a heading row gets the ringtone row's states back.
                ringtoneViewHolder.nameText.setEnabled(true);
                ringtoneViewHolder.detailClickLayout.setVisibility(View.VISIBLE);
                ringtoneViewHolder.statusLayout.setVisibility(View.VISIBLE);
                ringtoneViewHolder.nameText.setGravity(Gravity.TOP | Gravity.START);
                // In detail lists an offline ringtone keeps whatever icon the row already had. In
                // other lists updatePlayState may overwrite the icon set here.
                if (ringtone.isOnline()) {
                    ringtoneViewHolder.statusIcon.setImageResource(R.drawable.icon_normal);
                } else if (!isDetail) {
                    ringtoneViewHolder.statusIcon.setImageResource(R.drawable.icon_download_status);
                }

                if (!isDetail) {
                    updatePlayState(ringtoneViewHolder, ringtone);
                }
            } else {
                // Rows that are not ringtones are drawn as headings. Only the one at position 0 is
                // disabled and shows the bold, all-caps trends title.
                ringtoneViewHolder.nameText.setEnabled(position != 0);
                ringtoneViewHolder.detailClickLayout.setVisibility(View.GONE);
                ringtoneViewHolder.statusLayout.setVisibility(View.GONE);
                ringtoneViewHolder.nameText.setGravity(Gravity.CENTER);
            }
            if (!ringtone.isRingtone()) {
                if (position == 0) {
                    ringtoneViewHolder.nameText.setAllCaps(true);
                    ringtoneViewHolder.nameText.setTypeface(null, Typeface.BOLD);
                    ringtoneViewHolder.nameText.setText(R.string.search_trends);
                } else {
                    ringtoneViewHolder.nameText.setAllCaps(false);
                    ringtoneViewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                    ringtoneViewHolder.nameText.setText(ringtone.getName());
                }
            } else {
                ringtoneViewHolder.nameText.setAllCaps(false);
                ringtoneViewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                ringtoneViewHolder.nameText.setText(ringtone.getName());
                if (ringtoneViewHolder.timeText != null) {
                    // The created date is read as epoch milliseconds. The resulting Date is the
                    // same instant whatever zone the Calendar uses.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
                    calendar.setTimeInMillis(ringtone.getCreatedDate());
                    ringtoneViewHolder.timeText.setText(TimeAgoFormatter.format(calendar.getTime()));
                }
            }

            if (ringtoneCallback == null) {
                return;
            }
            ringtoneCallback.onBind(ringtoneViewHolder);

        } else if (holder instanceof CollectionViewHolder) {
            CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
            Collection collection = getCollection(position);

            // The position tag is set before the null check, so it is present even when the method
            // returns early.
            AppUtils.setPositionTag(collectionViewHolder.layout, position);

            if (collection == null) {
                return;
            }

            collectionViewHolder.layout.setTag(collection);

            // Without an image URL, the image only gets a position tag and no load is started.
            if (collection.getUrlImg() != null) {
                loadCollectionImage(collectionViewHolder.image, collection.getUrlImg());
            } else {
                AppUtils.setImagePositionTag(collectionViewHolder.image, position);
            }

            collectionViewHolder.nameText.setText(collection.getName());
            if (collectionCallback == null) {
                return;
            }
            collectionCallback.onBind(collectionViewHolder);
        } else if (holder instanceof AdViewHolder) {
            // With ads disabled the placeholder collapses, but the row itself remains. While open
            // ads are showing, INVISIBLE keeps the row's space.
            final boolean isAdsDisabled = isNativeAdsDisabled();
            AdViewHolder adsViewHolder = (AdViewHolder) holder;
            if (isAdsDisabled) {
                adsViewHolder.adPlaceholder.setVisibility(View.GONE);
            } else {
                adsViewHolder.adPlaceholder.setVisibility(openAdsEnabled ? View.INVISIBLE : View.VISIBLE);
                // A load starts only when the last open-ads broadcast neither enabled open ads nor
                // hid the ad rows.
                if (!openAdsEnabled && !openAdsHidden) {
                    loadNativeAd(adsViewHolder);
                }
            }
        } else if (holder instanceof MoreAppViewHolder) {
            MoreAppViewHolder moreAppHolder = (MoreAppViewHolder) holder;
            App app = getApp(position);
            // getApp returns null when no app matches the position. The row is then hidden if its
            // layout has a container.
            if (app != null) {
                moreAppHolder.bindApp(app).bindClickListener(onAppClickListener);
                ImageLoader.loadImage(activity, app.getUrlImg(), moreAppHolder.image);
            } else if (moreAppHolder.container != null) {
                moreAppHolder.container.setVisibility(View.GONE);
            }
        } else if (holder instanceof SeparatorViewHolder) {
            SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) holder;
            // When there are no collections, ringtoneCount equals the app boundary. For example,
            // with 40 ringtone rows and no collections, position 40 fails the first check and gets
            // the more-apps title.
            if (position == ringtoneCount && collectionCount > 0) {
                separatorViewHolder.title.setText(R.string.title_collection);
            } else if (position == ringtoneCount + collectionCount) {
                separatorViewHolder.title.setText(R.string.more_app);
            }
        }
    }

    /**
     * For ringtone rows isRequest is checked first, then isDetail. Unknown view types fall back to
     * a separator row.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row;
        switch (viewType) {
            case RowType.RINGTONE_ITEM:
                if (isRequest) {
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ringtone_listview_request, parent, false);
                } else if (isDetail) {
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ringtone_listview_detail, parent, false);
                } else {
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ringtone_listview, parent, false);
                }
                return new RingtoneViewHolder(row);
            case RowType.NATIVE_AD_ITEM:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_row_item, parent, false);
                return new AdViewHolder(row);
            case RowType.APP_ITEM:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.moreapp_listview, parent, false);
                return new MoreAppViewHolder(row);
            case RowType.COLLECTION_ITEM:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_row, parent, false);
                return new CollectionViewHolder(row);
            case RowType.SEPARATOR_ITEM:
            default:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.separator_row, parent, false);
                return new SeparatorViewHolder(row);
        }
    }

    /**
     * Destroys the previously held ad before keeping the new one, so the adapter holds a single
     * NativeAd. The layout depends on how AdsHelper classifies the ad's mediation source.
     */
    private void showNativeAd(final AdViewHolder viewHolder, final NativeAd ad) {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId;
        if (AdsHelper.isFacebookMediated(nativeAd)) {
            layoutId = R.layout.native_ad_fan_unified;
        } else {
            layoutId = R.layout.native_ad_unified;
        }
        NativeAdView adView = (NativeAdView) inflater.inflate(layoutId, null);
        AdsHelper.bindNativeAd(nativeAd, adView, viewHolder.adPlaceholder);
    }

    private void loadCollectionImage(ImageView imageView, String urlImage) {
        // The full URL comes from the server config's collection factory. With
        // DiskCacheStrategy.DATA, Glide caches only the original downloaded data on disk. A
        // placeholder shows while loading and a different drawable shows on error.
        String itemUrl = ServerConfig.getInstance().newCollectionFactory().create(urlImage).build();
        AppUtils.logDebug(">>>>>>>>>>>>>>>>>urlImage: " + itemUrl);
        Glide.with(activity).load(itemUrl)
                .placeholder(R.drawable.bg_collection_item0)
                .error(R.drawable.bg_collection_item2)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                .into(imageView);
    }

    /**
     * A fresh request is made on the first bind, when no ad is cached, or when adLoadCount is a
     * multiple of 4 below 41; otherwise the cached ad is rebound. If each load finishes before the
     * next bind, the count runs: request to 1, loaded to 2, reuse to 3, reuse to 4, request to 5,
     * loaded to 6, and so on. Past 40, a held ad is only ever reused.
     */
    private void loadNativeAd(AdViewHolder viewHolder) {
        if (activity == null) {
            return;
        }
        if (adLoadCount == 0 || nativeAd == null || (adLoadCount > 0 && adLoadCount % 4 == 0 && adLoadCount < 41)) {
            adLoadCount++;
            // The ad unit id resource depends on whether the host is the search screen.
            AdLoader.Builder builder = new AdLoader.Builder(activity, activity.getString(isSearch ? R.string.admod_ad_native_search_id : R.string.admod_ad_native_id));
            builder.forNativeAd(unifiedNativeAd -> showNativeAd(viewHolder, unifiedNativeAd));
            builder.withNativeAdOptions(AdsHelper.buildNativeAdOptions());
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                int attempts = 0;

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    // The placeholder is hidden on every failure, and onAdLoaded shows it again if
                    // a retry succeeds.
                    viewHolder.adPlaceholder.setVisibility(View.GONE);

                    // attempts belongs to this listener. A failed load is retried twice with the
                    // same builder and callbacks, for three requests in all, before the failure is
                    // logged.
                    if (attempts < 2) {
                        attempts++;
                        AdLoader adLoader = builder.build();
                        AdRequest adRequest = AdsHelper.buildAdRequest();

                        adLoader.loadAd(adRequest);
                    } else {
                        AnalyticsManager.getInstance().logEvent("e1_native_fail_to_show");
                        AnalyticsTracker.getInstance().logAds("admob", "native", "fail", error.getCode());
                        AdsHelper.loadInterstitialIfAllowed();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A successful load also advances the counter toward the next refresh
                    // multiple.
                    adLoadCount++;

                    viewHolder.adPlaceholder.setVisibility(View.VISIBLE);

                    AnalyticsManager.getInstance().logEvent("e1_native_showed");
                    AnalyticsTracker.getInstance().logAds("admob", "native", "success", 9999);
                    AdsHelper.loadInterstitialIfAllowed();
                }
            }).build();

            AppUtils.logDebug("load native ad !!!!!!");
            AdRequest adRequest = AdsHelper.buildAdRequest();
            adLoader.loadAd(adRequest);
        } else {
            // Rebinds the cached ad into this row's placeholder using a freshly inflated view.
            // This follows the same layout choice as showNativeAd but does not destroy anything.
            adLoadCount++;
            LayoutInflater inflater = LayoutInflater.from(activity);
            int layoutId;
            if (AdsHelper.isFacebookMediated(nativeAd)) {
                layoutId = R.layout.native_ad_fan_unified;
            } else {
                layoutId = R.layout.native_ad_unified;
            }
            NativeAdView adView = (NativeAdView) inflater.inflate(layoutId, null);
            AdsHelper.bindNativeAd(nativeAd, adView, viewHolder.adPlaceholder);
        }
    }

    /**
     * Matches the row against the player's current id, which is compared as an int. An id that
     * does not parse as an integer throws NumberFormatException; the catch logs it and the row
     * keeps its current state.
     */
    private void updatePlayState(RingtoneViewHolder ringtoneViewHolder, Ringtone ringtone) {
        RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
        try {
            int ringtoneId = Integer.parseInt(ringtone.getId());
            if (ringtonePlayer.getCurrentId() == ringtoneId) {
                ringtonePlayer.setDownloadState(false, ringtone.isOnline());
                int downloadIcon = ringtonePlayer.isPlayerPlaying() ? R.drawable.icon_playing : R.drawable.icon_pause;
                ringtoneViewHolder.statusIcon.setImageResource(downloadIcon);
                ringtoneViewHolder.timeProgress.setVisibility(View.VISIBLE);
                playingViewHash = ringtoneViewHolder.statusIcon.hashCode();
                if (ringtone.isLoading()) {
                    ringtoneViewHolder.waitProgress.setVisibility(View.VISIBLE);
                }

                // After this call the player holds this row's progress bar and icon, and it
                // updates them while playing.
                ringtonePlayer.bindViews(ringtoneViewHolder.timeProgress, ringtoneViewHolder.statusIcon);
            } else {
                // This recycled holder was the playing row and now shows a different ringtone, so
                // the player's download state is set before the progress views are reset.
                if (ringtoneViewHolder.statusIcon.hashCode() == playingViewHash) {
                    ringtonePlayer.setDownloadState(true, ringtone.isOnline());
                }
                ringtoneViewHolder.timeProgress.setVisibility(View.GONE);
                ringtoneViewHolder.waitProgress.setVisibility(View.GONE);
                if (ringtone.isOnline()) {
                    ringtoneViewHolder.statusIcon.setImageResource(R.drawable.icon_normal);
                } else {
                    ringtoneViewHolder.statusIcon.setImageResource(R.drawable.icon_download_status);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Reads the App from the tag that bindApp stored. It opens the URL only when one is present,
     * logs the click either way, and then requests the app's click URL on a background thread,
     * ignoring the response.
     */
    private final View.OnClickListener onAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App app = (App) v.getTag();

            if (app.getUrl() != null && !app.getUrl().isEmpty()) {
                LinkUtils.openLink(v.getContext(), app.getUrl());
            }
            AnalyticsManager.getInstance().logEvent("e2_click_more_app");
            AnalyticsTracker.getInstance().logEventOnce("e2_click_more_app");
            new ItemActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ServerConfig.getInstance().getMoreAppClickUrl(app.getId()));
        }
    };

    // view types returned by getItemViewType
    private static final class RowType {
        static final int RINGTONE_ITEM = 0;
        static final int COLLECTION_ITEM = 1;
        static final int NATIVE_AD_ITEM = 2;
        static final int APP_ITEM = 4;
        static final int SEPARATOR_ITEM = 5;
    }

    /**
     * The placeholder starts INVISIBLE, so the row keeps its height until binding decides whether
     * to show it or collapse it.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout adPlaceholder;

        public AdViewHolder(View v) {
            super(v);

            adPlaceholder = v.findViewById(R.id.ad_placeholder);
            adPlaceholder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The image, name, install button and detail container share one listener, and bindApp stores
     * the App as each view's tag. container is null-checked before it is hidden.
     */
    private class MoreAppViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final ImageView image;
        private final View installButton;
        private final View detailContainer;

        private final View container;

        private MoreAppViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container_layout);
            nameText = view.findViewById(R.id.txt_nameMoreApp);
            image = view.findViewById(R.id.img_moreApp);
            installButton = view.findViewById(R.id.btn_install);
            detailContainer = view.findViewById(R.id.containerDetailApp);
        }

        private MoreAppViewHolder bindClickListener(View.OnClickListener clickListener) {
            checkViews();

            image.setOnClickListener(clickListener);
            nameText.setOnClickListener(clickListener);
            installButton.setOnClickListener(clickListener);
            detailContainer.setOnClickListener(clickListener);

            return this;
        }

        private MoreAppViewHolder bindApp(App app) {
            checkViews();
            nameText.setText(app.getName());

            image.setTag(app);
            nameText.setTag(app);
            installButton.setTag(app);
            detailContainer.setTag(app);

            return this;
        }

        /**
         * Throws when the layout lacks the name or image view. The install button and detail
         * container are not checked.
         */
        private void checkViews() {
            if (nameText == null || image == null) {
                throw new NullPointerException("Need set value for title and urlImage");
            }
        }
    }

    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        private SeparatorViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }

    /**
     * Public so bind callbacks can reach layout. The item view's tag holds the holder itself.
     */
    public class CollectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final ImageView image;

        public LinearLayout layout;

        private CollectionViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.name_collection);
            layout = view.findViewById(R.id.layout_item_collection);
            image = view.findViewById(R.id.img_collection);
            view.setTag(this);
        }
    }

    /**
     * The fields are public so ItemBindListener callbacks can use them. Binding allows timeText to
     * be missing, and the item view's tag holds the holder.
     */
    public class RingtoneViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout listLayout;
        public RelativeLayout statusLayout;
        public ImageView statusIcon;
        public TextView nameText;
        public TextView timeText;
        public ProgressBar timeProgress;
        public ProgressBar waitProgress;
        public View detailClickLayout;
        public int position;

        public RingtoneViewHolder(View itemView) {
            super(itemView);

            listLayout = itemView.findViewById(R.id.list_ringtone_layout);
            statusLayout = itemView.findViewById(R.id.layout_icon_list_ringtone_status);
            statusIcon = itemView.findViewById(R.id.icon_list_ringtone_status);
            timeProgress = itemView.findViewById(R.id.progressBarTimeRingDetail);
            waitProgress = itemView.findViewById(R.id.progress_wait_play_ringtone);
            nameText = itemView.findViewById(R.id.ringtone_list_name);
            timeText = itemView.findViewById(R.id.ringtone_time);
            detailClickLayout = itemView.findViewById(R.id.layout_btn_click_detail);

            itemView.setTag(this);
        }
    }

    /**
     * Sends only the first URL and discards its text. It runs on THREAD_POOL_EXECUTOR, which
     * executes tasks in parallel rather than on AsyncTask's default serial queue.
     */
    private static class ItemActionTask extends AsyncTask<RequestUrl, Integer, Void> {
        @Override
        protected Void doInBackground(RequestUrl... params) {
            RingtoneRepository.fetchText(params[0], false);
            return null;
        }
    }

    /**
     * Ignores the intent's contents and acts on the current nativeAdsDisabled value. When ads are
     * off it strips ad rows; when they are on and no ad row exists it rebuilds so appendRingtones
     * splices them back in. Either rebuild goes through setRingtones, which also empties
     * collections and apps.
     */
    private class AdsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ringtones == null) {
                return;
            }

            AppUtils.logDebug(">>>>>>>> AdsStateReceiver ");
            List<Ringtone> results;
            if (nativeAdsDisabled) {
                results = new PagedList<>(new ArrayList<>());

                for (Ringtone ringtone : ringtones) {
                    if (!ringtone.getId().equals(adId)) {
                        results.add(ringtone);
                    }
                }

                // No ad rows were stripped, so there is nothing to rebuild.
                if (results.size() == ringtones.size()) {
                    return;
                }
            } else {
                boolean hasAdRows = false;
                for (Ringtone ringtone : ringtones) {
                    if (ringtone.getId().equals(adId)) {
                        hasAdRows = true;
                        break;
                    }
                }
                if (hasAdRows) {
                    return;
                }
                // setRingtones drops the field before appending, so the rows are read from this
                // list into a fresh one.
                results = new PagedList<>(ringtones);
            }
            setRingtones(results);
        }
    }

    private class OpenAdsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag comes from the intent, not the adapter's own field. openAdsEnabled defaults
            // to true when the extra is missing.
            boolean isDetail = intent.getBooleanExtra("changeAdsStateshowOpenAdsDetail", false);
            openAdsEnabled = intent.getBooleanExtra("changeAdsStateshowOpenAds", true);

            // Detail broadcasts update openAdsEnabled but leave openAdsHidden unchanged and skip
            // the redraw.
            if (isDetail) {
                return;
            }

            // A full rebind is used so every ad row picks up the new visibility and loading rules.
            openAdsHidden = !openAdsEnabled;
            notifyDataSetChanged();
        }
    }
}

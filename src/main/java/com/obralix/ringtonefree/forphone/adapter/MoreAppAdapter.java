/*
 * Backs a list of App rows, each showing the app's name and image. The App object is stored as the
 * tag of the row's image, title, install button and container, so one shared click listener can
 * tell which app was clicked. A click opens the app's URL when it has one and logs a click event
 * to two analytics trackers. It also fires a background request to the server's click URL for that
 * app id, and the response is not used. setItems swaps the whole list and tells the view to
 * redraw.
 */
package com.obralix.ringtonefree.forphone.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.model.App;
import com.obralix.ringtonefree.forphone.remote.RequestUrl;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import lib.common.utils.LinkUtils;
import lib.common.utils.image.ImageLoader;

public class MoreAppAdapter extends BaseAdapter {

    private final Activity activity;
    private final LayoutInflater inflater;
    private final String logTag = "ClickMoreApp";
    private List<App> items;

    /**
     * Shared by every view of every row. It reads the App tag that bind set before bindListener
     * attached this listener.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final App app = (App) v.getTag();
            // A null or empty URL skips opening a link, but the click is still logged and the
            // click request still sent.
            if (app.getUrl() != null && !app.getUrl().isEmpty()) {
                LinkUtils.openLink(v.getContext(), app.getUrl());
            }
            AnalyticsManager.getInstance().logEvent("e2_click_more_app");
            AnalyticsTracker.getInstance().logEventOnce("e2_click_more_app");

            // THREAD_POOL_EXECUTOR lets these requests run in parallel instead of queueing behind
            // other AsyncTasks on the default serial executor.
            new FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ServerConfig.getInstance().getMoreAppClickUrl(app.getId()));
        }
    };

    public MoreAppAdapter(Activity activity, List<App> items) {
        this.items = new ArrayList<>();
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter shows no rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public App getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    public void setItems(List<App> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView title;
        private ImageView image;
        private View install;
        private View container;

        private ViewHolder bindListener(View.OnClickListener onItemClickListener) {
            validate();
            image.setOnClickListener(onItemClickListener);
            title.setOnClickListener(onItemClickListener);
            install.setOnClickListener(onItemClickListener);
            container.setOnClickListener(onItemClickListener);
            return this;
        }

        private ViewHolder bind(App app) {
            validate();
            title.setText(app.getName());
            image.setTag(app);
            title.setTag(app);
            install.setTag(app);
            container.setTag(app);
            return this;
        }

        /**
         * Only title and image are checked. A row layout missing either one fails here with a
         * NullPointerException, which getView catches.
         */
        private void validate() {
            if (title == null || image == null) {
                throw new NullPointerException("Need set value for title and urlImage");
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Recycled rows reuse convertView, but every call still builds a new ViewHolder and
            // looks up the views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.moreapp_listview, null);
            }
            App app = getItem(position);
            ViewHolder holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.txt_nameMoreApp);
            holder.image = convertView.findViewById(R.id.img_moreApp);
            holder.install = convertView.findViewById(R.id.btn_install);
            holder.container = convertView.findViewById(R.id.containerDetailApp);
            // bind runs before bindListener, so the tag the listener reads is already on each view
            // that can be clicked.
            holder.bind(app)
                    .bindListener(onItemClickListener);
            ImageLoader.loadImage(activity, app.getUrlImg(), holder.image);
            return convertView;
        } catch (Exception e) {
            AppUtils.logError(e);
            return convertView;
        }
    }

    private static class FetchTask extends AsyncTask<RequestUrl, Integer, Void> {

        @Override
        protected Void doInBackground(RequestUrl... requestUrl) {
            // Only the first RequestUrl is sent, and the returned text is discarded.
            RingtoneRepository.fetchText(requestUrl[0], false);
            return null;
        }
    }
}

/*
 * Polls the server on a background HandlerThread for storage settings and copies any non-empty
 * values into ServerConfig, stopping for good once a storage origin arrives. restart clears the
 * stopped and released flags, posts an immediate fetch if none has finished, and queues a
 * repeating delayed check whose interval comes from preferences. pause skips fetches while the
 * loop keeps ticking, and release ends the loop. Release waits for a running fetch to end:
 * fetchOriginStorage calls releaseIfIdle at its end, which quits the thread and clears the
 * singleton so the next getInstance builds a new one.
 */
package com.obralix.ringtonefree.forphone.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.obralix.ringtonefree.forphone.model.OriginStorage;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

public class OriginStorageManager {
    private static OriginStorageManager instance;
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Stays 0 until a fetch attempt finishes, then becomes 1. restart sets it back to 0 so
     * scheduleFetch posts an immediate fetch.
     */
    private int fetchState = 0;
    /**
     * Both start true, so nothing fetches until resume or restart clears them.
     */
    private boolean stopped = true;
    private boolean released = true;
    /**
     * Set only when a storage origin arrives. It ends polling and stays set for the life of this
     * instance, so afterwards restart does no more than resume.
     */
    private boolean originLoaded = false;
    private boolean fetching = false;

    private OriginStorageManager() {
        fetchState = 0;
        // The thread starts at construction; the Handler on its looper is created lazily in
        // getHandler and cleared on release.
        workerThread = new HandlerThread("GetOriginStorageManager", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(workerThread.getLooper());
        }
        return handler;
    }

    public static OriginStorageManager getInstance() {
        if (instance == null) {
            synchronized (OriginStorageManager.class) {
                instance = new OriginStorageManager();
            }
        }
        return instance;
    }

    private void scheduleFetch() {
        if (originLoaded) return;
        // The interval is stored in seconds, default 30, which gives 30000 ms between checks.
        long interval = AppPreferences.getInstance().getInt("storageInterval", 30) * 1000L;
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A released manager or a loaded origin ends the chain here without
                    // rescheduling.
                    if (workerThread == null || released || originLoaded) return;
                    if (!fetching && !stopped) {
                        fetchOriginStorage();
                    }
                    // Rescheduling happens even while paused, so resume alone lets the next tick
                    // fetch again.
                    scheduleFetch();
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        }, interval);

        // Posts an extra immediate fetch while no attempt has finished; later ticks see fetchState
        // 1 and skip it.
        if (fetchState == 0) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    fetchOriginStorage();
                }
            });
        }
    }

    private void releaseIfIdle() {
        // Acts only once release was requested and no fetch is running; otherwise
        // fetchOriginStorage repeats this check when it finishes.
        if (released && !fetching) {
            if (workerThread != null) {
                workerThread.quit();
                handler = null;
                workerThread = null;
            }
            // Clearing the singleton makes the next getInstance create a new manager with a new
            // thread and fresh flags.
            instance = null;
        }
    }

    public void release() {
        released = true;
        pause();
        releaseIfIdle();
    }

    public void pause() {
        stopped = true;
    }

    public void fetchOriginStorage() {
        try {
            if (!stopped) {
                fetching = true;
                // The repository call runs on the calling thread; when posted from scheduleFetch
                // that is the worker thread.
                OriginStorage originStorage = RingtoneRepository.getOriginStorage();
                if (originStorage != null) {
                    ServerConfig serverConfig = ServerConfig.getInstance();
                    if (!TextUtils.isEmpty(originStorage.getFolderSupport())) {
                        serverConfig.setAllowedHosts(originStorage.getFolderSupport());
                    }
                    if (!TextUtils.isEmpty(originStorage.getStorageNCVN())) {
                        serverConfig.setVnStorage(originStorage.getStorageNCVN());
                    }
                    if (!TextUtils.isEmpty(originStorage.getStorageOrigin())) {
                        // Only a non-empty origin ends polling; folder-support and VN storage
                        // values alone do not.
                        originLoaded = true;
                        serverConfig.setOverrideStorage(originStorage.getStorageOrigin());
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, "RequestOriginStorage failed");
        }
        // Runs whether the fetch succeeded, failed or was skipped because the manager was stopped.
        fetching = false;
        fetchState = 1;
        releaseIfIdle();
    }

    public void resume() {
        // Clears the flags but schedules nothing; restart is the call that starts polling.
        stopped = false;
        released = false;
        fetching = false;
    }

    public void restart() {
        fetchState = 0;
        resume();
        scheduleFetch();
    }
}

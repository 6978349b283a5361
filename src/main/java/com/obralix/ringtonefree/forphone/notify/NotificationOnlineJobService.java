package com.obralix.ringtonefree.forphone.notify;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import com.obralix.ringtonefree.forphone.model.Notify;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationOnlineJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The fetch runs off the main thread. Returning true marks the job as still working until
        // the task calls jobFinished.
        new OnlineNotificationTask(this, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry when the job is stopped.
        return false;
    }


    private static class OnlineNotificationTask extends AsyncTask<String, Integer, List<Notify>> {
        private final JobService service;
        private final JobParameters params;

        OnlineNotificationTask(JobService service, JobParameters params) {
            this.service = service;
            this.params = params;
        }

        @Override
        protected List<Notify> doInBackground(String... strings) {
            // Every request uses the key "none" and an empty handled set.
            String trackingKey = "none";
            Set<String> handled = new HashSet<>();

                return  RingtoneRepository.getNotifications(trackingKey, handled);
        }


        @Override
        protected void onPostExecute(List<Notify> notifications) {
            super.onPostExecute(notifications);

            try {
                // A null list or a failing handler is caught and logged, and the remaining items
                // are skipped.
                if(notifications.size() > 0){
                    for(Notify ntf : notifications){
                        NotifyHelper.handleNotification(ntf);
                    }
                }
            } catch(Exception ex){
                AppUtils.logError(ex);
            }
            service.jobFinished(params, false);

        }
    }
}

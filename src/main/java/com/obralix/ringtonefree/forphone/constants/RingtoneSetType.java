/*
 * Describes each way the detail screen can use a ringtone. Each constant pairs a short event name
 * with a MediaStore flag column, a RingtoneManager type and three string resources: a progress
 * label, a success toast and a failure toast. The values are fixed per constant when the enum
 * loads and are read back only through the getters.
 */
package com.obralix.ringtonefree.forphone.constants;

import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.obralix.ringtonefree.forphone.R;

/**
 * What a ringtone is set as, or done with, on the detail screen: its name for events and dialogs,
 * its MediaStore flag column, its progress label and its result toasts.
 */
public enum RingtoneSetType {
    RINGTONE("ringtone", MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE,
            R.string.set_type_ringtone_label, R.string.set_type_ringtone_success, R.string.set_type_ringtone_failure),
    NOTIFICATION("notify", MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION,
            R.string.set_type_notification_label, R.string.set_type_notification_success, R.string.set_type_notification_failure),
    ALARM("alarm", MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM,
            R.string.set_type_alarm_label, R.string.set_type_alarm_success, R.string.set_type_alarm_failure),
    /**
     * Contact ringtones reuse the ringtone column and type, so they differ from RINGTONE only in
     * their name and strings.
     */
    CONTACT_RINGTONE("contact", MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE,
            R.string.set_type_contact_label, R.string.set_type_contact_success, R.string.set_type_contact_failure),
    /**
     * DOWNLOAD and FAVORITE pair IS_MUSIC with TYPE_RINGTONE, so code that branches on
     * getRingtoneType alone cannot tell them apart from RINGTONE.
     */
    DOWNLOAD("download", MediaStore.Audio.AudioColumns.IS_MUSIC, RingtoneManager.TYPE_RINGTONE,
            R.string.set_type_download_label, R.string.set_type_download_success, R.string.set_type_download_failure),
    FAVORITE("favorite", MediaStore.Audio.AudioColumns.IS_MUSIC, RingtoneManager.TYPE_RINGTONE,
            R.string.set_type_favorite_label, R.string.set_type_favorite_success, R.string.set_type_favorite_failure);

    /**
     * getName returns this short form, while the enum's built-in name() still returns the
     * constant: NOTIFICATION gives "notify" here and "NOTIFICATION" from name().
     */
    private final String name;
    /**
     * The MediaStore audio flag column that matches this use.
     */
    private final String columnName;
    /**
     * One of RingtoneManager's TYPE_ constants, used when setting the default sound.
     */
    private final int ringtoneType;
    private final int labelRes;
    private final int successRes;
    private final int failureRes;

    RingtoneSetType(String name, String columnName, int ringtoneType, int labelRes, int successRes, int failureRes) {
        this.name = name;
        this.columnName = columnName;
        this.ringtoneType = ringtoneType;
        this.labelRes = labelRes;
        this.successRes = successRes;
        this.failureRes = failureRes;
    }

    public String getName() {
        return name;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getRingtoneType() {
        return ringtoneType;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getSuccessRes() {
        return successRes;
    }

    /**
     * For FAVORITE this is the "removed from favorites" toast.
     */
    public int getFailureRes() {
        return failureRes;
    }
}

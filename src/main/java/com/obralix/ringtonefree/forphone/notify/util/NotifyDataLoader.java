/*
 * Singleton helper for notifications: readNotifyData turns a raw JSON resource into a list of
 * NotifyData, and normalizeHour pulls a time into daytime hours. The two methods share no state.
 */
package com.obralix.ringtonefree.forphone.notify.util;

import android.content.Context;

import com.obralix.ringtonefree.forphone.notify.model.NotifyData;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.time.LocalDateTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kotlin.io.TextStreamsKt;

public final class NotifyDataLoader {
    public static final NotifyDataLoader instance = new NotifyDataLoader();

    private NotifyDataLoader() {
    }

    /**
     * Returns null, not an empty list, when reading fails with IOException or Gson throws JsonParseException.
     * Callers must check for null.
     */
    public final List<NotifyData> readNotifyData(Context context, int fileResId) {
        try {
            InputStream inputStream = context.getResources().openRawResource(fileResId);
            String json;
            // Reads the whole resource as UTF-8 text; try-with-resources closes the reader and the
            // stream under it even when reading throws.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8192)) {
                json = TextStreamsKt.readText(bufferedReader);
            }
            return new Gson().fromJson(json, new NotifyDataListToken().getType());
        } catch (JsonParseException | IOException unused) {
            return null;
        }
    }

    // Moves times outside 8..21 o'clock to 10 o'clock
    public final LocalDateTime normalizeHour(LocalDateTime localDateTime) {
        int hour = localDateTime.getHour();
        // Both bounds are inclusive and only the hour changes: 21:59 stays, 23:45 becomes 10:45
        // and 07:30 becomes 10:30 on the same date.
        if (8 <= hour && 21 >= hour) {
            return localDateTime;
        }
        return localDateTime.withHour(10);
    }
}

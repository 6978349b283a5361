/*
 * Gson TypeToken subclass that keeps the element type List<? extends NotifyData> at runtime for
 * NotifyDataLoader's fromJson call.
 */
package com.obralix.ringtonefree.forphone.notify.util;

import com.obralix.ringtonefree.forphone.notify.model.NotifyData;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class NotifyDataListToken extends TypeToken<List<? extends NotifyData>> {
    NotifyDataListToken() {
    }
}

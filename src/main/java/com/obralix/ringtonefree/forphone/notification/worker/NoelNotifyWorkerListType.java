/*
 * Gives Gson the generic list-of-NotifyContent type needed to deserialize the noel JSON array.
 */
package com.obralix.ringtonefree.forphone.notification.worker;

import com.obralix.ringtonefree.forphone.notify.model.NotifyContent;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class NoelNotifyWorkerListType extends TypeToken<List<? extends NotifyContent>> {
	NoelNotifyWorkerListType() {
	}
}

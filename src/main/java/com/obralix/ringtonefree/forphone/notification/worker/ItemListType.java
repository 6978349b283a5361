/*
 * Subclass of TypeToken that records the type List<? extends NotifyContent>, so Gson can turn the
 * sale-off JSON array into notice objects.
 */
package com.obralix.ringtonefree.forphone.notification.worker;

import com.obralix.ringtonefree.forphone.notify.model.NotifyContent;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ItemListType extends TypeToken<List<? extends NotifyContent>> {
	ItemListType() {}
}

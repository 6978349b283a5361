// Replacement of the maker's link/store helpers (lib.common.utils.LinkUtils; also serves
// appstore.rating.helper.StoreHelper, market.links.helper.MarketLauncher, market.rating.util.StoreUtils,
// moreapp.common.util.StoreUtils, rate.dialog.core.RateDialog.openLink and the obfuscated l.a.a.a_2.k):
// opens a web link, or the store page of a package, with an ACTION_VIEW intent.
package lib.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class LinkUtils {
    private LinkUtils() { }

    /** An http(s) link opens as it is; anything else is taken for a package name. */
    public static void openLink(Context context, String link) {
        String target = link.trim();
        if (target.startsWith("http")) {
            view(context, target);
        } else {
            openStorePage(context, target);
        }
    }

    /** The store app's page of the package, or the web store's when no store app answers. */
    public static void openStorePage(Context context, String packageName) {
        if (!view(context, "market://details?id=" + packageName)) {
            view(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("LinkUtils", "nothing opens " + uri);
            return false;
        }
    }
}

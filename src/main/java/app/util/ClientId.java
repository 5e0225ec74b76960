package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/** A random id for this install, made on first use and kept in Prefs. */
public class ClientId {

    public static final String KEY = "client_id";

    public static String get(Context ctx) {
        String id = Prefs.getString(ctx, KEY, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            Prefs.putString(ctx, KEY, id);
        }
        return id;
    }
}

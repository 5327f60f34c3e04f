package com.cylatra.abdur.bridgepocket.object;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Guards Glide calls made from asynchronous callbacks, which may arrive after the screen is gone.
 */
public class GlideHelper {

    private GlideHelper() {
    }

    /**
     * False for a null context, or when the context belongs to an activity that is finishing or
     * destroyed. Wrapped contexts are unwrapped to find the activity. Any other context is valid.
     */
    public static boolean isValidContextForGlide(final Context context) {
        if (context == null) {
            return false;
        }
        Context current = context;
        while (!(current instanceof Activity) && current instanceof ContextWrapper) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == null || base == current) {
                break;
            }
            current = base;
        }
        if (current instanceof Activity) {
            Activity activity = (Activity) current;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }
}

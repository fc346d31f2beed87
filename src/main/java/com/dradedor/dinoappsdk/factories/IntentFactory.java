/*
 * Builds Intents through an instance method rather than direct construction, with one overload per
 * constructor: action plus URI, or context plus class.
 */
package com.dradedor.dinoappsdk.factories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {

    public Intent newIntent(String action, Uri uri) {
        return new Intent(action, uri);
    }
    
    public Intent newIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }
    
}

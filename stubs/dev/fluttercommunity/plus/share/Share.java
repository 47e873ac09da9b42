// Stand-in for the share plugin's Share class (share_plus; the context and activity it shares from).
package dev.fluttercommunity.plus.share;

import android.app.Activity;
import android.content.Context;

public class Share {
    public Context context;
    public Activity activity;

    public Share(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}

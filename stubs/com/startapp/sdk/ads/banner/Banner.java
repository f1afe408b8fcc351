// Stand-in for the Start.io SDK's banner, reached by AdsManager through reflection: an empty view,
// as there is no ad to give.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context) {
        super(context);
    }
}

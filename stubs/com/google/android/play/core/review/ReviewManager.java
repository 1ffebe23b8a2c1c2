// Stand-in for Play Core's in-app review (the old Play Core library is not served): a review flow
// is granted only where the Play Store app is installed, and launching it completes at once.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private static final String PLAY_STORE = "com.android.vending";
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            return new Task<ReviewInfo>(true, new ReviewInfo());
        } catch (PackageManager.NameNotFoundException e) {
            return new Task<ReviewInfo>(false, null);
        }
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<Void>(true, null);
    }
}

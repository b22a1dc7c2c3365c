// Stand-in for the support library's android.support.v7.content.res.AppCompatResources
// (appcompat-v7 27), which AHBottomNavigation 2.2.0 calls to load its tab icons. appcompat-v7's
// resources redefine androidx appcompat's, so its classes can't run beside them (their drawable
// manager reads R fields the build does not give); the app's androidx AppCompatResources does the
// same job.
package android.support.v7.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
    }
}

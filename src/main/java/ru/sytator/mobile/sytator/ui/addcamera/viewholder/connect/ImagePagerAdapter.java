/*
 * Shows a dialog that guides the user through joining a camera's Wi-Fi with a pager of three
 * instruction images; pressing OK copies a password to the clipboard and opens the system Wi-Fi
 * settings. showCameraConnectWifiAlert inflates the dialog, builds an ImagePagerAdapter over three
 * drawable ids, and keeps three dot indicators in step with the selected page. The dialog is kept
 * in a static field so the OK handler can dismiss it. The adapter inflates one ImageView per page
 * and removes it when the pager discards it.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder.connect;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final int[] imagesIds;

    /**
     * Static, so it holds only the most recently created dialog; the OK handler dismisses whatever
     * it points to when clicked, which is the newest dialog if several were opened.
     */
    private static AlertDialog alertDialog;


    public static void openWifiPrefsWithBufferedPassword(Activity activity, String password) {
        // The clipboard comes from the application context, while the toast and the settings
        // screen use the passed activity.
        ClipboardManager clipboard = (ClipboardManager) SYTATORApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Password", password);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, "Пароль скопирован в память телефона", Toast.LENGTH_SHORT).show();
        activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
    }

    public static void showCameraConnectWifiAlert(final Activity activity, String formedPassword) {
        // Sized to match the three images below; onPageSelected only lights a dot whose index
        // equals the page, so a fourth image would have no dot.
        ImageView[] dots = new ImageView[3];
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_camera_connect_wifi_alert, null, false);
        TextView okButton = dialogView.findViewById(R.id.okButton);
        // The password is copied and settings opened before dismissing, so the dialog closes even
        // as the settings screen appears.
        okButton.setOnClickListener(view -> {
            openWifiPrefsWithBufferedPassword(activity, formedPassword);
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        });
        dots[0] = dialogView.findViewById(R.id.image1);
        dots[1] = dialogView.findViewById(R.id.image2);
        dots[2] = dialogView.findViewById(R.id.image3);
        final int[] imagesList = {R.drawable.wifi_alert_01, R.drawable.wifi_alert_02, R.drawable.wifi_alert_03};
        ImagePagerAdapter adapter = new ImagePagerAdapter(activity, imagesList);
        ViewPager imagesPager = dialogView.findViewById(R.id.imagePager);
        imagesPager.setAdapter(adapter);
        imagesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, selecting page 1 sets image2 to the "on" marker and image1 and
                // image3 to "off".
                for (int i = 0; i < dots.length; i++) {
                    if (position == i) {
                        dots[i].setImageResource(R.drawable.ic_pager_marker_on);
                    } else {
                        dots[i].setImageResource(R.drawable.ic_pager_marker_off);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Assigned before show, so the OK listener finds it non-null when it runs.
        alertDialog =
                new AlertDialog.Builder(activity, R.style.BaseDialogStyle)
                        .setView(dialogView)
                        .create();
        alertDialog.show();
    }

    public ImagePagerAdapter(Context context, int[] imagesIds) {
        this.context = context;
        this.imagesIds = imagesIds;
    }

    @Override
    public int getCount() {
        return imagesIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the ImageView returned by instantiateItem, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's root must be an ImageView or this cast fails; it is inflated unattached and
        // added by hand so it can be returned as the page key.
        ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.item_image, container, false);
        imageView.setImageResource(imagesIds[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem added for this position.
        container.removeView((ImageView) object);
    }
}

/*
 * Feeds a RecyclerView with camera cards, or with a single placeholder row when the list is null
 * or empty. The placeholder is a loading row while the loading flag is set and an empty-state row
 * otherwise. setCameras stores the list and triggers a full redraw, and getItemCount,
 * getItemViewType and onBindViewHolder all read that same list to decide the row count, layout and
 * content. While position 0 is bound, the adapter keeps that card's options and pack-shot buttons,
 * and the two onboarding methods later anchor a WalkThroughDialog to those views and record the
 * outcome through the shared PreferencesController.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.onboarding.WalkThroughDialog;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Класс адаптера для списка камер
 */

public class CamerasListAdapter extends RecyclerView.Adapter<CamerasListAdapter.CamerasHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; only
     * COMPLETE rows show cameras.
     */
    private static final int EMPTY = 0;
    private static final int LOADING = 1;
    private static final int COMPLETE = 2;

    private final PreferencesController prefController;
    private List<CameraInfo> cameras;
    private final OnCamerasClickListener listener;
    /**
     * Anchors for the onboarding dialogs, taken from the holder bound at position 0 and cleared
     * when the list becomes empty, so the onboarding methods then skip the dialog instead of
     * pointing at a card that is gone.
     */
    private View onboardingSettingsView;
    private View onboardingPackShotView;
    /**
     * Only consulted when the camera list is null or empty, to pick the loading row over the
     * empty-state row.
     */
    private boolean loading = false;
    private final Activity activity;

    public CamerasListAdapter(Activity activity, OnCamerasClickListener listener){
        this.activity = activity;
        this.listener = listener;
        prefController = PreferencesController.getInstance();
    }

    /**
     * Stores the caller's list reference as is, so the adapter reads whatever that list holds at
     * each redraw.
     */
    public void setCameras(List<CameraInfo> cameras) {
        this.cameras = cameras;
        // Null and empty are treated alike: both drop the onboarding anchors and lead to one
        // placeholder row.
        if (cameras == null || cameras.isEmpty()) {
            onboardingSettingsView = null;
            onboardingPackShotView = null;
        }
        // A full redraw is needed because the row count can jump between one placeholder and the
        // list size.
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView, so the new flag only shows once something else redraws,
     * such as a later setCameras call.
     */
    public void setLoading(boolean loading){
        this.loading = loading;
    }

    @Override
    public CamerasHolder onCreateViewHolder(ViewGroup parent, int viewType){
        CamerasHolder holder;
        // Each view type inflates its own layout.
        switch(viewType){
            case EMPTY: {
                View emptyView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cameras_no_camera_item, parent, false);
                // The empty-state row keeps the listener so any buy or add-camera button in that
                // layout can report clicks.
                holder = new CamerasHolder(emptyView, listener);
                break;
            }
            case LOADING: {
                View loadingView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cameras_camera_loading_item, parent, false);
                // The loading row gets no listener, so nothing in it reaches the caller.
                holder = new CamerasHolder(loadingView, null);
                break;
            }
            case COMPLETE: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cameras_camera_one_item, parent, false);
                // Camera cards get a minimum width of half the RecyclerView's measured width; a
                // 1080-pixel-wide list gives each card at least 540 pixels, while an unmeasured
                // parent gives 0 and sets no minimum.
                int width = parent.getMeasuredWidth() / 2;
                view.setMinimumWidth(width);
                holder = new CamerasHolder(view, listener);
                break;
            }
            // getItemViewType only returns the three codes above; this fallback inflates the
            // camera card without the width rule.
            default:{
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cameras_camera_one_item, parent, false);
                holder = new CamerasHolder(view, listener);
                break;
            }
        }
        return holder;
    }

    /**
     * Holds one row's views looked up by id; views missing from the inflated layout stay null,
     * which is why the buy and add buttons are null-checked, while bind expects the camera-card
     * layout.
     */
    public static class CamerasHolder extends RecyclerView.ViewHolder {
        RelativeLayout optionsToolbar;
        TextView cameraNameTitle;
        TextView tariffSticker;
        ImageView optionsBtn;
        ImageView cameraThumb;
        TextView cameraOnlineStatus;
        ImageView packShotBtn;
        OnCamerasClickListener listener;
        Button buyCameraBtn;
        ImageView addCameraBtn;

        public CamerasHolder(View itemView, OnCamerasClickListener listener) {
            super(itemView);
            this.listener = listener;

            optionsToolbar = itemView.findViewById(R.id.camera_one_item_options_toolbar);
            cameraNameTitle = itemView.findViewById(R.id.camera_one_item_title);
            tariffSticker = itemView.findViewById(R.id.current_tariff);
            optionsBtn = itemView.findViewById(R.id.camera_options);
            cameraThumb = itemView.findViewById(R.id.camera_item_thumb);
            cameraOnlineStatus = itemView.findViewById(R.id.camera_item_camera_status);
            packShotBtn = itemView.findViewById(R.id.pack_shot);
            buyCameraBtn = itemView.findViewById(R.id.buy_camera_btn);
            // The buy and add-camera handlers are set once here rather than in bind because they
            // do not depend on a particular camera.
            if(buyCameraBtn != null) {
                buyCameraBtn.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onBuyDeviceClick();
                    }
                });
            }
            addCameraBtn = itemView.findViewById(R.id.add_camera_btn);
            if(addCameraBtn != null){
                addCameraBtn.setOnClickListener(v -> {
                    if (listener != null){
                        listener.onAddDeviceClick();
                    }
                });
            }
        }

        /**
         * Click handlers are registered again on every bind so each one captures the camera now
         * shown in this recycled holder rather than one bound earlier.
         */
        public void bind(CameraInfo camera){
            Context ctx = SYTATORApplication.getAppContext();
            cameraThumb.setOnClickListener(v -> {
                if (listener != null){
                    listener.onClick(camera);
                }
            });

            optionsBtn.setOnClickListener(v -> {
               if(listener != null){
                   CamerasHolder.this.listener.onOptionClick(camera);
               }
            });

            packShotBtn.setOnClickListener(v -> {
                if(listener != null){
                    CamerasHolder.this.listener.onPackShotClick(camera);
                }
            });

            // Picasso loads the poster asynchronously into the thumbnail.
            Picasso.get().load(camera.getPosterURL())
                    .into(cameraThumb);

            cameraNameTitle.setText(camera.getName());

            // Sets the tariff sticker text; its colour and icon set here are overwritten by the
            // online/offline block below.
            if (camera.isTariffActive()) {
                tariffSticker.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                String daysAdjustment = getTariffDaysText(camera, ctx);
                tariffSticker.setText(daysAdjustment);
                tariffSticker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_enable, 0);
            } else {
                tariffSticker.setTextColor(ContextCompat.getColor(ctx, R.color.medium_gray));
                tariffSticker.setText(R.string.without_tariff);
                tariffSticker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_disable, 0);
            }

            // Offline cards get a yellow toolbar with white title, options icon and white-outlined
            // sticker; toolbar, title, options icon and sticker styles are set in both branches so
            // a recycled holder never keeps the other state's look.
            if(camera.isCameraOffline()){
                cameraOnlineStatus.setVisibility(View.VISIBLE);
                cameraOnlineStatus.setText(R.string.cameras_type_offline);
                optionsToolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.main_yellow));
                cameraNameTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                optionsBtn.setColorFilter(ContextCompat.getColor(ctx, R.color.white));
                tariffSticker.setBackgroundResource(R.drawable.bg_white_stroke_rounded);
                tariffSticker.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                Drawable cloudIcon;

                if(camera.isTariffActive()) {
                    cloudIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_cloud_enable);
                } else {
                    cloudIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_cloud_disable);
                }

                // getDrawable can return null, in which case the icon set earlier in bind stays.
                if (cloudIcon != null) {
                    cloudIcon.setTint(ContextCompat.getColor(ctx, R.color.white));
                    tariffSticker.setCompoundDrawablesWithIntrinsicBounds(null, null, cloudIcon, null);
                }
            } else{
                cameraOnlineStatus.setVisibility(View.GONE);
                optionsToolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.ultra_light_gray));
                cameraNameTitle.setTextColor(ContextCompat.getColor(ctx, R.color.medium_gray));
                optionsBtn.setColorFilter(ContextCompat.getColor(ctx, R.color.medium_gray));
                tariffSticker.setBackgroundResource(R.drawable.bg_cornered_round_white);
                Drawable cloudIcon;

                if (camera.isTariffActive()) {
                    tariffSticker.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));

                    cloudIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_cloud_enable);
                    if(cloudIcon != null){
                        cloudIcon.setTint(ContextCompat.getColor(ctx, R.color.colorPrimary));
                        tariffSticker.setCompoundDrawablesWithIntrinsicBounds(null, null, cloudIcon, null);
                    }
                } else{
                    tariffSticker.setTextColor(ContextCompat.getColor(ctx, R.color.medium_gray));

                    cloudIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_cloud_disable);
                    if(cloudIcon != null) {
                        cloudIcon.setTint(ContextCompat.getColor(ctx, R.color.medium_gray));
                        tariffSticker.setCompoundDrawablesWithIntrinsicBounds(null, null, cloudIcon, null);
                    }
                }
            }

            // The pack-shot icon reflects whether the camera uses a custom poster.
            if(camera.isPosterCustom()){
                packShotBtn.setImageResource(R.drawable.pack_shot_on);
            } else{
                packShotBtn.setImageResource(R.drawable.pack_shot_off);
            }
        }

        /**
         * Builds the sticker text as open mark, archive depth, a suffix chosen by the count, and
         * close mark: 1 uses days_one, 2 to 4 use days_more_one, 5 and above use days_more_four,
         * and 0 or less gets no suffix. A depth of 3 gives open mark, "3", days_more_one, close
         * mark.
         */
        private static String getTariffDaysText(CameraInfo camera, Context ctx){
            int archDepth = camera.getTariffArchDepth();
            String adjustment = "";

            if(archDepth == 1){
                adjustment = ctx.getString(R.string.days_one);
            } else if(archDepth > 1
                    && archDepth < 5){
                adjustment = ctx.getString(R.string.days_more_one);
            } else if(archDepth > 4){
                adjustment = ctx.getString(R.string.days_more_four);
            }

            return ctx.getString(R.string.open_mark) + archDepth + adjustment + ctx.getString(R.string.close_mark);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, chosen from the list state rather than the position:
        // a non-empty list yields COMPLETE, otherwise the lone placeholder is LOADING or EMPTY by
        // the loading flag.
        if(cameras != null && !cameras.isEmpty()) {
            return COMPLETE;
        }
        else{
            if(loading) {
                return LOADING;
            }
            else {
                return EMPTY;
            }
        }
    }

    @Override
    public void onBindViewHolder(CamerasHolder holder, int position) {
        // Placeholder rows have no camera to bind, so binding stops on a null or empty list.
        if (cameras == null || cameras.isEmpty() || position > getItemCount())
            return;

        CameraInfo camera = cameras.get(position);
        holder.bind(camera);
        // The first card's buttons become the onboarding anchors, refreshed whenever position 0 is
        // rebound, possibly into a different recycled holder.
        if(position == 0){
            onboardingSettingsView = holder.optionsBtn;
            onboardingPackShotView = holder.packShotBtn;
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row for a null or empty list so the loading or empty-state placeholder
        // appears.
        if(cameras == null || cameras.isEmpty()){
            return 1;
        }
        else {
            return cameras.size();
        }
    }

    public boolean isNoDevices(){
        return cameras == null || cameras.size() == 0;
    }

    /**
     * Shows a walkthrough bubble over the first card's options button when both the activity and
     * the anchor exist, otherwise it only clears the shared onboarding-showing flag. Type values
     * 6871 and 6872 select which preferences are set; other values still show the dialog but set
     * none.
     */
    public void showOnboarding(int type){
        if(activity != null && onboardingSettingsView != null) {
            WalkThroughDialog onboardingNotification = new WalkThroughDialog(activity, onboardingSettingsView, type, 0,
                    SYTATORApplication.getAppContext().getString(R.string.onboarding_notification_schedule_step_1), false);

            onboardingNotification.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
                @Override
                public void onClickNextStep() {
                    // Proceeding opens the options for the first camera through the listener, then
                    // marks the follow-up onboarding for that type as ready; with no listener
                    // nothing happens.
                    if (listener != null) {
                        listener.onOptionClick(cameras.get(0));
                        if(type == 6871){
                            prefController.setNotificationScheduleOnboardingReadyToShow(true);
                        }
                        if(type == 6872){
                            prefController.setDetectionZonesOnboardingReadyToShow(true);
                        }
                    }
                }
            });

            onboardingNotification.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling clears the shared flag and records that the user postponed this
                    // type's onboarding.
                    prefController.setSomeOnboardingShowingNow(false);
                    if(type == 6871){
                        prefController.setUserClickedShowLaterNotificationScheduleOnboarding(true);
                    }
                    if(type == 6872){
                        prefController.setUserClickedShowLaterDetectionZonesOnboarding(true);
                    }
                }
            });
            onboardingNotification.show();
        } else{
            prefController.setSomeOnboardingShowingNow(false);
        }
    }

    /**
     * Sets the showing flag and clears the ready flag before showing the bubble over the first
     * card's pack-shot button; without an anchor it only clears the showing flag.
     */
    public void showPackShotOnboarding(){
        if(activity != null && onboardingPackShotView != null) {
            prefController.setSomeOnboardingShowingNow(true);
            prefController.setReadyToShowPackShotOnboarding(false);
            WalkThroughDialog onboardingPackShot = new WalkThroughDialog(activity, onboardingPackShotView, 3388, 0,
                    SYTATORApplication.getAppContext().getString(R.string.onboarding_packshot), false);
            onboardingPackShot.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
                @Override
                public void onClickNextStep() {
                    // Simulates a tap on the anchored button, which runs the handler set in bind
                    // and calls onPackShotClick for the camera bound at position 0.
                    onboardingPackShotView.performClick();
                    prefController.setSomeOnboardingShowingNow(false);
                }
            });
            onboardingPackShot.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    prefController.setSomeOnboardingShowingNow(false);
                }
            });
            onboardingPackShot.show();
        } else{
            prefController.setSomeOnboardingShowingNow(false);
        }
    }
}

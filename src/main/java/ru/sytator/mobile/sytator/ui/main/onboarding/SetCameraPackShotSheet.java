package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * Sheet choosing the picture shown for a camera in the list: a photo from the phone's camera, a
 * picture from the gallery, or the camera's own online picture (which deletes the custom one).
 * The online choice only asks the listener, which confirms and closes the sheet. The camera and
 * gallery choices close the sheet after the listener has started them; in demo mode the listener
 * refuses them with a toast, so the sheet stays open.
 */
public class SetCameraPackShotSheet extends BottomSheetDialogFragment {
    private final CameraInfo cameraInfo;
    private final OnPackShotListener listener;

    public interface OnPackShotListener {
        void onFromOnlineClick(CameraInfo selectedCamera);
        void onFromCameraClick();
        void onFromGalleryClick();
    }

    public SetCameraPackShotSheet() {
        this(null, null);
    }

    public SetCameraPackShotSheet(CameraInfo cameraInfo, OnPackShotListener listener) {
        this.cameraInfo = cameraInfo;
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate so it is in place when onCreateDialog builds the
        // dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A sheet the system recreates has lost its camera and listener: it closes at once.
        if (listener == null) {
            dismissAllowingStateLoss();
            return null;
        }
        View view = inflater.inflate(R.layout.set_packshot_popup, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        TextView title = view.findViewById(R.id.packshot_camera_name);
        if (cameraInfo != null && cameraInfo.getName() != null) {
            title.setText(cameraInfo.getName());
        }

        TextView fromCamera = view.findViewById(R.id.packshot_from_camera_btn);
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFromCameraClick();
                dismissIfNotDemo();
            }
        });

        TextView fromGallery = view.findViewById(R.id.packshot_from_gallery_btn);
        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFromGalleryClick();
                dismissIfNotDemo();
            }
        });

        TextView fromOnline = view.findViewById(R.id.packshot_from_online_btn);
        // Only a custom picture can be deleted; a camera showing its online picture has nothing to
        // go back to.
        if (cameraInfo != null && !cameraInfo.isPosterCustom()) {
            fromOnline.setVisibility(View.GONE);
        }
        fromOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFromOnlineClick(cameraInfo);
            }
        });

        ImageView close = view.findViewById(R.id.packshot_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void dismissIfNotDemo() {
        if (!MobileRetrofitService.getInstance().isDemo() && isAdded()) {
            dismiss();
        }
    }
}

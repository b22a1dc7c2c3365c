/*
 * Shows a bottom sheet with two actions: one button opens WebActivity on a shop page, and one
 * image reports an add request to the caller's AddCamListener. Both actions close the sheet
 * afterwards. The style is set in onCreate and the dialog is built in onCreateDialog. Once the
 * dialog is shown, its show listener stretches the sheet to the display height in pixels and
 * expands it, so it opens at full height instead of peeking.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.web.WebActivity;

public class AddCameraBottomSheet extends BottomSheetDialogFragment {
    /**
     * The listener may be null, for example when the no-argument constructor is used. That
     * includes the framework recreating the fragment, so callers of the listener must check for
     * null.
     */
    private final AddCamListener listener;

    public AddCameraBottomSheet() {
        this(null);
    }

    public AddCameraBottomSheet(AddCamListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_camera_popup, container, false);
        init(view);
        onCreateAnimation(0, false, 0);
        return view;
    }

    private void init(View view) {
        Button buyCameraBtn = view.findViewById(R.id.buy_camera_btn);
        buyCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title and link travel as extras under the keys "TITLE_KEY" and "LINK_KEY",
                // which WebActivity is expected to read. The sheet is dismissed only after
                // startActivity has been called.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("TITLE_KEY", getString(R.string.shop));
                intent.putExtra("LINK_KEY", "https://shop.example/catalog/videonablyudenie/");
                startActivity(intent);
                dismiss();
            }
        });

        ImageView addCameraBtn = view.findViewById(R.id.add_camera_btn);
        addCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap only dismisses the sheet.
                if (listener != null) {
                    listener.onAddClick();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, so it belongs in onCreate rather than in
        // onCreateView or later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogThemeMultiView);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The design_bottom_sheet container only exists once the dialog is shown, so resizing is
        // deferred to the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                setupFullHeight(dialog);
            }
        });
        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);

        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        // The height is changed only when layout params already exist; the same params object is
        // then written back so the new height takes effect.
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);

        // Without forcing STATE_EXPANDED, the behaviour could leave a tall sheet at its peek
        // height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The height comes from the default display's metrics in pixels. The cast requires the
     * fragment's context to be an Activity.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public interface AddCamListener {
        void onAddClick();
    }
}

/*
 * Shows a bottom sheet with a list of cameras from CamerasRepository, with a shimmer skeleton
 * while they load. onCreateView runs init, which builds the RecyclerView, adapter, skeleton and
 * close button, and then getCameras. getCameras depends on init having created the adapter.
 * onCreateDialog blocks outside-tap cancel and applies the height given through setHeight once the
 * dialog shows. Every user action is sent to OnClickSheetListener.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;
import java.util.Objects;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.utils.adapters.MultiViewCamerasAdapter;

/**
 * Bottom sheet for picking a camera. Choice and close are only reported to the listener; the sheet
 * dismisses itself only when the system has recreated it without one.
 */
public class MultiViewCamerasListSheet extends BottomSheetDialogFragment {

	private MultiViewCamerasAdapter multiViewCamerasAdapter;
	/**
	 * This and context are both null when the no-argument constructor is used. onCreateView checks
	 * for that case.
	 */
	private final MultiViewCamerasListSheet.OnClickSheetListener listener;
	private int containerHeight;
	private final Context context;
	private SkeletonScreen skeletonScreen;

	/**
	 * Fragments need an empty constructor so the framework can recreate them. An instance built
	 * this way has no listener and dismisses itself.
	 */
	public MultiViewCamerasListSheet() {
		this(null, null);
	}

	public MultiViewCamerasListSheet(Context context, MultiViewCamerasListSheet.OnClickSheetListener listener) {
		super();
		this.listener = listener;
		this.context = context;
	}

	/**
	 * Must be called before the dialog is shown, because setupHeight reads it in the show
	 * listener. A value of 0 or less keeps the sheet's default height.
	 */
	public void setHeight(int containerHeight) {
		this.containerHeight = containerHeight;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// A sheet the system recreates has lost its context and listener: it closes at once.
		if (listener == null) {
			dismissAllowingStateLoss();
			return null;
		}
		final View v = inflater.inflate(R.layout.multiview_cameras_bottom_sheet, container, false);

		// init must come first because getCameras calls the adapter it creates.
		init(v);

		getCameras();

		onCreateAnimation(0, false, 0);

		return v;
	}

	/**
	 * The loading flag and skeleton are cleared in two cases: a non-empty result or a failure. An
	 * empty list leaves the adapter loading and the skeleton visible.
	 */
	private void getCameras() {
		multiViewCamerasAdapter.setLoading(true);
		if (skeletonScreen != null) {
			skeletonScreen.show();
		}

		CamerasRepository cameraRepository = CamerasRepository.getInstance();
		cameraRepository.getCameras(new CamerasRepository.OnGetCamerasListener() {
			@Override
			public void onGetCameras(List<CameraInfo> cameras) {
				if (multiViewCamerasAdapter != null && !cameras.isEmpty()) {
					multiViewCamerasAdapter.setCameras(cameras);
					multiViewCamerasAdapter.setLoading(false);
					if (skeletonScreen != null) {
						skeletonScreen.hide();
					}
				}
			}

			@Override
			public void onFailed() {
				multiViewCamerasAdapter.setLoading(false);
				if (skeletonScreen != null) {
					skeletonScreen.hide();
				}
			}
		});
	}

	private void init(View v) {
		RecyclerView rv = v.findViewById(R.id.multi_view_cameras_rv);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		rv.setLayoutManager(layoutManager);
		// Add horizontal divider
		DividerItemDecoration horizontalDividerItemDecoration = new DividerItemDecoration(
				context,
				layoutManager.getOrientation()
		);
		// requireNonNull throws straight away if the divider drawable cannot be resolved.
		horizontalDividerItemDecoration.setDrawable(
				Objects.requireNonNull(ContextCompat.getDrawable(
						SYTATORApplication.getAppContext(),
						R.drawable.divider_alerts_item
				)));
		rv.addItemDecoration(horizontalDividerItemDecoration);

		multiViewCamerasAdapter = new MultiViewCamerasAdapter(new MultiViewCamerasAdapter.OnItemClickListener() {
			@Override
			public void onClick(CameraInfo camera) {
				listener.onChooseCamera(camera);
			}
		});

		rv.setAdapter(multiViewCamerasAdapter);

		// The skeleton is shown as soon as it is bound, before getCameras shows it again. It is
		// reused later to hide the shimmer.
		skeletonScreen = Skeleton.bind(rv)
				.adapter(multiViewCamerasAdapter)
				.shimmer(true)
				.angle(20)
				.load(R.layout.multi_view_loading_items)
				.show();

		ImageView btn_close_multi_view_rv = v.findViewById(R.id.btn_close_multi_view_rv);
		btn_close_multi_view_rv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClose();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.BottomSheetDialogThemeMultiView);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Outside taps do not close the sheet, so closing goes through the close button and
		// listener.onClose.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(dialogInterface -> {
			BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
			setupHeight(d);
		});
		return dialog;
	}

	/**
	 * design_bottom_sheet is the Material dialog's sheet container. Setting the layout params
	 * again applies the new height.
	 */
	private void setupHeight(BottomSheetDialog dialog) {
		FrameLayout bottomSheetFrameLayout = dialog.findViewById(R.id.design_bottom_sheet);
		ViewGroup.LayoutParams layoutParams = bottomSheetFrameLayout.getLayoutParams();
		if (layoutParams != null && containerHeight > 0) {
			layoutParams.height = containerHeight;
		}
		bottomSheetFrameLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Neither callback dismisses the sheet; the implementer decides when to close it.
	 */
	public interface OnClickSheetListener {
		void onChooseCamera(CameraInfo camera);
		void onClose();
	}
}

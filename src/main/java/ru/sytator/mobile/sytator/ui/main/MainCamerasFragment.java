/*
 * Shows the user's cameras in a pull-to-refresh list and handles what can be done from it: playing
 * a camera, opening its settings, adding a camera by QR scan, and setting, replacing or removing a
 * camera's pack shot image. Resuming the fragment, pulling to refresh or finishing a server change
 * all go through refreshCamerasList, which checks the network and then has loadCameras fill the
 * adapter from CamerasRepository. Adding a camera runs in this order: camera permission check, QR
 * scanner activity (request 101), serial check on the server, then AddCameraActivity. Pack shot
 * changes store the camera's devcode in a shared field first; a photo from the device camera or
 * the gallery is then written to a cache file and uploaded for that devcode. Demo accounts are
 * kept out of most actions that change data.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.CustomDeniedPermissionListener;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.custom.RefreshView;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.CameraAddActivityQR;
import ru.sytator.mobile.sytator.ui.addcamera.NewlyAddedCameraDetails;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.AddCameraBottomSheet;
import ru.sytator.mobile.sytator.ui.main.onboarding.OnboardingManager;
import ru.sytator.mobile.sytator.ui.main.onboarding.SetCameraPackShotSheet;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.AndroidUtils;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.adapters.CamerasListAdapter;
import ru.sytator.mobile.sytator.utils.adapters.OnCamerasClickListener;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.installments.InstallmentConstants;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

import static android.app.Activity.RESULT_OK;

public class MainCamerasFragment extends Fragment {

	/**
	 * Tag for showCameraPermissionDialog: it picks the QR permission message, and once permission
	 * is granted it resumes addDevice.
	 */
	private static final String QR = "QR";
	private static final String PACK_SHOT = "PACK_SHOT"; //добавление или редактирование пакшота(для запросов разрешения при добавлении делаем тэг)

	/**
	 * Server error code checked in the ERROR branch of checkIfCameraAddToCloud; it opens the
	 * dialog that shows the server's own message.
	 */
	private static final int CAMERA_ALREADY_ADDED = 400;
	/**
	 * Request code for the device camera capture. onActivityResult handles it first and returns
	 * before the QR and refresh steps.
	 */
	private static final int REQUEST_CAMERA_PACKSHOT = 32101;
	private RecyclerRefreshLayout refreshLayout;
	private CamerasListAdapter camerasListAdapter;
	private AddCameraBottomSheet addCameraBottomSheet;
	private SetCameraPackShotSheet setCameraPackShotSheet;
	/**
	 * Read in onResume to decide whether the unread alert count is refreshed.
	 */
	private final PreferencesController prefController = PreferencesController.getInstance();

	/**
	 * Prevents overlapping loads: loadCameras sets it, and both repository callbacks clear it, so
	 * a load is skipped while another is still waiting for a result.
	 */
	private boolean camerasLoading = false;
	private String devcodeForPackShotChange = ""; //нужен инфо о камере, для запроса на изменение пакшота
	/**
	 * Registered as a field initializer, so registration happens when the fragment is constructed,
	 * as registerForActivityResult requires. The picker returns a null URI when the user cancels.
	 * A picked image is decoded at full size and uploaded for devcodeForPackShotChange, which must
	 * have been set by onPackShotClick.
	 */
	private final ActivityResultLauncher<PickVisualMediaRequest> galleryLauncher  =
			registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null) {
					try {
						InputStream inputStream = requireActivity().getContentResolver().openInputStream(uri);
						Bitmap resizedBitmap = BitmapFactory.decodeStream(inputStream);
						if(inputStream != null){
							inputStream.close();
						}
						// decodeStream gives null for data it cannot decode; in that case nothing
						// is uploaded and no message is shown.
						if (resizedBitmap != null) {
							tempForLoadOnServer(resizedBitmap);
						}
					} catch (IOException e) {
						Log.e("MainCamerasFragment", "Error opening selected image", e);
					}
				}
			});

	@NonNull
	public static MainCamerasFragment newInstance() {
		return new MainCamerasFragment();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// viewInit must run before showOnboardingIfNeed, because the onboarding branches do
		// nothing while camerasListAdapter is still null.
		View view = inflater.inflate(R.layout.fragment_cameras, container, false);
		viewInit(view);
		OnboardingManager.getInstance().checkReadyToShowOnboarding();
		showOnboardingIfNeed(getArguments());
		return view;
	}

	/**
	 * Reads "onboardingType" from the fragment arguments. A missing key gives 0, which matches no
	 * case. A matching case posts its onboarding to the main looper 1000 ms later, so it shows
	 * after the list is laid out. onDestroyView clears the arguments, so a recreated view does not
	 * replay it.
	 */
	private void showOnboardingIfNeed(Bundle bundle) {
		if(bundle == null){
			return;
		}

		//онбординг показываем с задержкой в 1 секунду
		switch (bundle.getInt("onboardingType", 0)){
			// 6871 and 6872 are passed unchanged to showOnboarding; 3388 selects the pack shot
			// onboarding instead.
			case 6871:	{
				if(camerasListAdapter != null){
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							camerasListAdapter.showOnboarding(6871);
						}
					}, 1000);

				}
				break;
			}

			case 6872:{
				if(camerasListAdapter != null){
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							camerasListAdapter.showOnboarding(6872);
						}
					}, 1000);

				}
				break;
			}
			case 3388:{
				if (camerasListAdapter != null) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							camerasListAdapter.showPackShotOnboarding();
						}
					}, 1000);

				}
				break;
			}
		}
	}

	private void viewInit(View view) {
		// Needed so the framework calls onCreateOptionsMenu and the plus item appears.
		setHasOptionsMenu(true);

		refreshLayout = view.findViewById(R.id.camera_refresh_layout);
		refreshLayout.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshCamerasList();
			}
		});

		// Square of 25 dp per side for the refresh indicator, converted to pixels for this
		// screen's density.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(AndroidUtils.dpToPx(requireContext(), 25), AndroidUtils.dpToPx(requireContext(), 25));
		RefreshView refreshView = new RefreshView(getContext());

		refreshLayout.setRefreshView(refreshView, param);
		refreshLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.PINNED);

		// Created once per view. It is shown from the menu plus item and from the buy-device item.
		// Its add button goes through the same permission check as the list's add item.
		addCameraBottomSheet = new AddCameraBottomSheet(new AddCameraBottomSheet.AddCamListener() {
			@Override
			public void onAddClick() {
				checkPermissionForAddNewCamera();
			}
		});

		initCamerasAdapter(view);
	}

	private void initCamerasAdapter(View view) {
		RecyclerView camerasRV = view.findViewById(R.id.cameras_rv);
		camerasRV.setLayoutManager(new LinearLayoutManager(requireActivity()));
		camerasListAdapter = new CamerasListAdapter(getActivity(), new OnCamerasClickListener() {
			@Override
			public void onLongClick(CameraInfo cameraInfo) {
			}

			@Override
			public void onClick(CameraInfo cameraInfo) {
				// Clicks with no camera attached are ignored, so navigateToCamera never receives
				// null from here.
				if(cameraInfo == null){
					return;
				}

				MetricaManager.getInstance().sendEvent("Master.Cam.Play");
				navigateToCamera(cameraInfo);
			}

			@Override
			public void onPackShotClick(CameraInfo cameraInfo) {
				// Must be stored before the sheet opens. The camera and gallery results arrive
				// later and read only this field to know which camera to update. Until another
				// camera's pack shot is clicked, it keeps this value.
				devcodeForPackShotChange = cameraInfo.getDevcode();
				showPopupSetPackShot(cameraInfo);
			}

			@Override
			public void onBuyDeviceClick() {
				if(addCameraBottomSheet != null){
					// "TAG" is only the fragment manager tag for the sheet.
					addCameraBottomSheet.show(requireActivity().getSupportFragmentManager(), "TAG");
				}
			}

			@Override
			public void onAddDeviceClick() {
				checkPermissionForAddNewCamera();
			}

			@Override
			public void onOptionClick(CameraInfo cameraInfo) {
				MetricaManager.getInstance().sendEvent("Master.Cam.Settings");
				Intent intent = new Intent(requireActivity(), CameraSettingsActivity.class);
				intent.putExtra("camera_info", cameraInfo);
				startActivity(intent);
			}
		});
		camerasRV.setAdapter(camerasListAdapter);
	}

	/**
	 * With permission granted, addDevice runs straight away. Otherwise the permission request
	 * carries the QR tag, so a later grant continues into addDevice.
	 */
	private void checkPermissionForAddNewCamera(){
		if(hasCameraPermission()){
			addDevice();
		} else {
			//запроса разрешения на камеру
			//вызываем для добавления камеры(QR)
			showCameraPermissionDialog(QR);
		}
	}

	/**
	 * Asks PackageManager whether this app's own package holds CAMERA. It shows no request; it
	 * only reports the current grant.
	 */
	private boolean hasCameraPermission() {
		return requireActivity().getPackageManager()
				.checkPermission(
						Manifest.permission.CAMERA,
						requireActivity().getPackageName()
				) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Both listeners receive each Dexter result. permissionListener continues the action named by
	 * tag once permission is granted. Its denial and rationale callbacks are empty, so any
	 * reaction to a denial comes from the CustomDeniedPermissionListener, built with a message
	 * chosen by tag.
	 */
	private void showCameraPermissionDialog(@NonNull final String tag){
		//запрашиваем разрешение на работу с камерой
		PermissionListener permissionListener = new PermissionListener() {
			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				if(tag.equals(QR)){
					addDevice();
				} else if (tag.equals(PACK_SHOT)){
					getPhotoByPhone();
				}
			}

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) {

			}

			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

			}
		};

		// Default text, kept when tag is neither QR nor PACK_SHOT.
		String mes = safeString(R.string.need_confirm_permission_default_text);

		if(tag.equals(QR)){
			mes = safeString(R.string.enable_camera_text_long);
		} else if(tag.equals(PACK_SHOT)) {
			mes = safeString(R.string.enable_camera_for_packshot_text);
		}

		CustomDeniedPermissionListener dialogPermissionListener =
						CustomDeniedPermissionListener.Builder
						.withContext(getContext())
						.withMessage(mes)
						.build();

		Dexter.withContext(SYTATORApplication.getAppContext())
				.withPermission(Manifest.permission.CAMERA)
				.withListener(new CompositePermissionListener(permissionListener, dialogPermissionListener))
				.check();
	}


	//установка или изменения пакшота
	private void showPopupSetPackShot(final CameraInfo selectedCamera){
		// Demo users get different results per option. The online option just closes the sheet.
		// The camera and gallery options show an access error and leave the sheet open.
		setCameraPackShotSheet = new SetCameraPackShotSheet(selectedCamera, new SetCameraPackShotSheet.OnPackShotListener() {
			@Override
			public void onFromOnlineClick(CameraInfo selectedCamera) {
				if(MobileRetrofitService.getInstance().isDemo()){
					dismissPackShotSheet();
					return;
				}

				showDeletePackShotDialog(selectedCamera);
			}

			@Override
			public void onFromCameraClick() {
				if(MobileRetrofitService.getInstance().isDemo()){
					Toast.makeText(SYTATORApplication.getAppContext(), safeString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
					return;
				}

				getPhotoByPhone();
			}

			@Override
			public void onFromGalleryClick() {
				//открытие галереи на устройстве
				if(MobileRetrofitService.getInstance().isDemo()){
					Toast.makeText(SYTATORApplication.getAppContext(), safeString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
					return;
				}

				openUserGallery();

			}
		});

		// Not cancelable, so the sheet closes only through dismissPackShotSheet or its own
		// controls.
		setCameraPackShotSheet.setCancelable(false);
		setCameraPackShotSheet.show(requireActivity().getSupportFragmentManager(), "TAG");
	}

	private void openUserGallery() {
		final PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
				.build();
		galleryLauncher.launch(request);
	}

	private void dismissPackShotSheet(){
		// Dismisses only a sheet that exists and is not hidden, so it can be called after the
		// sheet has already gone.
		if(setCameraPackShotSheet != null && !setCameraPackShotSheet.isHidden()){
			setCameraPackShotSheet.dismiss();
		}
	}

	//диалог удаления пакшота
	private void showDeletePackShotDialog(final CameraInfo selectedCamera){
		// Resource text, then the camera name, then "?"; a camera named "Hall" gives the resource
		// text followed by "Hall?".
		String mesText = safeString(R.string.set_online_packshot_alert_text) + selectedCamera.getName() + "?";
		final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
		final View customLayout = View.inflate(requireActivity(), R.layout.yes_no_alert_dialog_view, null);
		builder.setCustomTitle(customLayout);
		final AlertDialog dialog = builder.create();

		TextView mainText = customLayout.findViewById(R.id.main_text);
		mainText.setText(mesText);

		TextView yesAddBtn = customLayout.findViewById(R.id.yes_btn);
		yesAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete request is only started here. The dialog and sheet close at once,
				// without waiting for the server's answer.
				deletePackShotFromServerIfNeed(selectedCamera);
				dialog.dismiss();
				dismissPackShotSheet();
			}
		});

		TextView noAddBtn = customLayout.findViewById(R.id.cancel_btn);
		noAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void deletePackShotFromServerIfNeed(final CameraInfo selectedCamera){
		// On success, resetCashTime makes the next repository fetch fresh data instead of a cached
		// list before the list is reloaded. On failure, the server's message is shown as a toast.
		MobileRetrofitService.getInstance().deleteCustomCameraPackShot(selectedCamera.getDevcode(), new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
			@Override
			public void onCallback(RestState state, String message) {
				if(state == RestState.SUCCESS) {
					CamerasRepository.getInstance().resetCashTime();
					refreshCamerasList();
				} else {
					Toast.makeText(SYTATORApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Demo accounts get no menu, so the plus item never appears for them.
		if(MobileRetrofitService.getInstance().isDemo()){
			return;
		}

		inflater.inflate(R.menu.cameras_menu, menu);
		MenuItem item = menu.findItem(R.id.cameras_menu_plus);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(addCameraBottomSheet != null){
					addCameraBottomSheet.show(requireActivity().getSupportFragmentManager(), "TAG");
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	/**
	 * Opens playback for the camera, passing it as the "camera_info" extra that CameraActivity
	 * reads.
	 */
	public void navigateToCamera(@NonNull CameraInfo cameraInfo){
		Intent intent = new Intent(getContext(), CameraActivity.class);
		intent.putExtra("camera_info", cameraInfo);
		startActivity(intent);
	}

	private void addDevice(){
		// Demo users are sent to a web catalogue page instead of the scanner; no network check is
		// made for them.
		if(MobileRetrofitService.getInstance().isDemo()){
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("TITLE_KEY", "Выбор камер");
			intent.putExtra("LINK_KEY", "http://shop.example/catalog/videonablyudenie/?utm_source=application&utm_medium=mobile&utm_campaign=android");
			startActivity(intent);
			return;
		}

		if(Utils.isNetworkConnected(requireActivity())){
			// The analytics event depends on whether the adapter currently shows no devices.
			if(camerasListAdapter.isNoDevices()) {
				MetricaManager.getInstance().sendEvent("Master.NoCams.AddOne");
			} else {
				MetricaManager.getInstance().sendEvent("Master.AddCam");
			}
			Intent intent = new Intent(getActivity(), CameraAddActivityQR.class);
			// Request code 101 is matched in onActivityResult to read the QR scan result.
			startActivityForResult(intent, 101);
		} else {
			showNoInternetError();
		}

	}

	/**
	 * Shared offline dialog used by addDevice and refreshCamerasList; its only button dismisses
	 * it.
	 */
	private void showNoInternetError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
		final View customLayout = View.inflate(requireActivity(), R.layout.no_internet_connect_alert_dialog, null);
		builder.setCustomTitle(customLayout);
		final AlertDialog dialog = builder.create();
		TextView yesErrorBtn = customLayout.findViewById(R.id.ok_btn);
		yesErrorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	private void refreshCamerasList() {
		// refreshLayout is null before onCreateView and after onDestroyView. When offline, the
		// spinner is stopped so it does not stay on behind the error dialog.
		if(refreshLayout == null){
			return;
		}

		if(Utils.isNetworkConnected(requireActivity())){
			// The spinner is turned on here and turned off by either loadCameras callback.
			refreshLayout.setRefreshing(true);
			loadCameras();
		} else {
			refreshLayout.setRefreshing(false);
			showNoInternetError();
		}
	}

	/**
	 * Returns at once if a load is already running. Otherwise the adapter shows its loading state
	 * until a result arrives. A non-empty list is shown and also passed to ActiveDaysManager. An
	 * empty list and a failure both end in an empty list.
	 */
	private void loadCameras() {
		if (camerasLoading) {
			return;
		} else {
			camerasLoading = true;
		}
		camerasListAdapter.setLoading(true);
		CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
			@Override
			public void onGetCameras(List<CameraInfo> cameras) {
				camerasLoading = false;
				// refreshLayout may have been set to null by onDestroyView while the request was
				// running.
				if(refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}

				// An empty result is shown the same way as a failed load.
				if (cameras.isEmpty()) {
					showEmptyCameraList();
				} else {
					camerasListAdapter.setCameras(cameras);
					camerasListAdapter.setLoading(false);
					ActiveDaysManager.Companion.getInstance().getDaysForAllCameras(cameras);
				}
			}

			@Override
			public void onFailed() {
				camerasLoading = false;
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}

				showEmptyCameraList();
			}
		});
	}

	private void showEmptyCameraList(){
		// A new empty list clears any cameras shown before and ends the loading state.
		List<CameraInfo> tempList = new ArrayList<>();
		camerasListAdapter.setCameras(tempList);
		camerasListAdapter.setLoading(false);
	}

	/**
	 * Without an output URI, ACTION_IMAGE_CAPTURE returns only a small bitmap in the "data" extra,
	 * which onActivityResult uploads. Without permission, the PACK_SHOT tag makes a later grant
	 * call back into this method.
	 */
	private void getPhotoByPhone() {
		if(hasCameraPermission()){
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA_PACKSHOT);
		} else {
			showCameraPermissionDialog(PACK_SHOT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CAMERA_PACKSHOT) {
		//если получили результат после съемки пакшота на камеру устройства
				if(resultCode == RESULT_OK) {
					if(data == null || data.getExtras() == null){
						return;
					}

					Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
					if(imageBitmap == null){
						return;
					}
					tempForLoadOnServer(imageBitmap);
				}
			return;
		}


		if (resultCode != 0){
		//результат сканирования QR камеры прошел удачно
			if(resultCode == RESULT_OK && requestCode == 101){
				// The scan result is a JSON string. Any exception, such as malformed JSON or a
				// null serial path, ends in a toast instead of a serial check.
				String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_result");
				try {
					Gson gson = new Gson();
					NewlyAddedCameraDetails cameraDetails = gson.fromJson(result, NewlyAddedCameraDetails.class);
					checkIfCameraAddToCloud(cameraDetails.getSerialNumber(), result);
				} catch (Exception e){
					Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_add_qr_cam_info, Toast.LENGTH_SHORT).show();
					Log.e("MainCamerasFragment", "Error onActivityResult", e);
				}
			}
		}

		refreshCamerasList();
	}

	/**
	 * Compresses the bitmap to JPEG at quality 90 in memory, then writes it to "temp.jpg" in the
	 * cache directory, replacing the previous upload's file. If the write fails, the error is
	 * logged and the method returns without a message to the user.
	 */
	private void tempForLoadOnServer(final Bitmap rotationBitmap){
		//сохраняем картинку во временный файл в кэше и загружаем его на сервер
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		rotationBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		File myFile = new File(requireActivity().getCacheDir(),"temp.jpg");
		try {
			FileOutputStream fos = new FileOutputStream(myFile);
			fos.write(bytes.toByteArray());
			fos.close();
		} catch (IOException e) {
			Log.e("MainCamerasFragment", "Error tempForLoadOnServer", e);
			return;
		}

		if(myFile.exists()){
			loadPackShotOnServer(myFile.getAbsolutePath());
		} else {
			Toast.makeText(SYTATORApplication.getAppContext(), "temp packshot is not exist", Toast.LENGTH_SHORT).show();
		}
	}

	private void loadPackShotOnServer(String picPath){
		// devcodeForPackShotChange starts empty and is set only by onPackShotClick, so an empty
		// value means no camera has been chosen.
		if(devcodeForPackShotChange.isEmpty() || picPath.isEmpty()){
			Toast.makeText(SYTATORApplication.getAppContext(), "Failure load packshot is on server", Toast.LENGTH_SHORT).show();
			return;
		}

		File file = new File(picPath);
		RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
		// The server receives the image as the multipart field "poster", named after the file, so
		// the file name is "temp.jpg".
		MultipartBody.Part pic = MultipartBody.Part.createFormData("poster", file.getName(), requestBody);

		// The success and failure handling is the same as for deletion: reset the cache time and
		// reload, or show the server message.
		MobileRetrofitService.getInstance().loadCustomCameraPackShot(devcodeForPackShotChange, pic, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
			@Override
			public void onCallback(RestState state, String message) {
				if(state == RestState.SUCCESS){
					CamerasRepository.getInstance().resetCashTime();
					refreshCamerasList();
				} else {
					Toast.makeText(SYTATORApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Asks the server whether the scanned serial can be added. On SUCCESS, code 201 shows a
	 * reset-camera dialog first: its OK button starts adding, and cancel drops the scan. Any other
	 * code starts adding at once. On ERROR, the code chooses between the already-added dialog, the
	 * installments dialog and a default message. Other states do nothing. A JSON error is only
	 * logged; getInt also throws when "code" is missing.
	 */
	private void checkIfCameraAddToCloud(String serialNumber, String scanResult) {
		MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback = new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
			@Override
			public void onCallback(RestState state, String message) {
				if (state == RestState.SUCCESS) {
					MetricaManager.getInstance().sendEvent("AddCam.ScanQR");
					try {
						JSONObject jsonObject = new JSONObject(message);
						String model = jsonObject.optString("model");
						// optInt returns 0 when the key is missing, so {"modelHasEthernetPort":1}
						// gives true and an object without the key gives false; optString gives an
						// empty model name.
						boolean modelHasEthernetPort = jsonObject.optInt("modelHasEthernetPort") > 0;
						if (jsonObject.optInt("code") == 201) {
							//перед добавлением показываем диалог сброса камеры
							final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
							final View customLayout = View.inflate(requireActivity(), R.layout.reset_camera_dialog_view, null);
							builder.setCustomTitle(customLayout);
							final AlertDialog dialog = builder.create();
							TextView cancelBtn = customLayout.findViewById(R.id.reset_cam_cancel_btn);
							cancelBtn.setOnClickListener(v -> dialog.dismiss());
							TextView okBtn = customLayout.findViewById(R.id.reset_cam_ok_btn);
							okBtn.setOnClickListener(v -> {
								startAddCameraProcess(scanResult, model, modelHasEthernetPort);
								dialog.dismiss();
							});
							dialog.show();
						} else {
							//если не нужен дополнительный диалог, то можно сразу начать добавлять камеру
							startAddCameraProcess(scanResult, model, modelHasEthernetPort);
						}
					} catch (JSONException e) {
						Log.e("MainCamerasFragment", "Error checkIfCameraAddToCloud State.SUCCESS", e);
					}
				} else if (state == RestState.ERROR) {

					try {
						JSONObject messageObject = new JSONObject(message);
						int code = messageObject.getInt("code");
						if (code == CAMERA_ALREADY_ADDED) {
							cameraAlreadyAddedDialog(messageObject.getString("message"));
						} else if (code == InstallmentConstants.CAMERA_ALREADY_ADDED_INSTALLMENTS) {
							cameraAlreadyAddedInstallmentsDialog(messageObject.getString("message"));
						}
						else {
							cameraAlreadyAddedDialog(safeString(R.string.default_check_serial_cam_error));
						}
					} catch (JSONException e) {
						Log.e("MainCamerasFragment", "Error checkIfCameraAddToCloud State.ERROR", e);
					}
				}
			}
		};
		MobileRetrofitService.getInstance().checkCameraSerial(serialNumber, callback);
	}

	/**
	 * Passes the raw scanned JSON with the model details. Result code 102 has no branch of its
	 * own; on return, onActivityResult only refreshes the list.
	 */
	private void startAddCameraProcess(String scanResult, String model, boolean modelHasEthernetPort) {
		Intent intent = new Intent(getActivity(), AddCameraActivity.class);
		intent.putExtra("data_start_add_new_camera", scanResult);
		intent.putExtra("camera_model_name", model);
		intent.putExtra("camera_has_ethernet", modelHasEthernetPort);
		startActivityForResult(intent, 102);
	}

	/**
	 * Shows the given message as the dialog title; OK only dismisses the dialog.
	 */
	private void cameraAlreadyAddedDialog(String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
		final View customLayout = View.inflate(requireActivity(), R.layout.camera_already_added_dialog_view, null);
		builder.setCustomTitle(customLayout);
		TextView title =  customLayout.findViewById(R.id.already_added_title);
		title.setText(message);
		final AlertDialog dialog = builder.create();
		TextView okBtn = customLayout.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	/**
	 * Not cancelable, so the user has to choose. Going to authorisation clears the stored user
	 * data and then logs out, both through LoginActivity's static methods with the application
	 * context. Trying another camera only closes the dialog.
	 */
	private void cameraAlreadyAddedInstallmentsDialog(String message) {
		View dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.installment_qr_code_alert_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.BaseDialogStyle).create();
		dialog.setView(dialogView);
		dialog.setCancelable(false);
		((TextView) dialogView.findViewById(R.id.tv_error_message)).setText(message);

		dialogView.findViewById(R.id.btn_go_to_authorisation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// The event name is sent exactly as written here.
				MetricaManager.getInstance().sendEvent("\u0421ameraAlreadyAddedInstallments.ClickLogout.RemoveUserData&Logout");
				LoginActivity.removeUserData(SYTATORApplication.getAppContext());
				LoginActivity.logout(SYTATORApplication.getAppContext());
			}
		});

		dialogView.findViewById(R.id.tv_try_another_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, including the return from camera, settings and add screens. Unread
		// alerts are refreshed only when the stored camera count is from 1 to 99.
		refreshCamerasList();
		int countCameras = prefController.getCamerasCount();
		if(countCameras > 0 && countCameras < 100){
			EventsManager.getInstance().refreshUnreadAlertsCount();
		}
	}

	@Override
	public void onDestroyView() {
		// Clearing the arguments stops a recreated view from showing the onboarding again. Setting
		// refreshLayout to null is what refreshCamerasList and the load callbacks check for.
		if (getArguments() != null) {
			getArguments().clear(); //сбрасываем аргументы с типом онбординга
		}
		EventsManager.getInstance().killAll();
		refreshLayout = null;
		super.onDestroyView();
	}

	/**
	 * getString needs the fragment to be attached. Callbacks that arrive after detach fall back to
	 * the application context.
	 */
	private String safeString(int res){
		return isAdded() ? getString(res) : SYTATORApplication.getAppContext().getString(res);
	}

}

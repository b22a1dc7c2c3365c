/*
 * Keeps the account's camera list in memory and asks the mobile API again only after a two-minute
 * window, timed by a timestamp stored in preferences. A successful, non-empty response replaces
 * the list and is handed to the caller's listener. It then updates several preference flags
 * derived from that list. resetCashTime empties the list and backdates the timestamp so that the
 * next getCameras call goes to the server.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class CamerasRepository {

    public static final String LAST_TIME_GET_CAMERAS = "last_time_get_cameras";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static CamerasRepository instance;

    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * Holds the exact list object from the last successful response, not a copy, and that same
     * object is passed to listeners.
     */
    private List<CameraInfo> cameras = new ArrayList<>();

    private static final long TWO_MINUTES = 120000;
    private static final long FIVE_SECONDS = 5000;

    public static CamerasRepository getInstance() {
        if(instance == null){
            instance = new CamerasRepository();
        }
        return instance;
    }

    public interface OnGetCamerasListener {
        void onGetCameras(List<CameraInfo> cameras);
        void onFailed();
    }

    public void getCameras(OnGetCamerasListener onGetCamerasListener) {

        long lastTimeGetCameras = prefController.getLastTimeGetCameras();

        // Refetch only once more than 120000 ms have passed since the last successful response.
        // Inside the window the in-memory list is returned as is, unless it is empty, in which
        // case the server is asked again.
        if(cameras.isEmpty() || this.getNow() > ( lastTimeGetCameras + TWO_MINUTES )) {
            MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
                @Override
                public void onSuccess(RestState state, DevAndGroupsResponse devGroupsInfo) {

                    // The timestamp is written before the list is checked, so a successful but
                    // empty response still restarts the two-minute window. In that case the old
                    // list is kept, and if it was empty the next call asks the server again
                    // anyway.
                    if (state == RestState.SUCCESS) {
                        prefController.setLastTimeGetCameras(getNow());

                        if (devGroupsInfo.cameras != null && !devGroupsInfo.cameras.isEmpty()) {
                            cameras = devGroupsInfo.cameras;
                            // The listener runs before the preference flags below are written, so
                            // code inside it that reads those flags sees the values from the
                            // previous fetch.
                            onGetCamerasListener.onGetCameras(cameras);

                            checkGridModeBan();

                            prefController.setCamerasCount(cameras.size());
                            // Becomes true if at least one camera has an active tariff, and the
                            // loop stops at the first such camera.
                            boolean userHaveActiveTariffCamera = false;
                            for (CameraInfo cameraInfo : cameras) {
                                if (cameraInfo.isTariffActive()) {
                                    userHaveActiveTariffCamera = true;
                                    break;
                                }
                            }

                            prefController.setUserHaveActiveTariffCamera(userHaveActiveTariffCamera);

                            // Only the first camera in server order is checked, and this flag is
                            // only ever set to true here.
                            if(!cameras.get(0).isCameraOffline()){
                                PreferencesController.getInstance().setUserHaveFirstCameraOnline(true);
                            }

                        } else {
                            onGetCamerasListener.onFailed();
                            Log.e("CamerasRepository", "getCameras state ERROR");
                        }
                    } else {
                        onGetCamerasListener.onFailed();
                        Log.e("CamerasRepository", "getCameras state ERROR");
                    }
                }

                @Override
                public void onError(String msg) {
                    onGetCamerasListener.onFailed();
                    Log.e("CamerasRepository", "getCameras onError: " + msg);
                }
            });
        }else{
            onGetCamerasListener.onGetCameras(cameras);
        }
    }

    /**
     * clear() empties the list object itself, so any holder of that object, such as a listener
     * that stored it, sees it empty too. The timestamp is set 125000 ms back, 5 s past the window,
     * so staleness on its own also forces the next fetch.
     */
    public void resetCashTime() {
        cameras.clear();
        prefController.setLastTimeGetCameras(getNow()-(TWO_MINUTES+FIVE_SECONDS));
    }

    private void checkGridModeBan() {
        // True only for two or more cameras: 1 camera gives false and 2 cameras give true.
        if (cameras != null && !cameras.isEmpty() && cameras.size() >= 2) {
            prefController.setUserHasMoreOneCamera(true);
        } else {
            prefController.setUserHasMoreOneCamera(false);
        }
    }

    private Long getNow(){
        return System.currentTimeMillis();
    }

}

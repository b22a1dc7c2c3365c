/*
 * Calls MobileRetrofitService and SytatorRetrofitService against the `server` that AppTest
 * provides, and checks what each callback-based call finally hands back. Each test makes a call
 * and then blocks in await until an AtomicReference filled by the callback is non-null, so it does
 * not matter which thread the callback runs on. cameraNames and answer turn the two callback
 * shapes into plain values for assertions. The tests cover the sign-in token carrying into later
 * calls, the server limiting alarms to the asked range, and non-2xx answers and a refused
 * connection both arriving as the ERROR state.
 */
package ru.sytator.mobile.sytator.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.api.pojo.AlarmResponse;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;

/** The API classes against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileAndServiceApiTest extends AppTest {

    /** Taken after the base has cleared the singletons, so no earlier test's token comes along. */
    private MobileRetrofitService mobile;

    @Before
    public void takeService() {
        mobile = MobileRetrofitService.getInstance();
    }

    /** The cameras the signed-in user gets as "devcode=name", or the error text. */
    private List<String> cameraNames() {
        // Stays null until a callback runs; success and error both store a list, so the wait below
        // ends either way and callers tell them apart by the "error: " prefix.
        AtomicReference<List<String>> result = new AtomicReference<>();
        mobile.getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                List<String> names = new ArrayList<>();
                // The order follows response.cameras, so a single-camera account compares equal to
                // a one-element list such as [devcode + "=Прихожая"].
                for (CameraInfo c : response.cameras) names.add(c.getDevcode() + "=" + c.getName());
                result.set(names);
            }

            @Override
            public void onError(String error) {
                List<String> names = new ArrayList<>();
                names.add("error: " + error);
                result.set(names);
            }
        });
        // The callback may run after getDevAndGroups returns, so without this wait the method
        // could return null.
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Runs a call that reports through OnStringCallback and returns {state name, response text},
     * for example {"SUCCESS", ...} or {"ERROR", message}; the first element is the RestState
     * constant's name().
     */
    private static String[] answer(java.util.function.Consumer<MobileRetrofitService.OnMobileRestHandler.OnStringCallback> call) {
        AtomicReference<String[]> result = new AtomicReference<>();
        call.accept((state, response) -> result.set(new String[]{state.name(), response}));
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void passwordSignInTokenIsCarriedByTheCameraListAndASettingsEdit() {
        server.addAccount("9501110001", "Secret_pass1");
        String devcode = server.addCamera("9501110001", "APITEST0001", "IPC-C22", "Прихожая", "1", true);
        // No token has been set yet, so the camera list must come back through onError, and its
        // only element starts with "error: ".
        assertTrue(cameraNames().get(0).startsWith("error: "));

        AtomicReference<LoginResponse> login = new AtomicReference<>();
        mobile.getAuthToken("9501110001", "Secret_pass1", (state, response) -> login.set(response));
        await(() -> login.get() != null);
        assertNotNull(login.get().accessToken);
        assertNotNull(login.get().refreshToken);
        // The access token from the login answer is passed to the service explicitly before the
        // camera list is asked for again.
        mobile.setAuthToken(login.get().accessToken);
        assertEquals(List.of(devcode + "=Прихожая"), cameraNames());

        // Renames the camera and sets its time zone; the cameraNames call that follows fetches the
        // list again, so the new name has to come back in the server's answer.
        String[] edit = answer(cb -> mobile.editDeviceName(devcode, "Дача", "Asia/Yekaterinburg", cb));
        assertEquals("SUCCESS", edit[0]);
        assertEquals(List.of(devcode + "=Дача"), cameraNames());
    }

    @Test
    public void alarmsComeForTheAskedRangeOnly() {
        server.addAccount("9501110002", "Secret_pass1");
        String devcode = server.addCamera("9501110002", "APITEST0002", "IPC-C22", "Двор", "1", true);
        // Epoch milliseconds: divided by 1000 they give the seconds the range call takes, and
        // multiplied by 1_000_000 the nanosecond key of the answer's map.
        long inside = 1_765_000_000_000L;
        server.addAlert(devcode, inside, 20, "human");
        // One hour later, outside the ±60 s window asked for below.
        server.addAlert(devcode, inside + 3_600_000L, 20, "motion");

        AtomicReference<AlarmResponse> alarms = new AtomicReference<>();
        // The window runs from inside/1000 - 60 to inside/1000 + 60 seconds, so only the first
        // alert falls within it.
        SytatorRetrofitService.getInstance().getAlarmsInRange(devcode, inside / 1000 - 60, inside / 1000 + 60, alarms::set);
        await(() -> alarms.get() != null);
        // alarmExternalV2 is keyed by nanoseconds, so the alert stored at `inside` ms is looked up
        // under inside * 1_000_000.
        AlarmResponse.AlarmExternalV2 opening = alarms.get().alarmExternalV2.get(inside * 1_000_000L);
        assertEquals(1, opening.alarmEdge);
        assertEquals("human", opening.getWhoString());
        // Two entries, and no key for the later alert: the answer holds only what lies in the
        // asked window.
        assertEquals(2, alarms.get().alarmExternalV2.size());
        assertFalse(alarms.get().alarmExternalV2.containsKey((inside + 3_600_000L) * 1_000_000L));
    }

    @Test
    public void refusedAnswersAndConnectionsReachTheCallersAsError() throws Exception {
        server.addAccount("9501110003", "Secret_pass1");
        // non-2xx answers: a phone already registered (409), a camera the service does not know (404)
        assertEquals("ERROR", answer(cb -> mobile.validateRegisteredData("{\"phone\":\"9501110003\",\"check\":\"phone_and_pass\"}", cb))[0]);
        // Only the state from getServerIp's callback is kept; a devcode the service does not know
        // has to end as RestState.ERROR.
        AtomicReference<RestState> serverIp = new AtomicReference<>();
        SytatorRetrofitService.getInstance().getServerIp("FFFF00000000", (state, url) -> serverIp.set(state));
        await(() -> serverIp.get() != null);
        assertEquals(RestState.ERROR, serverIp.get());

        // a refused connection: sytator.server points at a closed local port for this call only
        int closedPort;
        // Binding to port 0 gets a free port from the OS; closing the socket at once leaves a port
        // nothing listens on, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Kept so the finally block can put back the original server address for the tests that
        // run later.
        String saved = System.getProperty(ClientBuildConfig.SERVER_PROPERTY);
        try {
            System.setProperty(ClientBuildConfig.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort + "/");
            String[] refused = answer(cb -> mobile.createAccount(java.util.Map.of("phone", "9501110004", "password", "Secret_pass1"), cb));
            assertEquals("ERROR", refused[0]);
            // The error text handed to the callback names the host that could not be reached; it
            // is also the assertion's failure message.
            assertTrue(refused[1], refused[1].contains("127.0.0.1"));
        } finally {
            System.setProperty(ClientBuildConfig.SERVER_PROPERTY, saved);
        }
    }
}

/*
 * Checks that the application Robolectric builds from the manifest registers itself as the app
 * context and brings up the camera SDK; a device search returning a non-zero handle shows the SDK
 * is initialised.
 */
package ru.sytator.mobile.sytator.custom;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.company.NetSDK.INetSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SYTATORApplicationTest {

    @Test
    public void manifestApplicationStartsTheCameraSdk() {
        SYTATORApplication app = (SYTATORApplication) RuntimeEnvironment.getApplication();
        assertSame(app, SYTATORApplication.getAppContext());
        assertTrue(app.netSdkAvailable);
        // the SDK answers only once NetSDKLib has initialised it
        long search = INetSDK.StartSearchDevices((handle, info) -> { });
        assertNotEquals(0, search);
        // The search is stopped so it does not run on past the test.
        INetSDK.StopSearchDevices(search);
    }
}

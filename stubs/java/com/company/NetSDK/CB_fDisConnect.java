// Stand-in for the camera maker's NetSDK (com.company.NetSDK): the disconnect callback given to
// INetSDK.Init. See INetSDK for the whole stand-in API.
package com.company.NetSDK;

public interface CB_fDisConnect {
    /**
     * Called when a logged-in device drops the connection (for example when it reboots).
     */
    void invoke(long lLoginID, String pchDVRIP, int nDVRPort);
}

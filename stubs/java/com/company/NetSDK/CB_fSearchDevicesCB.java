// Stand-in for the camera maker's NetSDK (com.company.NetSDK): the device search callback of
// INetSDK.StartSearchDevices. See INetSDK for the whole stand-in API.
package com.company.NetSDK;

public interface CB_fSearchDevicesCB {
    /**
     * Called once for every device the search finds, with a copy of its record.
     */
    void invoke(long lSearchHandle, DEVICE_NET_INFO_EX devNetInfo);
}

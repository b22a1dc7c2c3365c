// Stand-in for the camera maker's NetSDK (com.company.NetSDK): the record a LAN device search
// reports for one camera. See INetSDK for the whole stand-in API.
package com.company.NetSDK;

public class DEVICE_NET_INFO_EX {
    /** byInitStatus of a camera whose admin account is not set yet (new or reset). */
    public static final byte INIT_STATUS_UNINITIALIZED = 1;
    /** byInitStatus of a camera whose admin account is set (INetSDK.InitDevAccount). */
    public static final byte INIT_STATUS_INITIALIZED = 2;

    /** Serial number printed on the camera (and in its QR code). */
    public String szSerialNo = "";
    /** The camera's address on the local network. */
    public String szIP = "";
    /** The camera's MAC address; INetSDK.InitDevAccount picks the camera by it. */
    public String szMac = "";
    /** Model name. */
    public String szDeviceType = "";
    /** The port INetSDK.LoginEx2 connects to. */
    public int nPort = 37777;
    /** INIT_STATUS_UNINITIALIZED or INIT_STATUS_INITIALIZED. */
    public byte byInitStatus = INIT_STATUS_UNINITIALIZED;

    DEVICE_NET_INFO_EX copy() {
        DEVICE_NET_INFO_EX c = new DEVICE_NET_INFO_EX();
        c.szSerialNo = szSerialNo;
        c.szIP = szIP;
        c.szMac = szMac;
        c.szDeviceType = szDeviceType;
        c.nPort = nPort;
        c.byInitStatus = byInitStatus;
        return c;
    }
}

package ru.sytator.mobile.sytator.api.pojo;

/**
 * Answer of ServiceAPI cloud/info: status 1 when the camera is seen in the cloud.
 */
public class GetCloudInfoResponse {

    public long status;
}

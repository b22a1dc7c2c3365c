package ru.sytator.mobile.sytator.api.pojo;

import java.util.List;

/**
 * Answer of dev_and_groups: the user's cameras and the tariffs on offer.
 */
public class DevAndGroupsResponse {

    public List<CameraInfo> cameras;
    public List<TariffDetail> tariffs;
}

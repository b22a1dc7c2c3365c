package ru.sytator.mobile.sytator.api.pojo;

/**
 * Answer of the "profile" request. No caller reads its fields; it only types MobileAPI.getUserData.
 */
public class ProfileResponse {
}

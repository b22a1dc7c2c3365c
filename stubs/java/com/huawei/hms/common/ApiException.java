// Stand-in for Huawei HMS Core (com.huawei.hms.common, not served): the checked exception HMS
// calls throw, e.g. HmsInstanceId.getToken on a device without HMS Core.
package com.huawei.hms.common;

public class ApiException extends Exception {
    /**
     * The status code is kept only in the message text; the library's exception also reports it
     * through getStatusCode().
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}

/*
 * Forms the JSON body of the notifications/create POST, pairing the device token with a device
 * type; SplashActivity passes "android".
 */
package com.dalsato.crossborder.rest.dto.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushDataDTO {
    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    @Expose
    @SerializedName("deviceType")
    private String deviceType;

    public PushDataDTO(String deviceToken, String deviceType) {
        this.deviceToken = deviceToken;
        this.deviceType = deviceType;
    }
}

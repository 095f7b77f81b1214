/*
 * Forms the JSON body of the badge-count PUT; Gson writes pushId under the key "id" and the token
 * under "deviceToken".
 */
package com.dalsato.crossborder.rest.dto.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BadgeCountUpdateDTO {
    @Expose
    @SerializedName("id")
    private int pushId;

    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    public BadgeCountUpdateDTO(int pushId, String deviceToken) {
        this.pushId = pushId;
        this.deviceToken = deviceToken;
    }
}

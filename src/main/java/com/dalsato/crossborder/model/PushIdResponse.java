/*
 * Gson fills pushId from the answer's id field; if the answer has no such field, it stays 0.
 */
package com.dalsato.crossborder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the register answer; the backend calls the push id "id".
 */
public class PushIdResponse {
    @Expose
    @SerializedName("id")
    private int pushId;

    public int getPushId() {
        return pushId;
    }
}

/*
 * Sends the app's push and update requests through one shared RestServiceFactory. Each public
 * method builds a Retrofit service from getRetrofit, enqueues its call asynchronously, and reports
 * results through a RestCallBack; on Android, Retrofit delivers these callbacks on the main
 * thread. registerToServer forwards both the body and failures; checkForUpdate forwards only
 * non-null bodies and drops failures; updateBadgeCount ignores the outcome.
 */
package com.dalsato.crossborder.rest;

import android.content.Context;

import com.dalsato.crossborder.interfaces.RestCallBack;
import com.dalsato.crossborder.model.PushIdResponse;
import com.dalsato.crossborder.rest.dto.requests.BadgeCountUpdateDTO;
import com.dalsato.crossborder.rest.dto.requests.PushDataDTO;
import com.dalsato.crossborder.rest.dto.response.UpdateCheckDTO;
import com.dalsato.crossborder.utils.AppPreferences;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class RestServiceFactory extends BaseRestService {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static RestServiceFactory instance = new RestServiceFactory();
    private AppPreferences appPreferences;

    public static RestServiceFactory getInstance() { return instance; }

    /**
     * The raw RestCallBack receives an UpdateCheckDTO in onSuccess; a null body or a failed call
     * produces no callback at all.
     */
    public void checkForUpdate(Context context, RestCallBack restCallBack){
        RetrofitServiceForPush retrofitService = getRetrofit(context).create(RetrofitServiceForPush.class);
        retrofitService.checkUpdate().enqueue(new Callback<UpdateCheckDTO>() {
            @Override
            public void onResponse(Call<UpdateCheckDTO> call, Response<UpdateCheckDTO> response) {
                if (response.body() != null) {
                    restCallBack.onSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<UpdateCheckDTO> call, Throwable t) {

            }
        });
    }

    public void registerToServer(Context context, PushDataDTO pushDataDTO, final RestCallBack restCallBack){
        RetrofitServiceForPush retrofitService = getRetrofit(context).create(RetrofitServiceForPush.class);
        retrofitService.registerToServer(pushDataDTO).enqueue(new Callback<PushIdResponse>() {
            @Override
            public void onResponse(Call<PushIdResponse> call, Response<PushIdResponse> response) {
                // Called for any HTTP status, so the body is null on error responses and callers
                // must check for it.
                restCallBack.onSuccess(response.body());
            }

            @Override
            public void onFailure(Call<PushIdResponse> call, Throwable t) {
                // Only transport or parsing failures arrive here; HTTP error statuses go to
                // onResponse.
                restCallBack.onFailure(t);
            }
        });
    }

    public void updateBadgeCount(Context context, int pushId, boolean clearBadge, String deviceToken, final RestCallBack restCallBack){
        RetrofitServiceForPush retrofitService = getRetrofit(context).create(RetrofitServiceForPush.class);
        // pushId and the token go in the JSON body, while clearBadge becomes a query parameter,
        // e.g. notifications/badge?clearBadge=true.
        retrofitService.updatePushBadgeCount(new BadgeCountUpdateDTO(pushId, deviceToken), clearBadge).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Paths are relative to the base URL from getRetrofit, and every call sends and accepts JSON.
     */
    public interface RetrofitServiceForPush {
        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @POST("notifications/create")
        Call<PushIdResponse> registerToServer(@Body PushDataDTO body);

        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @PUT("notifications/badge")
        Call<ResponseBody> updatePushBadgeCount(@Body BadgeCountUpdateDTO body, @Query("clearBadge") boolean clearbadge);

        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @GET("release-trackers/latest")
        Call<UpdateCheckDTO> checkUpdate();
    }
}

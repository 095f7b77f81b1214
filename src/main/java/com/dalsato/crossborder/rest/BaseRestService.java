/*
 * Supplies the Retrofit instance for REST calls: a Gson JSON converter over one OkHttp client with
 * 30-second read and connect timeouts and request logging. The base URL can be swapped through a
 * system property.
 */
package com.dalsato.crossborder.rest;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseRestService {
    private Retrofit retrofit;

    /**
     * BASIC logs each request and response line with status, timing and size, but no headers or
     * bodies.
     */
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);
    /**
     * Built once per service object; since RestServiceFactory is a singleton, all calls share its
     * connection pool.
     */
    final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build();

    public Retrofit getRetrofit(Context context){
        // Builds a new Retrofit on each call, all using the same okHttpClient.
        // The system property crossborder.baseUrl points it at another backend.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("crossborder.baseUrl", "https://cb.backend.example/api/ "))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        return retrofit;
    }
}

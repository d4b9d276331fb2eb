package com.weldalin.rythmapp.nm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.editor.base.lib.resource.magic.MagicRepository;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the online server at MagicRepository.getBaseUrl(); built again when that address
 * changes.
 */
public class ApiClient {

    private static ApiClient instance;
    private final Retrofit retrofit;

    private ApiClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks on the main thread, as Retrofit's Android platform gives them
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public static synchronized ApiClient getInstance(Context context) {
        String baseUrl = MagicRepository.getBaseUrl() + "/";
        if (instance == null || !instance.retrofit.baseUrl().toString().equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}

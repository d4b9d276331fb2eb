package com.weldalin.rythmapp.nm;

import com.weldalin.rythmapp.nm.bean.MusicResponse;

import retrofit2.Call;
import retrofit2.http.GET;

/** The music store's catalogue: its groups with their tracks. */
public interface MusicApi {

    @GET("groups/music")
    Call<MusicResponse> getMusicGroups();
}

package com.lorvafen.powerkidsrnapp.nativecomponents;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface APIInterface {

    /**
     * All parameters travel as query string or headers on a GET; the last header argument carries
     * the content type.
     */
    @GET(Config.updateWatchedTime)
    Call<UpdateWatchedTimeResponse> updateWatchedTime(@Header("Authorization") String USER_TOKEN, @Query("client_uid") String ID, @Query("product_id") String CONTENT_PLAY_TOKEN, @Query("current_time") float WATCHED_TIME
    , @Header("Content-Type") String CONTENT_TYPE) ;
}

/*
 * Retrofit declarations for login, validate and logout calls, each sending appID as the epaid
 * query parameter. Callers execute the returned Call.
 */
package com.dortevan.upa.framework.aaa;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface AAARestService {
    @POST("users")
    Call<AAASession> loginUser(@Body AAAUser aaaUser, @Query("epaid") String appID);

    @GET("users/{sessionid}")
    Call<AAASession> validate(@Path(value = "sessionid", encoded = true) String sessionid, @Query("epaid") String appID);

    @DELETE("users/{sessionid}")
    Call<Void> logout(@Path(value = "sessionid", encoded = true) String sessionid, @Query("epaid") String appID);
}

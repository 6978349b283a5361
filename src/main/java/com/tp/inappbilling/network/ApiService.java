/*
 * Declares four Retrofit POST endpoints in the Java form of Kotlin suspend functions, so each
 * takes a trailing Continuation and returns Object. Every call sends token and appid as query
 * parameters plus a request body, and expects a Response wrapping a BaseResponse of
 * UserSubscription. signIn and getSubscription post a LoginPayload. purchase and
 * cancelSubscription post a RegisterSubsRequest.
 */
package com.tp.inappbilling.network;

import com.tp.inappbilling.model.BaseResponse;
import com.tp.inappbilling.model.RegisterSubsRequest;
import com.tp.inappbilling.model.UserSubscription;
import com.tp.inappbilling.model.signin.LoginPayload;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * ApiService
 * Define endpoint Retrofit
 */
public interface ApiService {

    @POST("signin")
    Object signIn(
        @Query("token") String token,
        @Query("appid") String appId,
        @Body LoginPayload body,
        Continuation<? super Response<BaseResponse<UserSubscription>>> continuation
    );

    @POST("getsubcription")
    Object getSubscription(
        @Query("token") String token,
        @Query("appid") String appId,
        @Body LoginPayload body,
        Continuation<? super Response<BaseResponse<UserSubscription>>> continuation
    );

    @POST("purchase")
    Object purchase(
        @Query("token") String token,
        @Query("appid") String appId,
        @Body RegisterSubsRequest body,
        Continuation<? super Response<BaseResponse<UserSubscription>>> continuation
    );

    @POST("cancelsubcription")
    Object cancelSubscription(
        @Query("token") String token,
        @Query("appid") String appId,
        @Body RegisterSubsRequest body,
        Continuation<? super Response<BaseResponse<UserSubscription>>> continuation
    );
}

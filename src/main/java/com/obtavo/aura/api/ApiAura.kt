/*
 * Declares the Retrofit endpoints for phone-code requests, password login, OAuth token exchange,
 * registration, user info, logout, location, status counts and device registration. Every call
 * sends a CSRF token header, and calls made after login also pass the session as a raw cookie
 * header. Each returns an RxJava Single of a Retrofit Response, so HTTP error codes arrive as
 * values to check, not as stream errors.
 */
package com.obtavo.aura.api

import com.obtavo.aura.entity.Auth
import com.obtavo.aura.entity.BaseResponse
import com.obtavo.aura.entity.DeviceInfo
import com.obtavo.aura.entity.Status
import com.obtavo.aura.entity.User
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiAura {

    @FormUrlEncoded
    @POST("api/auth/get_code/")
    fun getPhoneCode(
        @Field("phone") phone: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<Auth>>

    @FormUrlEncoded
    @POST("/api/auth/auth_password/")
    fun authorization(
        @Field("phone") phone: String,
        @Field("password") password: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<Auth>>

    @FormUrlEncoded
    @POST("/api/auth/oauth/")
    fun getSessionId(
        @Field("token") token: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<BaseResponse<Auth>>>

    @FormUrlEncoded
    @POST("/api/auth/register/")
    fun registration(
        @Field("phone") phone: String,
        @Field("password") pass: String,
        @Field("code") code: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<Auth>>

    @GET("/api/user/info/")
    fun getUserInfo(
        @Header("cookie") sessionId: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<BaseResponse<User>>>

    @GET("api/auth/exit/")
    fun appExit(
        @Header("cookie") session: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<Void>>

    @FormUrlEncoded
    @POST("/api/user/coords/")
    fun sendLocation(
        @Field("lat") latitude: Double,
        @Field("lon") longitude: Double,
        @Header("cookie") sessionId: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<Auth>>

    @GET("/api/user/status/")
    fun getMessagesNotificationsCount(
        @Header("cookie") sessionId: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<BaseResponse<Status>>>

    @POST("api/device/")
    fun sendDeviceId(
        @Body deviceInfo: DeviceInfo,
        @Header("cookie") sessionId: String,
        @Header("x-csrf-token") csrfToken: String
    ): Single<Response<Auth>>
}

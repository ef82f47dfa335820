/*
 * Generic Gson-mapped reply wrapper: data holds type T, alongside a status flag, a code, nullable
 * error text and the API version.
 */
package com.obtavo.aura.entity

import com.google.gson.annotations.SerializedName

data class BaseResponse<T> (
    @SerializedName("status") val isAuth: Boolean,
    @SerializedName("code") val code: Int,
    @SerializedName("data") val data: T,
    @SerializedName("errors") val errors: String?,
    @SerializedName("api_version") val apiVersion: String
)

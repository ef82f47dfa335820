/*
 * Gson-mapped authentication reply holding a status flag, a code, nullable error text, the API
 * version and a list of missing-data names.
 */
package com.obtavo.aura.entity

import com.google.gson.annotations.SerializedName

data class Auth(
    @SerializedName("status") val isAuth: Boolean,
    @SerializedName("code") val code: Int,
    @SerializedName("errors") val errors: String?,
    @SerializedName("api_version") val api_version: String,
    @SerializedName("missing_data") val missingData: List<String>
)

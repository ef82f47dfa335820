/*
 * Gson-mapped pair of counts read from the messages and notifications keys.
 */
package com.obtavo.aura.entity

import com.google.gson.annotations.SerializedName

data class Status(
    @SerializedName("messages") val messages: Int,
    @SerializedName("notifications") val notifications: Int
)

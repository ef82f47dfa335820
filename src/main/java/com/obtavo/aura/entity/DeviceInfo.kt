/*
 * Gson-mapped device identifiers written under the snake_case keys device_id, idfa_gaid and
 * appmetrica_device_id.
 */
package com.obtavo.aura.entity

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("idfa_gaid") val googleAId: String,
    @SerializedName("appmetrica_device_id") val appMetricaId: String
)

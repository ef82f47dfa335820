/*
 * Gson-mapped coordinates taken from the short JSON keys lat and lon.
 */
package com.obtavo.aura.entity

import com.google.gson.annotations.SerializedName

data class UserLocation(
    @SerializedName("lat") val latitude: Double,
    @SerializedName("lon") val longitude: Double
)

/*
 * Gson-mapped user data whose share_hash and invitations_count fields are both nullable.
 */
package com.obtavo.aura.entity

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("share_hash") val hash: String?,
    @SerializedName("invitations_count") val countOfAddedFriends: Int?
)

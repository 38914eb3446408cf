/*
 * Holds an address and its coin, which is read from the JSON key "crypto"; valid requires both to
 * be non-null.
 */
package cz.briretia.don.model

import com.google.gson.annotations.SerializedName

data class CryptoAddress(
        var address: String?,
        @SerializedName("crypto")
        var coin: String?) {
    val valid: Boolean
        get() = address != null && coin != null
}

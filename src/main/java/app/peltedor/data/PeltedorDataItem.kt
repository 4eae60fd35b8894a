/*
 * Serializable, parcelable pair of string key and value, written under the fixed serial name and
 * field names its annotations give.
 */
package app.peltedor.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
@SerialName("com.appsamurai.peltedor.data.PeltedorDataItem")
data class PeltedorDataItem(

    @SerialName("key")
    val key: String,

    @SerialName("value")
    val value: String

) : Parcelable

package app.peltedor.data

import android.graphics.Color
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PrimitiveDescriptor
import kotlinx.serialization.PrimitiveKind
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.Serializable

/**
 * A color of a layer. In JSON it is a color string, "#RRGGBB" or "#AARRGGBB".
 */
@Serializable(with = Color2.Color2Serializer::class)
@Parcelize
internal data class Color2(val color: Int) : Parcelable {

    val value: Int
        get() = color

    object Color2Serializer : KSerializer<Color2> {
        override val descriptor: SerialDescriptor =
            PrimitiveDescriptor("com.appsamurai.peltedor.data.Color2", PrimitiveKind.STRING)

        // An unknown color string throws IllegalArgumentException from Color.parseColor.
        override fun deserialize(decoder: Decoder): Color2 = Color2(Color.parseColor(decoder.decodeString()))

        override fun serialize(encoder: Encoder, value: Color2) {
            encoder.encodeString(String.format("#%08X", value.color))
        }
    }
}

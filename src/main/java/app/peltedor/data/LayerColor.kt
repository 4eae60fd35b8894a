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
@Serializable(with = LayerColor.LayerColorSerializer::class)
@Parcelize
internal data class LayerColor(val color: Int) : Parcelable {

    val value: Int
        get() = color

    object LayerColorSerializer : KSerializer<LayerColor> {
        /**
         * Declared as a string primitive, so in JSON a color is a plain string and not an object.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveDescriptor("com.appsamurai.peltedor.data.LayerColor", PrimitiveKind.STRING)

        // An unknown color string throws IllegalArgumentException from Color.parseColor.
        override fun deserialize(decoder: Decoder): LayerColor = LayerColor(Color.parseColor(decoder.decodeString()))

        override fun serialize(encoder: Encoder, value: LayerColor) {
            // Always writes eight hex digits including alpha. For example, Color.WHITE is written
            // as "#FFFFFFFF", which parseColor reads back to the same value.
            encoder.encodeString(String.format("#%08X", value.color))
        }
    }
}

package app.peltedor.data

import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * Base of the layers drawn over a story. PeltedorLayerItem picks the concrete layer from the
 * "type" field of the layer object.
 */
@Serializable
abstract class Layer : Parcelable

package ly.img.android.pesdk.backend.brush.models

import ly.img.android.pesdk.backend.model.state.manager.StateModel
import ly.img.android.pesdk.utils.DataSourceArrayList

/** A brush: its stroke's size relative to the image's shorter side, its hardness from 0 to 1 and its ARGB colour. */
class Brush(val size: Double, val hardness: Float, val color: Int)

/** A stroke of [brush] through [points], relative to the image: x and y in turn. */
class PaintChunk(val brush: Brush, val points: FloatArray)

/** The strokes, in the order painted. It is a model of its own so that copies of settings copy it too. */
class Painting : StateModel() {
    /**
     * Though this is a val, copy() sets it in the copy by reflection to what deepCopy makes of it.
     */
    val paintChunks = DataSourceArrayList<PaintChunk>()
}

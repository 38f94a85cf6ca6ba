package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateModel

/** The base of every layer of the image, which [LayerListSettings] holds. */
abstract class AbsLayerSettings : StateModel()

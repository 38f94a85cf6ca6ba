/*
 * Holds the image's crop rect, crop aspect and orientation as plain fields behind getters and
 * setters. Only a new crop rect and a reset dispatch CROP_RECT. Callbacks registered for that
 * event hear of crop changes, but not of rotation, flip or aspect changes.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.manager.StateModel;

/**
 * The crop of the image, relative to it, its aspect and its orientation: a rotation in degrees,
 * a further offset, and a horizontal flip. A new crop rect, and a reset, dispatch {@link #CROP_RECT}.
 */
public class TransformSettings extends StateModel {
    public static final String CROP_RECT = "TransformSettings.CROP_RECT";

    private boolean horizontalFlipped = false;
    private int orientationRotation = 0;
    private float orientationOffsetRotation = 0f;
    /**
     * The default crop covers the whole image, 0 to 1 on each axis, with a source aspect of 1.
     */
    private RelativeRectFast relativeCropRect = new RelativeRectFast(0, 0, 1, 1, 1);
    /**
     * FREE_CROP has aspect -1, which stands for any aspect.
     */
    private CropAspectAsset aspect = CropAspectAsset.FREE_CROP;

    public boolean isHorizontalFlipped() {
        return horizontalFlipped;
    }

    public void setHorizontalFlipped(boolean horizontalFlipped) {
        this.horizontalFlipped = horizontalFlipped;
    }

    public int getOrientationRotation() {
        return orientationRotation;
    }

    public void setOrientationRotation(int orientationRotation) {
        this.orientationRotation = orientationRotation;
    }

    public float getOrientationOffsetRotation() {
        return orientationOffsetRotation;
    }

    public void setOrientationOffsetRotation(float orientationOffsetRotation) {
        this.orientationOffsetRotation = orientationOffsetRotation;
    }

    public RelativeRectFast getRelativeCropRect() {
        return relativeCropRect;
    }

    public void setRelativeCropRect(RelativeRectFast relativeCropRect) {
        this.relativeCropRect = relativeCropRect;
        // The event goes out after the field is stored, so a callback that calls
        // getRelativeCropRect sees the new rect.
        dispatchEvent(CROP_RECT);
    }

    public CropAspectAsset getAspect() {
        return aspect;
    }

    public void setAspect(CropAspectAsset aspect) {
        this.aspect = aspect;
    }

    @Override
    public void reset() {
        // super.reset copies each field from a new instance, so the rect is the whole image again
        // before CROP_RECT is dispatched.
        super.reset();
        dispatchEvent(CROP_RECT);
    }
}

// Stand-in for com.theartofdev.edmodo:android-image-cropper (not served): only the Guidelines enum
// that callers pass to CropImage.ActivityBuilder.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}

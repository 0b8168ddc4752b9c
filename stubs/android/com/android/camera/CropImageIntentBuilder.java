// Stand-in for com.android.camera.CropImageIntentBuilder of the android-cropimage library (no
// registry serves it). Only the members RegisterUserActivity and CreateLockActivity call.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent that starts CropImage: crop the source image to the aspect, scale it to
 * outputX x outputY and save it as a JPEG to saveUri.
 */
public class CropImageIntentBuilder {

    private final int aspectX;
    private final int aspectY;
    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    // The aspect is that of the output size
    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this(outputX, outputY, outputX, outputY, saveUri);
    }

    public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(sourceImage);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        intent.putExtra("outputFormat", "JPEG");
        return intent;
    }
}

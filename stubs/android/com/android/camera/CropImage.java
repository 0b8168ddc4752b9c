// Stand-in for com.android.camera.CropImage, the crop activity of the android-cropimage library
// (no registry serves it). It has no crop frame for the user: it takes the centre of the image.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the image at the intent's data Uri, crops the largest centred area of the aspect
 * aspectX:aspectY, scales it to outputX x outputY and writes it as a JPEG to the "output" Uri.
 * Returns RESULT_OK with the output Uri (as data and as the "output" extra), or RESULT_CANCELED
 * when the image cannot be read or written.
 */
public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri source = intent.getData();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        int aspectX = intent.getIntExtra("aspectX", outputX);
        int aspectY = intent.getIntExtra("aspectY", outputY);

        Bitmap image = null;
        if (source != null) {
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(source);
                image = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e(TAG, "Cannot read " + source, e);
            } finally {
                close(in);
            }
        }

        if (image == null || output == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            cropHeight = (int) ((long) width * aspectY / aspectX);
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = (int) ((long) height * aspectX / aspectY);
            }
        }
        cropWidth = Math.max(1, cropWidth);
        cropHeight = Math.max(1, cropHeight);

        Bitmap cropped = Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        if (outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }

        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(output);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + output, e);
            close(out);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        close(out);

        Intent result = new Intent();
        result.setData(output);
        result.putExtra(MediaStore.EXTRA_OUTPUT, output);
        setResult(RESULT_OK, result);
        finish();
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }
}

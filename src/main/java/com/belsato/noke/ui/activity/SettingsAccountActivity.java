/*
 * Edits the user's first name and profile picture. The name is sent with updateUserInfo and copied
 * into AppController.firstName only when an UPDATEUSERINFO broadcast confirms it. A picture comes
 * from the camera or the gallery, each behind a runtime-permission check, and both paths go
 * through startCrop. onActivityResult chains the steps by request code (camera or gallery, then
 * crop, then upload), and photoUri and cropUri carry the files between steps. After
 * PICTURE_UPLOADED the picture is loaded again from AppController.pictureUrl through the Volley
 * image loader.
 */
package com.belsato.noke.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The user's account: first name and picture. The name goes up with updateUserInfo, the picture
 * (camera or library, then cropped) with uploadUserPhotoAsync.
 */
public class SettingsAccountActivity extends AppCompatActivity {

    /**
     * Source image for the crop: either a file made by launchCamera or the content Uri the gallery
     * returned. It is set before the picker or camera starts and read when the result arrives.
     */
    Uri photoUri;
    /**
     * File the crop writes to; its path is the one uploaded.
     */
    Uri cropUri;
    /**
     * The request codes 100, 200 and 300 keep the three results apart in onActivityResult.
     * Permission requests use 3 and 4 instead.
     */
    final int cameraRequest = 100;
    final int cropRequest = 200;
    final int galleryRequest = 300;

    private NokeApiClient apiClient;
    private EditText firstNameField;
    private ImageView pictureView;
    /**
     * Held until the server confirms, so AppController.firstName changes only on success.
     */
    private String newFirstName;

    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("UPDATEUSERINFO")) {
                // newFirstName was set by the Save click that started this request.
                AppController.firstName = newFirstName;
                Toast.makeText(SettingsAccountActivity.this, R.string.accountupdated, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equalsIgnoreCase("PICTURE_UPLOADED")) {
                // Reloads whatever AppController.pictureUrl names at this moment.
                showPicture();
                Toast.makeText(SettingsAccountActivity.this, R.string.pictureupdated, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equalsIgnoreCase("SERVICEERROR")) {
                Toast.makeText(SettingsAccountActivity.this, R.string.servererror, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account);

        apiClient = new NokeApiClient(this);

        firstNameField = (EditText) findViewById(R.id.editfirstname);
        if (AppController.firstName != null) {
            firstNameField.setText(AppController.firstName);
        }
        pictureView = (ImageView) findViewById(R.id.userpicture);
        showPicture();

        Button saveButton = (Button) findViewById(R.id.savename);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFirstName = firstNameField.getText().toString();
                // An empty name is refused here and no request is sent.
                if (newFirstName.equals("")) {
                    Toast.makeText(SettingsAccountActivity.this, R.string.enterfirstname, Toast.LENGTH_SHORT).show();
                } else {
                    apiClient.updateUserInfo(newFirstName);
                }
            }
        });

        Button takePhoto = (Button) findViewById(R.id.takephoto);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path also needs storage write access, because the photo is saved to a
                // file on external storage and then rewritten by this code.
                if (hasPermission(android.Manifest.permission.CAMERA) && hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    launchCamera();
                } else {
                    // Request code 3 makes onRequestPermissionsResult launch the camera once
                    // access is granted; the library path uses 4.
                    ActivityCompat.requestPermissions(SettingsAccountActivity.this,
                            new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            }
        });

        Button photoLibrary = (Button) findViewById(R.id.photolibrary);
        photoLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    launchLibrary();
                } else {
                    ActivityCompat.requestPermissions(SettingsAccountActivity.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATEUSERINFO");
        filter.addAction("PICTURE_UPLOADED");
        filter.addAction("SERVICEERROR");
        // Registered until onDestroy, so results that arrive while the camera, gallery or crop
        // screen is in front are still handled.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(accountReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(accountReceiver);
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPicture() {
        // With no URL or no AppController instance nothing is loaded and the view keeps its
        // current image. Load errors are ignored in onErrorResponse.
        if (AppController.pictureUrl == null || AppController.pictureUrl.equals("") || AppController.getInstance() == null) {
            return;
        }
        AppController.getInstance().getImageLoader().get(AppController.pictureUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    pictureView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant of the first permission asked for starts the step that matches the request code.
        // A denial or an empty result shows a toast instead.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 3) {
                launchCamera();
            } else if (requestCode == 4) {
                launchLibrary();
            }
        } else {
            Toast.makeText(this, R.string.permissionneeded, Toast.LENGTH_SHORT).show();
        }
    }

    private File createImageFile(String filePrefix) {
        // Files go in a "noke" folder on external storage, which is created if it is missing.
        File dir = new File(Environment.getExternalStorageDirectory() + "/noke/");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The millisecond timestamp gives each file a distinct name, such as IMG_ followed by the
        // current time and ".jpg".
        return new File(dir, filePrefix + System.currentTimeMillis() + ".jpg");
    }

    void launchCamera() {
        File imageFile = createImageFile("IMG_");
        try {
            // Creates the empty file first so the camera has a target. An IOException is ignored
            // and the Uri is still built.
            imageFile.createNewFile();
        } catch (IOException e) {
        }
        photoUri = Uri.fromFile(imageFile);

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the extra the capture intent reads to know where to save the full-size
        // image.
        intent.putExtra("output", photoUri);
        startActivityForResult(intent, cameraRequest);
    }

    void launchLibrary() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick which app supplies the image. Its content Uri comes back
        // to onActivityResult under galleryRequest.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), galleryRequest);
    }

    // Crops the chosen image to 640 x 640 into a new file
    private void startCrop() {
        File imageFile = createImageFile("CROP_");
        try {
            imageFile.createNewFile();
        } catch (IOException e) {
        }
        cropUri = Uri.fromFile(imageFile);

        // The builder is given the output width, height and destination, and setSourceImage
        // supplies photoUri as the input.
        com.android.camera.CropImageIntentBuilder cropIntentBuilder = new com.android.camera.CropImageIntentBuilder(640, 640, cropUri);
        cropIntentBuilder.setSourceImage(photoUri);
        startActivityForResult(cropIntentBuilder.getIntent(this), cropRequest);
    }

    private int getImageRotation() {
        int rotation = 0;
        try {
            // Reads EXIF from photoUri's file path, and is only called on the camera path.
            // Orientations other than the three rotations, or any read failure, leave rotation at
            // 0.
            ExifInterface exif = new ExifInterface(new File(photoUri.getPath()).getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // A cancelled or failed step ends the chain here, and files created earlier stay on disk.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == cameraRequest) {
            // Halve and turn upright before cropping
            Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath());
            if (bitmap != null) {
                Matrix bitmapMatrix = new Matrix();
                // Scales first, then rotates. For example, a 4000 x 3000 photo tagged ROTATE_90
                // becomes 2000 x 1500 and then 1500 x 2000.
                bitmapMatrix.postScale(0.5f, 0.5f);
                bitmapMatrix.postRotate(getImageRotation());
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix, true);
                OutputStream outputStream = null;
                try {
                    // Overwrites the original capture at JPEG quality 50, so the crop reads the
                    // smaller, upright image from the same photoUri.
                    outputStream = new FileOutputStream(photoUri.getPath());
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Cropping starts even when decoding returned no bitmap, using the file as it is.
            startCrop();
        } else if (requestCode == galleryRequest) {
            // For a gallery pick, photoUri becomes the returned content Uri rather than a file on
            // disk.
            photoUri = dataIntent.getData();
            startCrop();
        } else if (requestCode == cropRequest) {
            // Only the cropped file is sent. The receiver registered in onCreate shows the new
            // picture when PICTURE_UPLOADED arrives.
            apiClient.uploadUserPhotoAsync(cropUri.getPath());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Collects the details for a new user account across two fragments and returns them, with a
 * profile picture path, as the activity result. AccountSetupFragment checks the form fields and
 * the terms checkbox, copies the values into the activity's CredentialRecord through the setters,
 * then swaps in PictureLockFragment. That fragment gets a picture from the camera (scaled, rotated
 * from its EXIF orientation, then cropped), from the gallery (cropped), or from a bundled default
 * image written to a JPEG file. Each of those routes ends by putting the record, the picture path
 * and a picture-added flag into the result intent and finishing. picturePath and pictureAdded are
 * static, so every instance shares them and they keep their values while the process lives.
 */
package com.belsato.noke.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsato.noke.R;
import com.belsato.noke.lock.CredentialRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RegisterUserActivity extends AppCompatActivity {
    /**
     * Set to true by every route that finishes with a picture and never reset in this class.
     */
    static boolean pictureAdded = false;
    static String picturePath = "";
    //Default user info
    public CredentialRecord userData = new CredentialRecord();

    //Setters
    public void setFirstName(String name) {
        userData.firstName = name;
    }

    public void setLastName(String name) {
        userData.lastName= name;
    }

    public void setEmail(String email) {
        userData.email = email;
    }

    public void setPassword(String pass) {
        userData.password = pass;
    }

    public CredentialRecord getUserData() {
        return userData;
    }

    public void showPictureLockFragment() {
        PictureLockFragment pictureLockFragment = new PictureLockFragment();
        // replace plus addToBackStack lets Back pop this fragment and show the account form again
        // with the text already entered.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, pictureLockFragment).addToBackStack(null).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_lock);
        // Only a fresh start adds the first fragment; on re-creation the fragment manager restores
        // the container itself, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            AccountSetupFragment accountSetupFragment = new AccountSetupFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, accountSetupFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the only action bar item handled is the home
        // button below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            // The up arrow behaves like Back, popping the picture fragment off the back stack
            // before it leaves the activity.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;

        }

        return consumed;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //Registers User fragment
    public static class AccountSetupFragment extends Fragment implements View.OnClickListener {
        private Button nextButton;
        EditText firstName;
        EditText lastName;
        EditText email;
        EditText confirmEmail;
        EditText password;
        EditText  confirmPassword;
        TextView termsText;
        CheckBox termsCheckBox;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((RegisterUserActivity)getActivity()).getSupportActionBar().setTitle(R.string.Setup);
            View rootView = inflater.inflate(R.layout.activity_create_account, container, false);

            nextButton = (Button) rootView.findViewById(R.id.clicknext);
            nextButton.setOnClickListener(this);

            firstName = (EditText) rootView.findViewById(R.id.editfirstname);
            lastName = (EditText) rootView.findViewById(R.id.editlastname);
            email = (EditText) rootView.findViewById(R.id.editemail);
            confirmEmail = (EditText) rootView.findViewById(R.id.confirmemail);
            password = (EditText) rootView.findViewById(R.id.editpassword);
            confirmPassword = (EditText) rootView.findViewById(R.id.confirmpassword);

            termsText =  (TextView) rootView.findViewById(R.id.textTerms);
            termsText.setOnClickListener(this);
            termsCheckBox = (CheckBox) rootView.findViewById(R.id.termsandservice);




            return rootView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //Fragment one next button
                case R.id.clicknext:
                    if (!firstName.getText().toString().equals("") && !firstName.getText().toString().equals("") && !lastName.getText().toString().equals("")
                            && !email.getText().toString().equals("") && !confirmEmail.getText().toString().equals("")
                            && !password.getText().toString().equals("") &&  !confirmPassword.getText().toString().equals("")) {
                        //First, check if email == email
                        if (email.getText().toString().equals(confirmEmail.getText().toString())) {
                            if (password.getText().toString().equals(confirmPassword.getText().toString())) {
                                //We are good to go
                                 if (termsCheckBox.isChecked()) {
                                     ((RegisterUserActivity) getActivity()).setFirstName(firstName.getText().toString());
                                     ((RegisterUserActivity) getActivity()).setLastName(lastName.getText().toString());
                                     ((RegisterUserActivity) getActivity()).setEmail(email.getText().toString());
                                     ((RegisterUserActivity) getActivity()).setPassword(password.getText().toString());

                                     ((RegisterUserActivity) getActivity()).showPictureLockFragment();

                                 } else {
                                     Toast.makeText(getActivity(), R.string.agreetotermsandservice, Toast.LENGTH_SHORT).show();
                                 }
                            } else {
                                Toast.makeText(getActivity(), R.string.incorrectpassword, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), R.string.incorrectemail, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.filloutforms, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.textTerms:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.TermsOfService);
                    WebView wv = new WebView(getActivity());
                    wv.loadUrl("http:\\www.lockbox.example/app/terms-of-service");
                    // Handles every link tapped inside the dialog in this same WebView instead of
                    // handing it to another app.
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean
                        shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                    builder.setView(wv);
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();

                    break;

            }
        }
    }

    //Picture Selection for the user
    @SuppressLint("ValidFragment")
    public static class PictureLockFragment extends Fragment {
        /**
         * photoUri is the crop source (the camera file or the gallery Uri); cropUri is the file
         * the cropper writes into.
         */
        Uri photoUri;
        Uri cropUri;
        File tempFile = null;
        /**
         * Request codes that onActivityResult uses to tell the camera, crop and gallery results
         * apart.
         */
        final int cameraRequest = 100;
        final int cropRequest = 200;
        final int galleryRequest = 300;
        Bitmap rotatedBitmap;

        //Crops the selected image to our desired size
        private void startCrop() {
            //Width and height
            final File imageFile = createImageFile("CROP_");
            // The cropper is asked for a 640 x 640 output.
            final int width = 640;
            final int height = 640;

            // Create a temporary file to store the cropped photo
            try {
                // The file is created up front so the cropper has a target; a failure is ignored
                // and the Uri is used anyway.
                imageFile.createNewFile();
            } catch (IOException e) {
            }

            cropUri = Uri.fromFile(imageFile);

            // Builds the crop intent from the output size, the target cropUri and the source
            // photoUri set just below; photoUri must be set before startCrop is called.
            com.android.camera.CropImageIntentBuilder cropIntentBuilder = new com.android.camera.CropImageIntentBuilder(width, height, cropUri);
            cropIntentBuilder.setSourceImage(photoUri);

            // Get the activity to run the cropper
            Context context = getActivity();

            // Create the crop intent
            Intent cropIntent = cropIntentBuilder.getIntent(context);

            //Start intent on the camera activity for result
            startActivityForResult(cropIntent, cropRequest);
        }

        //Get the image rotation from its EXIF if it has it
        private int getImageRotation(Context context, Uri imageUrl) {
            // Stays 0 for normal or unrecognised orientations and when reading the EXIF data
            // throws.
            int rotation =  0;
            //EXIF returns us a value telling us what orientation it is so we can reorient if need be
            try {
                // Reads the file at photoUri's path, not the imageUrl argument, so it expects
                // photoUri to be a file Uri such as the one launchCamera creates.
                File f = new File(photoUri.getPath());
                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Maps EXIF values to degrees, e.g. ORIENTATION_ROTATE_90 gives 90; flipped or
                // transposed orientations fall through and give 0.
                switch (exifRotation) {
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

        private File createImageFile( String filePrefix) {
            String fileName = filePrefix;
            // A null or empty prefix falls back to "IMG_".
            if (fileName == null || "".equalsIgnoreCase(fileName)) {
                fileName = "IMG_";
            }

            // mkdir creates only the last directory level, and its result is not checked.
            File dir = new File(Environment.getExternalStorageDirectory() + "/noke/");
            if (!dir.exists()) {
                if(dir.mkdir()) {
                }
            }

            // The name is the prefix, the current time in milliseconds and ".jpg", e.g.
            // "CROP_<millis>.jpg", which keeps separate calls from clashing.
            File imageFile = new File(dir,fileName + System.currentTimeMillis() + ".jpg");

            // An existing file is replaced by an empty one; when none exists the file is not
            // created here, so callers create it themselves.
            if (imageFile.exists()) {
                 imageFile.delete();
                try {
                    imageFile.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return imageFile;
        }

        //Returns the Uri of the cropped image file
        public Uri bitmapToUri(Context inContext, Bitmap inImage) {
            // Gives back cropUri's path parsed as a Uri; neither argument is read.
            return Uri.parse(cropUri.getPath());
        }

        //Display for getting default, photo, or library images
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((RegisterUserActivity)getActivity()).getSupportActionBar().setTitle(R.string.choosepicture);
            final int[] mThumbIds = {
                    R.drawable.newuser_bak
            };

            List<Integer> drawableAsResourceList = new ArrayList<Integer>();
            for (int i = 0; i < mThumbIds.length; i++)
                drawableAsResourceList.add(mThumbIds[i]);


            View rootView = inflater.inflate(R.layout.fragment_picture_lock, container, false);
            Button takePhoto = (Button) rootView.findViewById(R.id.takephoto);
            Button photoLibrary = (Button) rootView.findViewById(R.id.photolibrary);
            Button choosedefault = (Button)rootView.findViewById(R.id.choosedefault);
            choosedefault.setText(R.string.usedefault);
            TextView explainText = (TextView) rootView.findViewById(R.id.explaintext);
            explainText.setText(R.string.selectuserimage);

            takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both CAMERA and WRITE_EXTERNAL_STORAGE are needed because the camera writes
                    // into a file under external storage.
                    if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        //Load camera on success
                        launchCamera();
                    } else {
                        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle("Camera Access Needed");
                        dialog.setMessage("Lockbox needs access to your camera to add custom pictures to your account");
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runtime permissions are requested only on API 23 and above;
                                // request code 3 is handled in onRequestPermissionsResult.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });

            photoLibrary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Launch photo library
                    if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&  ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent();
                        // Opens a chooser for ACTION_GET_CONTENT, and the chosen image comes back
                        // under galleryRequest.
                        intent.setType("image/");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent,
                                "Select Picture"), galleryRequest);
                    } else {
                        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle("Photo Access Needed");
                        dialog.setMessage("Lockbox needs access to your images to add custom pictures to your account");
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //Ask the user for the permissions
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });

            choosedefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Save an image to a temp file for passing to the other activity
                    Bitmap bm = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), mThumbIds[0]);
                    final File saveFile = createImageFile("SAVE_");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(saveFile);
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sets the shared static fields before they are read into the result extras
                    // just below.
                    RegisterUserActivity.picturePath = saveFile.getPath();
                    RegisterUserActivity.pictureAdded = true;

                    //Finish and return to parent
                    Intent intent = new Intent();
                    intent.putExtra("NEWUSER", ((RegisterUserActivity) getActivity()).getUserData());
                    intent.putExtra("PICTURE", picturePath);

                    intent.putExtra("ADDEDPICTURE", pictureAdded);
                    getActivity().setResult(RESULT_OK, intent);
                    getActivity().finish();
                }
            });

            return rootView;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 3:
                    // Results follow the order of the request, CAMERA then WRITE_EXTERNAL_STORAGE;
                    // an empty array from a cancelled request counts as a denial.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        launchCamera();
                    } else {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.functionality_limited));
                        builder.setMessage("Camera permission denied. Please choose a default image");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //Do nothing
                            }
                        });
                        builder.show();
                    }
                    break;

                case 4:
                    // Same test as case 3, with READ_EXTERNAL_STORAGE first; on success it opens
                    // the same chooser the photo library button uses.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent();
                        intent.setType("image/");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent,
                                "Select Picture"), galleryRequest);
                    } else {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.functionality_limited));
                        builder.setMessage("Images permission denied. Please choose a default image");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //Do nothing
                            }
                        });
                        builder.show();
                    }
                    break;
            }
        }

        void launchCamera() {
            //Save a file for the image and uri
            final File imageFile = createImageFile("IMG_");

            try {
                // Creates the empty target file before the camera runs; a failure is ignored.
                imageFile.createNewFile();
            } catch (IOException e) {
            }

            //This Uri is the new file
            photoUri = Uri.fromFile(imageFile);

            //Start the camera
            Intent intent = new Intent( "android.media.action.IMAGE_CAPTURE");
            // "output" is the standard MediaStore.EXTRA_OUTPUT key, which tells the camera app to
            // write the full image into photoUri.
            intent.putExtra("outputX", 30);
            intent.putExtra("outputY", 70);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);

            intent.putExtra("output", photoUri);
            startActivityForResult(intent, cameraRequest);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
            OutputStream outputStream= null;

            // Camera flow: decode the saved photo, halve its size, rotate it by its EXIF angle,
            // write it back into the same file, then crop. For example, 4000 x 3000 with ROTATE_90
            // becomes 2000 x 1500 after scaling and 1500 x 2000 after rotating.
            if (requestCode == cameraRequest && resultCode == Activity.RESULT_OK) {
                //Always try to rotate our image
                Matrix bitmapMatrix = new Matrix();
                Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath());
                bitmapMatrix.postScale(0.5f, 0.5f);
                bitmapMatrix.postRotate(getImageRotation(getActivity().getApplicationContext(), photoUri));
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix, true);

                //Save our rotate image bitmap into a file here
                try {
                    // Writing back into photoUri, at JPEG quality 50, means the cropper reads the
                    // rotated and scaled image rather than the raw capture.
                    outputStream = getActivity().getContentResolver().openOutputStream(photoUri);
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

                //Start the crop activity
                startCrop();

            } else if (requestCode == cropRequest && resultCode == Activity.RESULT_OK) {
                Bundle extras = null;
                Bitmap bitmap = null;
                //Get the returned data
                extras =  dataIntent.getExtras();

                //get the cropped bitmap
                bitmap = (Bitmap) extras.get("data");

                bitmapToUri( getActivity(), bitmap);

                picturePath = cropUri.getPath();
                //Flag to the parent activity preference for the photo
                pictureAdded = true;

                //Return to parent
                Intent intent = new Intent();
                intent.putExtra("NEWUSER", ((RegisterUserActivity) getActivity()).getUserData());
                intent.putExtra("PICTURE", picturePath);
                intent.putExtra("ADDEDPICTURE", pictureAdded);
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
            } else if (requestCode == galleryRequest && resultCode == Activity.RESULT_OK) {
                //First get the URI of the selected image
                photoUri = dataIntent.getData();

                //Now crop the image
                startCrop();
            }
        }
    }
}

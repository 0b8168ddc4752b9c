/*
 * Runs a step-by-step wizard that collects a name, a picture, an unlock method and a Quick-Click
 * code for a new lock, then returns them to the activity that started it. Lock identity values
 * arrive as intent extras in onCreate and, with the user's choices, are gathered in the activity's
 * lockData, which each nested fragment reaches by casting getActivity() to this class. Each step
 * swaps the next fragment into R.id.container and pushes it on the back stack, so Back walks
 * through the steps in reverse. The chosen picture travels through the static pictureFilePath,
 * which every picture route sets before showing the unlock-method step. Any of three final actions
 * puts the lock, the picture path and a history entry into the result intent and finishes.
 */
package com.belsato.noke.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.ui.adapter.ResourceListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds lockData as the single record of the wizard. The nested fragments are static, so they keep
 * no reference to this instance and must go through getActivity(), which only works while they are
 * attached.
 */
public class CreateLockActivity extends AppCompatActivity {
    /**
     * Static, so every nested fragment can reach it without the activity, and it is not part of
     * the saved instance state. ChoosePictureFragment and the crop result set it; the Quick-Click
     * fragments read it and send it back as "NEWPICTURE".
     */
    public static String pictureFilePath;
    public LockDetails newLockData = new LockDetails();
    /**
     * Collects everything the wizard learns about the new lock. It is saved in
     * onSaveInstanceState, restored in onCreate, and returned as "NEWADDLOCK" by whichever final
     * step finishes the wizard.
     */
    public LockDetails lockData = new LockDetails();

    /**
     * Stored in autoUnlock: AutoUnlockFragment passes 1 for the one-step button and 0 for the
     * two-step button.
     */
    public void setUnlockMethod(Integer method) {
        lockData.autoUnlock = method;
    }
    /**
     * Called by CreateLockNameFragment with the text exactly as typed; that step blocks only an
     * empty field, so a name of spaces alone also arrives here.
     */
    public void setLockName(String name) {
        lockData.keyName = name;
    }
    /**
     * The Quick-Click code is stored in quickClickCode, which is the field the result paths read as
     * the code.
     */
    public void setQuickClickCode(String code) {
        lockData.quickClickCode = code;
    }
    /**
     * The picture name is stored in pictureUrl. getPictureName reads the same field back.
     */
    public void setPictureName(String name) { lockData.pictureUrl = name; }

    public String getLockName() {
        return lockData.keyName;
    }

    /**
     * Returns version from the "strVersion" extra; QuickClickMenuFragment compares it with
     * "1P-1.0" to decide whether the disable button is shown.
     */
    public String getProtocolVersion() { return lockData.version; }

    /**
     * Returns serial, which onCreate fills from the "strSerial" extra.
     */
    public String getSerial() {
        return lockData.serial;
    }

    /**
     * Returns the same LockDetails instance the setters change, so when a final step builds the
     * result intent it carries every choice made so far.
     */
    public LockDetails getLock() {
        return lockData;
    }

    public String getPictureName() {
        return lockData.pictureUrl;
    }
    /**
     * Only defers to the default handling: while steps sit on the fragment back stack, Back pops
     * to the previous step; on the first step, which was added without the back stack, it finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Extras are read on every creation, recreation included. An extra that is absent leaves
        // its field null, and getSerial or getProtocolVersion then return null.
        Intent fromIntent = getIntent();
        lockData.serial = fromIntent.getStringExtra("strSerial");
        lockData.mac =  fromIntent.getStringExtra("strMac");
        lockData.version = fromIntent.getStringExtra("strVersion");
        lockData.lockKey = fromIntent.getStringExtra("newLockKey");
        lockData.sharedLockKey = fromIntent.getStringExtra("newShareLockKey");
        // Also published in the static AppController.sharedLockKey for code outside this activity;
        // that copy lives outside the saved state and is written again from the extra on each
        // creation.
        AppController.sharedLockKey = lockData.sharedLockKey;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_lock);
        // The first step is added only on a fresh start, so a recreated activity keeps its
        // restored fragment and the lock data saved with it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new CreateLockNameFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        } else {
            // Replaces the object just filled from the extras with the saved one. The saved copy
            // already holds the extras' values, since they were set before it was saved, plus the
            // choices made before the activity was recreated.
            lockData = (LockDetails) savedInstanceState.getSerializable("lockData");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Works because LockDetails is stored with putSerializable; the same serializability lets
        // the final steps put it in the result intent as an extra.
        savedInstanceState.putSerializable("lockData", lockData);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu gets no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Consumes the settings item without any action; every other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each show method replaces the current step and adds the transaction to the back stack, so
     * Back returns to the step that called it. This one is reached from PictureLockFragment once
     * write permission is confirmed, either at the click or in the permission result.
     */
    public void showChoosePictureFragment() {
        ChoosePictureFragment myFrag = new ChoosePictureFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, myFrag).addToBackStack(null).commit();
    }

    /**
     * Called after naming; the fragment it shows offers the default, camera and photo library
     * sources.
     */
    public void showPictureLockFragment() {
        PictureLockFragment myFrag = new PictureLockFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, myFrag).addToBackStack(null).commit();
    }

    /**
     * Reached from ChoosePictureFragment and from the crop result, in both cases only after
     * pictureFilePath has been set.
     */
    public void showAutoUnlockFragment() {
        AutoUnlockFragment myFrag = new AutoUnlockFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, myFrag).addToBackStack(null).commit();
    }

    public void showQuickClickAutoFragment() {
        QuickClickAutoFragment myFrag = new QuickClickAutoFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, myFrag).addToBackStack(null).commit();
    }

    public void showQuickClickFragment() {
        QuickClickFragment myFrag = new QuickClickFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, myFrag).addToBackStack(null).commit();
    }

    /**
     * Despite its name it shows QuickClickMenuFragment, the Quick-Click choice screen, which
     * AutoUnlockFragment opens after either unlock button.
     */
    public void showUnlockMethodFragment() {
        QuickClickMenuFragment myFrag = new QuickClickMenuFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, myFrag).addToBackStack(null).commit();
    }

    /**
     * First step: shows the serial, asks for the lock name, and keeps Next disabled while the name
     * field is empty.
     */
    @SuppressLint("ValidFragment")
    public static class CreateLockNameFragment extends Fragment implements View.OnClickListener {

        private Button nextButton;
        TextView serialText;
        EditText lockNameInput;


        /**
         * Called once when the view is built and again after every text change, so the button
         * always follows the field. Example: typing "a" enables Next and deleting it disables Next
         * again; a name of only spaces counts as non-empty.
         */
        private void updateNextButton() {
            if (lockNameInput.getText().toString().equals("")) {
                nextButton.setBackgroundColor(getActivity().getResources().getColor(R.color.wordgray));
                nextButton.setEnabled(false);
            } else {
                nextButton.setBackground(getActivity().getResources().getDrawable(R.drawable.standardbutton));
                nextButton.setEnabled(true);
            }
        }

        /**
         * The cast to CreateLockActivity assumes this fragment is hosted only by that activity;
         * every step makes the same cast to set the title and reach lockData.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((CreateLockActivity) getActivity()).getSupportActionBar().setTitle(R.string.namelock);
            View rootView = inflater.inflate(R.layout.fragment_create_lock, container, false);
            nextButton = (Button) rootView.findViewById(R.id.clicknext);
            nextButton.setOnClickListener(this);
            serialText = (TextView) rootView.findViewById(R.id.serialText);
            serialText.setText(getString(R.string.nokeserial) + ((CreateLockActivity) getActivity()).getSerial());
            lockNameInput = (EditText) rootView.findViewById(R.id.lockname);
            // Only onTextChanged does work; the other two callbacks are required by TextWatcher
            // and stay empty.
            lockNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    updateNextButton();
                }
            });
            // Sets the state before any typing happens, since the watcher fires only on changes.
            updateNextButton();

            return rootView;
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clicknext:
                    // The name is read without trimming and stored before the next step is shown,
                    // so later steps that call getLockName see it.
                    String lockName = lockNameInput.getText().toString();
                    // Hide the keyboard, also when no view has focus
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = getActivity().getCurrentFocus();
                    imm.hideSoftInputFromWindow((view == null) ? null : view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    ((CreateLockActivity) getActivity()).setLockName(lockName);
                    ((CreateLockActivity) getActivity()).showPictureLockFragment();
                    break;
                default:
                    // Shouldn't happen. Do nothing
            }
        }
    }

    /**
     * Offers the five built-in pictures. Tapping one writes a scaled JPEG copy to external
     * storage, records its path and moves on to the unlock-method step.
     */
    @SuppressLint("ValidFragment")
    public static class ChoosePictureFragment extends Fragment {

        List<Integer> pictureList;
        ResourceListAdapter pictureAdapter;
        File tempFile = null;
        /**
         * Resource IDs of the five built-in pictures; they supply both the rows of the list and
         * the image decoded when a row is tapped.
         */
        final int[] defaultPictures = new int[]{
                R.drawable.default1,
                R.drawable.default2,
                R.drawable.default3,
                R.drawable.default4,
                R.drawable.default5
        };

        /**
         * Builds a name from the prefix, the current time in milliseconds and ".jpg" inside a
         * fixed folder at the external storage root. A null or empty prefix becomes "IMG_".
         * Example: prefix "SAVE_" at millisecond 12345 gives "SAVE_12345.jpg". The file itself is
         * not created here unless that name already existed; callers open or create it.
         */
        private File createPictureFile(String specialName) {
            if (specialName == null || "".equalsIgnoreCase(specialName)) {
                specialName = "IMG_";
            }
            File folder = new File(Environment.getExternalStorageDirectory() + "/quellock/");
            if (!folder.exists()) {
                // mkdir creates only the last folder level, and its result is not checked before
                // the file name is built.
                if (folder.mkdir()) {
                    //directory created
                }
            }

            File tempFile = new File(folder,  specialName + System.currentTimeMillis() + ".jpg");
            // Taken only when a file with this exact name is already present, for example when the
            // same prefix is used twice within one millisecond; the old file is removed and an
            // empty one takes its place.
            if (tempFile.exists()) {
                tempFile.delete();
                try {
                    tempFile.createNewFile();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            return tempFile;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

        }

        /**
         * Builds the list over an empty pictureList and installs the tap handler; the rows appear
         * only after onResume has filled the list.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            ((CreateLockActivity) getActivity()).getSupportActionBar().setTitle(R.string.ChoosePicture);

            String[] defaultNames = {
                    "default1",
                    "default2",
                    "default3",
                    "default4",
                    "default5"
            };
            pictureList = new ArrayList<Integer>();
            View rootView = inflater.inflate(R.layout.fragment_choose_picture, container, false);

            ListView listView = (ListView) rootView.findViewById(R.id.picturelist);
            pictureAdapter = new ResourceListAdapter(getActivity(), pictureList, "");
            listView.setAdapter(pictureAdapter);

            // Runs the whole save on the main thread: clears the picture name, decodes the tapped
            // default, writes it to a new SAVE_ file and only then moves to the next step.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Selected new picture. Save it.
                    ((CreateLockActivity) getActivity()).setPictureName("");
                    // Save the newly selected image
                    Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), defaultPictures[position]);
                    // position indexes defaultPictures directly, which works because onResume fills
                    // pictureList in the same order.
                    File tempFile = createPictureFile("SAVE_");
                    // Declared outside the try so the finally block can close it; it stays null
                    // when opening the file fails, and the null check covers that case.
                    FileOutputStream out = null;

                    try {
                        out = new FileOutputStream(tempFile);
                        // 667 by 167 matches the crop size in PictureLockFragment.startCrop, so
                        // default and custom pictures leave this step at the same dimensions. The
                        // final false turns off filtering while scaling.
                        Bitmap scaledbmp = Bitmap.createScaledBitmap(bitmap, 667, 167, false);
                        // Quality 100 is the highest JPEG setting. A FileNotFoundException from
                        // opening the stream is only printed, and the following steps still run
                        // with this file's path.
                        scaledbmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Remember the picture path for the next steps
                    pictureFilePath = tempFile.getPath();

                    // Move to next step
                    ((CreateLockActivity) getActivity()).showAutoUnlockFragment();
                }
            });


            return rootView;
        }

        /**
         * The fill is posted to the main thread's queue with zero delay, so it runs after onResume
         * returns rather than inside it; notifyDataSetChanged then makes the list show the added
         * IDs.
         */
        @Override
        public void onResume() {
            super.onResume();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int defaultPicture : defaultPictures) {
                        pictureList.add(defaultPicture);
                    }
                    pictureAdapter.notifyDataSetChanged();
                }
            }, 0);
        }
    }

    /**
     * Picture source step: a default picture, a camera photo or a library image. Camera and
     * library images go through an external crop activity whose output file becomes
     * pictureFilePath. Each button first checks the runtime permissions it needs, explains them in
     * a dialog, and requests them when that dialog is dismissed.
     */
    @SuppressLint("ValidFragment")
    public static class PictureLockFragment extends Fragment {

        /**
         * Codes for permission requests, matched in onRequestPermissionsResult; the REQUEST_
         * values below are separate codes for activity results and are matched in
         * onActivityResult.
         */
        private static final int A_REQUEST_CAMERA = 3;
        private static final int A_REQUEST_READ_EXTERNALSTORAGE = 4;
        private static final int A_REQUEST_WRITE_EXTERNALSTORAGE = 5;

        final int REQUEST_CAMERA = 100;
        final int REQUEST_CROP = 200;
        final int REQUEST_PICK = 300;
        /**
         * imageUri is the crop source: a file URI from launchCamera or the URI returned by the
         * picker. cropUri is the file the crop activity writes to, and its path becomes
         * pictureFilePath.
         */
        Uri imageUri, cropUri;
        Bitmap croppedBitmap;
        File tempFile = null;

        /**
         * Needs imageUri set first. Creates an empty CROP_ file, points cropUri at it and asks the
         * crop builder for an intent sized 667 by 167, the size ChoosePictureFragment scales
         * defaults to. An IOException from createNewFile is ignored, and the crop activity is
         * launched in any case.
         */
        private void startCrop() {
            File file = createPictureFile("CROP_");
            try {
                file.createNewFile();
            } catch(IOException e) {
            }

            cropUri = Uri.fromFile(file);
            com.android.camera.CropImageIntentBuilder crop = new com.android.camera.CropImageIntentBuilder(667, 167, 667, 167, cropUri);
            crop.setSourceImage(imageUri);
            Intent cropIntent = crop.getIntent(getActivity());
            startActivityForResult(cropIntent, REQUEST_CROP);
        }

        /**
         * Reads the orientation tag from the file at the URI's path and maps it to degrees: 90,
         * 180 or 270 for those three tags, and 0 for normal, a missing tag or any other value. Any
         * exception, such as a missing file, is printed and also yields 0. It is called only for
         * the camera photo, whose URI comes from Uri.fromFile and so has a real file path.
         */
        private int getExifRotation(Context context, Uri imageUri)  {
            int rotationInDegrees = 0;
            try {
                final int orientation;
                File imageFile = new File(imageUri.getPath());
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotationInDegrees = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotationInDegrees = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotationInDegrees = 270; break;
                    default: break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return rotationInDegrees;
        }

        /**
         * Creates the IMG_ file first so that its URI can be handed to the camera through
         * EXTRA_OUTPUT; the camera app writes the photo there, and onActivityResult later reads
         * the same imageUri under REQUEST_CAMERA.
         */
        private void launchCamera() {

            File file = createPictureFile("IMG_");
            try {
                file.createNewFile();
            } catch(IOException e) {
                Log.e("io", e.getMessage());
            }

            imageUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("outputX", 30);
            intent.putExtra("outputY", 70);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            startActivityForResult(intent, REQUEST_CAMERA);
        }

        /**
         * Builds names the same way as ChoosePictureFragment.createPictureFile: prefix, current
         * milliseconds and ".jpg", with "IMG_" for a null or empty prefix, so pictures from every
         * route land in one folder.
         */
        private File createPictureFile(String specialName) {
            if (specialName == null || "".equalsIgnoreCase(specialName)) {
                specialName = "IMG_";
            }
            File folder = new File(Environment.getExternalStorageDirectory() + "/quellock/");
            if (!folder.exists()) {
                if (folder.mkdir()) {
                    //directory created
                }
            }

            File tempFile = new File(folder,  specialName + System.currentTimeMillis() + ".jpg");
            if (tempFile.exists()) {
                tempFile.delete();
                try {
                    tempFile.createNewFile();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            return tempFile;
        }

        /**
         * The result is built only from cropUri's path; the context and bitmap arguments do not
         * change it. It must run after startCrop has set cropUri.
         */
        public Uri getCroppedImageUri(Context context, Bitmap b) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            return Uri.parse(cropUri.getPath());
        }

        /**
         * Wires the three source buttons. Each checks its permissions at click time, so a
         * permission revoked between visits is caught at the next click.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            ((CreateLockActivity) getActivity()).getSupportActionBar().setTitle("Select Photo");
            View rootView = inflater.inflate(R.layout.fragment_picture_lock, container, false);

            Button defaultButton = (Button) rootView.findViewById(R.id.choosedefault);
            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Default pictures need only write access, because ChoosePictureFragment saves
                    // the chosen picture as a JPEG file.
                    if(android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // We don't have permission. Notify user
                        android.support.v7.app.AlertDialog mAlertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                        mAlertDialog.setTitle("Permission Needed");
                        mAlertDialog.setMessage("Quellock needs permission to save images in order to add pictures to your lock");
                        mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        // The request is made only after the explanation closes, whether through
                        // OK or by cancelling the dialog, and only on API 23 and later; on older
                        // versions the dialog simply closes.
                        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    PictureLockFragment.this.requestPermissions(new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, A_REQUEST_WRITE_EXTERNALSTORAGE);
                                }
                            }
                        });
                        mAlertDialog.show();
                    } else {
                        // Have permission. Simply show the picture selection fragment
                        ((CreateLockActivity) getActivity()).showChoosePictureFragment();
                    }
                }
            });

            Button takePhotoButton = (Button) rootView.findViewById(R.id.takephoto);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both CAMERA and WRITE_EXTERNAL_STORAGE are required, because the photo is
                    // written to a file on external storage before it is cropped.
                    if(android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // We have permission to use the camera and write images. Show the camera
                        launchCamera();
                    } else {
                        // We either don't have permission to use the camera or write images. We'll request them at the same time
                        android.support.v7.app.AlertDialog mAlertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                        mAlertDialog.setTitle("Camera Access Needed");
                        mAlertDialog.setMessage("Quellock needs access to your camera to add custom pictures to your lock");
                        mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // CAMERA comes first and WRITE_EXTERNAL_STORAGE second;
                                    // onRequestPermissionsResult reads grantResults in that same
                                    // order.
                                    PictureLockFragment.this.requestPermissions(new String[]{
                                            android.Manifest.permission.CAMERA,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, A_REQUEST_CAMERA);
                                }
                            }
                        });
                        mAlertDialog.show();
                    }
                }
            });

            Button photoLibraryButton = (Button) rootView.findViewById(R.id.photolibrary);
            photoLibraryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reading the picked image and writing the crop output need READ and WRITE
                    // access to storage.
                    if(android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // We have permission to read and write image files. Show the picture selection activity
                        Intent intent = new Intent();
                        // The chosen URI comes back in onActivityResult under REQUEST_PICK; the
                        // chooser title is shown above the apps that can answer
                        // ACTION_GET_CONTENT.
                        intent.setType("image/");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK);
                    } else {
                        android.support.v7.app.AlertDialog mAlertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                        mAlertDialog.setTitle("Photo Access Needed");
                        mAlertDialog.setMessage("Quellock needs access to your images to add custom pictures to your lock");
                        mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // READ first and WRITE second, matching the index checks for
                                    // A_REQUEST_READ_EXTERNALSTORAGE.
                                    PictureLockFragment.this.requestPermissions(new String[]{
                                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, A_REQUEST_READ_EXTERNALSTORAGE);
                                }
                            }
                        });
                        mAlertDialog.show();
                    }
                }
            });

            return rootView;
        }

        // Callback received when a permissions request has been completed.
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Each branch repeats what its button would have done once the needed permissions are
            // granted; a denial only shows a dialog and leaves the user on this step to choose
            // another source.
            switch(requestCode) {
                case A_REQUEST_WRITE_EXTERNALSTORAGE:
                    // An interrupted request delivers no results and counts as denied. For
                    // A_REQUEST_READ_EXTERNALSTORAGE and A_REQUEST_CAMERA both results must be granted.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // We were granted permission to write external storage. Show the picture selection fragment
                        ((CreateLockActivity) getActivity()).showChoosePictureFragment();
                    } else {
                        // Storage permission request denied. Functionality will be limited
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.functionality_limited));
                        builder.setMessage("Permission denied. Please choose a different option");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                        builder.show();
                    }
                    break;
                case A_REQUEST_READ_EXTERNALSTORAGE:
                    // Example: grantResults of GRANTED then DENIED fails here, since the picker
                    // route needs both; only GRANTED for both opens the chooser.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // We were granted permission to read and write external storage. Show image selection dialog
                        Intent intent = new Intent();
                        intent.setType("image/");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK);
                    } else {
                        // read external storage permission request denied. Functionality will be limited
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.functionality_limited));
                        builder.setMessage("Images permission denied. Please choose a default image");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

                        builder.show();
                    }
                    break;
                case A_REQUEST_CAMERA:
                    // The camera needs both CAMERA and WRITE_EXTERNAL_STORAGE. launchCamera is then
                    // called again, and it builds a fresh IMG_ file.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // We were granted permission to use the camera and save images. Show the camera
                        launchCamera();
                    } else {
                        // Camera permission request denied. Functionality will be limited
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.functionality_limited));
                        builder.setMessage("Camera permission denied. Please choose a default image");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                        builder.show();
                    }
                    break;
            }
        }

        /**
         * Routes the three activity results by request code. A result other than RESULT_OK, such
         * as a cancelled camera, crop or picker, falls through and leaves this step showing.
         * Camera and picker both end in startCrop, and only the crop result records
         * pictureFilePath and advances.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {

                // Halve the photo and correct its rotation from the EXIF data
                Matrix m = new Matrix();
                Bitmap unscaledBitmap = BitmapFactory.decodeFile(imageUri.getPath());
                unscaledBitmap.getWidth();
                unscaledBitmap.getHeight();
                // Scale is applied before rotation. Example: a 4000 by 3000 photo tagged ROTATE_90
                // becomes 2000 by 1500 after scaling and 1500 by 2000 after rotating, all in the
                // createBitmap call below with filtering on.
                m.postScale(0.5f, 0.5f);
                m.postRotate(getExifRotation(getActivity().getApplicationContext(), imageUri));
                unscaledBitmap = Bitmap.createBitmap(unscaledBitmap , 0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), m, true);
                croppedBitmap = unscaledBitmap;


                OutputStream out = null;
                try {
                    // Overwrites the camera file in place with the halved, upright image at JPEG
                    // quality 50, so the crop step reads this smaller version from the same
                    // imageUri.
                    out = getActivity().getContentResolver().openOutputStream(imageUri);
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Cropping starts only after the finally block has closed the stream, so the crop
                // activity reads the finished file.
                startCrop();
            } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK ) {
                // Crop complete
                Bundle extras = data.getExtras();
                // The bitmap the crop activity returns is read from the extras, but the path
                // recorded next comes from cropUri, the file the crop was told to write.
                Bitmap bitmap = (Bitmap) extras.get("data");
                Uri croppedImageUri = getCroppedImageUri(getActivity(), bitmap);
                // Remember the picture path for the next steps
                pictureFilePath = cropUri.getPath();
                ((CreateLockActivity) getActivity()).showAutoUnlockFragment();
            } else if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
                // The picker's URI becomes the crop source directly; unlike the camera route, it
                // is not scaled or rotated first.
                imageUri = data.getData();
                startCrop();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {

        }

    }

    /**
     * Unlock-method step: two buttons store 1 or 0 as autoUnlock, and both continue to the
     * Quick-Click choice screen. Its two illustrations are decoded at reduced size.
     */
    public static class AutoUnlockFragment extends Fragment implements View.OnClickListener {

        ImageLoader imageLoader;
        TextView oneStepText;
        TextView twoStepText;
        View oneStepButton;
        View twoStepButton;
        ImageView oneStepImage;
        ImageView twoStepImage;
        Integer unlockMethod;

        /**
         * Returns the largest power of two for which both halved dimensions, divided by it, stay
         * above the request. Example: 1600 by 1200 with 200 by 200 asked gives halves 800 and 600;
         * 1 and 2 pass, 4 fails because 150 is not above 200, so the result is 4 and the decode is
         * 400 by 300. An image no larger than the request returns 1.
         */
        public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;

            int inSampleSize = 1;
            if (height > reqHeight || width > reqWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        /**
         * Decodes twice: the first pass, with inJustDecodeBounds set, only fills outWidth and
         * outHeight; the second uses the computed inSampleSize to decode the pixels. Clearing
         * inJustDecodeBounds before the second call is what makes it return a bitmap.
         */
        public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        }

        /**
         * Fragments are recreated through a public no-argument constructor, so this one has to
         * stay; it also fetches the shared image loader from AppController.
         */
        public AutoUnlockFragment() {
            imageLoader = AppController.getInstance().getImageLoader();
            unlockMethod = 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((CreateLockActivity) getActivity()).getSupportActionBar().setTitle(R.string.unlockmethod);
            View rootView = inflater.inflate(R.layout.fragment_auto_unlock, container, false);

            oneStepText = (TextView) rootView.findViewById(R.id.onestepunlocktext);
            twoStepText = (TextView) rootView.findViewById(R.id.twostepunlocktext);
            // Html.fromHtml turns the font tag and the br breaks into styled text, and the color
            // applies only to the heading.
            oneStepText.setText(Html.fromHtml("<font color='#0070CD'>1-Step Unlock</font> <br>Squeeze Quellock shackle and Quellock automatically unlocks.<br>Quick and Easy"), TextView.BufferType.SPANNABLE);
            twoStepText.setText(Html.fromHtml("<font color='#0070CD'>2-Step Unlock</font> <br>Squeeze Quellock shackle then confirm in Quellock app to unlock. <br>Extra Security"), TextView.BufferType.SPANNABLE);
            oneStepButton = rootView.findViewById(R.id.onestepunlockbutton);
            oneStepButton.setOnClickListener(this);
            twoStepButton = rootView.findViewById(R.id.twostepunlockbutton);
            twoStepButton.setOnClickListener(this);

            oneStepImage = (ImageView) rootView.findViewById(R.id.imageonestep);
            twoStepImage = (ImageView) rootView.findViewById(R.id.imagetwostep);

            // Decode downsampled images to save memory
            oneStepImage.setImageBitmap(decodeSampledResource(getResources(), R.drawable.clicknoke, 200, 200));
            twoStepImage.setImageBitmap(decodeSampledResource(getResources(), R.drawable.btntwostep, 200, 200));

            return rootView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The two buttons differ only in the value stored, 1 for one-step and 0 for
                // two-step; both then open the Quick-Click choice screen.
                case R.id.onestepunlockbutton:
                    // 1-Step unlock
                    ((CreateLockActivity) getActivity()).setUnlockMethod(1);
                    ((CreateLockActivity) getActivity()).showUnlockMethodFragment();
                    break;
                case R.id.twostepunlockbutton:
                    ((CreateLockActivity) getActivity()).setUnlockMethod(0);
                    ((CreateLockActivity) getActivity()).showUnlockMethodFragment();
                    break;
            }
        }
    }

    /**
     * Quick-Click choice screen: create a code by hand, take a generated one, or disable the
     * feature, which finishes the wizard at once.
     */
    public static class QuickClickMenuFragment extends Fragment implements View.OnClickListener {
        ImageLoader imageLoader;
        Button createButton, autoButton, disableButton;


        public QuickClickMenuFragment() {
            imageLoader = AppController.getInstance().getImageLoader();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((CreateLockActivity) getActivity()).getSupportActionBar().setTitle(R.string.QuickClick);
            View rootView = inflater.inflate(R.layout.fragment_quick_click2, container, false);
            createButton = (Button) rootView.findViewById(R.id.createbutton);
            createButton.setOnClickListener(this);
            autoButton = (Button) rootView.findViewById(R.id.autobutton);
            autoButton.setOnClickListener(this);
            disableButton = (Button) rootView.findViewById(R.id.disablebutton);
            disableButton.setOnClickListener(this);
            // Locks on protocol 1P-1.0 do not get the option to disable Quick-Click
            if(!((CreateLockActivity)getActivity()).getProtocolVersion().equals("1P-1.0")) {
                disableButton.setVisibility(View.VISIBLE);
            } else {
                disableButton.setVisibility(View.GONE);
            }

            // Relies on pictureFilePath set by an earlier step; every route to this screen passes
            // the picture step, which sets it before advancing.
            File imgFile = new File(pictureFilePath);
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                BitmapDrawable ob = new BitmapDrawable(myBitmap);
            }

            return rootView;
        }

        /**
         * Builds a string of the given length from the characters '1' and '2', each position
         * chosen independently with SecureRandom. nextInt(2) returns 0 or 1, which picks '1' or
         * '2'. Example: length 24 gives 24 characters in any mix of the two digits; a length of
         * zero or less gives an empty string.
         */
        public String generateRandomCode(int length) {
            StringBuffer out = new StringBuffer();
            String characters = "12";
            int charactersLength = characters.length();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < length; i++) {
                int index = random.nextInt(charactersLength);
                out.append(characters.charAt(index));
            }
            return out.toString();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.createbutton:
                    ((CreateLockActivity) getActivity()).showQuickClickFragment();
                    break;
                case R.id.autobutton:
                    ((CreateLockActivity) getActivity()).showQuickClickAutoFragment();
                    break;
                case R.id.disablebutton:
                    // A long random code takes the place of a user-chosen one
                    ((CreateLockActivity) getActivity()).setQuickClickCode(generateRandomCode(24));

                    // Sets the shared busy flag in AppController before finishing; the other two
                    // finishing paths set the same flag.
                    AppController.busy = true;
                    // Create the history entry for the new lock
                    HistoryEntry activityEntry = new HistoryEntry();

                    // History type 1 with action "add" and zero coordinates; QuickClickFragment
                    // and QuickClickAutoFragment fill the entry with the same values.
                    activityEntry.historyType = 1;
                    activityEntry.action = "add";
                    activityEntry.latitude = 0.0;
                    activityEntry.longitude = 0.0;

                    // Return the new lock and create history information
                    Intent quickClickIntent = new Intent();
                    // NEWADDLOCK, NEWPICTURE and NEWADDHISTORY form the result the calling
                    // activity reads; the other two finishing paths put the same three keys, so a
                    // key change has to be made in all three.
                    quickClickIntent.putExtra("NEWADDLOCK", ((CreateLockActivity) getActivity()).getLock());
                    quickClickIntent.putExtra("NEWPICTURE", pictureFilePath);
                    quickClickIntent.putExtra("NEWADDHISTORY", activityEntry);
                    // setResult comes before finish so the result is delivered to the activity
                    // that started the wizard.
                    getActivity().setResult(Activity.RESULT_OK, quickClickIntent);

                    getActivity().finish();
                    break;
            }
        }
    }

    /**
     * Manual code entry: the short and long buttons append '1' and '2' up to 16 characters, delete
     * removes the last one, and Next accepts a code of 8 or more that contains both digits. Each
     * digit is drawn as its own image label.
     */
    public static class QuickClickFragment extends Fragment implements View.OnClickListener {

        ImageLoader imageLoader;
        TextView quickClickText, lockHeaderText, lockHeaderImage;
        Button shortButton, longButton, deleteButton, nextButton;
        String pictureName;


        public QuickClickFragment() {
            imageLoader = AppController.getInstance().getImageLoader();
        }

        /**
         * Shared by all instances; labelPatterns is filled once by the static block below with one
         * literal pattern per digit.
         */
        private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
        private static final Map<Pattern, Integer> labelPatterns = new HashMap<Pattern, Integer>();

        /**
         * Wraps the plain text in a new Spannable and puts image spans over each digit. The text
         * is rebuilt from a String on every change, so no earlier spans carry over.
         */
        public static Spannable buildLabeledText(Context context, CharSequence text) {
            Spannable spannable = spannableFactory.newSpannable(text);
            applyLabelSpans(context, spannable);
            return spannable;
        }

        static {
            // Pattern.quote makes each digit a literal match. Example: "121" gets the short label
            // on 0 to 1, the long label on 1 to 2 and the short label on 2 to 3.
            addLabel(labelPatterns, "1", R.drawable.tapshortlabel);
            addLabel(labelPatterns, "2", R.drawable.taplonglabel);
        }

        /**
         * Length counts digits, because the image spans leave the text unchanged. Example: 7
         * digits keep Next gray and disabled, and the 8th enables it; which digits are present is
         * checked only in onClick.
         */
        private void updateNextButton() {
            if (quickClickText.getText().toString().length() < 8) {
                nextButton.setBackgroundColor(getActivity().getResources().getColor(R.color.wordgray));
                nextButton.setEnabled(false);
            } else {
                nextButton.setBackground(getActivity().getResources().getDrawable(R.drawable.standardbutton));
                nextButton.setEnabled(true);
            }
        }

        private static void addLabel(Map<Pattern, Integer> map, String text, int resourceId) {
            map.put(Pattern.compile(Pattern.quote(text)), resourceId);
        }

        /**
         * For each digit pattern, finds every match and checks the image spans that overlap it.
         * Spans wholly inside the match are removed so the new span replaces them; if any span
         * reaches outside the match, that match is skipped. Returns true if at least one span was
         * set. HashMap order does not matter, since matches of different digits never overlap.
         */
        public static boolean applyLabelSpans(Context context, Spannable text) {
            boolean hasLabels = false;
            for (Map.Entry<Pattern, Integer> entry : labelPatterns.entrySet()) {
                Matcher m = entry.getKey().matcher(text);
                while (m.find()) {
                    boolean set = true;
                    for (ImageSpan span : text.getSpans(m.start(), m.end(), ImageSpan.class))
                        if (text.getSpanStart(span) >= m.start()
                                && text.getSpanEnd(span) <= m.end())
                            text.removeSpan(span);
                        else {
                            set = false;
                            break;
                        }
                    if (set) {
                        hasLabels = true;
                        text.setSpan(new ImageSpan(context, entry.getValue()),
                                m.start(), m.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            return hasLabels;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((CreateLockActivity)getActivity()).getSupportActionBar().setTitle(R.string.setquickclick);
            View rootView = inflater.inflate(R.layout.fragment_quick_click, container, false);
            pictureName = ((CreateLockActivity) getActivity()).getPictureName();
            shortButton = (Button) rootView.findViewById(R.id.shortclick);
            longButton = (Button) rootView.findViewById(R.id.longclick);
            deleteButton = (Button) rootView.findViewById(R.id.deleteclick);
            nextButton = (Button) rootView.findViewById(R.id.clicknext);
            shortButton.setOnClickListener(this);
            longButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);

            quickClickText = (TextView) rootView.findViewById(R.id.enterquickclick);
            lockHeaderText = (TextView) rootView.findViewById(R.id.lockheader);
            lockHeaderText.setText(((CreateLockActivity) getActivity()).getLockName());
            lockHeaderImage = (TextView) rootView.findViewById(R.id.lockheaderimage);

            // Shows the chosen picture as the header background when the file exists; otherwise
            // the header keeps its layout background.
            File imgFile = new File(pictureFilePath);
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                BitmapDrawable ob = new BitmapDrawable(myBitmap);
                lockHeaderImage.setBackground(ob);
            }

            // Sets the button from whatever the entry shows when the view is built, since later
            // updates happen only on button taps.
            updateNextButton();

            return rootView;
        }

        /**
         * Drops the final character; an empty string comes back unchanged, so Delete on an empty
         * entry does nothing. Example: "1212" becomes "121".
         */
        public String removeLastChar(String s) {
            return (s.length() == 0)
                    ? s
                    : s.substring(0, s.length() - 1);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clicknext:
                    // Both digits must appear at least once; the 8-character minimum is already
                    // enforced by the disabled button. Example: "11111111" is long enough but is
                    // refused with the quickclickshortandlong message.
                    if ((quickClickText.getText().toString().contains("1")) && (quickClickText.getText().toString().contains("2"))) {
                        ((CreateLockActivity) getActivity()).setQuickClickCode(quickClickText.getText().toString());

                        AppController.busy = true;
                        // Create the history entry for the new lock
                        HistoryEntry activityEntry = new HistoryEntry();

                        activityEntry.historyType = 1;
                        activityEntry.action = "add";
                        activityEntry.latitude = 0.0;
                        activityEntry.longitude = 0.0;

                        // Return the new lock and create history information
                        Intent quickClickIntent = new Intent();
                        // The lock returned here carries the code set just above in quickClickCode.
                        quickClickIntent.putExtra("NEWADDLOCK", ((CreateLockActivity) getActivity()).getLock());
                        quickClickIntent.putExtra("NEWPICTURE", pictureFilePath);
                        quickClickIntent.putExtra("NEWADDHISTORY", activityEntry);
                        getActivity().setResult(Activity.RESULT_OK, quickClickIntent);

                        getActivity().finish();
                    }
                    else {
                        // The OK handler is empty; closing the dialog leaves the entry as it was
                        // for further editing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setMessage(R.string.quickclickshortandlong)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }).show();
                    }
                    break;
                case R.id.shortclick:
                    // Appending stops at 16 characters. Example: with 16 digits shown both append
                    // buttons do nothing, while Delete has no limit.
                    if (quickClickText.getText().length() < 16) {
                        String newClick = quickClickText.getText().toString() + "1";
                        quickClickText.setText(buildLabeledText(getActivity(), newClick));
                        updateNextButton();
                    }
                    break;
                case R.id.longclick:
                    if (quickClickText.getText().length() < 16) {
                        String newClick = quickClickText.getText().toString() + "2";
                        quickClickText.setText(buildLabeledText(getActivity(), newClick));
                        updateNextButton();
                    }
                    break;
                case R.id.deleteclick:
                    String removeClick = removeLastChar(quickClickText.getText().toString());
                    quickClickText.setText(buildLabeledText(getActivity(), removeClick));
                    updateNextButton();
                    break;
            }
        }
    }

    /**
     * Generated-code screen: shows a random 16-digit code with the same image labels and, on Next,
     * stores it and finishes the wizard with the same result extras as the other final paths.
     */
    public static class QuickClickAutoFragment extends Fragment implements View.OnClickListener {

        TextView quickClickText;
        Button nextButton;

        /**
         * A separate copy of the label table from QuickClickFragment, built the same way, so both
         * screens draw the digits alike.
         */
        private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
        private static final Map<Pattern, Integer> labelPatterns = new HashMap<Pattern, Integer>();

        public static Spannable buildLabeledText(Context context, CharSequence text) {
            Spannable spannable = spannableFactory.newSpannable(text);
            applyLabelSpans(context, spannable);
            return spannable;
        }

        static {
            addLabel(labelPatterns, "1", R.drawable.tapshortlabel);
            addLabel(labelPatterns, "2", R.drawable.taplonglabel);
        }

        private static void addLabel(Map<Pattern, Integer> map, String text, int resourceId) {
            map.put(Pattern.compile(Pattern.quote(text)), resourceId);
        }

        /**
         * Same matching rules as QuickClickFragment.applyLabelSpans: spans wholly inside a match
         * are replaced, and a match touched by a span reaching outside it is skipped.
         */
        public static boolean applyLabelSpans(Context context, Spannable text) {
            boolean hasLabels = false;
            for (Map.Entry<Pattern, Integer> entry : labelPatterns.entrySet()) {
                Matcher m = entry.getKey().matcher(text);
                while (m.find()) {
                    boolean set = true;
                    for (ImageSpan span : text.getSpans(m.start(), m.end(), ImageSpan.class))
                        if (text.getSpanStart(span) >= m.start()
                                && text.getSpanEnd(span) <= m.end())
                            text.removeSpan(span);
                        else {
                            set = false;
                            break;
                        }
                    if (set) {
                        hasLabels = true;
                        text.setSpan(new ImageSpan(context, entry.getValue()),
                                m.start(), m.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            return hasLabels;
        }

        /**
         * Same 8-character rule as the manual screen; here it runs only from the append and delete
         * cases below.
         */
        private void updateNextButton() {
            if (quickClickText.getText().toString().length() < 8) {
                nextButton.setBackgroundColor(getActivity().getResources().getColor(R.color.wordgray));
                nextButton.setEnabled(false);
            } else {
                nextButton.setBackground(getActivity().getResources().getDrawable(R.drawable.standardbutton));
                nextButton.setEnabled(true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((CreateLockActivity)getActivity()).getSupportActionBar().setTitle(R.string.QuickClick);
            View rootView = inflater.inflate(R.layout.fragment_quick_click_auto, container, false);
            nextButton = (Button) rootView.findViewById(R.id.clicknext);
            nextButton.setOnClickListener(this);
            quickClickText = (TextView) rootView.findViewById(R.id.quickclickshow);
            // A new code is generated each time this view is built, and Next stores exactly the
            // digits shown.
            quickClickText.setText(buildLabeledText(getActivity(), generateRandomCode(16)));

            File imgFile = new File(pictureFilePath);
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                BitmapDrawable ob = new BitmapDrawable(myBitmap);
            }

            return rootView;
        }

        /**
         * Same as QuickClickFragment.removeLastChar: an empty string comes back unchanged.
         */
        public String removeLastChar(String s) {
            return (s.length() == 0)
                    ? s
                    : s.substring(0, s.length() - 1);
        }

        /**
         * Same generator as in QuickClickMenuFragment; here it is called with 16, the manual
         * entry's maximum length. Example: a 16-character result holds only '1' and '2', each
         * position independent.
         */
        public String generateRandomCode(int length) {
            StringBuffer out = new StringBuffer();
            String characters = "12";
            int charactersLength = characters.length();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < length; i++) {
                int index = random.nextInt(charactersLength);
                out.append(characters.charAt(index));
            }
            return out.toString();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // toString returns the plain digits, since the image spans only change how they
                // are drawn.
                case R.id.clicknext:
                    ((CreateLockActivity) getActivity()).setQuickClickCode(quickClickText.getText().toString());

                    AppController.busy = true;
                    // Create the history entry for the new lock
                    HistoryEntry activityEntry = new HistoryEntry();

                    activityEntry.historyType = 1;
                    activityEntry.action = "add";
                    activityEntry.latitude = 0.0;
                    activityEntry.longitude = 0.0;

                    // Return the new lock and create history information
                    Intent quickClickIntent = new Intent();
                    quickClickIntent.putExtra("NEWADDLOCK", ((CreateLockActivity) getActivity()).getLock());
                    quickClickIntent.putExtra("NEWPICTURE", pictureFilePath);
                    quickClickIntent.putExtra("NEWADDHISTORY", activityEntry);
                    getActivity().setResult(Activity.RESULT_OK, quickClickIntent);

                    getActivity().finish();
                    break;
                // Same append and delete rules as QuickClickFragment: append up to 16 digits,
                // delete the last one, then refresh Next.
                case R.id.shortclick:
                    if (quickClickText.getText().length() < 16) {
                        String newClick = quickClickText.getText().toString() + "1";
                        quickClickText.setText(buildLabeledText(getActivity(), newClick));
                        updateNextButton();
                    }
                    break;
                case R.id.longclick:
                    if (quickClickText.getText().length() < 16) {
                        String newClick = quickClickText.getText().toString() + "2";
                        quickClickText.setText(buildLabeledText(getActivity(), newClick));
                        updateNextButton();
                    }
                    break;
                case R.id.deleteclick:
                    String removeClick = removeLastChar(quickClickText.getText().toString());
                    quickClickText.setText(buildLabeledText(getActivity(), removeClick));
                    updateNextButton();
                    break;
            }
        }
    }
}

/*
 * Gives every screen its common setup and helpers. onCreate registers the screen in a static list
 * of open screens, reads the settings and the current user id, and builds image options that each
 * have their own placeholder; onDestroy reverses the registration and dismisses the progress
 * dialog. The picture flow runs from showImageSource through a camera permission check to
 * takePhoto. When permission must be asked for, onRequestPermissionsResult resumes the flow. The
 * output path survives recreation through onSaveInstanceState. The rest are independent helpers
 * for dialogs, validation, files, URIs and share intents that subclasses call.
 */
package com.welrolor.mommedowns.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrolor.mommedowns.MyApp;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.utils.Config;
import com.welrolor.mommedowns.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: settings, image loader and application, plus the shared helpers for
 * dialogs, permissions, pictures and sharing.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code for the camera permission asked for by showImageSource;
     * onRequestPermissionsResult recognises the answer by this value and then resumes takePhoto.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 113;

    protected static final String[] PERMISSION_STRINGS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    protected static final String[] PERMISSION_STRINGS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Storage entries come first, then location, four in all. Static fields initialise in textual
     * order, so the two arrays above are ready when join runs.
     */
    protected static final String[] PERMISSION_STRINGS_STORAGE_LOCATION = join(PERMISSION_STRINGS_STORAGE, PERMISSION_STRINGS_LOCATION);

    /**
     * Holds every live screen, added in onCreate and removed in onDestroy. It is static, so it is
     * shared across the process and closeAllScreens can reach every screen.
     */
    private static final List<BaseActivity> sOpenScreens = new ArrayList<>();

    /**
     * The concrete screen's simple class name, e.g. "InboxActivity", used as the tag of its
     * network requests.
     */
    protected final String REQUEST_TAG = getClass().getSimpleName();

    protected Context mContext;
    protected Config mConfig;
    protected MyApp mMyApp;
    /**
     * Read once from the settings under "CurrentUserId" when the screen is created; screens
     * compare user ids against it.
     */
    protected String mUserId;

    protected ImageLoader mImageLoader;
    protected DisplayImageOptions mImageOptions;
    protected DisplayImageOptions mCoverImageOptions;
    protected DisplayImageOptions mProfileImageOptions;
    protected DisplayImageOptions mMapMarkerImageOptions;
    protected DisplayImageOptions mShareImageOptions;

    // The picture flow (camera 110 / gallery 111, crop 112) spans several results, so these are
    // kept across a recreation of the screen.
    protected String strCameraOutputFilePath;
    protected String strCropedFilePath;
    /**
     * The base never sets this; it only saves and restores it together with the two paths.
     */
    protected int mImageIsFor;

    /**
     * Created by the first showProgressDialog call and reused after that, so a screen never has
     * more than one progress dialog.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sOpenScreens.add(this);

        mContext = this;
        mConfig = new Config(this);
        mMyApp = (MyApp) getApplication();
        mUserId = mConfig.getEnt("CurrentUserId");

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = imageOptions(R.drawable.placeholder_image);
        mCoverImageOptions = imageOptions(R.drawable.placeholder_cover);
        mProfileImageOptions = imageOptions(R.drawable.placeholder_avatar);
        mMapMarkerImageOptions = imageOptions(R.drawable.placeholder_image);
        mShareImageOptions = imageOptions(R.drawable.placeholder_image);

        // A recreated screen gets back the picture-flow state written in onSaveInstanceState, so a
        // result that arrives after a rotation still finds its file path. On first creation the
        // fields stay null and 0.
        if (savedInstanceState != null) {
            strCameraOutputFilePath = savedInstanceState.getString("strCameraOutputFilePath");
            strCropedFilePath = savedInstanceState.getString("strCropedFilePath");
            mImageIsFor = savedInstanceState.getInt("mImageIsFor");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("strCameraOutputFilePath", strCameraOutputFilePath);
        outState.putString("strCropedFilePath", strCropedFilePath);
        outState.putInt("mImageIsFor", mImageIsFor);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so the dialog does not outlive the screen.
        hideProgressDialog();
        sOpenScreens.remove(this);
        // Leaving the main screen leaves the app: the temporary pictures go.
        if (isMainScreen() && isFinishing()) {
            Utility.removeTempFiles();
        }
        super.onDestroy();
    }

    /**
     * Answers false here, so no screen deletes the temporary files unless a subclass overrides
     * this to return true.
     */
    protected boolean isMainScreen() {
        return false;
    }

    /**
     * Concatenates without changing either input: with two entries each, the result has four, with
     * first's entries at 0-1 and second's at 2-3.
     */
    private static String[] join(String[] first, String[] second) {
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * The options show placeholderRes while loading, for an empty URI and after a failure; they
     * cache in memory and on disk, and rotate by the picture's EXIF data.
     */
    private DisplayImageOptions imageOptions(int placeholderRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderRes)
                .showImageForEmptyUri(placeholderRes)
                .showImageOnFail(placeholderRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public void showProgressDialog() {
        // A finishing screen can no longer show a window, so the call is ignored.
        if (isFinishing()) return;
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setCancelable(false);
        }
        // Calls made while the dialog is visible do nothing, so overlapping requests share one
        // dialog, and the first hideProgressDialog call closes it.
        if (!mProgressDialog.isShowing()) mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog was ever made or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
    }

    public void showAlert(int resId) {
        showAlert(getString(resId));
    }

    public void showAlert(String message) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void msg(int resId) {
        showMessage(resId);
    }

    public void addRippleEffect(View view) {
        // View.setForeground exists only from API 23 (M), so older devices and a null view are
        // left unchanged.
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        TypedValue value = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a drawable id, which then
        // serves as the view's touch-feedback foreground.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setForeground(ContextCompat.getDrawable(this, value.resourceId));
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when every permission is held. Otherwise asks for the missing ones under requestCode
     * (the answer comes to onRequestPermissionsResult); with showRationale, first explains why
     * under the title titleRes when the system says an explanation is due.
     */
    public boolean checkPermissions(String[] permissions, boolean showRationale, int titleRes, final int requestCode) {
        List<String> missing = new ArrayList<>();
        boolean rationale = false;
        // Collects only the permissions not yet granted. For example, with fine location granted
        // and coarse denied, the request holds coarse location alone.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // If any one missing permission needs an explanation, that is enough to show the
                // rationale dialog.
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
        }
        if (missing.isEmpty()) return true;

        final String[] request = missing.toArray(new String[0]);
        // The rationale dialog cannot be dismissed, so the request always follows OK; without a
        // rationale, the system dialog appears at once.
        if (showRationale && rationale) {
            new AlertDialog.Builder(this)
                    .setTitle(titleRes)
                    .setMessage(R.string.request_permission)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BaseActivity.this, request, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, request, requestCode);
        }
        // False means a request is pending, and the caller must wait for
        // onRequestPermissionsResult with the same requestCode.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera check asks for a single permission, so grantResults[0] is its answer. An
        // empty array, which the platform gives for an interrupted request, counts as refused.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                showMessage(R.string.request_permission);
            }
        }
    }

    /**
     * Lets the user take a photo (result 110, the picture in strCameraOutputFilePath) or pick one
     * from the gallery (result 111).
     */
    public void showImageSource() {
        String[] sources = {"Take a photo", "Choose from gallery"};
        new AlertDialog.Builder(this)
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is "Take a photo"; any other item opens the gallery.
                        if (which == 0) {
                            // When this returns false, the photo is taken later from
                            // onRequestPermissionsResult, and only if the user grants the
                            // permission.
                            if (checkPermissions(new String[]{Manifest.permission.CAMERA}, true,
                                    R.string.title_allow_permission, REQUEST_CAMERA_PERMISSION)) {
                                takePhoto();
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startForResult(intent, 111);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void takePhoto() {
        // A null file means there is nowhere to write the photo, so the camera is never launched.
        File file = Utility.makeCameraOutputFile();
        if (file == null) {
            showAlert("Could not make a file for the photo.");
            return;
        }
        // Stored before launching so the path is saved with the instance state and result 110 can
        // find the picture the camera wrote there.
        strCameraOutputFilePath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full picture into this file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(file));
        startForResult(intent, 110);
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            // Without an app for the intent the platform throws ActivityNotFoundException; this
            // turns it into an alert.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            showAlert("No application on this device can do this.");
        }
    }

    public void openPDFFileFromAssets(String fileName) {
        // Prefers app-specific external storage and falls back to internal storage when that is
        // unavailable (null).
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        // The copy is named after the asset, so each call overwrites the previous copy of the same
        // document.
        File file = new File(dir, fileName);
        try (InputStream in = getAssets().open(fileName); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks; read returns -1 at the end of the asset, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            showAlert("Could not open the document.");
            return;
        }
        // The viewer is another app opening the file by its path, so the copy is made readable by
        // everyone.
        file.setReadable(true, false);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(file), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showAlert("No application on this device can show PDF documents.");
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The rule error_password_format states: at least 8 characters with a letter and a digit.
     */
    public boolean inputsCanBePassword(String password) {
        // For example, "abcdefg1" passes, "abcdefgh" fails for lacking a digit and "abc1" fails on
        // length. isLetter and isDigit also accept non-ASCII letters and digits.
        if (password == null || password.length() < 8) return false;
        boolean hasLetter = false, hasDigit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            hasLetter |= Character.isLetter(c);
            hasDigit |= Character.isDigit(c);
        }
        return hasLetter && hasDigit;
    }

    public static float dpToPixels(int dp, Context context) {
        // For example, 16 dp at density 2.0 gives 32.0 pixels; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void showMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // This screen closes so Back from the main screen does not return to it.
        finish();
    }

    public void closeAllScreens() {
        // Walks a copy, so the loop does not depend on when each screen's onDestroy removes it
        // from the shared list.
        for (BaseActivity screen : new ArrayList<>(sOpenScreens)) {
            screen.finish();
        }
    }

    public String getRealPathFromURI(Uri uri) {
        String path = null;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) path = cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no row, no such column, an empty value or a failed query, the URI's own path part
        // is returned instead.
        return TextUtils.isEmpty(path) ? uri.getPath() : path;
    }

    public Uri getFileUri(File file) {
        return Uri.fromFile(file);
    }

    public String urlEncode(String text) {
        try {
            // Form encoding: "a b&c" becomes "a+b%26c". Java always supports UTF-8, so the
            // fallback that returns the text unchanged is not reached in practice.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Aims the intent at the first installed app whose package starts with packagePrefix; with
     * none, the intent stays open to any app.
     */
    public void filterByPackageName(Context context, Intent intent, String packagePrefix) {
        // Candidates arrive in PackageManager's order, and the first match wins.
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            // Only the package name is lowercased, so packagePrefix must be given in lowercase to
            // match.
            if (info.activityInfo.packageName.toLowerCase().startsWith(packagePrefix)) {
                intent.setPackage(info.activityInfo.packageName);
                return;
            }
        }
    }

    /**
     * Shares the app's text, with the image when there is one, through the share chooser.
     */
    public void shareApp(Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.content_share_app));
        intent.setType("text/plain");
        // Without a bitmap, or when MediaStore returns no path, only the text is shared.
        if (bitmap != null) {
            // Stored in MediaStore so the receiving app gets a content Uri it can read.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Image Description", null);
            if (path != null) {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }
}

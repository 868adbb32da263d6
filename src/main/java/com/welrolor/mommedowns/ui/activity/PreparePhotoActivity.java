/*
 * Collects cropped photos for a new post. Each Add starts the image-source choice, whose camera or
 * gallery result goes to a crop activity, and the crop result appends a path to mImagePaths and
 * shows it in the pager. coverImagePosition indexes that list and is sent with it to
 * PostNewProductActivity once there are at least three. updatePhotoInfo runs after every page
 * change, cover change and addition to keep the caption current.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.ui.adapters.SlideLocalImageAdapter;
import com.welrolor.mommedowns.utils.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * Gathers the photos of a new post from the camera or the gallery, each cropped, and marks one of
 * them as the cover. At least three go on to PostNewProductActivity; its success closes this too.
 */
public class PreparePhotoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept apart from the image codes 110 to 112 so onActivityResult can tell the post screen's
     * result from theirs.
     */
    private static final int REQUEST_POST_PRODUCT = 113;

    ViewPager viewPager;
    TextView tvPhotoInfo;
    SlideLocalImageAdapter adapter;
    ArrayList<String> mImagePaths = new ArrayList<>();
    /**
     * Index into mImagePaths. It starts at 0, so the first photo is the cover until another page
     * is marked.
     */
    int coverImagePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_photo);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnAddPhoto).setOnClickListener(this);
        findViewById(R.id.btnSetCover).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        tvPhotoInfo = (TextView) findViewById(R.id.tvPhotoInfo);
        viewPager = (ViewPager) findViewById(R.id.viewPagerImages);
        adapter = new SlideLocalImageAdapter(mContext, mImagePaths, R.layout.item_fullscreen_imageslide, mImageLoader, mImageOptions);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePhotoInfo();
            }
        });

        updatePhotoInfo();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnAddPhoto) {
            showImageSource();
        } else if (id == R.id.btnSetCover) {
            // With no photos the pager has no page to mark, so the click does nothing.
            if (mImagePaths.size() > 0) {
                coverImagePosition = viewPager.getCurrentItem();
                updatePhotoInfo();
            }
        } else if (id == R.id.btnNext) {
            // The alert reuses the caption's three-photo message; no intent is built below three.
            if (mImagePaths.size() < 3) {
                showAlert(R.string.error_min_three_photos);
                return;
            }
            Intent intent = new Intent(mContext, PostNewProductActivity.class);
            intent.putStringArrayListExtra("images", mImagePaths);
            intent.putExtra("cover_image", coverImagePosition);
            startActivityForResult(intent, REQUEST_POST_PRODUCT);
        }
    }

    /**
     * The caption shows the 1-based page and the total: the third page of five gives 3 and 5. It
     * uses the cover format when that page is the cover; with no photos it shows the three-photo
     * requirement instead.
     */
    private void updatePhotoInfo() {
        int count = mImagePaths.size();
        if (count == 0) {
            tvPhotoInfo.setText(R.string.error_min_three_photos);
            return;
        }
        int position = viewPager.getCurrentItem();
        int format = position == coverImagePosition ? R.string.format_photo_info_cover : R.string.format_photo_info;
        tvPhotoInfo.setText(getString(format, position + 1, count));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result stops here: a cancelled crop adds nothing, and a cancelled post keeps
        // this screen open.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        // Camera (110) or gallery (111), then crop (112), as in the chat and profile screens.
        if (requestCode == 110 || requestCode == 111) {
            String sourcePath = "";
            if (requestCode == 110) {
                if (!TextUtils.isEmpty(strCameraOutputFilePath)) {
                    sourcePath = strCameraOutputFilePath;
                }
            } else if (data != null && data.getData() != null) {
                sourcePath = getRealPathFromURI(data.getData());
            }

            // An empty path, from a camera run with no output file or a gallery URI that resolves
            // to nothing, ends the flow without cropping.
            if (!TextUtils.isEmpty(sourcePath)) {
                File sourceFile = new File(sourcePath);
                sourceFile.setReadable(true);
                Uri selectedImageUri = getFileUri(sourceFile);

                File destFile = Utility.makeTempJPGFile();
                if (destFile == null) {
                    return;
                }
                // Remembered in this field because the crop result (112) carries no path; that
                // branch appends this value.
                strCropedFilePath = destFile.getAbsolutePath();

                // Asks an external crop activity for a square 200 by 200 image written to
                // destFile. The URI grants let it read the source and write the output.
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cropIntent.setDataAndType(selectedImageUri, "image/*");
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("scaleUpIfNeeded", true);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("outputX", 200);
                cropIntent.putExtra("outputY", 200);
                cropIntent.putExtra("output", Uri.fromFile(destFile));
                startActivityForResult(cropIntent, 112);
            }
        } else if (requestCode == 112) {
            // The pager jumps to the new last page, so the caption then describes the photo just
            // added.
            mImagePaths.add(strCropedFilePath);
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(mImagePaths.size() - 1);
            updatePhotoInfo();
        } else if (requestCode == REQUEST_POST_PRODUCT) {
            // PostNewProductActivity answered OK, so the post is done and this screen closes too.
            finish();
        }
    }
}

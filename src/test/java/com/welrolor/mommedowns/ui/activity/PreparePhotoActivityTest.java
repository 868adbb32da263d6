/*
 * Robolectric tests for PreparePhotoActivity, which gathers photos one at a time and shows a
 * "Photo n of m" line with the cover marked. Each photo passes through a source dialog, a camera
 * or gallery request, and a crop request. The test checks the three-photo minimum and moving the
 * cover with the pager. It also checks that Next starts PostNewProductActivity with the photo
 * paths in order plus the cover index, and that only an OK result from that screen closes this
 * one. The stored and choosePicture helpers are package-visible so the other screen tests can
 * reuse them.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreparePhotoActivityTest extends AppTestBase {

    /** A file the server serves from the given folder (productimages, profilepics, ...). */
    static byte[] stored(String folder, String name) throws Exception {
        // Builds the URL of the test server's public folder for the given name, and read pulls the
        // whole stream into bytes.
        return read(new URL(SERVER + "/mommedownapp/public/" + folder + "/" + name).openStream());
    }

    /**
     * Works only for file Uris, whose path is a local file path.
     */
    private static File at(Uri uri) {
        return new File(uri.getPath());
    }

    /**
     * With the source dialog open: takes the picture with the camera or picks it from the gallery,
     * then lets the crop write it. Answers the crop request.
     */
    static Intent choosePicture(Activity screen, boolean camera, File source) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, camera ? 0 : 1, 0);
        // The dialog click queues work on the main looper; idling it lets the picture request
        // start before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // 110 is the camera request and 111 the gallery one.
        assertEquals(camera ? 110 : 111, asked.requestCode);
        Intent answer = new Intent().setData(Uri.fromFile(source));
        // The camera answers with no data and leaves the picture in the file its request named in
        // EXTRA_OUTPUT. The gallery instead answers with the source Uri.
        if (camera) {
            Files.copy(source.toPath(), at(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            answer = null;
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Whichever way the picture came in, the crop's input file must hold exactly the source's
        // bytes.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(at(crop.getData()).toPath()));
        // Plays the crop tool by writing the result to the file named in its "output" extra, then
        // answering OK with no data.
        Files.copy(source.toPath(), at(crop.getParcelableExtra("output")).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        return crop;
    }

    @Test
    public void needsThreePhotosThenOpensThePostWithItsCover() throws Exception {
        signIn(newUser("photos"));
        PreparePhotoActivity screen = start(PreparePhotoActivity.class, new Intent(app, PreparePhotoActivity.class));
        TextView info = screen.findViewById(R.id.tvPhotoInfo);
        String atLeastThree = app.getString(R.string.error_min_three_photos);
        // With no photos yet, the info line shows the three-photo message.
        assertEquals(atLeastThree, info.getText().toString());
        File[] photos = {picture("a.jpg", 4), picture("b.jpg", 5), picture("c.jpg", 6)};

        click(screen, R.id.btnAddPhoto);
        choosePicture(screen, true, photos[0]);
        // The first photo becomes the cover without being chosen.
        assertEquals("Photo 1 of 1 (cover)", info.getText().toString());
        click(screen, R.id.btnAddPhoto);
        choosePicture(screen, false, photos[1]);
        assertEquals("Photo 2 of 2", info.getText().toString());
        click(screen, R.id.btnNext);
        // Next with only two photos is refused with the same three-photo message.
        assertEquals(atLeastThree, shown());
        click(screen, R.id.btnAddPhoto);
        choosePicture(screen, false, photos[2]);
        assertEquals("Photo 3 of 3", info.getText().toString());

        ((ViewPager) screen.findViewById(R.id.viewPagerImages)).setCurrentItem(1);
        // Paging to index 1 updates the line on its own; Set Cover then marks that page.
        assertEquals("Photo 2 of 3", info.getText().toString());
        click(screen, R.id.btnSetCover);
        assertEquals("Photo 2 of 3 (cover)", info.getText().toString());

        click(screen, R.id.btnNext);
        ShadowActivity.IntentForResult post = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PostNewProductActivity.class.getName(), post.intent.getComponent().getClassName());
        // The cover index follows the chosen page, 1 here, while the images keep the order in
        // which they were added.
        assertEquals(1, post.intent.getIntExtra("cover_image", -1));
        ArrayList<String> images = post.intent.getStringArrayListExtra("images");
        assertEquals(3, images.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(photos[i].toPath()), Files.readAllBytes(new File(images.get(i)).toPath()));
        }

        // A cancelled post leaves the photo screen open; only RESULT_OK finishes it.
        shadowOf(screen).receiveResult(post.intent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(post.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }
}

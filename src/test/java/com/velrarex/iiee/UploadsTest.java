/*
 * Drives the profile edit screen under Robolectric against the stub server, checking that each
 * image source reaches its image view and its upload. Each upload button opens a menu whose
 * entries start a gallery pick, a camera capture or the signature pad. For each image the test
 * calls choose, then feeds a result back through receiveAndShow, then calls submitAndCheck to
 * inspect the recorded multipart PUT and the stored bytes. The second test checks that the six
 * submit buttons refuse when no image was chosen and send nothing.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velrarex.iiee.activity.EditProfile;
import com.velrarex.iiee.activity.SignaturePad;
import com.velrarex.iiee.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Registers the decoder shadow below for every test in this class, so ImageView.setImageURI can
 * decode the file Uris handed back to the screen.
 */
@Config(shadows = UploadsTest.FileImageDecoder.class)
public class UploadsTest extends Harness {

    /**
     * ImageView.setImageURI decodes a file Uri through ImageDecoder.nCreate(fd, length, ...), which
     * Robolectric's legacy graphics leave unshadowed on this SDK: read the file as a stream instead.
     */
    @Implements(value = android.graphics.ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static android.graphics.ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                                               android.graphics.ImageDecoder.Source source) {
            // The stream overload reads from the descriptor's current position with a 16384-byte
            // buffer; the length argument is not passed on.
            return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, source);
        }
    }

    private static final String EMAIL = "member@example.com";

    /** Taps the upload button and an entry of its menu; returns the intent it started. */
    private static Intent choose(EditProfile edit, int button, int entry) {
        click(edit, button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // peek leaves the started intent queued rather than taking it, and the same intent object
        // is later handed to receiveResult.
        return shadowOf(edit).peekNextStartedActivity();
    }

    private static void writePng(File file, int width, int height) throws Exception {
        // Creates missing parent folders first, since the camera output path may point into a
        // folder that does not exist yet.
        file.getParentFile().mkdirs();
        // A blank RGB image; the different sizes at each call, 37x23 and 41x29, give each file its
        // own bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** Hands back the result; the image view must show a new bitmap. */
    private static void receiveAndShow(EditProfile edit, Intent request, Intent result, int image) {
        ImageView view = edit.findViewById(image);
        Drawable before = view.getDrawable();
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, result);
        // Compares identity, so any new drawable object passes even when its pixels match the old
        // one.
        assertNotSame(before, view.getDrawable());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }

    /** Submits, then checks the multipart PUT, the stored bytes and the member's new URL. */
    private void submitAndCheck(EditProfile edit, int submit, String field, byte[] expected) {
        // Read before submitting, so the final assertNotEquals proves this upload changed the
        // member's stored value.
        String before = server.member(EMAIL).get(field);
        click(edit, submit);
        waitFor(() -> "Sucessfully Uploaded".equals(dialogText()));
        List<StubServer.Recorded> puts = server.requests().stream()
                .filter(r -> r.method.equals("PUT") && r.path.equals("/api/attachments")).collect(Collectors.toList());
        // Takes the last matching PUT, because earlier submits in the same test have already
        // recorded PUTs to the same path.
        StubServer.Recorded put = puts.get(puts.size() - 1);
        assertEquals(List.of(field), put.files);
        assertTrue(put.secure);
        assertTrue(put.headers.get("content-type").startsWith("multipart/form-data"));
        // Byte-for-byte equality means the app must send the chosen file unchanged, with no
        // re-encoding or scaling.
        assertArrayEquals(expected, server.upload("M-000101", field));
        assertNotEquals(before, server.member(EMAIL).get(field));
    }

    @Test
    public void galleryCameraAndSignaturePadImagesShowAndUpload() throws Exception {
        EditProfile edit = EditProfileTest.openEditProfile();

        Intent gallery = choose(edit, R.id.btn_avatar_upload, 0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(edit.getCacheDir(), "picked.png");
        writePng(picked, 37, 23);
        receiveAndShow(edit, gallery, new Intent().setData(Uri.fromFile(picked)), R.id.image_avatar);
        submitAndCheck(edit, R.id.btn_avatar_submit, "avatar", Files.readAllBytes(picked.toPath()));

        // A gallery pick first: the photo captured after it is the one sent.
        receiveAndShow(edit, choose(edit, R.id.btn_diploma_upload, 0), new Intent().setData(Uri.fromFile(picked)), R.id.image_bsee);
        Intent camera = choose(edit, R.id.btn_diploma_upload, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(FileUtils.getImageUri(edit, EditProfile.Upload.DIPLOMA), output);
        // Writes a file where a camera would save its photo, at the path of the Uri passed in
        // EXTRA_OUTPUT.
        writePng(new File(output.getPath()), 41, 29);
        // A null result intent, because a capture with EXTRA_OUTPUT returns no data, so the screen
        // must load the image from the Uri it chose.
        receiveAndShow(edit, camera, null, R.id.image_bsee);
        // Expects the 41x29 capture, not the 37x23 gallery file shown in this view just before.
        submitAndCheck(edit, R.id.btn_diploma_submit, "bsee", Files.readAllBytes(new File(output.getPath()).toPath()));

        Intent padIntent = choose(edit, R.id.btn_signature_upload, 2);
        assertEquals(SignaturePad.class.getName(), padIntent.getComponent().getClassName());
        SignaturePad pad = Robolectric.buildActivity(SignaturePad.class, padIntent).setup().get();
        View canvas = pad.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        float[][] points = {{20, 20}, {60, 50}, {110, 40}, {150, 90}};
        for (int i = 0; i < points.length; i++) {
            // Four points become DOWN, MOVE, MOVE, UP. They share down time t, and their event
            // times are t, t+20, t+40 and t+60.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, points[i][0], points[i][1], 0));
        }
        click(pad, R.id.btn_save);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        receiveAndShow(edit, padIntent, shadowOf(pad).getResultIntent(), R.id.image_signature);
        // Expects the upload to equal the file that FileUtils.getSignature(edit) names.
        submitAndCheck(edit, R.id.btn_signature_submit, "signature",
                Files.readAllBytes(FileUtils.getSignature(edit).toPath()));
    }

    @Test
    public void submitWithoutImageAsksForOne() {
        EditProfile edit = EditProfileTest.openEditProfile();
        // Covers the pee, ree and rme buttons as well, which have no image chosen anywhere in this
        // test.
        int[] submits = {R.id.btn_avatar_submit, R.id.btn_signature_submit, R.id.btn_diploma_submit,
                R.id.btn_pee_submit, R.id.btn_ree_submit, R.id.btn_rme_submit};
        for (int submit : submits) {
            click(edit, submit);
            assertEquals("Please upload an image first", dialogText());
        }
        // Matches any method on the attachments path, so no refused submit may send any request
        // there.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.equals("/api/attachments")));
    }
}

/*
 * Tests taking a certificate photo with the camera, cropping it and uploading it from
 * RealNameCertificateActivity. A small content provider registered under the media store's
 * authority answers the screen's media call. The camera and crop replies are fed back through
 * Robolectric's shadow activity in the order the screen starts them. The stored image is then
 * fetched back from the stub server to show the upload arrived.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.evralix.familysafe.R;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.network.AdvancedHttpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The real-name certificate photo (RealNameCertificateActivity).
 */
public class RealNameCertificateActivityTest extends ProfileTestBase {

    /** The system media scanner that Intent asks for the camera's file: it hands the file back. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The path passed as arg comes back as a file Uri under EXTRA_STREAM. The other
            // overrides return null or 0, so only call does anything.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void cameraPhotoIsCroppedAndKeptByTheServer() throws Exception {
        FSUser ann = logOn("ann@example.com");
        // Registering under MediaStore.AUTHORITY makes the screen's call reach MediaScanner
        // instead of the platform provider.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        final RealNameCertificateActivity screen = Robolectric.buildActivity(RealNameCertificateActivity.class,
                new Intent(context, RealNameCertificateActivity.class).putExtra("UserId", ann.getUserId())).setup().get();
        screen.findViewById(R.id.img_realname_uploadpic).performClick();
        // Position 0 in the picker list is the camera.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera reply has no data intent, so the screen has to take the photo from the
        // EXTRA_OUTPUT Uri it handed out, which the assertion below confirms.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(photo, crop.getData()); // the crop reads what the camera wrote
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));

        screen.findViewById(R.id.btn_realname_upload).performClick();
        // The screen finishing is taken as the end of the upload, and only then is the toast
        // checked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(screen.getString(R.string.text_certificate_uploadpic_sucdialog_success), ShadowToast.getTextOfLatestToast());
        // The "_certificate" field on the server's record names the stored image. Fetching it with
        // GetDataImage and an empty request body must give back some bytes.
        byte[] kept = AdvancedHttpHelper.post(server.getUrl() + "?api=GetDataImage&uid=" + ann.getUserId() + "&ssid="
                + ann.getSessionId() + "&iid=" + server.user("ann@example.com").getString("_certificate"), new byte[0]);
        assertTrue(kept.length > 0);
    }
}

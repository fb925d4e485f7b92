/*
 * Checks both ways of picking a photo. The album request and the camera request each start an
 * activity for a result, and the test answers it through the shadow activity with a chosen URI or
 * result code. The path the app resolves comes back as one onPhotoPathNotify event with code 3.
 * GalleryProvider and the registered downloads provider supply the content and document URIs that
 * the app must turn into file paths.
 */
package org.qtproject.example.kugamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** A photo from the album or the camera, sent to the native side as a path. */
public class PhotoTest extends AppTestBase {

    /** A gallery app's provider: each image's file lies under /sdcard/DCIM. */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        /**
         * ContentProvider declares these methods abstract; the ones from here on do nothing.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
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
    public void albumAsksForImagesAndSendsThePathOfAContentOrFileUri() {
        MainActivity.getPhotoForAlbum(m_app.m_activity);
        ShadowActivity.IntentForResult request = shadowOf(m_app.m_activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());

        // Registers the provider under the authority gallery, so the content URI below resolves to
        // it.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        shadowOf(m_app.m_activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/42")));
        // A file URI carries the path itself, which is passed on unchanged.
        shadowOf(m_app.m_activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/Pictures/b.jpg"))));
        assertEquals(Arrays.asList("onPhotoPathNotify(/sdcard/DCIM/42.jpg, 3)",
                "onPhotoPathNotify(/sdcard/Pictures/b.jpg, 3)"), events());
    }

    @Test
    public void aDownloadsDocumentWithARawIdSendsThePathItHolds() {
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        // DocumentsContract treats a URI as a document only when its authority belongs to a
        // provider answering PROVIDER_INTERFACE, so the downloads provider is registered with that
        // filter first.
        shadowOf(m_app.m_activity.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(m_app.m_activity.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        MainActivity.getPhotoForAlbum(m_app.m_activity);
        int requestCode = shadowOf(m_app.m_activity).getNextStartedActivityForResult().requestCode;
        shadowOf(m_app.m_activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(downloads.authority, "raw:/sdcard/Download/c.jpg")));
        assertEquals(Collections.singletonList("onPhotoPathNotify(/sdcard/Download/c.jpg, 3)"), events());
    }

    @Test
    public void cameraShootsIntoADatedFenKeFileAndSendsItsPathOnlyOnOk() {
        // The camera file is created on external storage, which the test first marks as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.openSystemCamera(m_app.m_activity);
        ShadowActivity.IntentForResult request = shadowOf(m_app.m_activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The file exists before the camera runs, and its name is IMG_ followed by eight digits,
        // an underscore and six digits.
        assertTrue(photo.isFile());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FenKe"), photo.getParentFile());
        assertTrue(photo.getName(), photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

        // A cancelled result sends nothing; an OK result with no data still sends the file chosen
        // beforehand, since the camera writes into the EXTRA_OUTPUT URI.
        shadowOf(m_app.m_activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), events());
        shadowOf(m_app.m_activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("onPhotoPathNotify(" + photo.getPath() + ", 3)"), events());
    }
}

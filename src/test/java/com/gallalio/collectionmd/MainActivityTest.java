/*
 * Robolectric tests that drive MainActivity through its WebView: startup, the page's file inputs
 * for photos and backup files, the back key, link routing, backup downloads, the JavaScript
 * bridge's commands, permission results and a chooser left open across a pause. Before each test,
 * installPhoneParts registers the media-store provider and the WebView engine, and start builds a
 * fully set-up activity with both permissions granted or not. The page callback appends every
 * answer the activity gives a file input to the answers list, so tests read the answers by index
 * in the order they came.
 */
package com.gallalio.collectionmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import phone.MediaStoreProvider;
import phone.WebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters: assertArrayEquals compares the requested permissions in this order, and the
     * permission-result test expects the result at index 0 to drive the camera message and the
     * result at index 1 the image message.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test; a
     * cancelled chooser adds null rather than nothing.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Takes the place of the page's file input callback: whatever the activity hands it is
     * appended to answers.
     */
    private final ValueCallback<Uri[]> page = answers::add;

    @Before
    public void installPhoneParts() throws Exception {
        // Runs before each test so the activity's content resolver reaches a fresh media store;
        // the provider's onCreate closes the previous test's database.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Must run before any chooser result is received, since the activity's handling of that
        // result calls into the WebView engine.
        WebViewEngine.install();
    }

    /**
     * Permissions are granted to the application before the activity is built, so its startup
     * already sees them; setup() takes the activity through create, start and resume.
     */
    private ActivityController<MainActivity> start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * A file input in single-file mode with one accepted type and capture off; createIntent gives
     * a plain ACTION_GET_CONTENT for that type.
     */
    private static WebChromeClient.FileChooserParams fileInput(String accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    private static MainActivity.JavaScriptInterface bridge(MainActivity activity) {
        // The object the activity registered for the page's JavaScript under the name "android";
        // casting it lets tests call its methods directly, as the page would.
        return (MainActivity.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    /**
     * Inserts a row into the images collection under DCIM/CollectionMD/, then writes a JPEG of the
     * given size through the returned item uri, so both the row and its file exist afterwards.
     */
    private static Uri storeImage(MainActivity activity, String name, int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/CollectionMD/");
        // The returned uri ends in the new row's id; openOutputStream needs that item uri, not the
        // collection uri.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            jpeg(out, width, height);
        }
        return uri;
    }

    private static void jpeg(OutputStream out, int width, int height) {
        // The bitmap is blank; only its width and height matter to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /**
     * With inJustDecodeBounds set, decodeStream only reads the header and fills outWidth,
     * outHeight and outMimeType without decoding pixels; the try closes the given stream.
     */
    private static BitmapFactory.Options size(InputStream in) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (in) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return options;
    }

    /**
     * Starts without permissions, then separately with them, to compare what each startup does.
     */
    @Test
    public void startShowsThePageTheAdAndAsksForMissingPermissions() {
        MainActivity activity = start(false).get();
        // Runs the work posted to the main looper during startup before anything is checked.
        ShadowLooper.idleMainLooper();
        FrameLayout ad = activity.findViewById(R.id.adView_frame);
        assertEquals(0xff8fbc8f, ((ColorDrawable) ad.getBackground()).getColor());
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertNotNull(((AdView) ad.getChildAt(0)).getAdSize());
        // With neither permission granted, the activity asks for both and shows a toast asking for
        // them.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("許可してください", ShadowToast.getTextOfLatestToast());
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(bridge(activity));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        // Clears the first activity's toast so the count below only covers the second startup.
        ShadowToast.reset();
        MainActivity granted = start(true).get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The page's file input of that type: the chooser it starts. */
    private Intent openChooser(MainActivity activity, String accept) {
        // The activity must return true to take over the callback; the intent it then started for
        // a result is the chooser, and reading it here removes it from the shadow's queue.
        assertTrue(shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), page, fileInput(accept)));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The page's image input, answered by a picked file or else by the camera's photo. */
    private Uri choosePhoto(MainActivity activity, int width, int height, boolean picked) throws Exception {
        Intent chooser = openChooser(activity, "image/*");
        // The chooser's first extra initial intent is the camera capture, whose EXTRA_OUTPUT is an
        // app file-provider uri where the photo should go.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.gallalio.collectionmd.fileprovider", output.getAuthority());
        // A picked photo is a temporary file returned as the result's data; a camera photo is
        // written where the test expects the camera to have left it, the external cache dir under
        // the output uri's last segment, and the result carries no data.
        File photo = picked ? File.createTempFile("picked", ".jpg") : new File(activity.getExternalCacheDir(), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            jpeg(out, width, height);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked ? new Intent().setData(Uri.fromFile(photo)) : null);
        // The first uri of the latest answer; a null answer would throw here.
        return answers.get(answers.size() - 1)[0];
    }

    @Test
    public void photoTakenOrPickedIsScaledAndSavedInTheMediaStore() throws Exception {
        MainActivity activity = start(true).get();
        // A cancelled chooser answers null, which becomes answers.get(0).
        shadowOf(activity).receiveResult(openChooser(activity, "image/*"), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(0));

        Uri saved = choosePhoto(activity, 1200, 900, true);
        assertEquals(MediaStore.AUTHORITY, saved.getAuthority());
        try (Cursor row = activity.getContentResolver().query(saved, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The saved name is md_, eight digits, an underscore, six digits and .jpg.
            assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)).matches("md_\\d{8}_\\d{6}\\.jpg"));
            assertEquals("DCIM/CollectionMD/", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            // An IS_PENDING of 0 means the row is left visible once the photo has been written.
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
        }
        BitmapFactory.Options big = size(activity.getContentResolver().openInputStream(saved));
        assertEquals("image/jpeg", big.outMimeType);
        // 1200 by 900 is saved as 533 by 400: 900 becomes 400 and 1200 times 400 over 900 is
        // 533.3, cut to 533; the 300 by 500 photo below keeps its size, which fits the shorter
        // side being brought down to 400 but never up.
        assertEquals(533, big.outWidth);
        assertEquals(400, big.outHeight);
        BitmapFactory.Options small = size(activity.getContentResolver().openInputStream(choosePhoto(activity, 300, 500, false)));
        assertEquals(300, small.outWidth);
        assertEquals(500, small.outHeight);
    }

    @Test
    public void photoChooserWithoutPermissionsAnswersNullAndAsks() {
        MainActivity activity = start(false).get();
        // Without permissions the activity still takes the callback, answers null at once and asks
        // for both permissions again.
        assertTrue(shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), page, fileInput("image/*")));
        assertNull(answers.get(0));
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void backKeyGoesBackInThePageElseLeavesTheActivity() {
        MainActivity activity = start(true).get();
        shadowOf(webView(activity)).setCanGoBack(true);
        // With history to go back to, onKeyDown consumes the back key and goes back once in the
        // page without finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        // Without history, a full back press goes to the activity's default handling, which
        // finishes it; goBack is not called again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * A main-frame GET link followed by a user gesture, with no headers.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void assetAndBlobLinksStayOthersOpenAnotherApp() {
        MainActivity activity = start(true).get();
        WebView webView = webView(activity);
        // Links to the app's assets and blob urls stay in the WebView, so the client returns
        // false.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("file:///android_asset/index.html")));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("blob:file:///5c1d")));
        // A path that climbs out of android_asset with .. is not kept in the WebView, so the check
        // goes beyond a plain prefix match.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("file:///android_asset/../data/x")));
        // Other urls are overridden and handed to another app through an ACTION_VIEW intent with
        // the same url.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("https://example.com/")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());

        // With checkActivities on, starting an intent that no app resolves throws
        // ActivityNotFoundException; the link must still be reported as handled without the
        // activity failing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("https://example.com/")));
    }

    @Test
    public void backupFileIsPickedFromAnyApp() {
        MainActivity activity = start(true).get();
        Intent chooser = openChooser(activity, "application/json");
        // A json input gets a titled chooser wrapping the file input's own ACTION_GET_CONTENT
        // intent.
        assertEquals("jsonの選択", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Uri backup = Uri.parse("content://com.example.files/backup.json");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(backup));
        // The picked uri is passed through untouched as a one-element array; a cancel below adds
        // null as the second answer.
        assertArrayEquals(new Uri[]{backup}, answers.get(0));

        shadowOf(activity).receiveResult(openChooser(activity, "application/json"), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void backupIsSavedInDownloads() throws Exception {
        // Set before the activity starts so external storage reads as mounted when the backup is
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = start(true).get();
        WebView webView = webView(activity);
        // A blob download is not fetched directly: the activity loads a javascript: url that reads
        // that blob and calls android.base64ToFile(base64Str) with its contents.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:file:///5c1d", "", "", "application/json", 8);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'blob:file:///5c1d'"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("android.base64ToFile(base64Str)"));

        byte[] json = "[{\"name\":\"切手\",\"photo\":\"md_1.jpg\"}]".getBytes("UTF-8");
        // Plays the page's side of that call with a base64 data url of the json bytes.
        bridge(activity).base64ToFile("data:application/json;base64," + Base64.encodeToString(json, Base64.DEFAULT));
        try (Cursor row = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The backup is named with fourteen digits followed by _MD.json.
            assertTrue(row.getString(1).matches("\\d{14}_MD\\.json"));
            // The item uri is built from the row's _id to read back the exact bytes written.
            Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getString(0));
            try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
                assertArrayEquals(json, in.readAllBytes());
            }
        }
        assertEquals("Downloadフォルダにバックアップファイル（JSON形式）を生成しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoDeleteRemovesOnlyThatPhoto() throws Exception {
        MainActivity activity = start(true).get();
        storeImage(activity, "md_a.jpg", 10, 10);
        storeImage(activity, "md_b.jpg", 10, 10);
        // photo_del answers OK and removes only the named photo, both its media-store row and its
        // file.
        assertEquals("OK", bridge(activity).MyMethod("photo_del", "md_a.jpg"));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("md_b.jpg", rows.getString(0));
        }
        // The media-store provider keeps each file at the public DCIM folder plus the relative
        // path, so that is where the files are checked.
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CollectionMD");
        assertFalse(new File(dcim, "md_a.jpg").exists());
        assertTrue(new File(dcim, "md_b.jpg").exists());
    }

    @Test
    public void photoLeftInTheAppsFolderMovesToThePhotoFolder() throws Exception {
        MainActivity activity = start(true).get();
        // A photo left in the app's own DCIM folder, with three bytes as content.
        File left = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "md_c.jpg");
        try (OutputStream out = new FileOutputStream(left)) {
            out.write(new byte[]{1, 2, 3});
        }
        // photo_move answers OK, moves the file into the public DCIM/CollectionMD folder and
        // removes the app's now-empty folder.
        assertEquals("OK", bridge(activity).MyMethod("photo_move", "md_c.jpg"));
        File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CollectionMD/md_c.jpg");
        assertTrue(moved.exists());
        assertFalse(left.getParentFile().exists());
        // With nothing left to move, a second call answers an empty string and leaves the moved
        // file as it is.
        assertEquals("", bridge(activity).MyMethod("photo_move", "md_c.jpg"));
        assertTrue(moved.exists());
    }

    @Test
    public void photoIsShownAsAJpegDataUrl() throws Exception {
        MainActivity activity = start(true).get();
        storeImage(activity, "md_d.jpg", 64, 48);
        String url = bridge(activity).MyMethod("base64", "md_d.jpg");
        // The prefix reads image/jpg, not image/jpeg, while the bytes after it decode as a JPEG.
        assertTrue(url.startsWith("data:image/jpg;base64,"));
        byte[] jpeg = Base64.decode(url.substring("data:image/jpg;base64,".length()), Base64.DEFAULT);
        BitmapFactory.Options shown = size(new ByteArrayInputStream(jpeg));
        assertEquals("image/jpeg", shown.outMimeType);
        // A 64 by 48 photo comes back at its stored size.
        assertEquals(64, shown.outWidth);
        assertEquals(48, shown.outHeight);
        // A name with no stored photo gives an empty string.
        assertEquals("", bridge(activity).MyMethod("base64", "md_none.jpg"));
    }

    @Test
    public void otherAppsOpenTheirStorePage() throws Exception {
        MainActivity activity = start(true).get();
        // A package name opens that app's Play Store details page.
        bridge(activity).MyMethod("icon", "com.gallalio.collectionmd");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.gallalio.collectionmd", store.getDataString());
        // A value of the form appId=N opens another store's detail page with that value as its
        // query.
        bridge(activity).MyMethod("icon", "appId=42");
        assertEquals("http://app-mart.jp/app_detail.html?appId=42", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedPermissionsAreToldGrantedOnesAreNot() {
        MainActivity activity = start(false).get();
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        ShadowToast.reset();
        // All granted: no toast.
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{granted, granted});
        assertEquals(0, ShadowToast.shownToastCount());
        // Camera refused: the camera message; storage refused below: the image message, two toasts
        // in all since the reset.
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{denied, granted});
        assertEquals("カメラが利用できません。", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{granted, denied});
        assertEquals("画像の機能が使えません", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void chooserLeftOpenAnswersEmptyOnResume() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        // Opening the chooser gives no answer until a result or a resume arrives.
        openChooser(activity, "application/json");
        assertTrue(answers.isEmpty());
        controller.pause().resume();
        // A resume with the chooser still open answers an empty array rather than null, and the
        // second pause and resume adds nothing, so the callback is answered once only.
        assertEquals(0, answers.get(0).length);
        controller.pause().resume();
        assertEquals(1, answers.size());
    }
}

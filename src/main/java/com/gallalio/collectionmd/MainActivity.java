/*
 * Hosts a local HTML page in a WebView and gives it native image, backup and store-link features.
 * The page's file inputs go through onShowFileChooser to a camera-or-gallery chooser or to a
 * generic document picker, and onActivityResult answers them. For images, it first saves a scaled
 * JPEG copy under DCIM/CollectionMD and hands the page that copy. Downloads the page starts are
 * fetched back through injected JavaScript and saved as a JSON backup in Downloads. The
 * JavaScriptInterface also lets the page delete, move and Base64-encode saved photos. An adaptive
 * banner ad sits in a frame under the WebView.
 */
package com.gallalio.collectionmd;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The pending chooser callback and the camera target URI are kept as fields, so the launching
 * methods and onActivityResult must run in that order on the same activity instance.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Both request codes are checked in onActivityResult to tell an image pick from a JSON pick.
     */
    private static final int REQUEST_SELECT_FILE_CODE = 1001;
    private static final int REQUEST_SELECT_FILE_JSON_CODE = 1002;
    /**
     * Used both for the startup permission request and for
     * CameraPermission.checkAndRequestPermissions, so onRequestPermissionsResult reacts to either.
     */
    private final static int REQUEST_PERMISSIONS = 1000;
    /**
     * Holds at most one pending WebView file-chooser callback; each path that answers it also sets
     * it back to null so it is answered only once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI the camera writes its photo to; set by showFileChooser and read in
     * onActivityResult, and null if the temp file could not be prepared.
     */
    private Uri mImageUri;

    WebView webView;
    String mCurrentUrl = "";
    /**
     * Start page bundled in the APK assets; isAppContentUri keeps navigation under /android_asset/
     * inside the WebView.
     */
    private static final String URL = "file:///android_asset/index.html";


    /**
     * Display name for the saved image copy, set in onActivityResult from the camera target URI.
     */
    private String fileName;
    /**
     * Subfolder of DCIM that holds the scaled photos; MyMethod looks for photos to move and encode
     * there too.
     */
    private String folderName = "CollectionMD";

    private AdView mAdView;
    private FrameLayout adContainerView;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adContainerView = findViewById(R.id.adView_frame);

        adContainerView.setBackgroundColor(Color.parseColor("#8fbc8f"));
        // Start loading the ad in the background.
        adContainerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The call is queued with post so the container has usually been laid out
                        // by the time it runs; getAdSize falls back to the screen width when it
                        // has not.
                        loadBanner();
                    }
                });

        // Runtime permissions exist only from API 23 (M) on; on older versions they are granted at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();//権限の設定
        }

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches JavaScriptInterface under the global name android, for example
        // android.base64ToFile and android.MyMethod.
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                String filetype = "";
                // Only the last accept type is kept, so an input listing several types is routed
                // by whichever one comes last.
                for (String acceptType : fileChooserParams.getAcceptTypes()) {
                    filetype = acceptType;
                    System.out.println(acceptType);
                }
                // Returning false for an empty type leaves the request unhandled by this activity.
                if (filetype.length() > 0) {
                    if (filetype.equals("image/*")) {
                        showFileChooser(filePathCallback, fileChooserParams);
                    } else {
                        showFileChooser_json(filePathCallback, fileChooserParams);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Decides per navigation whether the WebView loads the URL itself or hands it to another
        // app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Blob URLs and bundled asset pages load inside the WebView, because returning
                // false lets it handle the request.
                if (isAppContentUri(uri)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returns true even when no app can open the URI, so the WebView never navigates
                // away from the local page to an external link.
                return true;
            }
        });
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadUrl(URL);

        /*============================= download *=================================*/
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url,
                                        String userAgent,
                                        final String contentDisposition,
                                        final String mimetype,
                                        long contentLength) {
                // A javascript: URL is loaded into the page so it re-fetches the download as a
                // blob, converts it to a data URL with FileReader and passes that string to
                // base64ToFile. Every download the page starts is saved this way as a .json file.
                String source =
                        "javascript:var xhr = new XMLHttpRequest();" +
                                "xhr.open('GET', '" + url + "', true);" +
                                "xhr.responseType = 'blob';" +
                                "xhr.onload = function(e) {" +

                                "   if (this.status == 200) {" +
                                "       var reader = new FileReader();" +
                                "       reader.readAsDataURL(this.response);" +
                                "       reader.onloadend = function() {" +
                                "           base64Str = reader.result;" +
                                "           android.base64ToFile(base64Str)" +
                                "       }" +
                                "   }" +
                                "};" +
                                "xhr.send();";
                webView.loadUrl(source);
            }
        });


    }

    /*============================= back key *=================================*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only with no history left does the default back
        // behaviour (finishing the activity) apply.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*============================= 広告 *=================================*/
    private void loadBanner() {
        // Builds a new AdView on each call and replaces whatever the container held, so it is
        // sized to the current width.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to density-independent units, which the adaptive size call expects; for
        // example a 1080-pixel-wide container at density 2.625 gives (int)(1080/2.625) = 411.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /*=====================================================================*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Image picks: the chosen or captured picture is saved as a scaled JPEG copy, and the page
        // receives the copy's URI instead of the original.
        if (requestCode == REQUEST_SELECT_FILE_CODE) {
            if (filePathCallback != null) {
                if (resultCode == RESULT_OK) {
                    // parseResult yields null when the camera app returns no data, which is the
                    // usual camera case; the photo is then read from mImageUri, where the camera
                    // wrote it.
                    Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    if (result == null) {
                        result = new Uri[]{mImageUri};
                    }
                    Bitmap newImage = null;
                    // The name always comes from the camera target URI, even for a gallery pick,
                    // so every saved copy gets the md_ timestamp name chosen in createImageFile.
                    // If mImageUri is null, getFileNameFromUri returns null.
                    fileName = getFileNameFromUri(this, mImageUri);

                    // From API 29 (Q) the copy goes through MediaStore with a relative path; older
                    // versions write the file directly and then register it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        ContentResolver resolver = getApplicationContext().getContentResolver();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); // ファイル名
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folderName + "/");
                        // The row is inserted as pending so other apps do not see a half-written
                        // file; it is cleared below once the JPEG has been written.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                        Uri insert = resolver.insert(Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                        try (OutputStream outputStream = resolver.openOutputStream(insert);
                             InputStream inputStream = getContentResolver().openInputStream(result[0])) {
                            Bitmap srcBitmap = BitmapFactory.decodeStream(inputStream);
                            double scale_height = 400;//高さ指定
                            double scale_width = 400;//幅指定
                            // Only an image larger than 400 in both dimensions is shrunk, and then
                            // its shorter side becomes 400 with the ratio kept. For example 3000
                            // wide by 4000 high gives height (int)(400/3000*4000) = 533 and width
                            // 400. A 300x1000 image keeps its size.
                            if (srcBitmap.getHeight() > scale_height && srcBitmap.getWidth() > scale_width) {
                                if (srcBitmap.getHeight() > srcBitmap.getWidth()) {
                                    scale_height = (int) (scale_width / srcBitmap.getWidth() * srcBitmap.getHeight());
                                } else {
                                    scale_width = (int) (scale_height / srcBitmap.getHeight() * srcBitmap.getWidth());
                                }
                            } else {
                                scale_height = srcBitmap.getHeight();
                                scale_width = srcBitmap.getWidth();
                            }
                            newImage = Bitmap.createScaledBitmap(srcBitmap, (int) scale_width, (int) scale_height, true);  // 拡大・縮小
                            // Quality 100 re-encodes at the highest JPEG setting; any source
                            // format ends up as JPEG, which matches the MIME type stored above.
                            newImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a write failure the pending row is deleted so no empty entry is
                            // left behind, and the page gets null, which cancels its pick.
                            resolver.delete(insert, null, null);
                            filePathCallback.onReceiveValue(null);
                            filePathCallback = null;
                            return;
                        }
                        values.clear();
                        ContentValues valuesIsPending = new ContentValues();
                        valuesIsPending.put(MediaStore.MediaColumns.IS_PENDING, false);
                        // Clearing IS_PENDING publishes the finished image to other apps.
                        resolver.update(insert, valuesIsPending, null, null);
                        valuesIsPending.clear();
                        // The page receives the MediaStore URI of the scaled copy, not the picked
                        // source.
                        result[0] = insert;

                    } else {
                        // Assumes the DCIM/CollectionMD directory exists; createImageFile creates
                        // it on these versions before the chooser opens.
                        File dir_dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/" + folderName);
                        try (InputStream inputStream = getContentResolver().openInputStream(result[0]);
                             FileOutputStream out = new FileOutputStream(dir_dcim + "/" + fileName)) {
                            Bitmap srcBitmap = BitmapFactory.decodeStream(inputStream);
                            String filePath = dir_dcim + "/" + fileName;
                            double scale_height = 400;//高さ指定
                            double scale_width = 400;//幅指定
                            if (srcBitmap.getHeight() > scale_height && srcBitmap.getWidth() > scale_width) {
                                if (srcBitmap.getHeight() > srcBitmap.getWidth()) {
                                    scale_height = (int) (scale_width / srcBitmap.getWidth() * srcBitmap.getHeight());
                                } else {
                                    scale_width = (int) (scale_height / srcBitmap.getHeight() * srcBitmap.getWidth());
                                }
                            } else {
                                scale_height = srcBitmap.getHeight();
                                scale_width = srcBitmap.getWidth();
                            }
                            newImage = Bitmap.createScaledBitmap(srcBitmap, (int) scale_width, (int) scale_height, true);  // 拡大・縮小
                            newImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                            // The directly written file is registered through the DATA column so
                            // it shows up in MediaStore queries, including the LIKE lookups in
                            // MyMethod.
                            ContentValues values = new ContentValues(7);
                            ContentResolver resolver = getApplicationContext().getContentResolver();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); // ファイル名
                            values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.MediaColumns.DATA, filePath);
                            resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                            values.clear();
                        } catch (IOException e) {
                            e.printStackTrace();
                            filePathCallback.onReceiveValue(null);
                            filePathCallback = null;
                            return;
                        }
                        // Before Q, the page gets a file URI that points straight at the scaled
                        // copy.
                        result[0] = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/" + folderName + "/" + fileName));
                    }
                    // Only the first URI is replaced, so a multi-select result passes any further
                    // URIs on unchanged.
                    filePathCallback.onReceiveValue(result);
                } else {
                    // A cancelled chooser answers null, which tells the WebView that nothing was
                    // selected.
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = null;
            }
        } else if (requestCode == REQUEST_SELECT_FILE_JSON_CODE) {
            // JSON picks hand the picked URI over unchanged; if intent is null, the array holds a
            // single null.
            if (this.filePathCallback != null) {
                if (resultCode == RESULT_OK) {
                    Uri result = null;
                    if (intent != null && resultCode == RESULT_OK) {
                        result = intent.getData();
                    }
                    this.filePathCallback.onReceiveValue(new Uri[]{result});
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }
            filePathCallback = null;
        }
        // The callback is always cleared here, whatever the request code, so a late result cannot
        // answer a later chooser.
        filePathCallback = null;
    }

    /**
     * Opens a chooser that offers the page's own image intent plus a camera capture into a fresh
     * file; the outcome arrives in onActivityResult under REQUEST_SELECT_FILE_CODE.
     */
    private void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A still-pending earlier callback is answered with null first, because the WebView waits
        // for an answer to each chooser request.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        // If CameraPermission.checkAndRequestPermissions returns false, the pick is cancelled at
        // once with null rather than left pending.
        if (!CameraPermission.checkAndRequestPermissions(this, REQUEST_PERMISSIONS)) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
            return;
        }

        Intent chooserIntent = Intent.createChooser(fileChooserParams.createIntent(), "画像の選択");
        try {
            // The camera intent is added as an extra initial choice; if the temp file cannot be
            // prepared, mImageUri becomes null and the chooser offers only the page's intent.
            mImageUri = createImageFile();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        } catch (IOException ex) {
            mImageUri = null;
        }
        startActivityForResult(chooserIntent, REQUEST_SELECT_FILE_CODE);
    }

    /**
     * Returns a FileProvider URI for a new camera target named md_ plus a yyyyMMdd_HHmmss
     * timestamp and .jpg. A camera app can write to it through the URI without direct file access.
     */
    private Uri createImageFile() throws IOException {
        String imageFileName = String.format("md_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
            // On Q and later the target lives in the app's external cache, and each call empties
            // it first, so only the latest capture file is kept there.
            File dir = getExternalCacheDir();
            File[] del = dir.listFiles();
            for (int i = 0; i < del.length; i++) {
                del[i].delete();
            }
        } else {
            // mkdir creates only the last path level, so this relies on DCIM already existing.
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/" + folderName);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
            file = new File(getExternalCacheDir(), imageFileName);
        } else {
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/" + folderName);
            file = new File(dir, imageFileName);
        }

        // This authority must match a FileProvider declared for the app; getUriForFile throws
        // IllegalArgumentException when no configured path covers the file.
        String authority = getApplicationContext().getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(this, authority, file);
    }

    //====JSON=====================================
    private void showFileChooser_json(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Same single-callback handling as showFileChooser, but the picker accepts any type
        // through ACTION_GET_CONTENT, and the page's accept types are ignored.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        if (!CameraPermission.checkAndRequestPermissions(this, REQUEST_PERMISSIONS)) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "jsonの選択"), REQUEST_SELECT_FILE_JSON_CODE);
    }

    /**
     * onActivityResult runs before onResume when a launched activity returns, so a callback still
     * pending here was never answered; it gets an empty array so the WebView can accept new
     * chooser requests.
     */
    protected void onResume() {
        super.onResume();
        if (this.filePathCallback == null) {
            return;
        }
        this.filePathCallback.onReceiveValue(new Uri[]{});
        this.filePathCallback = null;
    }

    //für　Permissions
    private void requestPermissions() {
        // Collects only permissions not yet granted, so the request is skipped when both are
        // already held.
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final List<String> permissions = new ArrayList<String>();
        if (permissionCamera == PackageManager.PERMISSION_GRANTED) {
            Log.d("debug", "permissionCamera: GRANTED");
        } else {
            Log.d("debug", "request ACCESS_FINE_LOCATION");
            permissions.add(Manifest.permission.CAMERA);
        }
        if (permissionExtStorage == PackageManager.PERMISSION_GRANTED) {
            Log.d("debug", "permissionExtStorage: GRANTED");
        } else {
            Log.d("debug", "request WRITE_EXTERNAL_STORAGE");
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            Toast toast = Toast.makeText(this, "許可してください", Toast.LENGTH_SHORT);
            toast.show();
            String[] params = permissions.toArray(new String[permissions.size()]);
            // Both missing permissions go into one request, and the result arrives in
            // onRequestPermissionsResult under REQUEST_PERMISSIONS.
            ActivityCompat.requestPermissions(this, params, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS) {
            Log.d("debug", "REQUEST_PERMISSIONS");

            if (grantResults.length > 0) {
                // Results are matched by permission name rather than position; a denial only shows
                // a toast and blocks nothing here.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Log.d("debug", "CAMERA: GRANTED");
                        } else {
                            Toast toast = Toast.makeText(this, "カメラが利用できません。", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Log.d("debug", "WRITE_EXTERNAL_STORAGE: GRANTED");
                        } else {
                            Toast toast = Toast.makeText(this, "画像の機能が使えません", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    //===================作成日========================
    public String getSysdate() {
        // 14-digit timestamp with one-second resolution, used to name backup files, so two backups
        // in the same second get the same name.
        final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(new java.util.Date(System.currentTimeMillis()));
    }

    class JavaScriptInterface {
        /* 保存ボタン  */
        @JavascriptInterface
        public void base64ToFile(String base64Str) {
            //保存先パスの作成
            String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + getSysdate() + "_" + "MD" + ".json";
            File f = new File(fileName);

            //バイナリデータ作成
            String base64Image = base64Str.replaceFirst("^data:([A-Z]|[a-z]|[0-9])+\\/([A-Z]|[a-z]|[0-9])+;base64,", "");
            // The replace strips a leading data-URL header such as data:type/subtype;base64, but
            // only when type and subtype are ASCII letters and digits. The remaining text is
            // decoded as standard Base64.
            byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);

            // From Q the backup is written through MediaStore Downloads as a pending row,
            // published only after the bytes are written; older versions write the file path
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                if (isExternalStorageWritable()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, getSysdate() + "_" + "MD" + ".json"); // ファイル名
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "*/*");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    Uri insert = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream stream = getContentResolver().openOutputStream(insert, "rw")) {
                        stream.write(decodedBytes);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A failed write removes the pending row so no empty backup entry stays in
                        // Downloads.
                        resolver.delete(insert, null, null);
                        Toast.makeText(MainActivity.this, "バックアップファイルを生成できませんでした。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    values.clear();
                    // Setting IS_PENDING to 0 makes the finished backup visible to other apps.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(insert, values, null, null);
                } else {
                    Toast.makeText(MainActivity.this, "バックアップファイルを生成できませんでした。", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // Append is false, so an older file with the same timestamp name is overwritten.
                try (FileOutputStream fos = new FileOutputStream(fileName, false)) {
                    fos.write(decodedBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "バックアップファイルを生成できませんでした。", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The scans make the new file visible to MediaStore-based apps before Q; the first
                // call passes an explicit JSON MIME type and the second lets the scanner infer
                // one.
                MediaScannerConnection.scanFile(MainActivity.this, new String[]{fileName}, new String[]{"application/json",}, null);
                MediaScannerConnection.scanFile(MainActivity.this, new String[]{fileName}, null, null);
            }

            Toast.makeText(MainActivity.this, "Downloadフォルダにバックアップファイル（JSON形式）を生成しました。", Toast.LENGTH_SHORT).show();

        }

        /**
         * Dispatches page commands on fname, a bare file name. photo_del deletes an image,
         * photo_move moves one into DCIM/CollectionMD, base64 returns an image as a JPEG data URL,
         * and icon opens a store page. The result is "OK", a data URL or "".
         */
        @JavascriptInterface
        public String MyMethod(String command, String fname) throws IOException {

            if (command.equals("photo_del")) {
                Cursor cursor;
                Uri delImageUri = null;
                long destDataId;

                String selection = MediaStore.Images.Media.DATA + " LIKE ?";
                String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
                // LIKE with a leading % matches any image whose stored path ends with fname; a %
                // or _ inside fname is also treated as a wildcard.
                String[] selectionArgs = new String[]{"%" + fname};
                ContentResolver resolver = getApplicationContext().getContentResolver();

                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor.moveToFirst()) {
                    // Column 0 is _ID because of the projection order above.
                    String id_string = cursor.getString(0);
                    destDataId = Long.parseLong(id_string);
                    delImageUri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), destDataId).build();
                    // Only the first matching row is deleted even when several paths end with
                    // fname.
                    resolver.delete(delImageUri, null, null);
                }
                cursor.close();

                // photo_del returns "OK" whether or not a matching image was found.
                return "OK";
            } else if (command.equals("photo_move")) {
                // Moves a photo from the app-specific DCIM directory into the shared
                // DCIM/CollectionMD folder, creating that folder if needed.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + folderName);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // getExternalFilesDir is private to the app and is removed entirely by
                // deleteRecursive after the move.
                File del_dir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
                File before_file = new File(del_dir + "/" + fname);//変更前ファイル

                if (before_file.exists()) {
                    File after_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + folderName + "/" + fname);//変更後ファイル
                    try {
                        // File.renameTo reports failure by returning false rather than throwing.
                        before_file.renameTo(after_file);
                    } catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }
                    // The whole app-specific DCIM directory is deleted after the move attempt,
                    // which also removes any other files left in it.
                    deleteRecursive(del_dir);
                    return "OK";
                }
            }
            // 画像Base64変換
            else if (command.equals("base64")) {
                Uri destImageUri = null;

                // Returns the saved photo as a data URL so the page can show it. From Q it is
                // found through MediaStore by path suffix; before Q it is read straight from
                // DCIM/CollectionMD.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                    Cursor cursor;
                    String selection = MediaStore.Images.ImageColumns.DATA + " LIKE ?";
                    String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
                    String[] selectionArgs = new String[]{"%" + fname};
                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        String id_string = cursor.getString(columnIndex);
                        // Appending the _ID to the images collection URI gives that row's content
                        // URI, the same form ContentUris.appendId builds for photo_del.
                        destImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id_string).build();
                    }
                    cursor.close();
                    // No matching image gives an empty string, which the page must treat as "not
                    // found".
                    if (destImageUri == null) {
                        return "";
                    }

                    InputStream is = null;
                    try {
                        is = getContentResolver().openInputStream(destImageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return "";
                    }

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The image is decoded and re-encoded as JPEG at quality 100, so the data URL
                    // is not the stored bytes; NO_WRAP keeps the Base64 on one line with no line
                    // breaks.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    String ei = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                    return "data:image/jpg;base64," + ei;
                } else {
                    String filein = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + folderName + "/" + fname;
                    File inputFile = new File(filein);
                    // Before Q a missing file throws FileNotFoundException, which leaves MyMethod
                    // as the declared IOException instead of returning "".
                    FileInputStream is = new FileInputStream(inputFile);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    String ei = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                    return "data:image/jpg;base64," + ei;
                }

            }
            // 広告ボタン
            else if (command.equals("icon")) {
                Uri uri;
                // An fname containing appId is used as a query string on one store site; any other
                // value is treated as an app package id for a store details page.
                if (fname.contains("appId")) {
                    uri = Uri.parse("http://app-mart.jp/app_detail.html?" + fname);
                } else {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=" + fname);
                }
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
            // Unmatched commands, and photo_move when the file is absent, fall through to an empty
            // string.
            return "";
        }
    }

    /**
     * Decides which URIs stay inside the WebView: blob URLs, and file URLs under /android_asset/
     * with no ".." segment.
     */
    private static boolean isAppContentUri(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("blob".equalsIgnoreCase(scheme)) {
            return true;
        }
        String path = uri.getPath();
        // Rejecting ".." keeps a path that starts under /android_asset/ from climbing out of it.
        return "file".equalsIgnoreCase(scheme)
                && path != null
                && path.startsWith("/android_asset/")
                && !path.contains("..");
    }

    /**
     * True only when primary external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY
     * counts as not writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    //画像の削除（ディレクトリ携帯）
    void deleteRecursive(File filesDir) {
        // Children are deleted first because File.delete fails on a non-empty directory. The given
        // directory itself is removed last.
        if (filesDir.isDirectory()) {
            File[] files = filesDir.listFiles();
            for (File file : files) {
                deleteRecursive(file);
            }
        }
        filesDir.delete();
    }

    //---------------URIからファイル名を取得----------------
    public static String getFileNameFromUri(Context context, Uri uri) {
        // A null URI gives null; this happens in onActivityResult when the camera target could not
        // be created.
        if (uri == null) {
            return null;
        }

        String fileName = null;

        // file URIs give the last path segment, content URIs give DISPLAY_NAME from their
        // provider, and any other scheme gives null.
        switch (uri.getScheme()) {
            case "file":
                fileName = new File(uri.getPath()).getName();
                break;
            case "content":
                // Returns null when the provider gives no cursor or no row.
                String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

                        fileName = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                break;
        }

        return fileName;
    }

}

/*
 * Displays a PDF bundled in the app's assets. The toolbar title is chosen from the "isGuidance"
 * extra, and the file from the "filename" extra under a language folder. The renderer is given a
 * File, so the asset is first copied into the cache directory. Any failure is only logged and
 * leaves the view empty.
 */
package com.braravia.rspohcv.views.activity;

import android.os.Bundle;
import android.util.Log;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.rajat.pdfviewer.PdfRendererView;
import com.rajat.pdfviewer.util.CacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PdfDocumentViewerActivity extends BaseActivity {

    private static final String TAG = "PdfDocumentViewer";
    /**
     * Asset folder prefix. For example, a language code "ms" and filename "guide.pdf" give
     * "guidance/ms/guide.pdf".
     */
    private static final String FILEPATH = "guidance/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_document_viewer);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The toolbar is set only when the key is present: true gives the tooltips title,
            // false gives the privacy policy title.
            if (extras.containsKey("isGuidance")) {
                if (extras.getBoolean("isGuidance")) {
                    setupToolbar(getString(R.string.toolbar_title_tooltips), R.mipmap.img_icon_downchev, 0, v -> {
                        onBackPressed();
                    }, null);
                } else {
                    setupToolbar(getString(R.string.home_drawer_sub_item_privacy_policy), R.mipmap.img_icon_downchev, 0, v -> {
                        onBackPressed();
                    }, null);
                }
            }
            if (extras.containsKey("filename")) {
                String filename = extras.getString("filename");
                // A null or empty filename skips loading entirely.
                if (!StringUtil.isNullOrEmpty(filename)) {
                    PdfRendererView pdfView = findViewById(R.id.pdfView);
                    String path = FILEPATH + CacheManagerUtil.getLanguageCode(this) +"/" + filename;

                    try {
                        InputStream inputStream = getAssets().open(path);
                        // Copy asset to a temporary file in cache directory
                        File tempFile = new File(getCacheDir(), filename);
                        // FileOutputStream truncates by default, so reopening the same filename
                        // overwrites the earlier copy.
                        FileOutputStream outputStream = new FileOutputStream(tempFile);
                        byte[] buffer = new byte[1024];
                        int read;
                        // read returns -1 at end of stream, which ends the loop; each pass writes
                        // only the bytes actually read.
                        while ((read = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                        outputStream.close();
                        inputStream.close();

                        // Initialize PDF view with the copied file
                        pdfView.initWithFile(tempFile, CacheStrategy.MAXIMIZE_PERFORMANCE);

                    } catch (Exception e) {
                        // Errors from opening, copying or rendering land here, so the activity
                        // stays open without a document.
                        Log.e(TAG, "Error loading PDF: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the default handling, finish and the override give the pull-down exit animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.normal, R.anim.pull_down);
    }
}

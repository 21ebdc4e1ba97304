// Stand-in for Pdf-Viewer's PdfRendererView (io.github.afreakyelf:Pdf-Viewer), whose served 2.1.1
// lacks initWithFile(File, CacheStrategy). Shows a PDF file's pages through
// android.graphics.pdf.PdfRenderer.
package com.rajat.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.rajat.pdfviewer.util.CacheStrategy;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A vertical, scrolling list of a PDF file's pages: one ImageView per page, each rendered once
 * to a bitmap as wide as the screen.
 */
public class PdfRendererView extends FrameLayout {

    private final LinearLayout pagesLayout;

    public PdfRendererView(Context context) {
        this(context, null);
    }

    public PdfRendererView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PdfRendererView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ScrollView scrollView = new ScrollView(context);
        pagesLayout = new LinearLayout(context);
        pagesLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pagesLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows every page of the file, replacing what was shown before. A file that cannot be read
     * as a PDF throws (UncheckedIOException for an I/O error), and so does a machine whose
     * PdfRenderer cannot run (IllegalStateException; e.g. Robolectric, which has no native PDF
     * library), so the caller's catch of Exception sees both.
     */
    public void initWithFile(File file, CacheStrategy cacheStrategy) {
        pagesLayout.removeAllViews();
        int targetWidth = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int width = targetWidth > 0 ? targetWidth : page.getWidth();
                    int height = Math.max(1, Math.round(page.getHeight() * (width / (float) page.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Pages render onto the bitmap as it is, so it starts white like paper.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView pageView = new ImageView(getContext());
                    pageView.setAdjustViewBounds(true);
                    pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    pageView.setImageBitmap(bitmap);
                    pagesLayout.addView(pageView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (LinkageError e) {
            throw new IllegalStateException("PdfRenderer cannot run on this machine", e);
        }
    }
}

// Stand-in for Pdf-Viewer's CacheStrategy (io.github.afreakyelf:Pdf-Viewer), which the served
// 2.1.1 does not have. Only the value the app passes.
package com.rajat.pdfviewer.util;

/**
 * How the viewer keeps rendered pages. The stand-in renders every page once and keeps it.
 */
public enum CacheStrategy {
    MAXIMIZE_PERFORMANCE
}

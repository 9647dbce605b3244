// Stand-in for AndroidPdfViewer's OnErrorListener (barteksc), with only the members the app calls.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    /** Called when the file given to PDFView.fromFile cannot be shown. */
    void onError(Throwable t);
}

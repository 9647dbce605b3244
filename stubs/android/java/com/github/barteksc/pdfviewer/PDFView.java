// Stand-in for AndroidPdfViewer's PDFView (barteksc), with only the members the app calls. It does
// not render pages: it checks the file is a PDF and draws a placeholder with its name and page
// count.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    // "/Type /Page" but not "/Type /Pages"
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File loadedFile;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    /** Starts configuring the display of a file; nothing happens until load() is called. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file shown by the last successful load(), or null. */
    public File getLoadedFile() {
        return loadedFile;
    }

    /** Pages counted in the loaded file ("/Type /Page" objects; 0 when they are compressed). */
    public int getPageCount() {
        return pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loadedFile == null) {
            return;
        }
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        float line = textPaint.getTextSize() * 1.5f;
        canvas.drawText(loadedFile.getName(), x, y, textPaint);
        String info = pageCount > 0 ? "PDF, " + pageCount + (pageCount == 1 ? " page" : " pages") : "PDF";
        canvas.drawText(info, x, y + line, textPaint);
    }

    private void show(File file, int pages) {
        loadedFile = file;
        pageCount = pages;
        invalidate();
    }

    public class Configurator {
        private final File file;
        private OnErrorListener errorListener;

        private Configurator(File file) {
            this.file = file;
        }

        /** Kept for the caller's chain; the placeholder has nothing to swipe, so it is ignored. */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.errorListener = onErrorListener;
            return this;
        }

        /**
         * Shows the file if it exists and starts with "%PDF". Otherwise the view is cleared and
         * the error listener, if any, is called right away on the calling thread.
         */
        public void load() {
            try {
                if (file == null || !file.isFile()) {
                    throw new IOException("PDF file not found: " + file);
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF")) {
                    throw new IOException("Not a PDF file: " + file);
                }
                int pages = 0;
                Matcher matcher = PAGE.matcher(text);
                while (matcher.find()) {
                    pages++;
                }
                show(file, pages);
            } catch (IOException e) {
                show(null, 0);
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }
    }
}

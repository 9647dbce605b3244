// Stand-in for the QRGenerator library's QRGEncoder (androidmads), with only the members the app
// calls. It draws a real QR code with zxing core.
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRGEncoder {
    private final String data;
    private final int dimension;

    /**
     * Only plain text payloads are supported: bundle and type are ignored (the app always passes
     * null and "TEXT_TYPE").
     */
    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        this.data = data;
        this.dimension = dimension;
    }

    /**
     * Returns a dimension x dimension ARGB_8888 bitmap, black modules on white (with zxing's
     * quiet zone). Null data throws NullPointerException; empty data, data too long for a QR
     * code or a negative dimension throws WriterException.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension);
        } catch (IllegalArgumentException e) {
            throw new WriterException(e);
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // zxing never goes below the code's own size, so a long payload can come back larger
        if (dimension > 0 && (width != dimension || height != dimension)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, false);
        }
        return bitmap;
    }
}

package com.belmelia.comunidade.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.connect.XmlUtils;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.objects.ImageToViewHandler;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An image the server keeps under an id. Its bytes are downloaded once (method loadfile) into
 * the app's images folder and handed to the views waiting for them through ImageToViewHandler.
 */
public class ImageFile implements Serializable {
    /**
     * Handlers waiting for a download, by image id; one download per id at a time.
     */
    private static final Map<String, List<ImageToViewHandler>> pending = new HashMap<>();

    private String id;
    private String extension;

    /**
     * A file element; an absent node or an empty id gives an image without id.
     */
    public ImageFile(Node node) {
        String nodeId = ProcessXml.get(node, "id");
        id = nodeId.isEmpty() ? null : nodeId;
        extension = "jpeg";
    }

    /**
     * Starts the download at once, so isLoaded turns true when it arrives.
     */
    public ImageFile(String id, String extension) {
        this.id = id;
        this.extension = extension;
        load();
    }

    public String getId() {
        return id;
    }

    public String getFilePath() {
        return new File(new File(App.getAppContext().getFilesDir(), "images"), id + "." + extension).getPath();
    }

    public boolean isLoaded() {
        return id != null && new File(getFilePath()).exists();
    }

    public void load() {
        load(1);
    }

    /**
     * Downloads the image if it is not stored yet, trying up to attempts times.
     */
    public void load(int attempts) {
        download(null, attempts);
    }

    /**
     * Hands the bytes to the handler now if the image is stored, else when it arrives.
     */
    public void load(ImageToViewHandler handler) {
        handler.setImageFile(this);
        download(handler, 1);
    }

    /**
     * The stored image scaled to width x height pixels, or null while it is not stored.
     */
    public Drawable getDrawable(int width, int height) {
        if (!isLoaded()) {
            load();
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(getFilePath());
        if (bitmap == null)
            return null;
        return new BitmapDrawable(App.getAppContext().getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    private void download(ImageToViewHandler handler, final int attempts) {
        if (id == null)
            return;
        if (isLoaded()) {
            if (handler != null)
                handler.refreshViewHandler(XmlUtils.readFile(new File(getFilePath())));
            return;
        }
        synchronized (pending) {
            List<ImageToViewHandler> waiting = pending.get(id);
            if (waiting != null) {
                if (handler != null)
                    waiting.add(handler);
                return;
            }
            waiting = new ArrayList<>();
            if (handler != null)
                waiting.add(handler);
            pending.put(id, waiting);
        }
        DataComm.getFile(new ICommFeedback() {
            int left = attempts;

            @Override
            public void CommCall(String action, boolean success, Object data) {
                byte[] bytes = success ? store((String) data) : null;
                if (bytes == null && --left > 0) {
                    DataComm.getFile(this, id);
                    return;
                }
                List<ImageToViewHandler> waiting;
                synchronized (pending) {
                    waiting = pending.remove(id);
                }
                for (ImageToViewHandler waitingHandler : waiting)
                    waitingHandler.refreshViewHandler(bytes);
            }
        }, id);
    }

    /**
     * Writes the image of a loadfile reply ("id <data>base64</data>"); null when it holds none.
     */
    private byte[] store(String reply) {
        String xml = reply.substring(reply.indexOf(' ') + 1);
        String base64 = ProcessXml.get(ProcessXml.getDocumentFromXmlString(xml), "data");
        if (base64.trim().isEmpty())
            return null;
        byte[] bytes = XmlUtils.deserialize(base64);
        File file = new File(getFilePath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }
}

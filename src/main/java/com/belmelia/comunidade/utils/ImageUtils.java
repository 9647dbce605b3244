package com.belmelia.comunidade.utils;

import android.app.Activity;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.globals.Config;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.layouts.SquareButton;
import com.belmelia.comunidade.objects.ImageToViewHandler;
import com.belmelia.comunidade.services.ImageFile;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Puts the customer's images into views once ImageFile has them.
 */
public class ImageUtils {

    public static ImageToViewHandler getButtonImageSetter(SquareButton button) {
        return new ImageToViewHandler(null, button, "button", null, null);
    }

    public static ImageToViewHandler getViewGroupBackgroudSetter(RelativeLayout layout) {
        return new ImageToViewHandler(null, layout, "relativelayout", null, null);
    }

    /**
     * Downloads every image the customer information names, so they are there offline.
     */
    public static void getAllImagesFromXML(Document document) {
        NodeList files = ProcessXml.getNodeList(document, "//file");
        for (int i = 0; i < files.getLength(); i++)
            new ImageFile(files.item(i)).load();
    }

    /**
     * The customer's button image ("button" setting) as the button's background, if it has one.
     */
    public static void setDefaultButtonImage(Activity activity, Button button) {
        Config config = Globals.getStructure() == null ? null : Globals.getStructure().getConfig("button");
        if (config != null && config.isFile() && config.getFile() != null)
            config.getFile().load(new ImageToViewHandler(null, button, "button", null, null));
    }
}

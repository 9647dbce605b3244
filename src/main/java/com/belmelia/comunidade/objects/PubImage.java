package com.belmelia.comunidade.objects;

import android.graphics.drawable.Drawable;

import com.belmelia.comunidade.services.ImageFile;

/**
 * One slide of the startup slideshow: a ready drawable (the splash) or a server image, shown for
 * a number of seconds, with an optional link. shown counts how often it was displayed.
 */
public class PubImage {
    private Drawable logo;
    private ImageFile image;
    private int seconds;
    private String link;
    private int shown = 0;

    public PubImage(Drawable logo, int seconds) {
        this.logo = logo;
        this.seconds = seconds;
    }

    /**
     * Starts the image's download, so the slide is ready when its turn comes.
     */
    public PubImage(ImageFile image, int seconds, String link) {
        this.image = image;
        this.seconds = seconds;
        this.link = link;
        if (image != null)
            image.load();
    }

    public void resetShown() {
        shown = 0;
    }

    public void incShown() {
        shown++;
    }

    public int getShown() {
        return shown;
    }

    public boolean isLoaded() {
        return logo != null || (image != null && image.isLoaded());
    }

    public Drawable getLogo() {
        return logo;
    }

    public ImageFile getImage() {
        return image;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getLink() {
        return link;
    }
}

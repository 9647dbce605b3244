package com.belmelia.comunidade.data.response.hierarchy;

/**
 * Pairs the current and minimum Version values, read by Gson from the keys currversion and
 * minversion.
 */
public class OSVersion {

    private Version currversion;
    private Version minversion;

    public Version getCurrversion() {
        return currversion;
    }

    public void setCurrversion(Version currversion) {
        this.currversion = currversion;
    }

    public Version getMinversion() {
        return minversion;
    }

    public void setMinversion(Version minversion) {
        this.minversion = minversion;
    }
}

package com.belmelia.comunidade.data.response.hierarchy;

/**
 * An app version of the hierarchy reply; patch is compared with the version code.
 */
public class Version {
    private long patch;

    public long getPatch() {
        return patch;
    }
}

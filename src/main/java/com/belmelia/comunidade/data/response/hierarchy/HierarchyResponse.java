package com.belmelia.comunidade.data.response.hierarchy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level Gson response: an integer version, the root nodes of the hierarchy tree, and the app
 * version limits read from the JSON key "android". The version stays 0 when the key is missing.
 */
public class HierarchyResponse {

    private int version;
    private List<Descendant> hierarchies = null;
    @SerializedName("android")
    private OSVersion versions;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<Descendant> getHierarchies() {
        return hierarchies;
    }

    public void setHierarchies(List<Descendant> hierarchies) {
        this.hierarchies = hierarchies;
    }

    public OSVersion getVersions() {
        return versions;
    }

    public void setVersions(OSVersion versions) {
        this.versions = versions;
    }
}

/*
 * Immutable holder filled once by its constructor; none of the three strings is checked, so any of
 * them may be null.
 */
package com.bytedance.safemode.resource;

/**
 * What the screens show of an app: its package, its label and where to get a new version.
 */
public class FlavorInfo {
    public final String pkgName;
    public final String label;
    public final String link;

    public FlavorInfo(String pkgName, String label, String link) {
        this.pkgName = pkgName;
        this.label = label;
        this.link = link;
    }
}

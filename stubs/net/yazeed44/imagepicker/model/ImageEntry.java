// Stand-in for the image picker library (not served here): a small picker of image files under Pictures and DCIM that reports their paths.
package net.yazeed44.imagepicker.model;

public class ImageEntry {
    public final String path;

    public ImageEntry(String path) {
        this.path = path;
    }
}

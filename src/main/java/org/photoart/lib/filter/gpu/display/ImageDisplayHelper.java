package org.photoart.lib.filter.gpu.display;

/**
 * Extra display step of the export; it holds no state yet.
 */
public class ImageDisplayHelper {
}

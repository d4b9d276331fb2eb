package gifkit.core.common.util;

/**
 * File names taken from URLs.
 */
public class FileNameUtils {

    /** The last path segment of url, without a query or fragment. */
    public static String getFileName(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

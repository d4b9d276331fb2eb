package gifkit.core.common.data;

/**
 * Settings of the GIF manage list.
 */
public class GifManageConfig {
    /** Built-in items at the head of the list, which can't be deleted; the library ships none. */
    public static int fixedItemCount = 0;
}

package video.sticker.core.event;

/** Sticker events that the preview hands to the editor bars. */
public class StickerEvents {

    /** Every method is optional, so each bar overrides only the events it reacts to. */
    public interface OnStickerChangedListener {
        /** The preview reached frame time {@code ms}; stickers shown at that time follow it. */
        default void onStickerProgress(int ms) {
        }

        default void onPlayStart() {
        }

        default void onPlayStop() {
        }

        /** {@code state} is {@link com.cynefen.videoeditor.widget.VideoImageShowView#STATE_PLAYING} or STATE_PAUSED. */
        default void onPlayStateChanged(int state) {
        }

        default void onStickerSelected(int index) {
        }

        default void onStickerUnselected() {
        }

        default void onStickerMoved() {
        }

        default void onStickerRemoved(int index) {
        }
    }
}

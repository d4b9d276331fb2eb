package org.nordavia.lib.stickerbase.listener;

import org.nordavia.lib.stickerbase.core.StickerItem;

/** What a sticker canvas reports about its stickers. */
public interface StickerCallBack {
    void onStickerStart();

    void onStickerSelected(StickerItem item);

    void onStickerCleared();

    void onStickerMove();

    void onStickerDelete();

    void onStickerCreated(StickerItem item);
}

package common.gif.core.api;

import android.content.Context;

import com.editor.base.lib.resource.magic.MagicRepository;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Requests of the Giphy API (/v1/gifs/trending and /v1/gifs/search), sent to the online server's
 * base address (the setting online.base.url).
 */
public class GiphyRequests {

    public static Request buildDefault(Context context) {
        return new Request.Builder().url(MagicRepository.getBaseUrl() + "/v1/gifs/trending").build();
    }

    public static Request buildSearch(Context context, String query) {
        HttpUrl url = HttpUrl.get(MagicRepository.getBaseUrl() + "/v1/gifs/search").newBuilder()
                .addQueryParameter("q", query).build();
        return new Request.Builder().url(url).build();
    }
}

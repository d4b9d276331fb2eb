package show.editor.core.template.util;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** Reads a JSON file from the assets or from disk into a type; null when it can't be read. */
public class JsonLoader {
    public static <T> T load(Context context, String path, boolean fromAssets, Class<T> type) {
        try (InputStream in = fromAssets ? context.getAssets().open(path) : new FileInputStream(path);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

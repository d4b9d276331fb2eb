/*
 * Keeps the magic catalog and the bitmaps its resources use. The first getInstance builds the
 * singleton around the application context, sizes an LRU bitmap cache, and parses every asset
 * folder under magic into magicList. Separately, loadMagics fills loadedMagics from the repository
 * on a background task. parseConfig turns a config.json string into a MagicRes, and readAsset and
 * readFile supply that string from assets or from disk.
 */
package org.cynefen.lib.filter.gpu.magicfinger.magic;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordavia.lib.bitmap.BitmapLoader;

import com.editor.base.lib.task.TaskExecutor;

public class MagicResManager {

    /**
     * Sized in kilobytes, since both the limit and sizeOf divide by 1024.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private static MagicResManager instance;
    /**
     * Resources parsed from assets, tagged resType 0, in asset listing order.
     */
    private List<MagicRes> magicList = new ArrayList();
    /**
     * Filled by LoadTask and handed to the LoadCallback by ResultNotifier.
     */
    List<MagicRes> loadedMagics = new ArrayList<>();

    Context context;


    /**
     * 当加载完毕后，通知本地素材的回调
     */
    public interface LoadCallback {
        void onMagicsLoaded(List<MagicRes> resList);
    }

    /**
     * Double-checked creation; any context passed after the first call is ignored.
     */
    public static MagicResManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MagicResManager.class) {
                if (instance == null) {
                    instance = new MagicResManager(context);
                }
            }
        }
        return instance;
    }

    /** Loads the bundled magics; called once at the app's start. */
    public static void init(Context context) {
        getInstance(context);
    }

    private MagicResManager(Context context) {
        // Holding the application context keeps the singleton from pinning whatever narrower
        // context the caller passed.
        this.context = context.getApplicationContext();
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB heap limit gives 262144 KB and a cache of 32768 KB, in which a
        // 1000x1000 ARGB_8888 bitmap counts as 3906 KB.
        int cacheSize = maxMemory / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        // Runs on the caller's thread, so the first getInstance blocks while assets are read and
        // parsed.
        loadAssetMagics();
    }


    /**
     * @return 从 json 资源中获取对应 key 的值，值为空时返回 -1
     * @throws JSONException 值无法转换时抛出异常
     */
    private int optInt(JSONObject jsonObject, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null value.
        if (jsonObject.isNull(key)) {
            return -1;
        }
        return jsonObject.getInt(key);
    }

    private String optString(JSONObject jsonObject, String key) throws JSONException {
        // For a missing scale or radio, the returned string makes Float.valueOf throw, so
        // parseConfig returns null for such configs.
        if (jsonObject.isNull(key)) {
            return "";
        }
        return jsonObject.getString(key);
    }

    /**
     * load assets 根目录下，指定路径的资源文件
     */
    public static String readAsset(Context context, String path) {
        if (TextUtils.isEmpty(path) || context == null) {
            return null;
        }
        // On IOException, whatever text was read before the failure is returned, possibly nothing,
        // rather than null.
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open(path);
            char[] chars = new char[1024];
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            int read;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // decoded chars is appended.
            while ((read = reader.read(chars, 0, 1024)) >= 0) {
                stringBuilder.append(chars, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }


    /**
     * 读取指定路径的文件
     */
    public static String readFile(Context context, String path) {
        // Works like readAsset, but opens path on the file system instead of in assets.
        if (TextUtils.isEmpty(path) || context == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            char[] chars = new char[1024];
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            int read;
            while ((read = reader.read(chars, 0, 1024)) >= 0) {
                stringBuilder.append(chars, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 加载 assets 包内的素材
     */
    private void loadAssetMagics() {
        try {
            // Each entry under assets/magic is treated as a folder holding config.json; entries
            // whose config fails to parse are skipped.
            String[] files = context.getAssets().list("magic");
            for (String f : files) {
                String path = "magic/" + f + "/";
                MagicRes magicRes = parseConfig(path, readAsset(context, path + "config.json"), null);
                if (magicRes != null) {
                    magicRes.resType = 0;
                    magicList.add(magicRes);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MagicRes parseConfig(String path, String config, MagicRes magicRes) {
        // Any exception during parsing is swallowed, and the method returns null.
        try {
            JSONObject jObject = new JSONObject(config);
            String name = optString(jObject, "name");
            String imgPrefix = optString(jObject, "img_prefix");
            String imgPostfix = optString(jObject, "img_postfix");
            int count = optInt(jObject, "count");
            int fps = optInt(jObject, "fps");
            float scale = Float.valueOf(optString(jObject, "scale"));
            float radio = Float.valueOf(optString(jObject, "radio"));
            int mode = optInt(jObject, "mode");
            String gravity = optString(jObject, "gravity");
            // Every value is read before the first assignment, so a failure in those reads leaves
            // a passed magicRes unchanged; a passed object is updated in place and returned.
            MagicRes magic = magicRes;
            if (magic == null) {
                magic = new MagicRes();
            }
            magic.fps = fps;
            magic.setMagicName(name);
            magic.resCount = count;
            magic.prefix = imgPrefix;
            magic.postfix = imgPostfix;
            magic.path = path;
            magic.scale = scale;
            magic.radio = radio;
            magic.gravity = gravity;
            magic.mode = mode;
            String iconRes = optString(jObject, "icon");
            // Icon and tip names are appended to path as they stand.
            magic.setIconPath(path + iconRes);
            String tipRes = optString(jObject, "tip");
            magic.tip = path + tipRes;
            return magic;
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * 从 assets 包或本地路径中，读取图片资源
     */
    public Bitmap getBitmap(String path, boolean isAssets) {
        // Keyed by path alone, so the same path loaded from assets and from a file shares one
        // entry.
        Bitmap bitmap = bitmapCache.get(path);
        if (bitmap == null) {
            bitmap = isAssets ? BitmapLoader.loadFromAssets(context.getResources(), path) : BitmapLoader.loadFromFile(context, path);
            // Null or recycled results are not cached, so the next call tries to load again.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmapCache.put(path, bitmap);
            }
        }
        return bitmap;
    }


    /**
     * 根据指定位置，从列表中获取魔法素材
     */
    public MagicRes getMagicRes(int position) {
        // Negative or too-large positions return null.
        if (position >= 0 && position < magicList.size()) {
            return magicList.get(position);
        }
        return null;
    }

    /**
     * @return 魔法素材列表
     */
    public List<MagicRes> getMagicList() {
        // Returns the live list, not a copy.
        return magicList;
    }

    /**
     * 开始异步加载本地的素材
     */
    public void loadMagics(LoadCallback loadCallback) {
        // Cleared first because LoadTask appends to this same list, which the callback then
        // receives.
        loadedMagics.clear();
        TaskExecutor.getInstance().execute(new LoadTask(this, loadCallback));
    }


}

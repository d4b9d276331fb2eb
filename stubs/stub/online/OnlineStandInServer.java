/*
 * STAND-IN for the app's online material server (magic, GIF and music catalogues and their
 * downloads), which can't be had here. It serves the files of a local folder on 127.0.0.1:
 *   GET /list/<kind>        JSON array, one entry per sub-folder of <root>/<kind>:
 *                           {"name": folder, "icon": <url of its icon.png>, "zip": <url of its zip>,
 *                            "files": [<url of each file in it>]}
 *   GET /zip/<kind>/<name>  the folder <root>/<kind>/<name> zipped (entries relative to it)
 *   GET /files/<path>       the file <root>/<path>
 *   GET /groups/<kind>      {"data": [group]}, one group per sub-folder of <root>/<kind>, whose
 *                           "conf" lists its files (icon.png aside) as tracks of the music store,
 *                           each with its time in seconds, counted from its MP3 frames
 *   GET /v1/gifs/trending   Giphy-shaped JSON ({data: [{id, images: {fixed_width: {url},
 *   GET /v1/gifs/search?q=  fixed_width_still: {url}}}], pagination: {offset, count}, meta: {status}})
 *                           of the .gif files of <root>/giphy (search: names containing q)
 * The app finds it through the system property online.base.url (set it to getBaseUrl()).
 */
package stub.online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineStandInServer {

    private final File root;
    private HttpServer server;

    public OnlineStandInServer(File root) {
        this.root = root;
    }

    /** Starts on port (0: a free one). */
    public OnlineStandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/", 3);
        File target = parts.length == 3 ? new File(root, parts[2]) : null;
        byte[] body = null;
        try {
            if (target == null) {
                body = null;
            } else if ("list".equals(parts[1]) && target.isDirectory()) {
                body = list(target, parts[2]).getBytes(StandardCharsets.UTF_8);
            } else if ("zip".equals(parts[1]) && target.isDirectory()) {
                body = zip(target);
            } else if ("groups".equals(parts[1]) && target.isDirectory()) {
                body = groups(target, parts[2]).getBytes(StandardCharsets.UTF_8);
            } else if ("files".equals(parts[1]) && target.isFile()) {
                body = Files.readAllBytes(target.toPath());
            } else if ("v1".equals(parts[1]) && parts[2].matches("gifs/(trending|search)")) {
                String query = exchange.getRequestURI().getQuery();
                String q = query != null && query.startsWith("q=") ? query.substring(2) : "";
                body = giphy(q).getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String list(File dir, String kind) throws JSONException {
        JSONArray items = new JSONArray();
        File[] folders = dir.listFiles(File::isDirectory);
        Arrays.sort(folders);
        for (File folder : folders) {
            JSONArray files = new JSONArray();
            File[] names = folder.listFiles(File::isFile);
            Arrays.sort(names);
            for (File file : names) {
                files.put(getBaseUrl() + "/files/" + kind + "/" + folder.getName() + "/" + file.getName());
            }
            items.put(new JSONObject()
                    .put("name", folder.getName())
                    .put("icon", getBaseUrl() + "/files/" + kind + "/" + folder.getName() + "/icon.png")
                    .put("zip", getBaseUrl() + "/zip/" + kind + "/" + folder.getName())
                    .put("files", files));
        }
        return items.toString();
    }

    private String groups(File dir, String kind) throws JSONException, IOException {
        JSONArray groups = new JSONArray();
        File[] folders = dir.listFiles(File::isDirectory);
        Arrays.sort(folders);
        for (int i = 0; i < folders.length; i++) {
            String url = getBaseUrl() + "/files/" + kind + "/" + folders[i].getName() + "/";
            JSONArray tracks = new JSONArray();
            File[] files = folders[i].listFiles(file -> file.isFile() && !file.getName().equals("icon.png"));
            Arrays.sort(files);
            for (File file : files) {
                tracks.put(new JSONObject()
                        .put("uniqid", folders[i].getName() + "/" + file.getName())
                        .put("material", new JSONObject()
                                .put("name", file.getName())
                                .put("album", url + "icon.png")
                                .put("data_url", url + file.getName())
                                .put("time", seconds(file))));
            }
            groups.put(new JSONObject()
                    .put("id", i + 1)
                    .put("sort_num", i + 2)
                    .put("name", folders[i].getName())
                    .put("icon", url + "icon.png")
                    .put("conf", tracks));
        }
        return new JSONObject().put("data", groups).toString();
    }

    /** The length in whole seconds of an MPEG audio layer III file, its frames counted (0 for other files). */
    private static int seconds(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        int[][] kbps = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
        int[] rates = {11025, 12000, 8000};
        // an ID3v2 tag first: 10 bytes and its size in 7-bit bytes
        int i = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                ? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f) : 0;
        double seconds = 0;
        // frame sync and layer III; version 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        while (i + 4 <= b.length && (b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2 && (b[i + 1] & 0x18) != 0x08) {
            int version = (b[i + 1] >> 3) & 3;
            int bitrate = kbps[version == 3 ? 0 : 1][(b[i + 2] >> 4) & 15] * 1000;
            int rateIndex = (b[i + 2] >> 2) & 3;
            if (bitrate == 0 || rateIndex == 3) {
                break;
            }
            int rate = rates[rateIndex] << (version == 3 ? 2 : version == 2 ? 1 : 0);
            int samples = version == 3 ? 1152 : 576;
            i += samples / 8 * bitrate / rate + ((b[i + 2] >> 1) & 1);
            seconds += (double) samples / rate;
        }
        return (int) Math.round(seconds);
    }

    private String giphy(String q) throws JSONException {
        JSONArray data = new JSONArray();
        File[] gifs = new File(root, "giphy").listFiles((dir, name) -> name.endsWith(".gif") && name.contains(q));
        if (gifs != null) {
            Arrays.sort(gifs);
            for (File gif : gifs) {
                JSONObject image = new JSONObject().put("url", getBaseUrl() + "/files/giphy/" + gif.getName());
                data.put(new JSONObject()
                        .put("id", gif.getName().substring(0, gif.getName().length() - 4))
                        .put("images", new JSONObject().put("fixed_width", image).put("fixed_width_still", image)));
            }
        }
        return new JSONObject()
                .put("data", data)
                .put("pagination", new JSONObject().put("offset", 0).put("count", data.length()))
                .put("meta", new JSONObject().put("status", 200))
                .toString();
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                add(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}

// Stand-in for the add-on showcase site the mod publishes packs to: a loopback server that takes a submission, files it, answers its number.
package showcase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

/**
 * {@code POST /addons/} with a JSON body {@code {name, description, author?, token?, pack, images[]}},
 * {@code pack} a zip and each image {@code {name, data}} a PNG, both base64. A good submission goes to
 * {@code <folder>/<number>/} (submission.json, pack.zip, images/) and gets 200
 * {@code {"number": n, "message": "..."}}; a malformed one gets 400 {@code {"message": "..."}}.
 * Run alone: {@code java showcase.ShowcaseSite FOLDER [PORT]}, then point the game at the printed
 * address with {@code -Dtactilewood.showcase=...}.
 */
public final class ShowcaseSite {

    private final HttpServer server;
    private final Path folder;
    private int last;

    private ShowcaseSite(HttpServer server, Path folder) throws IOException {
        this.server = server;
        this.folder = folder;
        Files.createDirectories(folder);
        // Numbers go on from the submissions already filed.
        try (Stream<Path> s = Files.list(folder)) {
            last = s.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d+"))
                    .mapToInt(Integer::parseInt).max().orElse(0);
        }
    }

    /** Starts on loopback; port 0 takes a free one. */
    public static ShowcaseSite start(Path folder, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ShowcaseSite site = new ShowcaseSite(http, folder);
        http.createContext("/addons/", site::handle);
        http.start();
        return site;
    }

    /** The base address to give the game. */
    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) {
                answer(ex, 405, message("post a submission here"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject reply;
            int status;
            try {
                reply = file(JsonParser.parseString(body));
                status = 200;
            } catch (RuntimeException e) {
                reply = message("refused: " + e.getMessage());
                status = 400;
            }
            answer(ex, status, reply);
        }
    }

    /** Checks and stores one submission; a RuntimeException says what is wrong. */
    private JsonObject file(JsonElement el) {
        if (!el.isJsonObject()) throw new IllegalArgumentException("not a JSON object");
        JsonObject in = el.getAsJsonObject();
        String name = text(in, "name");
        text(in, "description");
        byte[] pack = decode(text(in, "pack"), "pack");
        if (pack.length < 4 || pack[0] != 'P' || pack[1] != 'K') throw new IllegalArgumentException("pack is not a zip");
        JsonArray images = in.has("images") ? in.getAsJsonArray("images") : new JsonArray();
        byte[][] data = new byte[images.size()][];
        String[] names = new String[images.size()];
        for (int i = 0; i < images.size(); i++) {
            JsonObject img = images.get(i).getAsJsonObject();
            names[i] = text(img, "name");
            if (!names[i].matches("[A-Za-z0-9._-]+\\.png")) throw new IllegalArgumentException("bad image name " + names[i]);
            data[i] = decode(text(img, "data"), names[i]);
            if (data[i].length < 8 || data[i][0] != (byte) 0x89 || data[i][1] != 'P' || data[i][2] != 'N' || data[i][3] != 'G')
                throw new IllegalArgumentException(names[i] + " is not a PNG");
        }
        int number;
        try {
            synchronized (this) {
                number = ++last;
            }
            Path dir = Files.createDirectories(folder.resolve(Integer.toString(number)).resolve("images"));
            JsonObject record = in.deepCopy();
            record.remove("pack");
            record.remove("images");
            record.addProperty("number", number);
            Files.writeString(dir.getParent().resolve("submission.json"), record.toString());
            Files.write(dir.getParent().resolve("pack.zip"), pack);
            for (int i = 0; i < names.length; i++) Files.write(dir.resolve(names[i]), data[i]);
        } catch (IOException e) {
            throw new IllegalStateException("could not store: " + e);
        }
        JsonObject out = message("\"" + name + "\" is on the showcase");
        out.addProperty("number", number);
        return out;
    }

    private static String text(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) throw new IllegalArgumentException("missing " + key);
        String v = o.get(key).getAsString();
        if (v.isBlank()) throw new IllegalArgumentException("empty " + key);
        return v;
    }

    private static byte[] decode(String b64, String what) {
        try {
            return Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(what + " is not base64");
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void answer(HttpExchange ex, int status, JsonObject reply) throws IOException {
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        ShowcaseSite site = start(Path.of(args.length > 0 ? args[0] : "showcase"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("showcase stand-in at " + site.address());
    }
}

package net.jaltator.wood.species;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jaltator.wood.TactileWood;

/**
 * Publishes an exported pack on the add-on showcase site, credited to {@link WoodAuthor}.
 *
 * <p>One JSON post to the showcase's add-on page: name, description, author and token, the pack's
 * zip and the preview PNGs in base64. The site answers {@code {"number": n, "message": "..."}}, or
 * an error status with a message. The site's address is the {@code tactilewood.showcase} system
 * property, the public site when unset.
 */
public final class WoodShare {

    private WoodShare() {}

    /** The showcase the pack screen's Import button opens. */
    private static final String SITE = "https://tactile-addons.example";

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** What the site said. {@code number} is the add-on's number on the site, 0 when refused. */
    public record Result(boolean ok, String message, int number) {}

    /** Posts the pack off the calling thread; always completes normally, a failure as {@code ok} false. */
    public static CompletableFuture<Result> send(Path dir, String name, String desc, List<Path> images) {
        return CompletableFuture.supplyAsync(() -> post(dir, name, desc, images))
                .exceptionally(e -> new Result(false, "Not published: " + why(e), 0));
    }

    private static Result post(Path dir, String name, String desc, List<Path> images) {
        try {
            Path zip = SpeciesPack.archiveOf(dir);
            if (!Files.isRegularFile(zip)) return new Result(false, "Not published: the pack's zip is missing.", 0);
            Base64.Encoder b64 = Base64.getEncoder();
            JsonObject body = new JsonObject();
            body.addProperty("name", name);
            body.addProperty("description", desc);
            String who = WoodAuthor.get();
            if (who != null) body.addProperty("author", who);
            body.addProperty("token", WoodAuthor.token());
            body.addProperty("pack", b64.encodeToString(Files.readAllBytes(zip)));
            JsonArray shots = new JsonArray();
            for (Path p : images) {
                JsonObject o = new JsonObject();
                o.addProperty("name", p.getFileName().toString());
                o.addProperty("data", b64.encodeToString(Files.readAllBytes(p)));
                shots.add(o);
            }
            body.add("images", shots);

            String site = System.getProperty("tactilewood.showcase", SITE);
            HttpRequest req = HttpRequest.newBuilder(URI.create(site.replaceAll("/+$", "") + "/addons/?module=wood"))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            JsonObject answer = parse(resp.body());
            String message = answer.has("message") ? answer.get("message").getAsString() : null;
            if (resp.statusCode() / 100 != 2 || !answer.has("number")) {
                return new Result(false, "Refused by the site: " + (message == null ? "status " + resp.statusCode() : message), 0);
            }
            return new Result(true, message == null ? "Published" : message, answer.get("number").getAsInt());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, "Not published: interrupted.", 0);
        } catch (Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — publishing {} failed: {}", name, e.toString());
            return new Result(false, "Not published: " + why(e), 0);
        }
    }

    private static String why(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /** The answer as an object; anything else (a proxy's HTML page, nothing) reads as empty. */
    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}

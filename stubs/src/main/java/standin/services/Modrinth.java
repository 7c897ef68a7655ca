// Stand-in for Modrinth's API (v2): a few plug-in projects and their jar files, served over HTTPS on 127.0.0.1.
package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Answers {@code GET /v2/search} (query, facets, index, offset, limit) and
 * {@code GET /v2/project/<id|slug>/version} (loaders, game_versions) from the projects it holds,
 * and serves their files under {@code /data/}. Every file is a real jar (manifest and plugin.yml)
 * built at start; its size and SHA-512 are what the version lists say. Each download counts.
 */
public final class Modrinth implements AutoCloseable {

    /** One version and its jar. */
    public record Version(String id, String number, String type, String published, List<String> loaders,
                          List<String> gameVersions, String filename, byte[] jar) {
    }

    /** One plug-in project, its versions newest first. */
    public record Project(String id, String slug, String title, String author, AtomicLong downloads,
                          String description, List<String> categories, List<Version> versions) {
    }

    private final HttpsServer server;
    private final List<Project> projects = List.of(
            project("sc7Kq2Lm", "signcolors", "SignColors", "maple", 125_400, "Colour codes and formatting on signs.",
                    List.of("decoration", "utility"),
                    new String[] {"2.2.0-beta.1", "beta", "2025-09-20T10:00:00Z", "1.21.10"},
                    new String[] {"2.1.0", "release", "2025-07-02T10:00:00Z", "1.21.8,1.21.10"}),
            project("af3Pw9Xe", "afkguard", "AfkGuard", "quill", 48_200, "Marks idle players AFK and kicks them after a while.",
                    List.of("management", "utility"),
                    new String[] {"1.4.0", "release", "2025-08-11T10:00:00Z", "1.21.10"}),
            project("om5Tr1Bz", "oldmaps", "OldMaps", "maple", 9_100, "Map art tools, only made for 1.20.4.",
                    List.of("decoration"),
                    new String[] {"0.9.2", "release", "2024-03-15T10:00:00Z", "1.20.4"}));

    /** Serves on 127.0.0.1 at {@code port} (0: any free port). */
    public Modrinth(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        server.createContext("/v2/", this::api);
        server.createContext("/data/", this::file);
        server.start();
    }

    /** The API address to set as the installer's {@code api-url}. */
    public String api() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/v2";
    }

    public List<Project> projects() {
        return projects;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Project project(String id, String slug, String title, String author, long downloads,
            String description, List<String> categories, String[]... versions) {
        List<Version> list = new ArrayList<>();
        for (String[] v : versions) {
            String filename = title + "-" + v[0] + ".jar";
            // The ids here are fixed strings. A version's id is its project's id plus "v" and its
            // place in the list, so the newest SignColors version is sc7Kq2Lmv0; Modrinth gives
            // its versions their own eight-character ids. Every version here lists the paper and
            // spigot loaders, whatever the project.
            list.add(new Version(id + "v" + list.size(), v[0], v[1], v[2], List.of("paper", "spigot"),
                    List.of(v[3].split(",")), filename, jar(title, v[0])));
        }
        return new Project(id, slug, title, author, new AtomicLong(downloads), description, categories, List.copyOf(list));
    }

    /** A plug-in jar: a manifest and a plugin.yml naming the plug-in and its version. */
    private static byte[] jar(String name, String version) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write(("name: " + name + "\nversion: " + version + "\nmain: org.example." + name.toLowerCase(Locale.ROOT)
                    + "." + name + "\napi-version: '1.21'\n").getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private void api(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            int status = 200;
            JsonElement answer;
            try {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                Project project = parts.length == 5 && parts[2].equals("project") && parts[4].equals("version") ? find(parts[3]) : null;
                if (path.equals("/v2/search")) {
                    answer = search(query);
                } else if (project != null) {
                    answer = versions(project, strings(query.get("loaders")), strings(query.get("game_versions")));
                } else {
                    status = 404;
                    answer = error("not_found", "the requested project or route was not found");
                }
            } catch (RuntimeException e) {
                status = 400;
                answer = error("invalid_input", String.valueOf(e.getMessage()));
            }
            Outside.reply(exchange, status, answer.toString());
        }
    }

    private JsonObject search(Map<String, String> query) {
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JsonArray facets = query.containsKey("facets") ? JsonParser.parseString(query.get("facets")).getAsJsonArray() : new JsonArray();
        List<Project> hits = new ArrayList<>();
        for (Project project : projects) {
            // The query is matched as one plain, case-insensitive substring of the slug, title,
            // description and author.
            boolean matches = text.isEmpty() || (project.slug() + " " + project.title() + " " + project.description()
                    + " " + project.author()).toLowerCase(Locale.ROOT).contains(text);
            for (JsonElement any : facets) {
                boolean one = false;
                for (JsonElement facet : any.getAsJsonArray()) one |= facet(project, facet.getAsString());
                matches &= one;
            }
            if (matches) hits.add(project);
        }
        switch (query.getOrDefault("index", "relevance")) {
            // This index is sorted by downloads even when it is "follows", because no follower
            // count is kept; Modrinth sorts that index by follows.
            case "downloads", "follows" -> hits.sort(Comparator.comparingLong((Project p) -> p.downloads().get()).reversed());
            case "newest", "updated" -> hits.sort(Comparator.comparing((Project p) -> p.versions().get(0).published()).reversed());
            // Relevance, and any index not named above, leaves the hits in the order the projects
            // are declared, with no ranking by the query, unlike Modrinth's relevance order.
            default -> { }
        }
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        int limit = Math.max(0, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "10"))));
        JsonArray page = new JsonArray();
        for (Project project : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            JsonObject hit = new JsonObject();
            hit.addProperty("project_id", project.id());
            hit.addProperty("project_type", "plugin");
            hit.addProperty("slug", project.slug());
            hit.addProperty("title", project.title());
            hit.addProperty("author", project.author());
            hit.addProperty("description", project.description());
            hit.addProperty("downloads", project.downloads().get());
            hit.add("categories", array(project.categories()));
            // A hit here carries only these fields; Modrinth's hits also have others, such as
            // icon_url and date_modified.
            JsonArray versions = new JsonArray();
            project.versions().forEach(v -> v.gameVersions().forEach(versions::add));
            hit.add("versions", versions);
            page.add(hit);
        }
        JsonObject result = new JsonObject();
        result.add("hits", page);
        result.addProperty("offset", offset);
        result.addProperty("limit", limit);
        result.addProperty("total_hits", hits.size());
        return result;
    }

    private static boolean facet(Project project, String facet) {
        String[] kv = facet.split(":", 2);
        if (kv.length < 2) throw new IllegalArgumentException("invalid facet " + facet);
        // Only these three facet keys are known here. Other keys that Modrinth accepts, such as
        // license or server_side, throw and are answered 400 invalid_input. Since every project
        // here is a plug-in, project_type matches only "plugin".
        return switch (kv[0]) {
            case "project_type" -> kv[1].equals("plugin");
            case "versions" -> project.versions().stream().anyMatch(v -> v.gameVersions().contains(kv[1]));
            case "categories" -> project.categories().contains(kv[1]);
            default -> throw new IllegalArgumentException("invalid facet " + facet);
        };
    }

    private JsonArray versions(Project project, List<String> loaders, List<String> gameVersions) {
        JsonArray out = new JsonArray();
        // The files are served by this same server under /data/, while Modrinth serves them from
        // its own CDN host.
        String files = "https://127.0.0.1:" + server.getAddress().getPort() + "/data/" + project.id() + "/versions/";
        for (Version version : project.versions()) {
            if (!loaders.isEmpty() && version.loaders().stream().noneMatch(loaders::contains)) continue;
            if (!gameVersions.isEmpty() && version.gameVersions().stream().noneMatch(gameVersions::contains)) continue;
            JsonObject file = new JsonObject();
            file.addProperty("url", files + version.id() + "/" + version.filename());
            file.addProperty("filename", version.filename());
            file.addProperty("primary", true);
            file.addProperty("size", version.jar().length);
            // Only a SHA-512 hash is given; Modrinth's files also carry a sha1 hash.
            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha512", sha512(version.jar()));
            file.add("hashes", hashes);
            JsonArray fileList = new JsonArray();
            fileList.add(file);
            // A version object here leaves out fields that Modrinth returns, such as changelog,
            // dependencies and downloads.
            JsonObject json = new JsonObject();
            json.addProperty("id", version.id());
            json.addProperty("project_id", project.id());
            json.addProperty("name", project.title() + " " + version.number());
            json.addProperty("version_number", version.number());
            json.addProperty("version_type", version.type());
            json.addProperty("date_published", version.published());
            json.add("loaders", array(version.loaders()));
            json.add("game_versions", array(version.gameVersions()));
            json.add("files", fileList);
            out.add(json);
        }
        return out;
    }

    /** {@code /data/<project>/versions/<version>/<filename>}: the jar. */
    private void file(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            for (Project project : projects) {
                for (Version version : project.versions()) {
                    if (parts.length == 6 && parts[2].equals(project.id()) && parts[4].equals(version.id())
                            && parts[5].equals(version.filename())) {
                        project.downloads().incrementAndGet();
                        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                        exchange.sendResponseHeaders(200, version.jar().length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(version.jar());
                        }
                        return;
                    }
                }
            }
            // A path that matches no file is answered 404 with an empty body.
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private Project find(String idOrSlug) {
        return projects.stream().filter(p -> p.id().equals(idOrSlug) || p.slug().equalsIgnoreCase(idOrSlug))
                .findFirst().orElse(null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** A JSON array of strings given as a parameter; none when absent. */
    private static List<String> strings(String json) {
        List<String> out = new ArrayList<>();
        if (json != null) JsonParser.parseString(json).getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static JsonObject error(String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("description", description);
        return json;
    }

    private static String sha512(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

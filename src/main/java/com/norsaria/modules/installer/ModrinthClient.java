/*
 * Queries Modrinth for plugin search results and a project's versions, and downloads files, all as
 * futures. The HttpClient runs on the cached daemon pool held in this class, so close() stops
 * both. search and versions build a query URL from URL-encoded JSON arrays and go through getJson,
 * which fails on a non-200 status and parses the body. Their results are then mapped into the
 * records, with the string and strings helpers turning missing fields into "" or empty lists.
 * download uses the Limited subscriber instead of a string handler, so an oversized body is cut
 * off while it streams.
 */
package com.norsaria.modules.installer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;

/**
 * Modrinth's v2 API: plugin search, a project's versions and file downloads. Every call is
 * asynchronous; a non-200 answer fails the future with "HTTP &lt;code&gt;".
 */
final class ModrinthClient {

	/** Modrinth's public API; installer.yml's {@code api-url} replaces it. */
	static final String API = "https://api.modrinth.com/v2";

	/** One page of search results; {@code page} is 0-based. */
	record Page(List<Hit> hits, long total, int page, int pages) {
	}

	/**
	 * One search result; absent text fields arrive as "" and absent downloads as 0.
	 */
	record Hit(String projectId, String slug, String title, String author, long downloads,
	           String description, List<String> categories) {
	}

	/** A version with its primary file. */
	record Version(String name, String number, String type, String published, List<String> loaders,
	               FileInfo file) {
	}

	/**
	 * Size is 0 when the file has no size field, and sha512 is null when it has no hashes object.
	 */
	record FileInfo(String filename, long size, String url, String sha512) {
	}

	private final String api;
	private final String userAgent;
	private final Duration timeout;
	/**
	 * Daemon threads keep this pool from holding the process open after the plugin stops.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "NorsaRia-Modrinth");
		thread.setDaemon(true);
		return thread;
	});
	private final HttpClient http;

	ModrinthClient(String api, String userAgent, Duration timeout) {
		// Removes one trailing slash so the "/search" and "/project" suffixes never produce a
		// double slash; a base ending in "v2/" becomes "v2".
		this.api = api.endsWith("/") ? api.substring(0, api.length() - 1) : api;
		this.userAgent = userAgent;
		this.timeout = timeout;
		// The same timeout is used for connecting and, through request(), for each whole request.
		// NORMAL redirects are followed except from HTTPS to HTTP.
		this.http = HttpClient.newBuilder().connectTimeout(timeout).executor(executor)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	/** Stops the client's threads; requests still running fail. */
	void close() {
		executor.shutdownNow();
	}

	/** Plugins for {@code gameVersion}, sorted by {@code index}; a null or blank query lists them all. */
	CompletableFuture<Page> search(String query, String gameVersion, String index, int offset, int limit) {
		// Two facet groups restrict results to plugin projects that list gameVersion; the whole
		// JSON text is URL-encoded afterwards.
		String facets = "[[\"project_type:plugin\"],[\"versions:" + gameVersion + "\"]]";
		String url = api + "/search?facets=" + encode(facets) + "&index=" + encode(index)
				+ "&offset=" + offset + "&limit=" + limit
				+ (query == null || query.isBlank() ? "" : "&query=" + encode(query));
		return getJson(url).thenApply(json -> {
			JsonObject root = json.getAsJsonObject();
			List<Hit> hits = new ArrayList<>();
			for (JsonElement element : root.getAsJsonArray("hits")) {
				JsonObject hit = element.getAsJsonObject();
				hits.add(new Hit(string(hit, "project_id"), string(hit, "slug"), string(hit, "title"),
						string(hit, "author"), hit.has("downloads") ? hit.get("downloads").getAsLong() : 0L,
						string(hit, "description"), strings(hit.getAsJsonArray("categories"))));
			}
			// Without total_hits the page's own hit count stands in for the total.
			long total = root.has("total_hits") ? root.get("total_hits").getAsLong() : hits.size();
			// Clamping the page size to 1 avoids division by zero when limit is 0. Example: offset
			// 40, limit 20, total 45 gives page 40/20 = 2 and pages (45+19)/20 = 3; a total of 0
			// still reports 1 page.
			int size = Math.max(1, limit);
			return new Page(hits, total, offset / size, (int) Math.max(1, (total + size - 1) / size));
		});
	}

	/** The project's versions for these loaders and game version, newest first as Modrinth lists them. */
	CompletableFuture<List<Version>> versions(String idOrSlug, List<String> loaders, String gameVersion) {
		// Loaders and the game version are sent as JSON arrays, for example ["paper","spigot"],
		// then URL-encoded.
		JsonArray loaderJson = new JsonArray();
		loaders.forEach(loaderJson::add);
		JsonArray gameJson = new JsonArray();
		gameJson.add(gameVersion);
		String url = api + "/project/" + encode(idOrSlug) + "/version?loaders=" + encode(loaderJson.toString())
				+ "&game_versions=" + encode(gameJson.toString());
		return getJson(url).thenApply(json -> {
			List<Version> versions = new ArrayList<>();
			for (JsonElement element : json.getAsJsonArray()) {
				JsonObject version = element.getAsJsonObject();
				FileInfo file = primaryFile(version.getAsJsonArray("files"));
				// Versions without any file are dropped, so the list can be shorter than the
				// API's.
				if (file == null) continue;
				versions.add(new Version(string(version, "name"), string(version, "version_number"),
						string(version, "version_type"), string(version, "date_published"),
						strings(version.getAsJsonArray("loaders")), file));
			}
			return versions;
		});
	}

	/** Downloads a file, following redirects; a body over {@code maxBytes} fails as "too-large". */
	CompletableFuture<HttpResponse<byte[]>> download(String url, long maxBytes) {
		// Limited collects each body. If it passes maxBytes, the future fails with too-large
		// before the status is checked. A non-200 body is still read, up to the limit, before
		// failing with its code.
		return http.sendAsync(request(url), info -> new Limited(maxBytes)).thenApply(response -> {
			if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
			return response;
		});
	}

	private CompletableFuture<JsonElement> getJson(String url) {
		return http.sendAsync(request(url), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(response -> {
					if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
					// A body that is not valid JSON makes the parse throw, which fails the
					// returned future.
					return JsonParser.parseString(response.body());
				});
	}

	private HttpRequest request(String url) {
		return HttpRequest.newBuilder(URI.create(url)).timeout(timeout).header("User-Agent", userAgent).GET().build();
	}

	/** The file marked primary, else the first; null when there is none. */
	private static FileInfo primaryFile(JsonArray files) {
		if (files == null || files.isEmpty()) return null;
		// Defaults to the first file; the loop replaces it with the first file whose primary flag
		// is true.
		JsonObject chosen = files.get(0).getAsJsonObject();
		for (JsonElement element : files) {
			JsonObject file = element.getAsJsonObject();
			if (file.has("primary") && file.get("primary").getAsBoolean()) {
				chosen = file;
				break;
			}
		}
		JsonObject hashes = chosen.getAsJsonObject("hashes");
		return new FileInfo(string(chosen, "filename"), chosen.has("size") ? chosen.get("size").getAsLong() : 0L,
				string(chosen, "url"), hashes == null ? null : string(hashes, "sha512"));
	}

	private static String string(JsonObject json, String key) {
		JsonElement value = json.get(key);
		// A missing key and an explicit JSON null both become "".
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static List<String> strings(JsonArray array) {
		List<String> out = new ArrayList<>();
		if (array != null) array.forEach(element -> out.add(element.getAsString()));
		return out;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** Collects the body, cancelling the transfer once it passes the limit. */
	private static final class Limited implements HttpResponse.BodySubscriber<byte[]> {

		private final long max;
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final CompletableFuture<byte[]> body = new CompletableFuture<>();
		private Flow.Subscription subscription;

		Limited(long max) {
			this.max = max;
		}

		@Override
		public CompletionStage<byte[]> getBody() {
			return body;
		}

		@Override
		public void onSubscribe(Flow.Subscription subscription) {
			this.subscription = subscription;
			// Asks for unlimited data up front, so the size check runs only after chunks have
			// arrived.
			subscription.request(Long.MAX_VALUE);
		}

		@Override
		public void onNext(List<ByteBuffer> items) {
			// Once the body has failed for size, later chunks are ignored instead of buffered.
			if (body.isDone()) return;
			for (ByteBuffer buffer : items) {
				byte[] chunk = new byte[buffer.remaining()];
				buffer.get(chunk);
				out.write(chunk, 0, chunk.length);
			}
			// Checked after the whole batch is copied, so the buffer can exceed max by up to one
			// batch. The error detail is the byte count reached, not the limit.
			if (out.size() > max) {
				subscription.cancel();
				body.completeExceptionally(new JarInstaller.InstallException("too-large", String.valueOf(out.size())));
			}
		}

		@Override
		public void onError(Throwable error) {
			body.completeExceptionally(error);
		}

		@Override
		public void onComplete() {
			// Completes with everything buffered. If the body already failed for size, this
			// completion has no effect.
			body.complete(out.toByteArray());
		}
	}
}

package com.norsaria.modules.installer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Downloads Modrinth plugin files into the server's plugins folder, verifying
 * the SHA-512 Modrinth advertises for every file. Files are written only after
 * the checksum matches, so nothing unverified is ever kept on disk.
 *
 * <p>Every download is served from one of the {@code allowed-download-hosts},
 * rejects name collisions and oversized files, and is written to disk only if
 * its bytes look like a jar archive.</p>
 */
final class JarInstaller {

	/** Failure carrying a message key; unchecked so it can cross async boundaries. */
	static final class InstallException extends RuntimeException {
		/**
		 * Message key chosen by the caller; the exception message carries the detail.
		 */
		final String key;

		InstallException(String key, String detail) {
			super(detail);
			this.key = key;
		}
	}

	/** A successful install. */
	record Result(Path file, long bytes) {}

	private final PluginInstallerModule module;
	private final Path pluginsFolder;

	JarInstaller(PluginInstallerModule module) {
		this.module = module;
		// The plugins folder is the parent of this plugin's data folder, made absolute and
		// normalized.
		this.pluginsFolder = module.plugin().getDataFolder().getAbsoluteFile().getParentFile().toPath().normalize();
	}

	Path pluginsFolder() {
		return pluginsFolder;
	}

	/**
	 * Resolves {@code name} to a safe .jar path directly inside the plugins
	 * folder: no traversal segments, no control characters, no separators,
	 * no hidden files.
	 */
	Path target(String name) {
		if (name == null) return null;
		// Backslashes become '/' first, so "dir\\x.jar" reduces to "x.jar" on every platform.
		name = Path.of(name.replace('\\', '/')).getFileName().toString(); // strip any path structure
		// For example, "my plugin.jar" becomes "my_plugin.jar".
		name = name.replaceAll("[^A-Za-z0-9._+-]", "_");
		while (name.startsWith(".")) name = name.substring(1); // never match/overwrite hidden files
		// The name must be at most 120 characters, end in ".jar" in any case, and have at least
		// one character before it.
		if (name.length() > 120 || !name.toLowerCase(Locale.ROOT).endsWith(".jar") || name.length() <= 4) {
			return null;
		}
		Path target = pluginsFolder.resolve(name).normalize();
		// Final check that the name resolved to a file directly inside the plugins folder.
		return pluginsFolder.equals(target.getParent()) ? target : null;
	}

	/**
	 * Downloads {@code version}'s primary file and only commits it after the
	 * checksum matches and the bytes look like a jar archive. On any failure
	 * nothing is written to the plugins folder.
	 */
	CompletableFuture<Result> install(ModrinthClient client, ModrinthClient.Version version) {
		ModrinthClient.FileInfo file = version.file();
		Path target = target(file.filename());
		if (target == null) return CompletableFuture.failedFuture(new InstallException("bad-file", file.filename()));
		// An existing file with this name is rejected before any download, so reinstalling under
		// the same name fails.
		if (Files.exists(target)) return CompletableFuture.failedFuture(new InstallException("already-exists", target.getFileName().toString()));

		// The default of 50 MB is 52428800 bytes. The advertised size is checked here, and the
		// same cap is passed to the download.
		long maxBytes = module.config().getLong("max-file-mb", 50) * 1024L * 1024L;
		if (file.size() > maxBytes) {
			return CompletableFuture.failedFuture(new InstallException("too-large", String.valueOf(file.size())));
		}
		if (!allowedHost(file.url())) {
			return CompletableFuture.failedFuture(new InstallException("bad-host", file.url()));
		}
		// Never save a file we can't verify.
		if (file.sha512() == null || file.sha512().isEmpty()) {
			return CompletableFuture.failedFuture(new InstallException("no-hash", file.filename()));
		}

		return client.download(file.url(), maxBytes).thenApply(response -> {
			// Re-check the final URI the body came from.
			if (!allowedHost(response.uri().toString())) {
				throw new InstallException("bad-host", response.uri().toString());
			}
			byte[] data = response.body();
			if (!sha512(data).equalsIgnoreCase(file.sha512())) {
				throw new InstallException("hash-mismatch", file.filename());
			}
			// Zip archives, and so jars, begin with the bytes 'P' 'K'.
			if (data.length < 4 || data[0] != 'P' || data[1] != 'K') {
				throw new InstallException("bad-file", "not a zip/jar");
			}
			// Bytes go to a ".part" sibling and are then renamed, so the target never holds
			// partial content.
			Path part = target.resolveSibling(target.getFileName() + ".part");
			try {
				// Clears a leftover .part from an earlier failed attempt, which CREATE_NEW would
				// otherwise refuse.
				Files.deleteIfExists(part);
				// CREATE_NEW: fail rather than overwrite an existing file at this path.
				Files.write(part, data, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
				Files.move(part, target); // same folder, so this is a rename
			} catch (FileAlreadyExistsException e) {
				deleteQuietly(part);
				throw new InstallException("already-exists", target.getFileName().toString());
			} catch (IOException e) {
				deleteQuietly(part);
				// Wrapped unchecked so the IOException can leave thenApply and fail the future.
				throw new CompletionException(e);
			}
			return new Result(target, data.length);
		});
	}

	/** Only HTTPS downloads from an allow-listed host, its exact host or a subdomain, are ever followed. */
	private boolean allowedHost(String url) {
		try {
			URI uri = URI.create(url);
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
			String host = uri.getHost().toLowerCase(Locale.ROOT);
			for (String allowed : module.config().getStringList("allowed-download-hosts")) {
				String a = allowed.toLowerCase(Locale.ROOT);
				// The leading dot limits matches to real subdomains: "cdn.example.org" matches
				// "example.org", but "badexample.org" does not.
				if (host.equals(a) || host.endsWith("." + a)) return true;
			}
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String sha512(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deleteQuietly(Path path) {
		try {
			Files.deleteIfExists(path);
		} catch (IOException ignored) {
		}
	}

	/** The jars currently in the plugins folder. */
	List<File> jars() {
		List<File> jars = new ArrayList<>();
		// listFiles returns null if the folder is missing or unreadable, which gives an empty
		// list.
		File[] files = pluginsFolder.toFile().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
		if (files != null) for (File f : files) if (f.isFile()) jars.add(f);
		jars.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return jars;
	}

	/** Normalized identifiers for every installed jar and loaded plugin. */
	List<String> installedKeys() {
		List<String> keys = new ArrayList<>();
		for (File jar : jars()) {
			// Drops the ".jar" suffix that the filter guarantees. A jar and its loaded plugin may
			// add the same key twice.
			keys.add(normalize(jar.getName().substring(0, jar.getName().length() - 4)));
		}
		for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
			keys.add(normalize(plugin.getName()));
		}
		return keys;
	}

	/** Whether a search result appears to match an installed jar or loaded plugin. */
	static boolean isInstalled(List<String> installedKeys, ModrinthClient.Hit hit) {
		String slug = normalize(hit.slug());
		String title = normalize(hit.title());
		for (String key : installedKeys) {
			// Prefix matching lets a key like "foo12" from "foo-1.2.jar" match the slug "foo".
			// Names under 3 characters are skipped so they don't match nearly everything.
			if (slug.length() >= 3 && (key.equals(slug) || key.startsWith(slug))) return true;
			if (title.length() >= 3 && (key.equals(title) || key.startsWith(title))) return true;
		}
		return false;
	}

	static String normalize(String s) {
		// For example, "My-Plugin_2" becomes "myplugin2", and null becomes "".
		return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}
}

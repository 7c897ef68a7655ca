package com.norsaria.modules.installer;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.services.Modrinth;

/** /core plugins: browsing and searching Modrinth (a stand-in over HTTPS), and installing into the plugins folder. */
class InstallerTest extends ServerTest {

    static Modrinth modrinth;
    static Player admin;

    @BeforeAll
    @Override
    protected void start() throws Exception {
        modrinth = new Modrinth(0);
        TestServer.settings(dir, "installer", Map.of("api-url", modrinth.api(), "allowed-download-hosts", List.of("127.0.0.1")));
        super.start();
        admin = server.op("Admin");
    }

    @AfterAll
    @Override
    protected void stop() {
        // The server goes first, then the service it calls.
        super.stop();
        modrinth.close();
    }

    /**
     * Menu contents arrive later, so this polls until the text appears and returns the whole menu
     * for further checks.
     */
    static String menu(Player player, String text) {
        server.until(() -> server.menu(player).contains(text));
        return server.menu(player);
    }

    /**
     * Finds the exact jar bytes the service holds for one slug and version. orElseThrow fails the
     * test if either is unknown.
     */
    static byte[] jar(String slug, String version) {
        return modrinth.projects().stream().filter(p -> p.slug().equals(slug)).findFirst().orElseThrow()
                .versions().stream().filter(v -> v.number().equals(version)).findFirst().orElseThrow().jar();
    }

    @Test
    void browseListsPluginsForThisVersionAndNeedsOp() {
        server.run(admin, "/core plugins");
        String menu = menu(admin, "plugins (1/1)");
        assertTrue(menu.contains("10: PAINTING x1 \"SignColors") && menu.contains("11: COMPARATOR x1 \"AfkGuard"), menu);
        // OldMaps has no version for 1.21.10, so it is left out.
        assertFalse(menu.contains("OldMaps"), "OldMaps has no 1.21.10 version");
        Player bo = server.join("Bo");
        // core.installer alone is not enough, because only operators may use it.
        server.grant(bo, "core.installer");
        assertTrue(saw(server.run(bo, "/core plugins"), "only operators can install plugins."));
    }

    @Test
    void searchNarrowsTheResults() {
        server.run(admin, "/core plugins search idle players");
        String menu = menu(admin, "search: idle players");
        assertTrue(menu.contains("10: COMPARATOR x1 \"AfkGuard") && !menu.contains("SignColors"), menu);
        assertTrue(saw(server.run(admin, "/core plugins search"), "usage: /core plugins search (words)"));
        // console waits for a line containing AfkGuard. The listing counts 2 plugins and shows the
        // author and downloads.
        List<String> listed = server.console("core plugins", "AfkGuard");
        assertTrue(saw(listed, "2 plugins for 1.21.10:") && saw(listed, "SignColors (signcolors) by maple, 125.4K downloads"), listed.toString());
    }

    @Test
    void installFromTheMenuTakesTheNewestReleaseIntoThePluginsFolder() throws IOException {
        Player cy = server.op("Cy");
        server.run(cy, "/core plugins");
        menu(cy, "plugins (1/1)");
        server.click(cy, 10, ClickType.LEFT);
        String confirm = menu(cy, "install SignColors?");
        // SignColors has a newer beta, but the install offers the newest release, 2.1.0.
        assertTrue(confirm.contains("SignColors 2.1.0") && confirm.contains("release"), "the release before the newer beta: " + confirm);
        server.click(cy, 11, ClickType.LEFT);
        server.await(cy, "restart the server to load it.");
        assertTrue(saw(server.seen(cy), "installed SignColors as SignColors-2.1.0.jar"), server.seen(cy).toString());
        Path file = dir.resolve("plugins/SignColors-2.1.0.jar");
        // The saved file must match, byte for byte, the jar the service holds.
        assertArrayEquals(jar("signcolors", "2.1.0"), Files.readAllBytes(file));
        assertTrue(saw(server.console("core plugins installed", "SignColors-2.1.0.jar"), "SignColors-2.1.0.jar"));
        // Installing the same file a second time is refused.
        assertTrue(saw(server.console("core plugins install signcolors", "already"), "SignColors-2.1.0.jar is in the plugins folder already."));
    }

    @Test
    void installBySlugChecksVersionSlugAndHost() {
        assertTrue(saw(server.console("core plugins install oldmaps", "no version"), "oldmaps has no version for 1.21.10."));
        assertTrue(saw(server.run(admin, "/core plugins install ../"), "usage: /core plugins install (slug)"));
        PluginInstallerModule installer = server.plugin().modules().get(PluginInstallerModule.class);
        installer.config().set("allowed-download-hosts", List.of("cdn.modrinth.com"));
        try {
            List<String> refused = server.console("core plugins install afkguard", "refused");
            assertTrue(saw(refused, "refused a download from https://127.0.0.1:"), refused.toString());
            assertFalse(Files.exists(dir.resolve("plugins/AfkGuard-1.4.0.jar")));
        } finally {
            installer.config().set("allowed-download-hosts", List.of("127.0.0.1"));
        }
        // With the host allowed again, the same install succeeds and names the file
        // AfkGuard-1.4.0.jar.
        assertTrue(saw(server.console("core plugins install afkguard", "installed"), "installed afkguard as AfkGuard-1.4.0.jar"));
    }
}

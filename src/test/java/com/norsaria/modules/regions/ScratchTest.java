package com.norsaria.modules.regions;

import com.norsaria.TestServer;
import java.nio.file.Path;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScratchTest {
    @TempDir Path dir;
    @Test void twice() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            Player a = s.op("Alex"); Player b = s.join("Bob"); s.tick(5);
            s.run(a, "rg global world block-break deny");
            var w = s.host.worlds.main();
            System.out.println("SCRATCH1 " + s.host.worlds.breakBlock(b, w.getBlockAt(3,64,3)) + " " + s.seen(b).size());
            for (int i = 0; i < 60; i++) { s.tick(1); Thread.sleep(50); }
            System.out.println("SCRATCH2 " + s.host.worlds.breakBlock(b, w.getBlockAt(4,64,4)) + " " + s.seen(b));
        }
    }
}

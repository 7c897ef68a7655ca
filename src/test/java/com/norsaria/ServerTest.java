package com.norsaria;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class whose tests share one server (each with its own player names): started in a fresh
 * folder before the first test, stopped after the last. A class that must prepare the folder, load
 * other plug-ins or stop more overrides {@link #start()} or {@link #stop()} (and marks the override
 * as JUnit's); set-up after the start goes in a {@code @BeforeAll} method of its own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ServerTest {

    @TempDir
    protected static Path dir;
    protected static TestServer server;

    @BeforeAll
    protected void start() throws Exception {
        server = TestServer.start(dir);
    }

    @AfterAll
    protected void stop() {
        server.close();
    }
}

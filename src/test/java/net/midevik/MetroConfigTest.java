/*
 * Calls the mod's entry point and MetroConfig's static methods in the test JVM, with
 * config/metro.json relative to its working directory. MetroConfig keeps the loaded stations in
 * static state read through getStations, and each load starts a background thread named
 * Metro-Config-Downloader that can rewrite the file and load again. For that reason every test
 * first waits for that thread and then deletes the file, so it starts with no config.
 */
package net.midevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's start and its config loading, called in this JVM as the host calls them. */
class MetroConfigTest {
    private static final Path CONFIG = Path.of("config", "metro.json");

    @BeforeEach
    void noConfig() throws Exception {
        // Waiting before the delete keeps a download left running by an earlier test from writing
        // the file after it is gone.
        awaitDownload();
        Files.deleteIfExists(CONFIG);
    }

    /** Waits for the background download that each load() starts. */
    private static void awaitDownload() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // join returns at once when the thread has already ended, so a finished download costs
            // nothing here.
            if (thread.getName().equals("Metro-Config-Downloader")) thread.join();
        }
    }

    private static List<String> names() {
        return MetroConfig.getStations().stream().map(station -> station.name).toList();
    }

    @Test
    void startWritesAndLoadsTheDefaultConfigWhenNoneExists() throws Exception {
        new ppl_metro().onInitialize();
        // With no file, the start writes the default, marked by a groupId of -1, and loads its
        // three stations.
        assertTrue(Files.readString(CONFIG).contains("\"groupId\": -1"));
        assertEquals(List.of("конфиг", "загружен", "неправильно"), names());
    }

    @Test
    void startLoadsItsOwnConfigWithEdgesForKnownConnections() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, """
                [{"name": "A", "x": 0, "y": 64, "z": 0, "connections": ["B", "Nowhere"]},
                 {"name": "B", "x": 3, "y": 64, "z": 4, "mapX": 7, "mapY": 8, "connections": ["A"]}]""");
        new ppl_metro().onInitialize();
        assertEquals(List.of("A", "B"), names());
        MetroConfig.Station a = MetroConfig.getStationByName("A");
        // The edge to Nowhere is dropped because no such station exists, which leaves one.
        assertEquals(1, a.edges.size());
        assertEquals("B", a.edges.getFirst().target.name);
        // The weight is the straight distance from 0 64 0 to 3 64 4: the square root of 9 + 16,
        // which is 5.0.
        assertEquals(5.0, a.edges.getFirst().weight);
        assertEquals(7, MetroConfig.getStationByName("B").mapX);
    }

    @Test
    void startOnAStationWithoutConnectionsWritesAndLoadsTheDefault() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // This station has no connections key, which makes the start treat the file as broken.
        Files.writeString(CONFIG, "[{\"name\": \"A\", \"x\": 0, \"y\": 64, \"z\": 0}]");
        new ppl_metro().onInitialize();
        assertEquals(List.of("конфиг", "загружен", "неправильно"), names());
        assertTrue(Files.readString(CONFIG).contains("конфиг"));
    }

    @Test
    void backgroundDownloadReplacesTheConfigAndIsReadAgain() throws Exception {
        String served = "[{\"name\": \"Served\", \"x\": 1, \"y\": 2, \"z\": 3, \"connections\": []}]";
        HttpServer server = MetroClient.serve(path -> served);
        try {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, "[{\"name\": \"Local\", \"x\": 0, \"y\": 64, \"z\": 0, \"connections\": []}]");
            MetroConfig.setGithubConfigUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/metro.json");
            MetroConfig.load();
            assertEquals(List.of("Local"), names());
            // The version check cannot reach its fixed address first, and the download goes on.
            awaitDownload();
            // The served text replaces the local file as sent, and the stations are then read
            // again from it.
            assertEquals(served, Files.readString(CONFIG));
            assertEquals(List.of("Served"), names());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void versionComparisonRules() {
        assertTrue(MetroConfig.isNewerVersionAvailable("1.0", "1.0.1"));
        // Parts compare as numbers, not as text, so 10 counts as above 2.
        assertTrue(MetroConfig.isNewerVersionAvailable("1.2", "1.10"));
        assertTrue(MetroConfig.isNewerVersionAvailable("1.0-DEV", "1.1"));
        // 1 against 1.0 is not newer while 1.0.1 against 1.0 is, so a missing part behaves as
        // zero.
        assertFalse(MetroConfig.isNewerVersionAvailable("1.0", "1"));
        assertFalse(MetroConfig.isNewerVersionAvailable("1.1", "1.0.9"));
        // 1.0-DEV behaves as 1.0 here: 1.1 is reported as newer, an equal 1.0 is not.
        assertFalse(MetroConfig.isNewerVersionAvailable("1.0-DEV", "1.0"));
        // A part that is not a number throws out of the method instead of counting as older.
        assertThrows(NumberFormatException.class, () -> MetroConfig.isNewerVersionAvailable("1.0", "1.x"));
    }
}

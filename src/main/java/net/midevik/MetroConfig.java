/*
 * Keeps the in-memory list of metro stations read from config/metro.json, and links each station
 * to its named connections with weighted edges. load reads the local file on the calling thread.
 * If the file is missing or can't be read, load first writes a default three-station file. It then
 * starts a daemon thread that checks a remote versions document, downloads a remote metro.json
 * over the local file and parses it again. loadCustomConfig does the same from any URL on the
 * calling thread. Every loader replaces the shared volatile stations field, which getStations and
 * getStationByName read.
 */
package net.midevik;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_243;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetroConfig {
    /**
     * Source of the versions JSON read by checkForUpdates; only its latest_version string is used.
     */
    private static final String GITHUB_VERSIONS_URL =
            "https://raw.githubusercontent.com/example-user/example-repo/main/versions.json";
    private static final String CURRENT_VERSION = "1.0";
    /**
     * Computed once at class load; with CURRENT_VERSION "1.0" it is false, so the DEV-only
     * branches in checkForUpdates and isSameVersionWithoutDev do not apply for this value.
     */
    private static final boolean IS_DEV_VERSION = CURRENT_VERSION.contains("DEV");
    private static final Logger log = LoggerFactory.getLogger(MetroConfig.class);
    /**
     * Not final: setGithubConfigUrl replaces it, and downloadNewConfig reads it only when the
     * background thread runs, so a change made before then affects the next download.
     */
    private static String githubConfigUrl =
            "https://raw.githubusercontent.com/example-user/example-repo/main/metro.json";
    private static final Path CONFIG_PATH = Paths.get("config", "metro.json");
    /**
     * Reading a Station goes through StationDeserializer; writing one, as createDefaultConfig
     * does, uses Gson's reflective serialization of the public fields.
     */
    public static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(Station.class, new StationDeserializer())
            .create();

    /**
     * Volatile so that a list swapped in by the background thread is seen by other threads;
     * loaders replace the whole list rather than editing it, and getStations hands out a read-only
     * wrapper.
     */
    private static volatile List<Station> stations = new ArrayList<>();
    // Задаём thread фоновой загрузки
    private static Thread backgroundThread;

    /**
     * One station: world coordinates, map coordinates, names of connected stations, line names, an
     * optional group id (-1 when absent) and the edges built from connections after loading.
     */
    public static class Station {
        public String name;
        public int x, y, z;
        public int mapX, mapY;
        public List<String> connections;
        public List<String> lines = new ArrayList<>();
        /**
         * Derived rather than read from JSON: the loaders fill it from connections, one Edge per
         * name that resolves to a station.
         */
        public List<Edge> edges = new ArrayList<>();
        public int groupId = -1;

        /**
         * Builds a new class_243 from the integer world coordinates on each call.
         */
        public class_243 getPos() {
            return new class_243(x, y, z);
        }

        /**
         * A one-way link weighted by calculateDistance; a link in both directions needs each
         * station to list the other in connections.
         */
        public static class Edge {
            public Station target;
            public double weight;

            public Edge(Station target, double weight) {
                this.target = target;
                this.weight = weight;
            }
        }
    }

    /**
     * name, x, y and z are required: a missing one makes obj.get return null, and the chained
     * getAs call then throws NullPointerException.
     */
    private static class StationDeserializer implements JsonDeserializer<Station> {
        @Override
        public Station deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            Station station = new Station();

            station.name = obj.get("name").getAsString();
            station.x = obj.get("x").getAsInt();
            station.y = obj.get("y").getAsInt();
            station.z = obj.get("z").getAsInt();
            // Map coordinates fall back to the horizontal world coordinates x and z, not y.
            station.mapX = obj.has("mapX") ? obj.get("mapX").getAsInt() : station.x;
            station.mapY = obj.has("mapY") ? obj.get("mapY").getAsInt() : station.z;
            station.groupId = obj.has("groupId") ? obj.get("groupId").getAsInt() : -1;
            // connections has no default, unlike lines, which keeps its initial empty list when
            // the member is absent.
            station.connections = context.deserialize(obj.get("connections"),
                    new TypeToken<List<String>>() {}.getType());

            if (obj.has("lines")) {
                station.lines = context.deserialize(obj.get("lines"),
                        new TypeToken<List<String>>() {}.getType());
            }

            return station;
        }
    }

    // Немедленно подгружаем локальный конфиг, а потом в фоновом потоке качаем удалённый
    public static void load() {
        // 1) Синхронно читаем локальный файл
        log.info("Loading local metro config...");
        try {
            // A missing file is first written with the default stations so that the read below has
            // a file to open.
            if (!Files.exists(CONFIG_PATH)) {
                createDefaultConfig();
            }
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                // A file holding just JSON null parses to null, which is replaced by an empty
                // list.
                stations = GSON.fromJson(reader, new TypeToken<List<Station>>() {}.getType());
                if (stations == null) stations = new ArrayList<>();

                // Edges are built after the assignment above because getStationByName searches the
                // shared stations field; an unmatched name adds no edge, and a duplicate name
                // resolves to its first station.
                for (Station station : stations) {
                    initMapCoordinates(station);
                    station.edges.clear();
                    for (String connName : station.connections) {
                        Station neighbor = getStationByName(connName);
                        if (neighbor != null) {
                            double distance = calculateDistance(station, neighbor);
                            station.edges.add(new Station.Edge(neighbor, distance));
                        }
                    }
                }
                log.info("Loaded {} stations from local cache", stations.size());
            }
        } catch (IOException | JsonParseException | NullPointerException e) {
            log.error("Error loading local config: {}. Creating a default one.", e.getMessage());
            try {
                createDefaultConfig();
            } catch (IOException ex) {
                log.error("FATAL: Failed to create default config: {}", ex.getMessage());
            }
        }

        // 2) Проверяем, не запущен ли уже фоновый поток
        if (backgroundThread != null && backgroundThread.isAlive()) {
            log.warn("An update check is already in progress.");
            return;
        }

        // 3) Запуск в фоне: сначала checkForUpdates, потом checkAndUpdateConfig
        backgroundThread = new Thread(() -> {
            try {
                log.info("Starting background update check...");

                //  Сначала версию
                checkForUpdates();

                //  Потом скачиваем новый конфиг
                checkAndUpdateConfig();

                //  Теперь читаем уже обновлённый файл
                log.info("Re-reading config after background update...");
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                    List<Station> newStations = GSON.fromJson(reader, new TypeToken<List<Station>>() {}.getType());
                    if (newStations != null) {
                        // stations is swapped only after a non-null parse and once the loop has
                        // filled its edges, so readers see either the old list or the whole new one.
                        for (Station station : newStations) {
                            initMapCoordinates(station);
                            station.edges.clear();
                            for (String connName : station.connections) {
                                // Neighbors are looked up in newStations, not through
                                // getStationByName, because the shared field still holds the old
                                // list at this point.
                                Station neighbor = newStations.stream().filter(s -> s.name.equals(connName)).findFirst().orElse(null);
                                if (neighbor != null) {
                                    double distance = calculateDistance(station, neighbor);
                                    station.edges.add(new Station.Edge(neighbor, distance));
                                }
                            }
                        }
                        stations = newStations;
                        log.info("Config successfully updated in background with {} stations.", stations.size());
                    }
                }
            } catch (Exception e) {
                log.error("Background config update failed: {}", e.getMessage());
            }
        });
        backgroundThread.setName("Metro-Config-Downloader");
        // Daemon, so a pending download does not keep the JVM from exiting.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Wraps downloadNewConfig so that an IOException is logged instead of thrown; the success
     * message appears only when the copy finished.
     */
    private static void checkAndUpdateConfig() {
        try {
            log.info("Checking for config updates...");
            downloadNewConfig();
            log.info("Config updated successfully");
        } catch (IOException e) {
            log.error("Failed to update config: {}", e.getMessage());
        }
    }

    /**
     * Treats 0 as unset. The deserializer already fills an absent mapX or mapY, so this only
     * changes a map coordinate written as 0: mapX 0 with x 150 becomes 150.
     */
    private static void initMapCoordinates(Station station) {
        if (station.mapX == 0) station.mapX = station.x;
        if (station.mapY == 0) station.mapY = station.z;
    }

    /**
     * Copies the response body straight over metro.json without parsing it; the content is checked
     * only when the background thread in load parses the file again.
     */
    private static void downloadNewConfig() throws IOException {
        URL configUrl = new URL(githubConfigUrl);
        try (InputStream in = configUrl.openStream()) {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.copy(in, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Only logs. The comparison picks one of three messages, and any I/O failure, missing
     * latest_version or non-numeric version part is caught as a RuntimeException or IOException
     * and logged.
     */
    private static void checkForUpdates() {
        try {
            log.info("Checking for version updates...");
            URL versionsUrl = new URL(GITHUB_VERSIONS_URL);
            try (InputStream in = versionsUrl.openStream();
                 Reader reader = new InputStreamReader(in)) {
                JsonObject versionData = JsonParser.parseReader(reader).getAsJsonObject();
                String latestVersion = versionData.get("latest_version").getAsString();

                if (isNewerVersionAvailable(CURRENT_VERSION, latestVersion)) {
                    // Если текущая dev и доступна новая версия (не обязательно dev)
                    if (IS_DEV_VERSION) {
                        log.info("New version available: {} (DEV: {})", latestVersion, CURRENT_VERSION);
                    } else {
                        log.info("New version available: {} (Current: {})", latestVersion, CURRENT_VERSION);
                    }
                } else if (isSameVersionWithoutDev(CURRENT_VERSION, latestVersion)) {
                    // Если base-версии совпадают и текущая версия — dev
                    if (IS_DEV_VERSION) {
                        log.info("Stable version {} available (DEV: {})", latestVersion, CURRENT_VERSION);
                    }
                } else {
                    log.info("You are using the latest version.");
                }
            }
        } catch (IOException | RuntimeException e) {
            log.error("Failed to check for version updates: {}", e.getMessage());
        }
    }

    /**
     * Compares dot-separated numbers left to right, padding the shorter with zeros: "1.0" vs
     * "1.0.1" gives 0 < 1, true; "1.2" vs "1.10" gives 2 < 10, true. A non-numeric part throws
     * NumberFormatException, which checkForUpdates logs as a failed check.
     */
    public static boolean isNewerVersionAvailable(String currentVersion, String latestVersion) {
        // Удаляем -DEV для сравнения только базовых версий
        currentVersion = currentVersion.replace("-DEV", "");
        latestVersion = latestVersion.replace("-DEV", "");

        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersion.split("\\.");

        for (int i = 0; i < Math.max(currentParts.length, latestParts.length); i++) {
            int currentVal = (i < currentParts.length) ? Integer.parseInt(currentParts[i]) : 0;
            int latestVal = (i < latestParts.length) ? Integer.parseInt(latestParts[i]) : 0;

            if (latestVal > currentVal) return true;
            if (latestVal < currentVal) return false;
        }
        // Versions that differ only in -DEV or trailing zeros, such as "1.0" and "1.0.0", are not
        // newer.
        return false;
    }

    /**
     * True only for a DEV build whose base version equals latest once -DEV is removed, such as
     * "1.1-DEV" against "1.1"; it is plain string equality, so "1.0" and "1.0.0" do not match.
     */
    public static boolean isSameVersionWithoutDev(String currentVersion, String latestVersion) {
        // Если текущая версия не dev, то сравнение не нужно
        if (!IS_DEV_VERSION) return false;

        currentVersion = currentVersion.replace("-DEV", "");
        latestVersion = latestVersion.replace("-DEV", "");
        return currentVersion.equals(latestVersion);
    }

    /**
     * Writes three sample stations to metro.json, replacing any content, and makes them the
     * current list; no edges are built here, so theirs stay empty.
     */
    private static void createDefaultConfig() throws IOException {
        List<Station> defaultStations = new ArrayList<>();
        defaultStations.add(createStation("конфиг", 100, 64, 200, 100, 200,
                class_124.field_1060, Arrays.asList("Зелёная2"), Arrays.asList("Зелёная")));
        defaultStations.add(createStation("загружен", 200, 65, 300, 200, 300,
                class_124.field_1060, Arrays.asList("Зелёная1", "Пересадочная"), Arrays.asList("Зелёная")));
        defaultStations.add(createStation("неправильно", 300, 66, 400, 300, 400,
                class_124.field_1060, Arrays.asList("Зелёная2", "Красная1"), Arrays.asList("Зелёная")));

        Files.createDirectories(CONFIG_PATH.getParent());
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
            GSON.toJson(defaultStations, writer);
        }
        stations = defaultStations;
    }

    /**
     * lines is copied into a new ArrayList, while connections keeps the list passed in.
     */
    private static Station createStation(String name, int x, int y, int z,
                                         int mapX, int mapY, class_124 color,
                                         List<String> connections, List<String> lines) {
        Station station = new Station();
        station.name = name;
        station.x = x;
        station.y = y;
        station.z = z;
        station.mapX = mapX;
        station.mapY = mapY;
        station.connections = connections;
        station.lines = new ArrayList<>(lines);
        return station;
    }

    /**
     * Linear search of the current list; returns the first station whose name matches exactly and
     * case-sensitively, or null when none does.
     */
    public static Station getStationByName(String name) {
        return stations.stream()
                .filter(s -> s.name.equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Straight-line distance in world coordinates including y; for example, (100,64,200) to
     * (200,65,300) gives sqrt(10000+1+10000) ≈ 141.42.
     */
    private static double calculateDistance(Station a, Station b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2)
                + Math.pow(a.y - b.y, 2)
                + Math.pow(a.z - b.z, 2));
    }

    /**
     * The wrapper views the list current at this call; a later reload swaps the field, not this
     * list, and the Station objects inside stay mutable.
     */
    public static List<Station> getStations() {
        return Collections.unmodifiableList(stations);
    }

    /**
     * Parses before writing to disk, so a failed fetch or parse, or a null result, leaves both the
     * file and the list unchanged; the exact downloaded text is then saved so the next load reads
     * it.
     */
    public static void loadCustomConfig(String url) throws IOException, JsonParseException {
        log.info("Loading custom config from: {}", url);
        URL configUrl = new URL(url);
        try (InputStream in = configUrl.openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            List<Station> newStations = GSON.fromJson(json, new TypeToken<List<Station>>() {}.getType());
            if (newStations == null) {
                throw new JsonParseException("Получен пустой конфиг");
            }
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.write(CONFIG_PATH, json.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // Assigned before the edge loop because getStationByName searches the shared field.
            stations = newStations;
            for (Station station : stations) {
                station.edges.clear();
                for (String connName : station.connections) {
                    Station neighbor = getStationByName(connName);
                    if (neighbor != null) {
                        double distance = calculateDistance(station, neighbor);
                        station.edges.add(new Station.Edge(neighbor, distance));
                    }
                }
            }
            log.info("Custom config loaded successfully.");
        }
    }

    /**
     * Calls load, which rereads the existing metro.json; defaults are written only when that file
     * is missing or can't be read, and the background download may then replace it.
     */
    public static void resetToDefault() throws IOException {
        log.info("Resetting to default config...");
        load();
    }

    // Для ручной установки адреса конфига
    public static void setGithubConfigUrl(String newUrl) {
        githubConfigUrl = newUrl;
    }
}

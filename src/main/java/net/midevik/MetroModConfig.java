/*
 * Holds two client options, showCost and useOptimalRoute, saved in config/ppl_metro_config.json.
 * The static initializer loads them when the class is first used, and a missing file is created
 * with the defaults false and true. Each toggle flips one flag and rewrites the whole file.
 */
package net.midevik;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MetroModConfig {
    private static final Path CONFIG_PATH = Paths.get("config", "ppl_metro_config.json");
    private static boolean showCost = false;
    private static boolean useOptimalRoute = true; // true - оптимальный маршрут

    static {
        load();
    }

    public static boolean shouldShowCost() {
        return showCost;
    }

    public static boolean useOptimalRoute() {
        return useOptimalRoute;
    }

    public static void toggleShowCost() {
        showCost = !showCost;
        save();
    }

    public static void toggleRouteMode() {
        useOptimalRoute = !useOptimalRoute;
        save();
    }

    /**
     * Any failure, including a missing key or JSON that is not an object, is only printed; a flag
     * read before the failure keeps its new value and the rest keep their defaults.
     */
    private static void load() {
        try {
            if (!Files.exists(CONFIG_PATH)) {
                save();
                return;
            }
            JsonObject json = JsonParser.parseString(Files.readString(CONFIG_PATH)).getAsJsonObject();
            showCost = json.get("showCost").getAsBoolean();
            useOptimalRoute = json.get("useOptimalRoute").getAsBoolean();
        } catch (Exception e) {
            System.err.println("[Metro] Error loading config: " + e.getMessage());
        }
    }

    /**
     * Writes both flags each time, overwriting the file; on an I/O error the message is printed
     * and the in-memory value still stands.
     */
    private static void save() {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("showCost", showCost);
            json.addProperty("useOptimalRoute", useOptimalRoute);
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, new GsonBuilder()
                    .setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            System.err.println("[Metro] Error saving config: " + e.getMessage());
        }
    }
}

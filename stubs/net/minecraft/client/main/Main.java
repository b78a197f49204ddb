// Stand-in for the Minecraft client: loads the mod's entrypoints from fabric.mod.json and calls
// them as Fabric does, joins a world, then takes the player's input from standard input, one
// action a line, and prints what the player would see. See README.md for the input lines.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_124;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;

public class Main {
    /**
     * The window size is fixed here, whereas the real client's window can be resized at run time.
     */
    private static final int WIDTH = 960;
    private static final int HEIGHT = 496;
    private static final Map<String, Integer> KEYS = Map.of("Escape", 256, "Enter", 257, "Backspace", 259);
    private static final long TICK_MS = 50;

    private static final class_310 client = new class_310(WIDTH, HEIGHT);
    private static long lastTick = System.currentTimeMillis();
    private static int mouseX, mouseY;

    public static void main(String[] args) throws Exception {
        // One stream for the output and the log lines, so that no two lines printed from different
        // threads split one another.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        System.setErr(out);
        System.out.println("window " + WIDTH + "x" + HEIGHT);
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
                Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }

        // The world and the player exist from the start, before any tick or frame runs; in the
        // real client both stay null until a world is joined.
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(new class_243(0, 64, 0));
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Command registration runs once, with an empty registry access, while Fabric fires this
        // callback again on each join.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {});
        System.out.println("joined a world at 0 64 0");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String[] words = line.trim().split(" ");
            try {
                run(words[0].equals("suggest") ? line.stripLeading() : line.trim(), words, dispatcher);
            } catch (CommandSyntaxException e) {
                System.out.println("[chat] " + e.getMessage());
            }
        }
    }

    private static void run(String line, String[] words, CommandDispatcher<FabricClientCommandSource> dispatcher)
            throws Exception {
        switch (words[0]) {
            case "suggest" -> System.out.println("suggestions: " + String.join(", ",
                    dispatcher.getCompletionSuggestions(line.substring(9), source()).join().getList()));
            case "pos" -> client.field_1724.setPos(new class_243(Double.parseDouble(words[1]),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3])));
            case "key" -> {
                int key = keyCode(words[1]);
                if (client.field_1755 != null) {
                    client.field_1755.method_25404(key, 0, 0);
                } else {
                    press(key, true);
                    tick();
                    press(key, false);
                    tick();
                }
            }
            case "hold" -> {
                int key = keyCode(words[1]);
                long end = System.currentTimeMillis() + Long.parseLong(words[2]);
                press(key, true);
                while (System.currentTimeMillis() < end) tick();
                press(key, false);
                tick();
            }
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
            }
            case "mouse" -> moveMouse(words);
            case "click" -> {
                moveMouse(words);
                if (client.field_1755 != null) {
                    client.field_1755.method_25402(mouseX, mouseY, words.length > 3 ? Integer.parseInt(words[3]) : 0);
                }
            }
            case "scroll" -> {
                if (client.field_1755 != null) client.field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(words[1]));
            }
            case "type" -> {
                for (char c : line.substring(5).toCharArray()) {
                    if (client.field_1755 != null) client.field_1755.method_25400(c, 0);
                }
            }
            case "frame" -> frame(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> {
                if (!line.startsWith("/")) {
                    System.out.println("unknown input: " + line);
                    return;
                }
                try {
                    dispatcher.execute(line.substring(1), source());
                } catch (RuntimeException e) {
                    System.out.println("[chat] An unexpected error occurred trying to execute that command: " + e);
                }
            }
        }
    }

    private static int keyCode(String name) {
        return name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : KEYS.get(name);
    }

    private static void moveMouse(String[] words) {
        mouseX = Integer.parseInt(words[1]);
        mouseY = Integer.parseInt(words[2]);
    }

    /** Key presses reach the key bindings only while no screen is open. */
    private static void press(int key, boolean down) {
        for (class_304 binding : KeyBindingHelper.REGISTERED) {
            if (binding.keyCode() == key) binding.setPressed(down);
        }
    }

    /** One client tick, at the game's pace of 20 a second. */
    private static void tick() throws InterruptedException {
        long wait = lastTick + TICK_MS - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        lastTick = System.currentTimeMillis();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** Draws N frames, the HUD and then the open screen, and prints what the last one drew. */
    private static void frame(int count) {
        class_332 context = null;
        for (int i = 0; i < count; i++) {
            context = new class_332();
            // The tick counter always reports a delta of 1.0 whatever flag is passed, where the
            // real counter gives the fraction of a tick since the last one.
            HudRenderCallback.EVENT.invoker().onHudRender(context, ignoreFreeze -> 1.0f);
            if (client.field_1755 != null) client.field_1755.method_25394(context, mouseX, mouseY, 1.0f);
        }
        // Only the last frame's draw calls are printed; for a count of 3, frames one and two are
        // drawn and then discarded.
        if (context != null) context.drawn.forEach(System.out::println);
    }

    private static FabricClientCommandSource source() {
        return new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.field_1724.method_7353(message, false);
            }

            @Override
            public void sendError(class_2561 message) {
                client.field_1724.method_7353(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061), false);
            }

            @Override
            public class_310 getClient() {
                return client;
            }

            @Override
            public class_746 getPlayer() {
                return client.field_1724;
            }
        };
    }
}

package net.midevik;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Runs the stand-in client with the mod in its own folder under target/, feeds it the player's
 * input and collects all it prints, log lines included.
 */
final class MetroClient {
    /** Six stations: Красная from Арбатская to Чеховская, Синяя from Динамо to Филёвская, with a
     * change between Чеховская and Динамо, whose map points are close enough to group. */
    static final String CONFIG = """
            [{"name": "Арбатская", "x": 0, "y": 64, "z": 0, "mapX": 500, "mapY": 500, "lines": ["Красная"], "connections": ["Библиотека"]},
             {"name": "Библиотека", "x": 100, "y": 64, "z": 0, "mapX": 1000, "mapY": 500, "lines": ["Красная"], "connections": ["Арбатская", "Чеховская"]},
             {"name": "Чеховская", "x": 200, "y": 64, "z": 0, "mapX": 1500, "mapY": 500, "lines": ["Красная"], "connections": ["Библиотека", "Динамо"]},
             {"name": "Динамо", "x": 200, "y": 64, "z": 20, "mapX": 1510, "mapY": 510, "lines": ["Синяя"], "connections": ["Чеховская", "Есенинская"]},
             {"name": "Есенинская", "x": 300, "y": 64, "z": 20, "mapX": 1500, "mapY": 1500, "lines": ["Синяя"], "connections": ["Динамо", "Филёвская"]},
             {"name": "Филёвская", "x": 400, "y": 64, "z": 20, "mapX": 1000, "mapY": 1500, "lines": ["Синяя"], "connections": ["Есенинская"]}]
            """;
    /** Input that builds the route from Арбатская to Есенинская on the map and closes the screen. */
    static final String[] BUILD_ROUTE = {"key M", "click 332 100", "click 532 300", "click 560 476"};

    private final Process process;
    private final Writer input;
    /**
     * A StringBuffer, because the reader thread appends while the test thread reads it in await
     * and finish.
     */
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    /** A fresh folder for one test, holding config/metro.json when config is not null. */
    static Path folder(String name, String config) throws IOException {
        Path folder = Path.of("clients", name).toAbsolutePath();
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order puts each path after its children, so files are deleted before the
                // directories that hold them.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
        Files.createDirectories(folder.resolve("config"));
        // Without a config the client starts with only an empty config folder.
        if (config != null) Files.writeString(folder.resolve("config/metro.json"), config);
        return folder;
    }

    /** A small HTTP server on this machine that answers each path with the body given for it. */
    static HttpServer serve(UnaryOperator<String> bodyForPath) throws IOException {
        // Port 0 lets the system pick a free port, which callers read from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path and method gets status 200, and the length is that of the UTF-8 bytes,
            // not of the string.
            byte[] body = bodyForPath.apply(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Starts a new client in the folder and plays the lines, then waits for it to end. */
    static String play(Path folder, String... lines) throws Exception {
        return new MetroClient(folder).send(lines).finish();
    }

    /** What each frame input drew, in order, a line each. */
    static List<String> frames(String out) {
        List<String> frames = new ArrayList<>();
        for (String chunk : out.split("\n> frame")) {
            String rest = chunk.substring(chunk.indexOf('\n') + 1);
            // The added newline lets a frame that drew nothing, whose rest starts with the next ">
            // " echo, give an empty string.
            int end = ("\n" + rest).indexOf("\n> ");
            frames.add(end < 0 ? rest : rest.substring(0, end));
        }
        // The first chunk is the output from before the first frame input.
        frames.removeFirst();
        return frames;
    }

    MetroClient(Path folder) throws IOException {
        // The client runs as its own JVM with the same Java and class path, so each test gets a
        // fresh start.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // The fixed update addresses are sent to the same closed port as in the tests' own JVM.
        for (String property : List.of("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")) {
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
        // Errors share the output stream, so log lines are collected too and one reader drains
        // everything.
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) output.append(buffer, 0, n);
            } catch (IOException ignored) {
            }
        });
        reader.start();
    }

    MetroClient send(String... lines) throws IOException {
        // Each line gets a newline, so one string of lines joined by "\n" arrives as several input
        // lines.
        for (String line : lines) input.write(line + "\n");
        input.flush();
        return this;
    }

    /** Waits until the client has printed the text. */
    MetroClient await(String text) throws InterruptedException {
        // At most 600 waits of 50 ms, 30 seconds. On time-out it returns without failing, and the
        // later assertions show the output.
        for (int i = 0; i < 600 && !output.toString().contains(text); i++) Thread.sleep(50);
        return this;
    }

    /** Ends the input, waits for the client to end and gives its output, without the lines that
     * the background update checks print at any moment. */
    String finish() throws Exception {
        input.close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        // Joining the reader makes sure all output has been read before it is returned.
        reader.join();
        return output.toString().replaceAll("(?m)^\\[Metro(-Config-Downloader)?] .*\n", "");
    }
}

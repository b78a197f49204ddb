/*
 * Runs each chat command in a fresh client through MetroClient and checks the chat lines it
 * prints. Each client runs in its own folder clients/<name>, so a file a test writes there is what
 * the mod reads. The reload and reset tests share one pattern in afterConfigChange: the file is
 * rewritten only after the client has answered a first /metroinfo, and a second /metroinfo then
 * shows which stations are in use.
 */
package net.midevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The chat commands, typed into the stand-in client. */
class MetroCommandsTest {
    /**
     * One station with no map coordinates and an empty connections array; an empty array is
     * accepted, while a station with no connections key at all makes the start fall back to the
     * default (see MetroConfigTest).
     */
    private static final String NEW_CONFIG =
            "[{\"name\": \"Новая\", \"x\": 5, \"y\": 64, \"z\": 5, \"lines\": [\"Желтая\"], \"connections\": []}]";

    /** Types the command after config/metro.json changed under the running client, then /metroinfo. */
    private static String afterConfigChange(String name, String command) throws Exception {
        Path folder = MetroClient.folder(name, MetroClient.CONFIG);
        // Waiting for this answer makes sure the client has loaded CONFIG before the file changes;
        // without it the write could land before the start, and the later /metroinfo would prove
        // nothing.
        MetroClient client = new MetroClient(folder).send("/metroinfo").await("Соединения:");
        Files.writeString(folder.resolve("config/metro.json"), NEW_CONFIG);
        return client.send(command, "/metroinfo").finish();
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        String out = afterConfigChange("reload", "/metroreload");
        assertTrue(out.contains("[chat] Метро конфиг успешно перезагружен"), out);
        // Новая exists only in NEW_CONFIG, so this shows the file was read again rather than the
        // old stations kept.
        assertTrue(out.contains("Название: Новая"), out);
    }

    @Test
    void loadConfigDownloadsSavesAndUsesTheConfigAndReportsErrors() throws Exception {
        // Only /metro.json gets a config; any other path, such as /bad.json, gets an HTML page
        // that cannot be read as stations.
        HttpServer server = MetroClient.serve(path -> path.equals("/metro.json") ? NEW_CONFIG : "<html>no config</html>");
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Path folder = MetroClient.folder("loadconfig", MetroClient.CONFIG);
            // Port 1 is an address where this server does not listen, a second kind of failure;
            // the lower-case name in /metroinfo новая checks that lookup by name ignores case.
            String out = MetroClient.play(folder, "/metroloadconfig " + address + "/bad.json",
                    "/metroloadconfig http://127.0.0.1:1/metro.json",
                    "/metroloadconfig " + address + "/metro.json", "/metroinfo новая");
            // Three pieces from the split means the error line appeared exactly twice, once for
            // each failing address.
            assertEquals(3, out.split("\\[chat] Ошибка загрузки кастомного конфига: ").length, out);
            assertTrue(out.contains("[chat] Кастомный метро конфиг успешно загружен"), out);
            assertTrue(out.contains("Название: Новая"), out);
            // The downloaded text is written over config/metro.json exactly as it was served.
            assertEquals(NEW_CONFIG, Files.readString(folder.resolve("config/metro.json")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void loadConfigTurnsShortFormsIntoRawAddresses() throws Exception {
        // Four spellings of one file: slash-separated, dot-separated, a GitHub blob page, and a
        // bare repository address, which gets branch main and metro.json.
        String out = MetroClient.play(MetroClient.folder("addresses", MetroClient.CONFIG),
                "/metroloadconfig u/r/main/metro.json", "/metroloadconfig u.r.main.metro.json",
                "/metroloadconfig https://github.com/u/r/blob/main/metro.json", "/metroloadconfig https://github.com/u/r");
        String raw = "Loading custom config from: https://raw.githubusercontent.com/u/r/";
        // Five pieces means the log line with this raw.githubusercontent.com address appeared four
        // times, once per command; the trailing newline pins the whole address.
        assertEquals(5, out.split(raw + "main/metro.json\n").length, out);
    }

    @Test
    void loadConfigResetReadsTheLocalFileAgain() throws Exception {
        String out = afterConfigChange("reset", "/metroloadconfig reset");
        assertTrue(out.contains("[chat] Дефолтный метро конфиг загружен"), out);
        // As with reload, Новая can only come from the rewritten file, so reset read the local
        // file again.
        assertTrue(out.contains("Название: Новая"), out);
    }

    @Test
    void testRendererDrawsARingAtEveryStationWhileOn() throws Exception {
        // Each tick 1 lets the renderer run once, first while on and then after off.
        String out = MetroClient.play(MetroClient.folder("metrotest", MetroClient.CONFIG),
                "/metrotest on", "tick 1", "/metrotest off", "tick 1");
        assertTrue(out.contains("[chat] Визуализация станций включена"), out);
        assertTrue(out.contains("[chat] Визуализация станций выключена"), out);
        // Cuts the output down to what was printed between the first tick and the off command.
        String on = out.substring(out.indexOf("> tick 1"), out.indexOf("> /metrotest off"));
        // Six stations in CONFIG times 37 particles each gives 222 particle lines for that one
        // tick.
        assertEquals(6 * 37, on.split("\\[particle]").length - 1, on);
        // Both points sit one block above Арбатская at 0 64 0, one at its own x and z, one four
        // blocks along x.
        assertTrue(on.contains("[particle] field_11207 0.00 65.00 0.00\n"), on);
        assertTrue(on.contains("[particle] field_11207 4.00 65.00 0.00\n"), on);
        assertFalse(out.substring(out.indexOf("> /metrotest off")).contains("[particle]"), out);
    }

    @Test
    void validateFindsNoErrorsInACleanConfig() throws Exception {
        // CONFIG has every connection both ways, names only existing stations and leaves none
        // without connections, so no message is printed.
        String out = MetroClient.play(MetroClient.folder("validate", MetroClient.CONFIG), "/metrovalidate");
        assertTrue(out.contains("[chat] Проверка конфига завершена. Ошибок не найдено!"), out);
    }

    @Test
    void validateRules() throws Exception {
        // Each station sets off one rule: A names Nowhere; B names C while C names no one; D has
        // no connections and no one names it; A and B share group 1 yet stand 100 blocks apart.
        String out = MetroClient.play(MetroClient.folder("validate-rules", """
                [{"name": "A", "x": 0, "y": 64, "z": 0, "groupId": 1, "connections": ["B", "Nowhere"]},
                 {"name": "B", "x": 100, "y": 64, "z": 0, "groupId": 1, "connections": ["A", "C"]},
                 {"name": "C", "x": 130, "y": 64, "z": 0, "connections": []},
                 {"name": "D", "x": 0, "y": 64, "z": 50, "groupId": 2, "connections": []},
                 {"name": "E", "x": 0, "y": 64, "z": 100, "groupId": 2, "connections": ["F"]},
                 {"name": "F", "x": 0, "y": 64, "z": 105, "connections": ["E"]},
                 {"name": "F", "x": 0, "y": 64, "z": 105, "connections": ["E"]}]"""), "/metrovalidate");
        assertTrue(out.contains("[chat] [ОШИБКА] A ссылается на несуществующую станцию: Nowhere"), out);
        assertTrue(out.contains("[chat] [ВНИМАНИЕ] Односторонняя связь: B -> C"), out);
        assertTrue(out.contains("[chat] [ОШИБКА] Изолированная станция: D не имеет соединений"), out);
        assertTrue(out.contains("[chat] [ОШИБКА] Станции в группе пересадки 1 слишком далеко: A и B (100.0м)"), out);
        // D and E stand 50 blocks apart, within the transfer distance.
        assertFalse(out.contains("группе пересадки 2"), out);
        // C has no connections of its own, but B names it, so being named is enough not to count
        // as isolated.
        assertFalse(out.contains("Изолированная станция: C"), out);

        String empty = MetroClient.play(MetroClient.folder("validate-empty", "[]"), "/metrovalidate");
        // An empty array gets its own message instead of the clean result.
        assertTrue(empty.contains("[chat] Конфиг станций пуст. Нечего проверять."), empty);
    }

    @Test
    void infoShowsTheNearestOrNamedStationAndSuggestsNames() throws Exception {
        // At 95 64 3 the player is about 5.8 blocks from Библиотека at 100 64 0 and about 95 from
        // Арбатская, so the bare /metroinfo picks Библиотека.
        String out = MetroClient.play(MetroClient.folder("info", MetroClient.CONFIG), "pos 95 64 3", "/metroinfo",
                "/metroinfo есенинская", "/metroinfo Нет такой", "suggest /metroinfo СК", "suggest /metroinfo ");
        assertTrue(out.contains("Название: Библиотека\nЛинии: Красная\nКоординаты: X: 100, Y: 64, Z: 0\n"
                + "Соединения: Арбатская, Чеховская"), out);
        assertTrue(out.contains("Название: Есенинская"), out);
        assertTrue(out.contains("[chat] Станция с названием 'Нет такой' не найдена."), out);
        // СК matches, ignoring case, each name that contains ск, in config order; Есенинская
        // matches in its middle, so this is not a prefix match, and Библиотека and Динамо drop
        // out.
        assertTrue(out.contains("suggestions: Арбатская, Чеховская, Есенинская, Филёвская"), out);
        // An empty remainder suggests every station, still in config order.
        assertTrue(out.contains("suggestions: Арбатская, Библиотека, Чеховская, Динамо, Есенинская, Филёвская"), out);
    }
}

/*
 * Drives the metro screen with keys, mouse moves and clicks at screen pixels, and reads back what
 * each frame input drew through MetroClient.frames. Station points follow the map texture drawn at
 * 232 0, 496 by 496: a point is 232 plus mapX / 5 across and mapY / 5 down, so Арбатская at 500
 * 500 sits at 332 100. The buttons at x 15 flip settings that last for the rest of the session and
 * are saved to config/ppl_metro_config.json, so the order of clicks in a test matters.
 */
package net.midevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The metro screen that the M key opens, used through the stand-in client. */
class MetroScreenTest {
    /**
     * The highlight texture clipped to a box; each picked station gets a 20-pixel square around
     * its point, e.g. 322 90 342 110 around 332 100.
     */
    private static final String HIGHLIGHT = "texture assets/ppl_metro/textures/gui/map_r_g.png 232 0 496 496 clip ";

    @Test
    void mapViewShowsTooltipsSelectsCyclesGroupsAndHighlights() throws Exception {
        // Inputs, one group per frame: hover Арбатская; pick it and Библиотека; click Арбатская
        // again and click 534 102, the point of Динамо (1510 / 5 + 232) two pixels from Чеховская
        // at 532 100; click the nearest-station label.
        String out = MetroClient.play(MetroClient.folder("map", MetroClient.CONFIG), "key M",
                "mouse 332 100", "frame",
                "click 332 100", "click 432 100", "frame",
                "click 332 100", "click 534 102 1", "mouse 534 102", "frame",
                "click 20 12", "mouse 332 100", "frame");
        List<String> frames = MetroClient.frames(out);
        assertTrue(frames.get(0).contains("texture assets/ppl_metro/textures/gui/metro_map.png 232 0 496 496\n"), out);
        assertTrue(frames.get(0).contains("tooltip 332 100: Арбатская |  | ЛКМ: Выбрать/Отменить\n"), out);
        // Nothing is picked yet, so the tooltip has no role tag and no box is drawn.
        assertFalse(frames.get(0).contains(HIGHLIGHT), out);
        // The second station picked becomes the end, and both picks get a box.
        assertTrue(frames.get(1).contains("tooltip 432 100: Библиотека [Конец] |"), out);
        assertTrue(frames.get(1).contains(HIGHLIGHT + "322 90 342 110\n"), out);
        assertTrue(frames.get(1).contains(HIGHLIGHT + "422 90 442 110\n"), out);
        // Clicking a picked station again drops it, and its box goes.
        assertFalse(frames.get(2).contains(HIGHLIGHT + "322 90 342 110"), out);
        // Динамо and Чеховская are only ten map units apart, so one tooltip lists both, marks one
        // with >, and offers the right button for the next.
        assertTrue(frames.get(2).contains("tooltip 534 102:   Динамо | > Чеховская |  | ЛКМ: Выбрать/Отменить | ПКМ: След. станция"), out);
        assertTrue(frames.get(2).contains("text \"Ближайшая станция: Арбатская\" 10 10"), out);
        // Clicking the nearest-station label at 20 12 picks that station as the start.
        assertTrue(frames.get(3).contains("tooltip 332 100: Арбатская [Начало] |"), out);
    }

    @Test
    void listViewScrollsSearchesAndSorts() throws Exception {
        // Forty stations, listed from Станция 40 down, on alternate lines.
        String config = IntStream.iterate(40, i -> i > 0, i -> i - 1)
                .mapToObj(i -> String.format("{\"name\": \"Станция %02d\", \"x\": %d, \"y\": 64, \"z\": 0, "
                        + "\"lines\": [\"%s\"], \"connections\": []}", i, i * 10, i % 2 == 0 ? "Синяя" : "Красная"))
                .collect(Collectors.joining(",", "[", "]"));
        // Inputs: switch to the list at 945 15; click the left list at 320 45 and scroll; focus
        // the search box at 900 480 and type; delete one character; press the sort button at 825
        // 480 three times.
        String out = MetroClient.play(MetroClient.folder("list", config), "key M", "click 945 15", "frame",
                "click 320 45", "scroll -3", "frame",
                "click 900 480", "type Станция 1", "frame", "key Backspace", "frame",
                "click 825 480", "frame", "click 825 480", "frame", "click 825 480", "frame");
        List<String> frames = MetroClient.frames(out);
        assertTrue(frames.get(0).contains("text \"Начальная станция\""), out);
        // Rows follow config order, so Станция 40 heads both columns, drawn in its line's colour;
        // even numbers are on Синяя.
        assertTrue(frames.get(0).contains("text \"  Станция 40\" 310 40 #FF5555FF\n"), out);
        assertTrue(frames.get(0).contains("text \"  Станция 40\" 500 40"), out);
        // Scrolling three rows brings Станция 37 up and pushes 38 out of view.
        assertTrue(frames.get(1).contains("text \"  Станция 37\" 310 46"), out);
        assertFalse(frames.get(1).contains("Станция 38"), out);
        // Станция 1 matches 10 to 19 but not 01, and since the config runs downwards, 19 comes
        // first.
        assertTrue(frames.get(2).contains("text \"Станция 1\""), out);
        assertTrue(frames.get(2).contains("text \"  Станция 19\" 500 40"), out);
        assertFalse(frames.get(2).contains("Станция 20"), out);
        // With the last character gone, every name matches the filter again, so the full list
        // returns.
        assertTrue(frames.get(3).contains("text \"  Станция 40\" 500 40"), out);
        assertTrue(frames.get(4).contains("text \"Цвет\""), out);
        // Colour sorting puts Станция 02, an even Синяя station, first.
        assertTrue(frames.get(4).contains("text \"  Станция 02\" 500 40"), out);
        assertTrue(frames.get(5).contains("text \"А-Я\""), out);
        // А-Я orders by name, so Станция 01 leads.
        assertTrue(frames.get(5).contains("text \"  Станция 01\" 500 40"), out);
        assertTrue(frames.get(6).contains("text \"Нет\""), out);
        // Нет brings back config order; the > marks Станция 40, picked earlier in the left list.
        assertTrue(frames.get(6).contains("text \"> Станция 40\" 310 40"), out);
    }

    @Test
    void buildRouteShowsItsCostAndHandsItToTheHud() throws Exception {
        // The click at 15 481 first turns the cost display on; then come Арбатская, Есенинская and
        // the build button at 560 476.
        String out = MetroClient.play(MetroClient.folder("route", MetroClient.CONFIG), "key M", "click 15 481",
                "click 332 100", "click 532 300", "click 560 476", "frame");
        // Each leg costs its block distance plus 100 for a change of line: Чеховская to Динамо is
        // 20 blocks shown as 120.0, so the total is 100 + 100 + 120 + 100 = 420.0.
        assertTrue(out.contains("[chat] Маршрут построен:\n\n"
                + "Арбатская → Библиотека - 100.0 м (Линия Красная)\n"
                + "Библиотека → Чеховская - 100.0 м (Линия Красная)\n"
                + "Чеховская → Динамо - 120.0 м (Пересадка Красная → Синяя)\n"
                + "Динамо → Есенинская - 100.0 м (Линия Синяя)\n\n"
                + "Итоговая стоимость: 420.0 м\n"
                + "Примерное время в пути: 1м 40с\n[screen] closed"), out);
        // Once the screen has closed, the HUD shows the route up to Есенинская.
        assertTrue(MetroClient.frames(out).getFirst().contains("text \"➤ Есенинская\""), out);
    }

    @Test
    void routeRules() throws Exception {
        // Альфа to Дельта: along Красная through Бета (300 blocks), or shorter (200) through Гамма on
        // Синяя, with a change of line each way; Омега has no connections.
        String out = MetroClient.play(MetroClient.folder("route-rules", """
                [{"name": "Альфа", "x": 0, "y": 64, "z": 0, "mapX": 500, "mapY": 2000, "lines": ["Красная"], "connections": ["Бета", "Гамма"]},
                 {"name": "Бета", "x": 100, "y": 64, "z": 50, "mapX": 1000, "mapY": 1500, "lines": ["Красная"], "connections": ["Альфа", "Дельта"]},
                 {"name": "Гамма", "x": 100, "y": 64, "z": 0, "mapX": 1000, "mapY": 2200, "lines": ["Синяя"], "connections": ["Альфа", "Дельта"]},
                 {"name": "Дельта", "x": 200, "y": 64, "z": 0, "mapX": 1500, "mapY": 2000, "lines": ["Красная"], "connections": ["Бета", "Гамма"]},
                 {"name": "Омега", "x": 500, "y": 64, "z": 0, "mapX": 2000, "mapY": 2000, "lines": ["Синяя"], "connections": []}]"""),
                "key M", "click 332 400", "click 560 476", "click 15 481", "click 15 456",
                "click 532 400", "click 560 476", "key M", "click 15 456", "click 332 400", "click 532 400", "click 560 476",
                "key M", "click 332 400", "click 632 400", "click 560 476");
        // Splitting at each key M leaves the start-up output in piece 0; piece 1 holds the build
        // with one station and, after both settings flip, the route to Дельта; piece 2 the route
        // with the route setting back; piece 3 the try for Омега.
        String[] steps = out.split("\n> key M\n");
        assertTrue(steps[1].contains("[chat] Выберите обе станции!"), out);
        // With the route setting off, the path with fewer blocks wins, 100 + 100 through Гамма,
        // although two changes of line make it cost 400 against 300 through Бета.
        assertTrue(steps[1].contains("Альфа → Гамма - 200.0 м (Пересадка Красная → Синяя)\n"
                + "Гамма → Дельта - 200.0 м (Пересадка Синяя → Красная)"), out);
        // Set back, the lower cost wins: through Бета each leg adds an x difference of 100 and a z
        // difference of 50, 150 each.
        assertTrue(steps[2].contains("Альфа → Бета - 150.0 м (Линия Красная)\nБета → Дельта - 150.0 м (Линия Красная)"), out);
        assertTrue(steps[3].contains("[chat] Маршрут не найден!"), out);
        // A failed build leaves the screen open, as it does when a station is missing.
        assertFalse(steps[3].contains("[screen] closed"), out);

        // A station with no line still gives a transfer leg.
        String noLine = MetroClient.play(MetroClient.folder("route-no-line", """
                [{"name": "Альфа", "x": 0, "y": 64, "z": 0, "mapX": 500, "mapY": 2000, "lines": ["Красная"], "connections": ["Бета"]},
                 {"name": "Бета", "x": 100, "y": 64, "z": 0, "mapX": 1500, "mapY": 2000, "connections": ["Альфа"]}]"""),
                "key M", "click 15 481", "click 332 400", "click 532 400", "click 560 476");
        // Бета has no lines, so the leg counts as a change of line, 100 blocks plus 100, with ? in
        // place of a line name.
        assertTrue(noLine.contains("Альфа → Бета - 200.0 м (Пересадка Красная → ?)"), noLine);
    }

    @Test
    void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        Path folder = MetroClient.folder("settings", MetroClient.CONFIG);
        String out = MetroClient.play(folder, "key M", "frame", "click 15 481", "click 15 456", "frame");
        List<String> frames = MetroClient.frames(out);
        // Before the clicks, the cost button at 12 477 shows ✖ and the route button at 12 452
        // shows О.
        assertTrue(frames.get(0).contains("text \"✖\" 12 477") && frames.get(0).contains("text \"О\" 12 452"), out);
        assertTrue(frames.get(1).contains("text \"↔\" 12 477") && frames.get(1).contains("text \"К\" 12 452"), out);
        // The file holds both keys as two-space indented JSON, the cost display on and the route
        // setting off.
        assertEquals("{\n  \"showCost\": true,\n  \"useOptimalRoute\": false\n}",
                Files.readString(folder.resolve("config/ppl_metro_config.json")));
        // No folder() call this time, so a new client reads the same settings file.
        String next = MetroClient.frames(MetroClient.play(folder, "key M", "frame")).getFirst();
        assertTrue(next.contains("text \"↔\" 12 477") && next.contains("text \"К\" 12 452"), next);
    }

    @Test
    void clearRouteClearsItAndClosesTheScreen() throws Exception {
        // BUILD_ROUTE joined by newlines sends the same four input lines in one send.
        String out = MetroClient.play(MetroClient.folder("clear", MetroClient.CONFIG),
                String.join("\n", MetroClient.BUILD_ROUTE), "frame 20", "key M", "click 400 476", "frame 60");
        assertTrue(out.contains("> click 400 476\n[chat] Маршрут очищен\n[screen] closed"), out);
        assertTrue(MetroClient.frames(out).get(0).contains("Арбатская"), out);
        // Frame 0 shows the route on the HUD; after the clear, the HUD no longer names Арбатская.
        assertFalse(MetroClient.frames(out).get(1).contains("Арбатская"), out);
    }
}

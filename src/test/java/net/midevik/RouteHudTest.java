/*
 * Builds the BUILD_ROUTE route from Арбатская to Есенинская in a fresh client, then moves the
 * player with pos inputs and reads the HUD through frame inputs. The HUD lists stations from the
 * current one on in their line colours, with a progress bar and an ETA, and the H key hides, shows
 * or clears it.
 */
package net.midevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The route overlay on the HUD and the H key, through the stand-in client. */
class RouteHudTest {
    private static final String ROUTE = String.join("\n", MetroClient.BUILD_ROUTE);

    @Test
    void hudShowsTheStationsAheadInLineColoursWithTheEta() throws Exception {
        String frame = MetroClient.frames(MetroClient.play(MetroClient.folder("hud", MetroClient.CONFIG),
                ROUTE, "frame 300")).getFirst();
        // #FEFF5555 is drawn for Красная stations and #FE5555FF for Синяя ones.
        assertTrue(frame.contains("text \"• Арбатская\" 10 25 #FEFF5555\n"), frame);
        assertTrue(frame.contains("text \"➤ Чеховская\" 178 25 #FEFF5555\n"), frame);
        assertTrue(frame.contains("text \"➤ Динамо\" 259 25 #FE5555FF\n"), frame);
        assertTrue(frame.contains("text \"ETA: 13с\""), frame);
        // At the start of the route the bar has zero width.
        assertTrue(frame.contains("fill 0 47 0 50 #FEFF5555\n"), frame);
    }

    @Test
    void hudRules() throws Exception {
        // Positions: half way along the first leg, one block off Чеховская at 200 64 1, and
        // exactly on Есенинская; one block off still counts as arrival, since the list then starts
        // from Чеховская and Динамо moves left from 259 to 91.
        List<String> frames = MetroClient.frames(MetroClient.play(MetroClient.folder("hud-rules", MetroClient.CONFIG),
                ROUTE, "pos 50 64 0", "frame 300", "pos 200 64 1", "frame 40", "pos 300 64 20", "frame 2", "frame 60"));
        // Half way from Арбатская to Библиотека: half the bar, 50 blocks at 8 a second.
        assertTrue(frames.get(0).contains("fill 0 47 479 50 #FEFF5555\n"), frames.get(0));
        assertTrue(frames.get(0).contains("text \"ETA: 6с\""), frames.get(0));
        // Библиотека was passed by; at Чеховская the line changes, so no ETA, the transfer label.
        assertTrue(frames.get(1).startsWith("fill 0 20 960 55 #7F000000\ntext \"• Чеховская\" 10 25 #FEFF5555\n"
                + "text \"➤ Динамо\" 91 25 #FE5555FF\n"), frames.get(1));
        assertTrue(frames.get(1).contains("text \"пересадка\" 10 54"), frames.get(1));
        assertFalse(frames.get(1).contains("ETA"), frames.get(1));
        // The last station completes the route, and the HUD fades out.
        assertTrue(frames.get(2).contains("text \"• Есенинская\""), frames.get(2));
        assertEquals("", frames.get(3));
    }

    @Test
    void hKeyHidesAndShowsTheHudAndHoldingItClearsTheRoute() throws Exception {
        String out = MetroClient.play(MetroClient.folder("h-key", MetroClient.CONFIG),
                ROUTE, "key H", "frame 20", "key H", "frame 20", "hold H 1200", "frame 60");
        assertTrue(out.contains("> key H\n[chat] Маршрут скрыт\n[chat] Вы можете зажать кнопку, чтобы очистить маршрут\n"), out);
        // Two pieces means the hint about holding H is shown only once, on the first hide.
        assertEquals(2, out.split("Вы можете зажать").length, out);
        assertTrue(out.contains("> key H\n[chat] Маршрут показан\n> frame"), out);
        assertTrue(out.contains("> hold H 1200\n[chat] Маршрут очищен\n> frame"), out);
        List<String> frames = MetroClient.frames(out);
        // Frames in turn: hidden, shown again, and empty once the route is cleared.
        assertEquals("", frames.get(0));
        assertTrue(frames.get(1).contains("• Арбатская"), out);
        assertEquals("", frames.get(2));
    }
}

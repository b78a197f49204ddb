/*
 * On each client tick, while enabled, calls world.method_8406 at a ring of points around every
 * loaded station through drawStationCircle. register must be called to hook the end-of-tick event,
 * after which setEnabled switches the work on and off without unregistering.
 */
package net.midevik;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class MetroTestRenderer {

    /**
     * Starts false, so registering alone does nothing until setEnabled(true).
     */
    private static boolean enabled = false;

    // Включить/выключить рисование
    public static void setEnabled(boolean state) {
        enabled = state;
    }

    public static void register() {
        // Слушаем момент, когда клиент завершит текущий тик
        ClientTickEvents.END_CLIENT_TICK.register(MetroTestRenderer::onEndTick);
    }

    private static void onEndTick(class_310 client) {
        // Если не активен или нет world, выходим
        if (!enabled || client.field_1687 == null) return;

        // Reads the live station list on every tick, so a background reload takes effect on the
        // next tick.
        List<MetroConfig.Station> stations = MetroConfig.getStations();
        if (stations.isEmpty()) return;

        for (MetroConfig.Station station : stations) {
            drawStationCircle(client.field_1687, station);
        }
    }

    private static void drawStationCircle(class_638 world, MetroConfig.Station station) {
        double radius = 4.0;
        int points = 36;

        // «Центральная» точка станции
        world.method_8406(
                class_2398.field_11207,
                station.x, station.y + 1, station.z,
                0, 0, 0
        );

        // Точки по окружности вокруг станции
        for (int i = 0; i < points; i++) {
            // 36 points 10 degrees apart on radius 4 in the x–z plane, one unit above the station;
            // i = 9 gives angle π/2, so x ≈ station.x and z = station.z + 4.
            double angle = 2 * Math.PI * i / points;
            double x = station.x + radius * Math.cos(angle);
            double z = station.z + radius * Math.sin(angle);
            double y = station.y + 1;

            world.method_8406(
                    class_2398.field_11207,
                    x, y, z,
                    0, 0, 0
            );
        }
    }
}

/*
 * Sets up the client side of the metro mod by registering commands, the route renderer and two key
 * bindings, then polling both keys at the end of every client tick. The menu key opens MetroScreen
 * when a player exists. The route key is timed across ticks through static fields: a short tap
 * toggles route visibility on release, and holding it for a second clears the route once. Each
 * outcome is reported to the player in chat. The hold start time also marks whether a hold is in
 * progress, so it must return to zero after each release.
 */
package net.midevik.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.midevik.MetroCommands;
import net.midevik.MetroScreen;
import net.midevik.MetroTestRenderer;
import net.midevik.ppl_metro;

public class ppl_metroClient implements ClientModInitializer {
    private static class_304 openMenuKey;
    private static class_304 toggleRouteKey;
    /**
     * Time in milliseconds when the current hold of the route key began; zero means no hold is in
     * progress.
     */
    private static long toggleRouteHoldStart = 0;
    /**
     * Set once the long-hold clear has fired, so holding past one second clears the route a single
     * time instead of on every later tick.
     */
    private static boolean toggleRouteHandled = false;
    private static long toggleRouteStart = 0;
    private static boolean toggleDone = false;
    private static boolean routeCleared = false;
    private static int lastCountdown = -1;
    /**
     * Unlike the static fields, this belongs to the initializer instance, so the hint appears once
     * per instance, on the first short tap that reaches a player.
     */
    private boolean firstRouteMessageShown = false;

    @Override
    public void onInitializeClient() {
        // Регистрация команд
        MetroCommands.register();

        // Рендерер маршрута
        MetroTestRenderer.register();

        // Кнопка меню: M
        openMenuKey = KeyBindingHelper.registerKeyBinding(
                new class_304("key.metro.open_menu", class_3675.class_307.field_1668, 77, "category.metro")
        );

        // Кнопка показать/скрыть маршрут: H
        toggleRouteKey = KeyBindingHelper.registerKeyBinding(
                new class_304("key.metro.toggle_route", class_3675.class_307.field_1668, 72, "category.metro")
        );


        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Меню по M
            while (openMenuKey.method_1436()) {
                // Each loop pass handles one press; with no player the screen is not opened.
                if (client.field_1724 != null) client.method_1507(new MetroScreen());
            }

            // Показать/скрыть маршрут по кнопке
            if (toggleRouteKey.method_1434()) {
                // On the first tick the key reads as held, only the start time is recorded, so
                // timing is measured from the following ticks.
                if (toggleRouteHoldStart == 0) {
                    toggleRouteHoldStart = System.currentTimeMillis();
                    lastCountdown = -1;
                    toggleRouteHandled = false;
                } else {
                    long heldTime = System.currentTimeMillis() - toggleRouteHoldStart;
                    // Example: pressed at time t, the clear fires on the first tick at t+1000 ms
                    // or later, and the flag blocks repeats until release.
                    if (heldTime >= 1000 && !toggleRouteHandled) {
                        ppl_metro.clearRoute();
                        if (client.field_1724 != null)
                            client.field_1724.method_7353(class_2561.method_43470("Маршрут очищен").method_27692(class_124.field_1065), false);
                        toggleRouteHandled = true;
                    }
                }
            } else {
                // Acts only on a release that follows a recorded hold: a 300 ms tap toggles
                // visibility, while a release after a 1200 ms hold, already cleared, just resets.
                if (toggleRouteHoldStart != 0) {
                    long heldTime = System.currentTimeMillis() - toggleRouteHoldStart;
                    if (heldTime < 1000) {
                        ppl_metro.toggleRouteVisibility();
                        if (client.field_1724 != null) {
                            // Read after toggling, so the message reports the new state.
                            if (ppl_metro.isRouteVisible()) {
                                client.field_1724.method_7353(class_2561.method_43470("Маршрут показан").method_27692(class_124.field_1060), false);
                            } else {
                                client.field_1724.method_7353(class_2561.method_43470("Маршрут скрыт").method_27692(class_124.field_1061), false);
                            }
                            // --- Подсказка только при первом переключении маршрута ---
                            if (!firstRouteMessageShown) {
                                firstRouteMessageShown = true;
                                client.field_1724.method_7353(
                                        class_2561.method_43470("Вы можете зажать кнопку, чтобы очистить маршрут")
                                                .method_27692(class_124.field_1080), // серый
                                        false
                                );
                            }
                        }
                    }
                    // Returning to zero lets the next press start a fresh hold.
                    toggleRouteHoldStart = 0;
                    toggleRouteHandled = false;
                    lastCountdown = -1;
                }
            }
        });
    }
}

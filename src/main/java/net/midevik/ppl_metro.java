/*
 * Shows a metro route on the in-game HUD: a row of station labels, a progress bar toward the next
 * station tinted by line colour, an ETA and a fading transfer notice. setCurrentRoute copies the
 * stations and resets the shared static state. onInitialize registers renderMetroHud, which on
 * each call measures the player against the current and next stations, eases the shown values
 * toward their targets by the frame delta, and on every second call may advance
 * currentStationIndex. When the index reaches the last station the route counts as completed and
 * the HUD fades out.
 */
package net.midevik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

public class ppl_metro implements ModInitializer {
    private static List<String> currentRoute = Collections.emptyList();
    /**
     * Stations in travel order; the hop being travelled always runs from currentStationIndex to
     * the element after it.
     */
    private static List<MetroConfig.Station> routeStations = new ArrayList<>();
    private static int currentStationIndex = 0;
    private static int frameCounter = 0;
    private static final int CHECK_INTERVAL = 2;
    /**
     * Radius that counts as arriving at a station and that is also cut from each end of a hop when
     * computing the bar's progress.
     */
    private static final double TRIGGER_DISTANCE = 10.0;
    private static class_243 currentStartPoint;
    private static class_243 currentEndPoint;
    /**
     * Opacity of the whole HUD from 0 to 1; nothing is drawn at or below 0.01.
     */
    private static float animationProgress = 0.0f;
    private static float smoothedProgress = 0.0f;
    private static final float ANIMATION_SPEED = 0.1f;
    private static boolean routeCompleted = false;
    private static long routeCompleteTime = 0;
    private static int currentLineColor = 0x55FF55;
    private static int targetLineColor = 0x55FF55;
    /**
     * How far currentLineColor has moved toward targetLineColor; it is reset to 0 whenever a new
     * target is chosen.
     */
    private static float colorTransitionProgress = 0.0f;
    private static final float COLOR_TRANSITION_SPEED = 0.005f;
    /**
     * Set to currentStationIndex when the next hop shares no line with the current station,
     * otherwise -1; a match shows the transfer notice and hides the ETA.
     */
    private static int transferStationIndex = -1;
    private static float transferMessageAlpha = 0.0f;
    private static final float TRANSFER_MESSAGE_FADE_SPEED = 0.05f;
    private static boolean routeVisible = true;
    private static final double MINECART_SPEED_BPS = 8.0;
    /**
     * A negative value means no ETA is available.
     */
    private static double displayedEtaSeconds = -1.0;
    private static double targetEtaSeconds = -1.0;

    @Override
    public void onInitialize() {
        MetroConfig.load();
        HudRenderCallback.EVENT.register(this::renderMetroHud);
        MetroModConfig.class.getName();
    }

    /**
     * Progress, completion and ETA are reset and animationProgress starts at 0, so the HUD fades
     * in. The list is copied, so later edits to the caller's list do not reach the HUD.
     * updateTargetPoints also sets the line colour and the transfer marker.
     */
    public static void setCurrentRoute(List<MetroConfig.Station> route) {
        routeStations = new ArrayList<>(route);
        currentStationIndex = 0;
        animationProgress = 0.0f;
        smoothedProgress = 0.0f;
        routeCompleted = false;
        routeCompleteTime = 0;
        displayedEtaSeconds = -1.0;
        targetEtaSeconds = -1.0;
        updateTargetPoints();
        updateRouteDisplay();
    }

    /**
     * At the last station there is no next one, so the end point equals the start point.
     */
    private static void updateTargetPoints() {
        if (routeStations.isEmpty()) return;
        MetroConfig.Station start = routeStations.get(currentStationIndex);
        MetroConfig.Station end = getNextStation();
        currentStartPoint = new class_243(start.x, start.y, start.z);
        currentEndPoint = end != null ? new class_243(end.x, end.y, end.z) : currentStartPoint;
        updateLineColor();
    }

    /**
     * Returns null at the last station; callers treat this as no further hop.
     */
    private static MetroConfig.Station getNextStation() {
        if (currentStationIndex + 1 >= routeStations.size()) return null;
        return routeStations.get(currentStationIndex + 1);
    }

    /**
     * Passed stations drop out. The current station gets a dot prefix and each later one an arrow
     * prefix. The formatting code is stripped when drawing, but the dot or arrow stays in the
     * label.
     */
    private static void updateRouteDisplay() {
        currentRoute = new ArrayList<>();
        if (routeStations.isEmpty()) return;
        for (int i = currentStationIndex; i < routeStations.size(); i++) {
            MetroConfig.Station station = routeStations.get(i);
            String status = (i == currentStationIndex) ? "§7• " : "§a➤ ";
            currentRoute.add(status + station.name);
        }
    }

    public static void toggleRouteVisibility() {
        routeVisible = !routeVisible;
    }

    public static void setRouteVisible(boolean visible) {
        routeVisible = visible;
    }

    public static boolean isRouteVisible() {
        return routeVisible;
    }

    /**
     * updateAnimation targets 0 for an empty list, so the HUD then fades out.
     */
    public static void clearRoute() {
        routeStations.clear();
        currentRoute = Collections.emptyList();
    }

    private void renderMetroHud(class_332 context, class_9779 renderTickCounter) {
        class_310 client = class_310.method_1551();
        // While hidden nothing updates, so progress and ETA resume from their old values once
        // shown again.
        if (client == null || client.field_1724 == null || client.field_1690.field_1842 || !routeVisible) return;

        // Each easing step below is multiplied by this value.
        float delta = renderTickCounter.method_60637(true);
        updateColorTransition(delta);
        
        // These defaults stand when the route is complete or empty, or when the current station is
        // the last one.
        float progress = 0;
        targetEtaSeconds = -1.0;

        if (!routeCompleted && !routeStations.isEmpty()) {
            MetroConfig.Station currentStation = routeStations.get(currentStationIndex);
            MetroConfig.Station nextStation = getNextStation();
            
            if (nextStation != null) {
                class_243 a = new class_243(currentStation.x, currentStation.y, currentStation.z);
                class_243 b = new class_243(nextStation.x, nextStation.y, nextStation.z);
                class_243 playerPos = client.field_1724.method_19538();
                
                // The player's offset from the current station is projected onto the hop
                // direction, which gives how far along the hop they are even when off the straight
                // line.
                class_243 direction = b.method_1020(a);
                double totalDistance = direction.method_1033();
                class_243 ap = playerPos.method_1020(a);
                double projection = ap.method_1026(direction.method_1029());
                double distanceFromA = a.method_1022(playerPos);

                progress = calculateProgress(distanceFromA, totalDistance, projection);
                
                // A hop is a transfer when the two stations list no line in common.
                boolean isTransfer = Collections.disjoint(currentStation.lines, nextStation.lines);
                double remainingDistanceForEta;
                double speed;

                // a transfer is estimated by straight-line distance at a lower speed
                if (isTransfer) {
                    remainingDistanceForEta = calculateEuclideanDistance(playerPos, b);
                    speed = 4.3;
                } else {
                    remainingDistanceForEta = calculateManhattanDistanceXZ(playerPos, b);
                    speed = MINECART_SPEED_BPS;
                }
                // For example, 150 blocks of X plus Z distance on one line gives 150 / 8 = 18.75
                // s, shown as 19 s.
                targetEtaSeconds = remainingDistanceForEta / speed;
            }
        }
        
        // Closes a tenth of the gap per unit of delta. At delta 1, going from 0 toward 0.5, the
        // bar reads 0.05, then 0.095, and so on.
        smoothedProgress += (progress - smoothedProgress) * 0.1f * delta;
        smoothedProgress = class_3532.method_15363(smoothedProgress, 0.0f, 1.0f);

        // The first valid ETA is shown at once rather than eased up from -1. After that it eases,
        // and it falls below 0 again once the target returns to -1.
        if (displayedEtaSeconds < 0) displayedEtaSeconds = targetEtaSeconds;
        else displayedEtaSeconds += (targetEtaSeconds - displayedEtaSeconds) * 0.1f * delta;
        
        updateAnimation(delta);
        
        // This runs after the values above are computed, so a station change shows up from the
        // next frame.
        if (!routeCompleted && !routeStations.isEmpty()) {
            checkStationProximity(client.field_1724.method_19538());
        }

        if (animationProgress > 0.01f) {
            int width = client.method_22683().method_4486();
            int yPos = 25;
            int elementHeight = 20;

            drawBackground(context, width, yPos, elementHeight);
            drawStations(context, client, yPos);
            drawProgressBar(context, width, yPos, elementHeight);
            drawETA(context, client, displayedEtaSeconds, yPos);
            
            // The notice fades toward full while the current hop is a transfer and toward zero
            // otherwise, closing 5% of the gap per unit of delta.
            float desiredAlpha = (currentStationIndex == transferStationIndex) ? 1.0f : 0.0f;
            transferMessageAlpha += (desiredAlpha - transferMessageAlpha) * TRANSFER_MESSAGE_FADE_SPEED * delta;
            transferMessageAlpha = class_3532.method_15363(transferMessageAlpha, 0.0f, 1.0f);
            
            // The text is drawn at double scale, so the coordinates are halved: x 10 becomes 5 and
            // y 55 becomes 27.
            if (transferMessageAlpha > 0.05f) {
                String transferText = "пересадка";
                int x = 10;
                int y = yPos + elementHeight + 10;
                context.method_51448().method_22903();
                float scale = 2.0f;
                context.method_51448().method_22905(scale, scale, scale);
                int scaledX = (int) (x / scale);
                int scaledY = (int) (y / scale);
                // The fade goes into the top byte and the colour stays white; at full opacity the
                // result is 0xFFFFFFFF.
                int alphaColor = ((int) (transferMessageAlpha * 255.0f) << 24) | 0xFFFFFF;
                context.method_27535(client.field_1772, class_2561.method_43470(transferText), scaledX, scaledY, alphaColor);
                context.method_51448().method_22909();
            }
        }
    }

    private void drawETA(class_332 context, class_310 client, double etaSeconds, int yPos) {
        // The ETA is hidden when there is none or during a transfer. It sits right-aligned with a
        // 10-pixel margin, 13 pixels below the label row.
        if (etaSeconds < 0 || currentStationIndex == transferStationIndex) return;
        int width = client.method_22683().method_4486();
        String etaText = formatEta(etaSeconds);
        int textWidth = client.field_1772.method_1727(etaText);
        int xPos = width - textWidth - 10;
        int alpha = (int)(255 * animationProgress);
        if (alpha <= 4) return;
        int color = (alpha << 24) | 0xFFFFFF;
        context.method_27535(client.field_1772, class_2561.method_43470(etaText), xPos, yPos + 13, color);
    }

    /**
     * Rounds to whole seconds and splits at a minute: 75.4 gives "1м 15с" and 42.6 gives "43с".
     */
    private String formatEta(double totalSeconds) {
        if (totalSeconds < 0) return "";
        int seconds = (int) Math.round(totalSeconds);
        if (seconds >= 60) {
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            return String.format("ETA: %dм %dс", minutes, remainingSeconds);
        }
        return String.format("ETA: %dс", seconds);
    }

    // progress between stations, ignoring the trigger zone around each end
    private float calculateProgress(double distanceFromA, double totalDistance, double projection) {
        // With stations 100 apart, the usable span is 80. A projection of 50 gives (50 - 10) / 80
        // = 0.5. Anywhere within 10 of the start station gives 0.
        if (distanceFromA > TRIGGER_DISTANCE) {
            double effectiveDistance = Math.max(totalDistance - TRIGGER_DISTANCE * 2, 0.1);
            double clampedProjection = class_3532.method_15350(projection - TRIGGER_DISTANCE, 0, totalDistance - TRIGGER_DISTANCE * 2);
            return (float) class_3532.method_15350(clampedProjection / effectiveDistance, 0, 1);
        }
        return 0;
    }

    private void updateAnimation(float delta) {
        // Targets 1 only while a route is loaded and not completed. Each call then closes a tenth
        // of the gap per unit of delta.
        float targetAlpha = routeCompleted ? 0.0f : (!routeStations.isEmpty() ? 1.0f : 0.0f);
        animationProgress = class_3532.method_15363(animationProgress + (targetAlpha - animationProgress) * ANIMATION_SPEED * delta, 0.0f, 1.0f);
    }

    private void checkStationProximity(class_243 playerPos) {
        // This runs from the HUD render, so frameCounter counts rendered frames, and stations are
        // tested on every second frame.
        if (frameCounter++ % CHECK_INTERVAL != 0) return;
        // The first station in range wins, and the scan starts at the current index, so it never
        // moves the index backward. It can skip intermediate stations.
        for (int i = currentStationIndex; i < routeStations.size(); i++) {
            MetroConfig.Station station = routeStations.get(i);
            class_243 stationPos = new class_243(station.x, station.y, station.z);
            double distance = playerPos.method_1022(stationPos);
            if (distance <= TRIGGER_DISTANCE) {
                if (i != currentStationIndex) {
                    currentStationIndex = i;
                    updateTargetPoints();
                    updateRouteDisplay();
                    updateLineColor();
                    // The colour fade restarts even if the target colour is unchanged.
                    colorTransitionProgress = 0.0f;
                }
                break;
            }
        }
        // Reaching the last station, which for a one-station route happens on the first check,
        // completes the route. That stops progress, ETA and proximity checks and fades the HUD
        // out.
        if (currentStationIndex >= routeStations.size() - 1) {
            routeCompleted = true;
            routeCompleteTime = System.currentTimeMillis();
        }
    }

    private void drawBackground(class_332 context, int width, int yPos, int elementHeight) {
        // A black band whose opacity rises to 128 as the HUD fades in. It spans from 5 above the
        // labels to 10 below the element height, which for y 25 is 20 to 55.
        int bgAlpha = (int) (128 * animationProgress);
        context.method_25294(0, yPos - 5, width, yPos + elementHeight + 10, bgAlpha << 24);
    }

    private void drawStations(class_332 context, class_310 client, int yPos) {
        int x = 10;
        // All labels share one opacity, so they are either all drawn or all skipped. Each label
        // starts 15 pixels after the previous one ends.
        for (String station : currentRoute) {
            int color = getColorForStation(station);
            int alpha = (int) (255 * animationProgress);
            if (alpha <= 4) continue;
            color = (alpha << 24) | (color & 0xFFFFFF);
            String cleanStation = station.replaceAll("§.", "");
            context.method_27535(client.field_1772, class_2561.method_43470(cleanStation), x, yPos, color);
            x += client.field_1772.method_1727(cleanStation) + 15;
        }
    }

    /**
     * A hop's colour comes from the first line the two stations share. A transfer takes the next
     * station's first line. At the last station the current station's first line is used.
     */
    private static void updateLineColor() {
        if (routeStations.isEmpty()) return;
        MetroConfig.Station currentStation = routeStations.get(currentStationIndex);
        MetroConfig.Station nextStation = getNextStation();
        int newTargetColor = currentLineColor;
        boolean isTransfer = false;
        if (nextStation != null) {
            List<String> commonLines = new ArrayList<>(currentStation.lines);
            commonLines.retainAll(nextStation.lines);
            if (!commonLines.isEmpty()) {
                newTargetColor = getLineColor(commonLines.get(0));
            } else {
                newTargetColor = getStationLineColor(nextStation);
                isTransfer = true;
            }
        } else {
            newTargetColor = getStationLineColor(currentStation);
        }
        if (newTargetColor != targetLineColor) {
            targetLineColor = newTargetColor;
            colorTransitionProgress = 0.0f;
        }
        transferStationIndex = isTransfer ? currentStationIndex : -1;
    }

    /**
     * Progress grows by 0.005 per unit of delta, so a fade spans 200 units of delta in total.
     * Because currentLineColor becomes the next start, it approaches the target quickly at first
     * and lands on it exactly at 1.
     */
    private void updateColorTransition(float delta) {
        if (colorTransitionProgress < 1.0f) {
            colorTransitionProgress += COLOR_TRANSITION_SPEED * delta;
            colorTransitionProgress = class_3532.method_15363(colorTransitionProgress, 0.0f, 1.0f);
            currentLineColor = interpolateColor(currentLineColor, targetLineColor, colorTransitionProgress);
        }
    }

    /**
     * Each channel is blended separately. Halfway from 0x55FF55 to 0xFF5555, red goes 85 to 170
     * and green goes 255 to 170.
     */
    private int interpolateColor(int startColor, int endColor, float progress) {
        int a1 = (startColor >> 24) & 0xff;
        int r1 = (startColor >> 16) & 0xff;
        int g1 = (startColor >> 8) & 0xff;
        int b1 = startColor & 0xff;
        int a2 = (endColor >> 24) & 0xff;
        int r2 = (endColor >> 16) & 0xff;
        int g2 = (endColor >> 8) & 0xff;
        int b2 = endColor & 0xff;
        int a = (int) (a1 + (a2 - a1) * progress);
        int r = (int) (r1 + (r2 - r1) * progress);
        int g = (int) (g1 + (g2 - g1) * progress);
        int b = (int) (b1 + (b2 - b1) * progress);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Any name not listed falls back to 0xAAAAAA.
     */
    public static int getLineColor(String lineName) {
        return switch (lineName) {
            case "Красная" -> 0xFF5555;
            case "Зеленая" -> 0x55FF55;
            case "Синяя" -> 0x5555FF;
            case "Голубая" -> 0x00FFFF;
            case "Фиолетовая" -> 0xA233FF;
            case "Оранжевая" -> 0xFFA500;
            case "Желтая" -> 0xFFFF00;
            case "Розовая" -> 0xFF69B4;
            default -> 0xAAAAAA;
        };
    }

    private static int getStationLineColor(MetroConfig.Station station) {
        if (!station.lines.isEmpty()) {
            return getLineColor(station.lines.getFirst());
        }
        return 0xAAAAAA;
    }

    private void drawProgressBar(class_332 context, int width, int yPos, int elementHeight) {
        // A 3-pixel bar 2 pixels below the labels. Its width is the screen width times the eased
        // progress, and its alpha replaces whatever alpha the line colour carries.
        int barY = yPos + elementHeight + 2;
        int barAlpha = (int) (255 * animationProgress);
        int barWidth = (int) (width * smoothedProgress);
        int coloredBar = (barAlpha << 24) | (currentLineColor & 0xFFFFFF);
        context.method_25294(0, barY, barWidth, barY + 3, coloredBar);
    }

    /**
     * Only the horizontal axes are summed, so height difference is ignored.
     */
    private double calculateManhattanDistanceXZ(class_243 a, class_243 b) {
        double dx = Math.abs(a.field_1352 - b.field_1352);
        double dz = Math.abs(a.field_1350 - b.field_1350);
        return dx + dz;
    }

    private double calculateEuclideanDistance(class_243 a, class_243 b) {
        return a.method_1022(b);
    }

    private int getColorForStation(String station) {
        // The pattern removes a formatting code plus the following symbol and space, so "§7• Name"
        // becomes "Name" for the lookup; a missing station or one without lines is drawn white.
        MetroConfig.Station s = MetroConfig.getStationByName(station.replaceAll("§.. ", ""));
        if (s != null && !s.lines.isEmpty()) {
            return getLineColor(s.lines.getFirst());
        }
        return 0xFFFFFF;
    }
}

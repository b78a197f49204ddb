/*
 * Runs a two-mode screen for planning a metro trip between two chosen stations, shown either as a
 * scaled map texture or as two scrollable, searchable station columns. The constructor loads
 * stations and starts a background version check. method_25426 rebuilds the widgets, the station
 * clusters and the nearest station each time it runs, and mapMode decides which widgets exist.
 * Mouse handlers and the render pass use the same layout numbers, so hit boxes match what is
 * drawn. Selection fills selectedStart and then selectedEnd. calculateRoute runs a shortest-path
 * search over station connections, reports cost and time in chat, and hands the route to
 * ppl_metro.
 */
package net.midevik;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_7919;

public class MetroScreen extends class_437 {

    private static final String VERSION_URL = "https://metro-updates.example/versions.json";
    private static final String CURRENT_VERSION = "1.0";
    /**
     * Both flags are written by the update-check thread and read by the render pass, so they are
     * volatile to make the background write visible on the render side.
     */
    private volatile String latestVersion = CURRENT_VERSION;
    private volatile boolean isUpdateAvailable = false;
    /**
     * Fixed when the instance is created; with CURRENT_VERSION equal to "1.0" it is false, so the
     * DEV banners appear only if the constant gains "DEV".
     */
    private final boolean isDevVersion = CURRENT_VERSION.contains("DEV");
    /**
     * Grows every frame and is never reset; only its fractional part is used as the hue, so the
     * banner colour cycles through the spectrum.
     */
    private float hue = 0;

    // Константы для текста кнопок
    private class_4185 toggleCostButton;
    private class_4185 routeModeButton;
    /**
     * Paired labels for the two toggle buttons; the toggle handlers swap between them after
     * flipping the stored config value, so each label always matches the current setting.
     */
    private static final class_2561 SHOW_COST_TEXT = class_2561.method_43470("↔").method_27692(class_124.field_1060);
    private static final class_2561 HIDE_COST_TEXT = class_2561.method_43470("✖").method_27692(class_124.field_1061);
    private static final class_2561 OPTIMAL_MODE_TEXT = class_2561.method_43470("О").method_27692(class_124.field_1060);
    private static final class_2561 SHORTEST_MODE_TEXT = class_2561.method_43470("К").method_27692(class_124.field_1061);

    // Текстуры
    private static final class_2960 MAP_TEXTURE = class_2960.method_60655("ppl_metro", "textures/gui/metro_map.png");
    private static final class_2960 HIGHLIGHT_MAP_B_P = class_2960.method_60655("ppl_metro", "textures/gui/map_b_p.png");
    private static final class_2960 HIGHLIGHT_MAP_C_Y = class_2960.method_60655("ppl_metro", "textures/gui/map_c_y.png");
    private static final class_2960 HIGHLIGHT_MAP_R_G = class_2960.method_60655("ppl_metro", "textures/gui/map_r_g.png");
    private static final class_2960 HIGHLIGHT_MAP_PURPLE = class_2960.method_60655("ppl_metro", "textures/gui/map_purple.png");

    // Режим отображения
    private boolean mapMode = true;
    private class_4185 toggleModeButton;

    // Данные станций
    private final List<MetroConfig.Station> stations;
    /**
     * The two ends of the route; stations are compared by identity (==) everywhere on this screen,
     * so these must be objects from the stations list.
     */
    private MetroConfig.Station selectedStart;
    private MetroConfig.Station selectedEnd;
    /**
     * Pixels the station columns are shifted up; kept between 0 and the maximum computed in
     * method_25401, and reset to 0 whenever the search results change.
     */
    private float scrollOffset = 0;

    // Списки станций
    private final int columnWidth = 150;
    private final int columnSpacing = 20;
    private final int lineHeight = 12;

    // Поиск и сортировка
    private class_342 searchField;
    /**
     * The filtered and optionally sorted view of stations that both columns draw and hit-test; row
     * i is at startY + i * lineHeight.
     */
    private List<MetroConfig.Station> searchResults = new ArrayList<>();
    private class_4185 sortButton;
    /**
     * Static, so the chosen sort order carries over to the next instance of this screen.
     */
    private static SortType sortType = SortType.NONE;

    /**
     * Cycled in declaration order by toggleSortType, so the order of the constants sets the order
     * in which the button steps through them.
     */
    private enum SortType {
        NONE,
        COLOR,
        ALPHABETICAL
    }

    // Станция, ближайшая к игроку
    private MetroConfig.Station nearestStation;
    private class_4185 reloadButton;

    // Группы станций на карте
    private Map<Integer, List<MetroConfig.Station>> groupedStations = new HashMap<>();

    // Позиция отображаемого текста с ближайшей станцией
    private int nearestStationTextX;
    /**
     * The label's bounding box is recorded during rendering and read by handleNearestStationClick,
     * so clicks are tested against the box from the last frame drawn; an X of -1 means no label
     * was drawn.
     */
    private int nearestStationTextY;
    private int nearestStationTextWidth;
    private int nearestStationTextHeight;

    // Выбор станций
    private Map<Integer, Integer> selectedStationIndex = new HashMap<>();

    // Масштаб и смещение карты
    private float mapScale = 1.0f;
    private int mapOffsetX = 0;
    private int mapOffsetY = 0;

    public MetroScreen() {
        super(class_2561.method_43470("Метро"));
        // stations must be set before updateSearchResults runs, because that method streams over
        // it to fill searchResults.
        this.stations = MetroConfig.getStations();
        // The list starts with every station (an empty query matches all names), sorted by
        // whatever static sortType is still in effect.
        updateSearchResults("");
        checkForUpdates();
    }

    // Находим ближайшую станцию к игроку
    private MetroConfig.Station findNearestStation() {
        // Without a client or player there is no position to measure from, so the label falls back
        // to the no-station text.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) {
            System.out.println("Client or player is null!");
            return null;
        }

        class_243 playerPos = this.field_22787.field_1724.method_19538();
        // Picks the minimum by squared distance, which gives the same order as true distance
        // without a square root; an empty station list gives null.
        return stations.stream()
                .min(Comparator.comparingDouble(station ->
                        calculateSquaredDistanceToPlayer(station, playerPos)
                ))
                .orElse(null);
    }

    // Расчёт квадрата расстояния до игрока
    private double calculateSquaredDistanceToPlayer(MetroConfig.Station station, class_243 playerPos) {
        // Uses the world coordinates x, y and z, not the map coordinates mapX and mapY used for
        // drawing.
        double dx = station.x - playerPos.field_1352;
        double dy = station.y - playerPos.field_1351;
        double dz = station.z - playerPos.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    // Обработка прокрутки списка
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The scroll range is sized from the full station count, not the filtered results, with
        // 100 pixels of the height reserved; for example 50 stations at 12 px on a 400-px screen
        // give max(0, 600 - 300) = 300.
        float maxScroll = Math.max(0, stations.size() * lineHeight - (this.field_22790 - 100));
        // Each unit of verticalAmount moves the list 10 pixels, and positive amounts scroll back
        // toward the top; the result is clamped to 0 to maxScroll.
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset - (float) verticalAmount * 10, maxScroll));
        return true;
    }

    // Обработка кликов мыши
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The nearest-station label is tested first and consumes the click, so a click on it never
        // reaches the map or the lists.
        if (handleNearestStationClick(mouseX, mouseY, button)) {
            return true;
        }

        // In list mode both columns are checked; their x ranges do not overlap, so at most one of
        // them can match.
        if (mapMode) {
            handleMapStationClick(mouseX, mouseY, button);
        } else {
            handleStationClick(mouseX, mouseY, true);
            handleStationClick(mouseX, mouseY, false);
        }
        // The parent handler is still called after a map or list hit, so added widgets such as the
        // buttons also see the click.
        return super.method_25402(mouseX, mouseY, button);
    }

    // Выбор станции при клике на ближайшую станцию
    private boolean handleNearestStationClick(double mouseX, double mouseY, int button) {
        // The -1 check skips a box left over from a frame where no nearest station was drawn.
        if (nearestStation != null && button == 0 && nearestStationTextX != -1 &&
                mouseX >= nearestStationTextX && mouseX <= nearestStationTextX + nearestStationTextWidth &&
                mouseY >= nearestStationTextY && mouseY <= nearestStationTextY + nearestStationTextHeight) {

            // Fills the start first and then the end, never putting the same station in both; when
            // both are already set the click changes nothing but is still consumed.
            if (selectedStart == null) {
                if (nearestStation != selectedEnd) {
                    selectedStart = nearestStation;
                }
            } else if (selectedEnd == null) {
                if (nearestStation != selectedStart) {
                    selectedEnd = nearestStation;
                }
            }
            return true;
        }
        return false;
    }

    // Выбор станции в списке
    private void handleStationClick(double mouseX, double mouseY, boolean isStartColumn) {
        // The column x positions must match renderStationList exactly, or clicks would land on
        // different rows than the ones shown.
        int baseX = isStartColumn ?
                (this.field_22789 / 2 - columnWidth - columnSpacing) :
                (this.field_22789 / 2 + columnSpacing);
        // Rows start at y 40 and move up by the scroll offset; with scrollOffset 24, row 0 sits at
        // y 16 and is hidden, while row 2 sits at y 40 and is shown.
        int startY = 40 - (int) scrollOffset;

        for (int i = 0; i < searchResults.size(); i++) {
            int yPos = startY + i * lineHeight;
            // Skips the same rows that renderStationList hides, so a hidden row cannot be clicked.
            if (yPos < 40 || yPos > this.field_22790 - 40) continue;

            // The bounds are inclusive, so a point on the border between two rows falls in the
            // upper one because the loop stops at the first hit.
            if (mouseX >= baseX && mouseX <= baseX + columnWidth &&
                    mouseY >= yPos && mouseY <= yPos + lineHeight) {
                MetroConfig.Station station = searchResults.get(i);
                selectStation(station, isStartColumn);
                break;
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While searchField returns true from method_25370, every key goes to it and its result is
        // returned, so the parent's key handling is skipped.
        if (searchField != null && searchField.method_25370()) {
            return searchField.method_25404(keyCode, scanCode, modifiers);
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    // Выбор станции для маршрута
    private void selectStation(MetroConfig.Station station, boolean isStart) {
        // Clicking the already chosen station clears it; start and end are set independently here,
        // so in list mode the same station can be both.
        if (isStart) {
            selectedStart = (selectedStart == station) ? null : station;
        } else {
            selectedEnd = (selectedEnd == station) ? null : station;
        }
    }

    // Основной метод отрисовки экрана
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // sortButton exists only when method_25426 ran in list mode, so its label is refreshed
        // only in that mode.
        if (!mapMode) {
            updateSortButtonText();
        }

        // With delta near 1 per frame the hue moves by 0.01 a frame, so a full colour cycle takes
        // about 100 frames.
        hue += delta * 0.01;
        int color = Color.HSBtoRGB(hue % 1.0f, 1.0f, 1.0f);

        // The combined message is checked first because otherwise the DEV-only branch would hide
        // the update notice.
        if (isDevVersion && isUpdateAvailable) {
            context.method_25300(this.field_22793, "Вы используете DEV версию / Вышла новая версия!", this.field_22789 / 2, 8, color);
        } else if (isDevVersion) {
            context.method_25300(this.field_22793, "Вы используете DEV версию", this.field_22789 / 2, 8, color);
        } else if (isUpdateAvailable) {
            context.method_25300(this.field_22793, "Вышла новая версия!", this.field_22789 / 2, 8, color);
        }

        if (nearestStation != null) {
            String stationInfo = "Ближайшая станция: " + nearestStation.name;
            // Recomputed every frame from the current text and font, so the click box follows the
            // station name's width.
            nearestStationTextX = 10;
            nearestStationTextY = 10;
            nearestStationTextWidth = this.field_22793.method_1727(stationInfo);
            nearestStationTextHeight = this.field_22793.field_2000;

            boolean isHovering = mouseX >= nearestStationTextX && mouseX <= nearestStationTextX + nearestStationTextWidth &&
                    mouseY >= nearestStationTextY && mouseY <= nearestStationTextY + nearestStationTextHeight;

            class_5250 stationText = class_2561.method_43470(stationInfo);
            if (isHovering) {
                stationText.method_27692(class_124.field_1073);
            }

            context.method_51439(this.field_22793, stationText, nearestStationTextX, nearestStationTextY, 0xFFFFFF, false);
        } else {
            // Marks the label as absent so handleNearestStationClick ignores the stale box.
            nearestStationTextX = -1;
            context.method_51433(this.field_22793, "Рядом нет станций", 10, 10, 0xFF0000, false);
        }

        // The map is drawn after the header text; the list view draws two column headers centred
        // over the column x positions used by renderStationList.
        if (mapMode) {
            renderMap(context, mouseX, mouseY);
        } else {
            context.method_25300(this.field_22793, "Начальная станция", this.field_22789 / 2 - columnSpacing - columnWidth/2, 20, 0xFFFFFF);
            context.method_25300(this.field_22793, "Конечная станция", this.field_22789 / 2 + columnSpacing + columnWidth/2, 20, 0xFFFFFF);
            renderStationList(context, true);
            renderStationList(context, false);
        }
    }

    // Отрисовка карты метро и подсказок к станциям
    private void renderMap(class_332 context, int mouseX, int mouseY) {
        try {
            // Расчёт размеров и позиции карты на экране (масштаб автоматически)
            int screenWidth = this.field_22789;
            int screenHeight = this.field_22790;
            // The map texture is treated as 2480 by 2480 pixels; station mapX and mapY are in
            // these texture pixels.
            float mapTextureWidth = 2480f;
            float mapTextureHeight = 2480f;

            // Рассчитываем соотношение сторон текстуры
            float aspectRatio = mapTextureWidth / mapTextureHeight;

            // Определяем размеры для отрисовки
            int mapWidth = (int) (screenHeight * aspectRatio);
            // The map is always as tall as the screen and, with a square texture, just as wide; on
            // an 854x480 screen it is 480 wide and starts at x (854 - 480) / 2 = 187.
            int mapHeight = screenHeight;

            // Рассчитываем позицию для центрирования
            int mapX = (screenWidth - mapWidth) / 2;
            int mapY = 0;

            // Отрисовка текстуры карты
            context.method_25290(class_1921::method_62277, MAP_TEXTURE,
                    mapX, mapY,
                    0f, 0f,
                    mapWidth, mapHeight,
                    mapWidth, mapHeight);

            // Расчет масштаба для координат станций (используем отрисованные размеры)
            double defaultScaleX = (double) mapWidth / mapTextureWidth;
            // Both ratios are equal for the square texture, so DEFAULT_SCALE is 480 / 2480 ≈ 0.194
            // in the 480-px example, and a station at mapX 1240 lands near 1240 × 0.194 + 187 ≈
            // 427.
            double defaultScaleY = (double) mapHeight / mapTextureHeight;
            // Выбираем меньший масштаб, чтобы карта умещалась на экране без искажения
            final double DEFAULT_SCALE = Math.min(defaultScaleX, defaultScaleY);


            // Отрисовка выделенных станций поверх карты
            renderClippedStationHighlight(context, selectedStart, DEFAULT_SCALE, mapX, mapY, mapWidth, mapHeight);
            // Highlights are drawn before the hover tooltips, so tooltips appear on top of them.
            renderClippedStationHighlight(context, selectedEnd, DEFAULT_SCALE, mapX, mapY, mapWidth, mapHeight);

            // Отрисовка сгруппированных станций
            for (Map.Entry<Integer, List<MetroConfig.Station>> entry : groupedStations.entrySet()) {
                int groupId = entry.getKey();
                List<MetroConfig.Station> stationGroup = entry.getValue();

                // Each cluster is drawn and hovered only through its currently active member;
                // selectedStationIndex holds that member's position in the name-sorted group.
                MetroConfig.Station representativeStation = stationGroup.get(selectedStationIndex.get(groupId));

                // The truncating cast here must match handleMapStationClick, which computes the
                // same button centre.
                int buttonX = (int) (representativeStation.mapX * DEFAULT_SCALE + mapX);
                int buttonY = (int) (representativeStation.mapY * DEFAULT_SCALE + mapY);
                int buttonSize = 12;

                // The hover box reaches 6 pixels from the centre on each side, slightly smaller
                // than the 7-pixel click radius in handleMapStationClick.
                if (mouseX >= buttonX - buttonSize / 2 && mouseX <= buttonX + buttonSize / 2 &&
                        mouseY >= buttonY - buttonSize / 2 && mouseY <= buttonY + buttonSize / 2) {

                    List<class_2561> tooltipText = new ArrayList<>();
                    int activeIndex = selectedStationIndex.get(groupId);

                    for (int i = 0; i < stationGroup.size(); i++) {
                        MetroConfig.Station s = stationGroup.get(i);
                        class_5250 stationText = class_2561.method_43470(s.name);
                        if (i == activeIndex) {
                            // The active member gets a "> " prefix and the others two spaces, so
                            // names stay aligned in the tooltip.
                            stationText = class_2561.method_43470("> ").method_10852(stationText).method_27695(class_124.field_1068, class_124.field_1067);
                        } else {
                            stationText = class_2561.method_43470("  ").method_10852(stationText).method_27692(class_124.field_1080);
                        }
                        // Start and end tags are matched by identity, so a member shows a tag even
                        // when it is not the active one.
                        if (s == selectedStart) {
                            stationText.method_10852(class_2561.method_43470(" [Начало]").method_27692(class_124.field_1060));
                        } else if (s == selectedEnd) {
                            stationText.method_10852(class_2561.method_43470(" [Конец]").method_27692(class_124.field_1075));
                        }
                        tooltipText.add(stationText);
                    }
                    // An empty line separates the station names from the mouse hints.
                    tooltipText.add(class_2561.method_30163(""));
                    tooltipText.add(class_2561.method_43470("ЛКМ: Выбрать/Отменить").method_27692(class_124.field_1054));
                    tooltipText.add(class_2561.method_43470("ПКМ: След. станция").method_27692(class_124.field_1054));

                    context.method_64038(this.field_22793, tooltipText, Optional.empty(), mouseX, mouseY);
                }
            }

            // Отрисовка одиночных станций
            for (MetroConfig.Station station : stations) {
                // Stations in any cluster are skipped here because their cluster's representative
                // stands for them; this scans every group for every station on each frame.
                boolean isGrouped = groupedStations.values().stream().anyMatch(group -> group.contains(station));
                if (isGrouped) {
                    continue;
                }

                // Single stations use the same position and hover box as cluster representatives.
                int buttonX = (int) (station.mapX * DEFAULT_SCALE + mapX);
                int buttonY = (int) (station.mapY * DEFAULT_SCALE + mapY);
                int buttonSize = 12;

                // Only single stations list the left-click hint, because right-click cycling
                // applies only to clusters.
                if (mouseX >= buttonX - buttonSize / 2 && mouseX <= buttonX + buttonSize / 2 &&
                        mouseY >= buttonY - buttonSize / 2 && mouseY <= buttonY + buttonSize / 2) {

                    List<class_2561> tooltipText = new ArrayList<>();
                    class_5250 stationText = class_2561.method_43470(station.name).method_27692(class_124.field_1068);
                    if (station == selectedStart) {
                        stationText.method_10852(class_2561.method_43470(" [Начало]").method_27692(class_124.field_1060));
                    } else if (station == selectedEnd) {
                        stationText.method_10852(class_2561.method_43470(" [Конец]").method_27692(class_124.field_1075));
                    }
                    tooltipText.add(stationText);
                    tooltipText.add(class_2561.method_30163(""));
                    tooltipText.add(class_2561.method_43470("ЛКМ: Выбрать/Отменить").method_27692(class_124.field_1054));

                    context.method_64038(this.field_22793, tooltipText, Optional.empty(), mouseX, mouseY);
                }
            }
        } catch (Exception e) {
            // Any exception in drawing, such as a missing group index, shows a red error line in
            // the middle of the screen instead of the map and prints the stack trace.
            context.method_27534(this.field_22793, class_2561.method_43470("Ошибка загрузки карты").method_27692(class_124.field_1061), this.field_22789 / 2, this.field_22790 / 2, 0xFF0000);
            e.printStackTrace();
        }
    }

    // Обработка клика по станциям на карте (левая и правая кнопки мыши)
    private void handleMapStationClick(double mouseX, double mouseY, int button) {
        // Рассчитываем масштаб и стартовую позицию карты так же, как в renderMap
        int screenWidth = this.field_22789;
        // This geometry repeats renderMap's; if one changes, the other must change with it, or
        // clicks will miss the drawn buttons.
        int screenHeight = this.field_22790;
        float mapTextureWidth = 2480f;
        float mapTextureHeight = 2480f;
        float aspectRatio = mapTextureWidth / mapTextureHeight;
        // As in renderMap, the map is a square the height of the screen.
        int mapWidth = (int) (screenHeight * aspectRatio);
        int mapHeight = screenHeight;

        double defaultScaleX = mapWidth / mapTextureWidth;
        double defaultScaleY = mapHeight / mapTextureHeight;
        final double DEFAULT_SCALE = Math.min(defaultScaleX, defaultScaleY);

        // The map is centred horizontally and anchored to the top edge.
        int mapX = (screenWidth - mapWidth) / 2;
        int mapY = 0;

        // Clicks count within 7 pixels of a button centre on each axis, a square 15 pixels wide.
        int clickRadius = 7;

        // Проверяем клики по сгруппированным станциям
        for (Map.Entry<Integer, List<MetroConfig.Station>> entry : groupedStations.entrySet()) {
            int groupId = entry.getKey();
            List<MetroConfig.Station> stationGroup = entry.getValue();
            // The representative is the member at the cluster's current index, matching what
            // renderMap draws.
            MetroConfig.Station representativeStation = stationGroup.get(selectedStationIndex.get(groupId));

            int buttonX = (int) (representativeStation.mapX * DEFAULT_SCALE + mapX);
            int buttonY = (int) (representativeStation.mapY * DEFAULT_SCALE + mapY);

            // Groups are checked before single stations, and the first matching group ends the
            // method, so overlapping buttons resolve in the map's iteration order.
            if (mouseX >= buttonX - clickRadius && mouseX <= buttonX + clickRadius &&
                    mouseY >= buttonY - clickRadius && mouseY <= buttonY + clickRadius) {

                if (button == 1) { // Правый клик - переключение станции в группе
                    // Right click steps to the next member and wraps; in a three-member group the
                    // index goes 0, 1, 2, 0.
                    int nextIndex = (selectedStationIndex.get(groupId) + 1) % stationGroup.size();
                    selectedStationIndex.put(groupId, nextIndex);
                } else if (button == 0) { // Левый клик - выбор/отмена станции
                    // If any member is already the start, the start is cleared even when a
                    // different member is active; otherwise the end is checked the same way, and
                    // only a group with neither gets a new selection.
                    MetroConfig.Station stationToSelect = stationGroup.get(selectedStationIndex.get(groupId));

                    // Проверяем, выбрана ли уже какая-либо станция из этой группы
                    if (stationGroup.contains(selectedStart)) {
                        selectedStart = null;
                    } else if (stationGroup.contains(selectedEnd)) {
                        selectedEnd = null;
                    } else {
                        // Если ни одна станция из группы не выбрана, вызываем общий метод
                        selectStationOnMap(stationToSelect);
                    }
                }
                // A hit on a group ends the method whatever the button, so a right or middle click
                // does not fall through to single stations.
                return;
            }
        }

        // Проверяем клики по одиночным станциям
        for (MetroConfig.Station station : stations) {
            // Clustered stations are skipped so only their representative can be clicked.
            boolean isGrouped = groupedStations.values().stream().anyMatch(group -> group.contains(station));
            if (isGrouped) {
                continue;
            }

            int buttonX = (int) (station.mapX * DEFAULT_SCALE + mapX);
            int buttonY = (int) (station.mapY * DEFAULT_SCALE + mapY);

            if (mouseX >= buttonX - clickRadius && mouseX <= buttonX + clickRadius &&
                    mouseY >= buttonY - clickRadius && mouseY <= buttonY + clickRadius) {

                // Only the left button acts on single stations; other buttons still end the method
                // after a hit.
                if (button == 0) { // Левый клик - выбор/отмена станции
                    if (selectedStart == station) {
                        selectedStart = null;
                    } else if (selectedEnd == station) {
                        selectedEnd = null;
                    } else {
                        selectStationOnMap(station);
                    }
                }
                // Returns after the first hit, so overlapping single stations resolve in list
                // order.
                return;
            }
        }
    }

    // Вспомогательный метод для выбора станции на карте
    private void selectStationOnMap(MetroConfig.Station station) {
        // Fills the start, then the end; an end equal to the start is refused, and when both are
        // set the click does nothing.
        if (selectedStart == null) {
            selectedStart = station;
        } else if (selectedEnd == null && selectedStart != station) {
            selectedEnd = station;
        }
    }


    // Проверка обновлений
    private void checkForUpdates() {
        // Runs on its own thread so the network read does not block the screen; results reach the
        // render pass only through the volatile fields.
        new Thread(() -> {
            try {
                // Uses the fixed VERSION_URL; a network or read error is an IOException and is
                // caught below.
                URL url = new URL(VERSION_URL);
                try (InputStreamReader reader = new InputStreamReader(url.openStream())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Expects a top-level JSON object with a string latest_version; a different
                    // shape throws an unchecked exception that this block does not catch, ending
                    // the thread with isUpdateAvailable unchanged.
                    latestVersion = json.get("latest_version").getAsString();
                    // isUpdateAvailable is set only after latestVersion, so a reader that sees the
                    // flag true also sees the new version string.
                    isUpdateAvailable = isNewerVersionAvailable(CURRENT_VERSION, latestVersion);
                }
            } catch (IOException e) {
                // Failures are only logged; the banner then stays hidden because isUpdateAvailable
                // keeps its false default.
                System.err.println("[Metro] Не удалось проверить обновления: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Compares dotted numeric versions part by part from the left; the first differing part
     * decides, and equal versions return false.
     */
    private boolean isNewerVersionAvailable(String current, String latest) {
        // The -DEV suffix is dropped from both strings before comparing, so "1.2-DEV" and "1.2"
        // compare as equal.
        current = current.replace("-DEV", "");
        latest = latest.replace("-DEV", "");

        // The dot is escaped because split takes a regular expression.
        String[] currentParts = current.split("\\.");
        String[] latestParts = latest.split("\\.");

        // Missing parts count as 0, so "1.0" vs "1.0.1" finds 0 < 1 at index 2 and returns true,
        // and "1.10" vs "1.9" returns false because parts are compared as numbers, 9 < 10; a
        // non-numeric part makes Integer.parseInt throw NumberFormatException.
        for (int i = 0; i < Math.max(currentParts.length, latestParts.length); i++) {
            int currentVal = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int latestVal = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;

            if (latestVal > currentVal) return true;
            if (latestVal < currentVal) return false;
        }
        // Reached only when every part is equal after padding, such as "1" vs "1.0.0".
        return false;
    }

    // Отрисовка списка станций
    private void renderStationList(class_332 context, boolean isStartColumn) {
        // Uses the same column positions as handleStationClick; the start column ends
        // columnSpacing left of centre and the end column begins columnSpacing right of it.
        int baseX = isStartColumn ?
                (this.field_22789 / 2 - columnWidth - columnSpacing) :
                (this.field_22789 / 2 + columnSpacing);
        // The scroll offset is cast to int, so fractional scroll amounts move the rows in whole
        // pixels.
        int startY = 40 - (int) scrollOffset;

        for (int i = 0; i < searchResults.size(); i++) {
            MetroConfig.Station station = searchResults.get(i);
            int yPos = startY + i * lineHeight;

            // Rows above y 40 or below height - 40 are skipped, leaving room for the column
            // headers and the bottom buttons.
            if (yPos < 40 || yPos > this.field_22790 - 40) continue;

            boolean selected = isStartColumn ?
                    station == selectedStart :
                    station == selectedEnd;

            // The first line's colour tints the name; a station with no lines is grey.
            int lineColor = station.lines.isEmpty() ? 0xAAAAAA : ppl_metro.getLineColor(station.lines.getFirst());
            // The line colour's alpha byte is replaced with 0xFF for a selected row and 0xDD for
            // others, so a line colour of 0x3366FF becomes 0xFF3366FF when selected and 0xDD3366FF
            // otherwise.
            int color = lineColor | (selected ? 0xFF000000 : 0xDD000000);

            // The "> " marker appears only in the column whose selection matches, so a station
            // chosen as start is marked only in the left column.
            class_2561 displayText = class_2561.method_43470((selected ? "> " : "  ") + station.name)
                    .method_27694(style -> style.method_27703(class_5251.method_27717(color)));

            context.method_51439(this.field_22793, displayText, baseX, yPos, 0xFFFFFF, false);
        }
    }

    // Группировка ближайших станций
    private void groupNearbyStations() {
        // Both maps are cleared together because group IDs restart at 0 and every ID in
        // groupedStations needs a matching index entry.
        groupedStations.clear();
        selectedStationIndex.clear();

        // A flood fill over map coordinates: each pass takes any unassigned station and pulls in
        // every station within reach of a station already in the group.
        Set<MetroConfig.Station> remainingStations = new HashSet<>(stations);
        int groupIdCounter = 0;
        // The threshold is in texture pixels (mapX and mapY), not world blocks, and the test is
        // strict, so a distance of exactly 25 does not join.
        final double PROXIMITY_THRESHOLD = 25.0;

        // Each pass removes at least its seed from the set, so the loop ends after at most one
        // pass per station.
        while (!remainingStations.isEmpty()) {
            List<MetroConfig.Station> currentGroup = new ArrayList<>();
            Queue<MetroConfig.Station> toProcess = new LinkedList<>();

            // The seed comes from HashSet order, so the group IDs can differ between runs, but
            // group membership does not.
            MetroConfig.Station seed = remainingStations.iterator().next();
            remainingStations.remove(seed);
            toProcess.add(seed);
            currentGroup.add(seed);

            // Grouping is transitive: if A–B and B–C are each 20 pixels apart, A, B and C form one
            // group even when A–C is 40.
            while (!toProcess.isEmpty()) {
                MetroConfig.Station currentStation = toProcess.poll();
                List<MetroConfig.Station> nearbyFound = new ArrayList<>();

                // Matches are collected first and removed afterward, because removing from
                // remainingStations inside this for-each would throw
                // ConcurrentModificationException.
                for (MetroConfig.Station otherStation : remainingStations) {
                    // Plain Euclidean distance on map coordinates.
                    double distance = Math.sqrt(Math.pow(currentStation.mapX - otherStation.mapX, 2) + Math.pow(currentStation.mapY - otherStation.mapY, 2));
                    if (distance < PROXIMITY_THRESHOLD) {
                        nearbyFound.add(otherStation);
                    }
                }

                // Each neighbour leaves remainingStations as it joins, so no station is queued
                // twice or placed in two groups.
                for (MetroConfig.Station neighbor : nearbyFound) {
                    if (remainingStations.contains(neighbor)) {
                        remainingStations.remove(neighbor);
                        toProcess.add(neighbor);
                        currentGroup.add(neighbor);
                    }
                }
            }

            // A lone station forms no group and stays a single station on the map.
            if (currentGroup.size() > 1) {
                // Members are sorted by name so index 0, the first representative, and the
                // right-click cycling order are the same each time.
                currentGroup.sort(Comparator.comparing(s -> s.name));
                groupedStations.put(groupIdCounter, currentGroup);
                selectedStationIndex.put(groupIdCounter, 0);
                groupIdCounter++;
            }
        }
    }

    // Определение текстуры подсветки для станции
    private class_2960 getHighlightTextureForLine(String lineName) {
        // Pairs of lines share one highlight texture; the station's first line alone decides which
        // one is used.
        return switch (lineName) {
            case "Синяя", "Розовая" -> HIGHLIGHT_MAP_B_P;
            case "Голубая", "Желтая" -> HIGHLIGHT_MAP_C_Y;
            case "Красная", "Зеленая" -> HIGHLIGHT_MAP_R_G;
            case "Фиолетовая" -> HIGHLIGHT_MAP_PURPLE;
            // A line name not listed here gets the red/green texture.
            default -> HIGHLIGHT_MAP_R_G;
        };
    }

    // Рендер подсветки станции: текстура подсветки рисуется только в области вокруг станции
    private void renderClippedStationHighlight(class_332 context, MetroConfig.Station station, double scale, int mapScreenX, int mapScreenY, int mapScreenWidth, int mapScreenHeight) {
        // Nothing is drawn for an unselected slot or a station without lines, since there is no
        // line to pick a texture from.
        if (station == null || station.lines.isEmpty()) {
            return;
        }

        // The texture comes from the first line only, so a transfer station is highlighted in that
        // line's texture.
        class_2960 highlightTexture = getHighlightTextureForLine(station.lines.getFirst());
        if (highlightTexture == null) {
            return;
        }

        // Параметры "пузыря" подсветки
        final int ORIGINAL_RADIUS_PX = 50; // Условный радиус вокруг станции на исходной текстуре

        // Рассчитываем радиус и позицию пузыря на экране
        double radiusOnScreen = ORIGINAL_RADIUS_PX * scale;

        // The station's screen position uses the same scale and origin as the map buttons, without
        // truncation.
        double stationScreenX = mapScreenX + (station.mapX * scale);
        double stationScreenY = mapScreenY + (station.mapY * scale);

        // Рассчитываем границы области отсечения (scissoring)
        int scissorX = (int) (stationScreenX - radiusOnScreen);
        // The clip square is centred on the station with side 2 × 50 × scale; at scale 0.194 that
        // is about 19 pixels.
        int scissorY = (int) (stationScreenY - radiusOnScreen);
        // The size is truncated separately from the corner, so the box can be a pixel off-centre.
        int scissorWidth = (int) (radiusOnScreen * 2);
        int scissorHeight = (int) (radiusOnScreen * 2);

        // Включаем отсечение
        context.method_44379(scissorX, scissorY, scissorX + scissorWidth, scissorY + scissorHeight);

        // Отрисовываем всю текстуру в границах карты на экране
        context.method_25290(class_1921::method_62277, highlightTexture,
                mapScreenX, mapScreenY, // Позиция ВЕРХНЕГО ЛЕВОГО угла карты
                0f, 0f, // UV-координаты (берем всю текстуру)
                mapScreenWidth, mapScreenHeight, // Размеры, которыми рисуем
                mapScreenWidth, mapScreenHeight); // Размеры текстуры

        // Выключаем отсечение
        context.method_44380();
    }


    // Инициализация экрана
    @Override
    protected void method_25426() {
        // The parent setup runs first; the groups and nearest station are recomputed on every
        // call, so right-click choices in groups reset to index 0.
        super.method_25426();
        // Grouping must run before any map render or click, because both read groupedStations and
        // selectedStationIndex.
        groupNearbyStations();
        // The nearest station is fixed at this moment and does not follow the player until this
        // method runs again.
        nearestStation = findNearestStation();

        // The zoom and offset fields are reset only when building the map view.
        if (mapMode) {
            mapScale = 1.0f;
            mapOffsetX = 0;
            mapOffsetY = 0;
        }

        // The search field and sort button are built only in list mode; other code that uses
        // sortButton or searchField runs only in this mode.
        if (!mapMode) {
            this.searchField = new class_342(this.field_22793, this.field_22789 - 110, this.field_22790 - 25, 100, 20,
                    class_2561.method_43470("Поиск станции..."));
            // Every text change in the field refilters the list and scrolls it back to the top.
            this.searchField.method_1863(this::updateSearchResults);
            updateSearchResults("");
            this.method_37063(searchField);

            // The button opens with the label "Нет", but updateSortButtonText replaces it on the
            // first render pass with the label for the current static sortType.
            sortButton = class_4185.method_46430(class_2561.method_43470("Нет"), button -> toggleSortType())
                    .method_46433(this.field_22789 - 155, this.field_22790 - 25)
                    .method_46437(40, 20)
                    .method_46436(class_7919.method_47407(class_2561.method_43470("Сортировка: А-Я/Цвет/Нет")))
                    .method_46431();
            this.method_37063(sortButton);
        }

        // The initial label reflects the stored config, so reopening the screen shows the current
        // cost setting.
        toggleCostButton = class_4185.method_46430(MetroModConfig.shouldShowCost() ?
                        SHOW_COST_TEXT : HIDE_COST_TEXT,
                        button -> toggleCostDisplay())
                .method_46433(5, this.field_22790 - 25)
                .method_46437(20, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Показать/скрыть расстояние между станциями")))
                .method_46431();
        this.method_37063(toggleCostButton);

        // The label follows MetroModConfig.useOptimalRoute, which findRoute also reads to decide
        // whether transfers carry the extra penalty.
        routeModeButton = class_4185.method_46430(MetroModConfig.useOptimalRoute() ?
                        OPTIMAL_MODE_TEXT : SHORTEST_MODE_TEXT,
                        button -> toggleRouteMode())
                .method_46433(5, this.field_22790 - 50)
                .method_46437(20, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Режим маршрута: Оптимальный/Кратчайший")))
                .method_46431();
        this.method_37063(routeModeButton);

        // Switching view flips mapMode, which changes what this method builds.
        toggleModeButton = class_4185.method_46430(class_2561.method_43470("\uD83D\uDDFA"), button -> toggleMapMode())
                .method_46433(this.field_22789 - 25, 5)
                .method_46437(20, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Переключить вид")))
                .method_46431();
        this.method_37063(toggleModeButton);

        // The route and clear buttons sit side by side under the centre in both modes.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Проложить маршрут"), button -> calculateRoute())
                .method_46433(this.field_22789 / 2 + 5, this.field_22790 - 30)
                .method_46437(150, 20)
                .method_46431());

        // This button sits to the left of centre and is 150 wide, ending 5 pixels before the route
        // button.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Очистить маршрут"), button -> clearRoute())
                .method_46433(this.field_22789 / 2 - 155, this.field_22790 - 30)
                .method_46437(150, 20)
                .method_46431());
    }

    // Обновление результатов поиска
    private void updateSearchResults(String query) {
        // Case-insensitive substring match; an empty query keeps every station in the original
        // order when sortType is NONE.
        Stream<MetroConfig.Station> stream = stations.stream()
                .filter(station -> station.name.toLowerCase().contains(query.toLowerCase()));

        // COLOR sorts by the first line's integer colour value, stations without lines first as 0,
        // then by name within one colour; ALPHABETICAL sorts by name using String's natural order.
        if (sortType != SortType.NONE) {
            Comparator<MetroConfig.Station> comparator = sortType == SortType.ALPHABETICAL ?
                    Comparator.comparing(s -> s.name) :
                    Comparator.comparingInt(this::getStationColorValue)
                            .thenComparing(s -> s.name);
            stream = stream.sorted(comparator);
        }

        // A new list replaces the old one, so the index-based hit tests immediately work on the
        // new rows.
        this.searchResults = stream.collect(Collectors.toList());
        // Scrolling resets because the old offset could point past the end of a shorter list.
        this.scrollOffset = 0.0f;
    }

    /**
     * Gives COLOR sorting its key: the first line's colour, or 0 for a station with no lines.
     */
    private int getStationColorValue(MetroConfig.Station station) {
        if (station.lines.isEmpty()) return 0;
        return ppl_metro.getLineColor(station.lines.getFirst());
    }

    /**
     * Must run only in list mode, since it uses searchField, which is built only there.
     */
    private void toggleSortType() {
        // Steps NONE → COLOR → ALPHABETICAL → NONE, wrapping with modulo over the enum's three
        // values.
        sortType = SortType.values()[(sortType.ordinal() + 1) % SortType.values().length];
        updateSortButtonText();
        // Reapplies the current query text so the new order takes effect without clearing the
        // search.
        updateSearchResults(searchField.method_1882());
    }

    /**
     * The switch covers all three constants, so every sort type has a label.
     */
    private void updateSortButtonText() {
        String text = switch (sortType) {
            case NONE -> "Нет";
            case COLOR -> "Цвет";
            case ALPHABETICAL -> "А-Я";
        };
        // Updates sortButton; callers keep to list mode, where the button exists.
        sortButton.method_25355(class_2561.method_43470(text));
    }

    private void toggleMapMode() {
        // mapMode must change before the rebuild call so method_25426 builds the widgets of the
        // new mode.
        mapMode = !mapMode;
        this.method_41843();
    }

    /**
     * The stored setting is flipped first, then the label is read back from it, so the button
     * always reflects the config.
     */
    private void toggleCostDisplay() {
        MetroModConfig.toggleShowCost();
        toggleCostButton.method_25355(MetroModConfig.shouldShowCost() ? SHOW_COST_TEXT : HIDE_COST_TEXT);
    }

    /**
     * Flips the stored route mode, which changes the transfer penalty used by the next findRoute
     * call.
     */
    private void toggleRouteMode() {
        MetroModConfig.toggleRouteMode();
        routeModeButton.method_25355(MetroModConfig.useOptimalRoute() ?
                OPTIMAL_MODE_TEXT : SHORTEST_MODE_TEXT);
    }

    /**
     * Clears the selection and hands an empty route to ppl_metro, so the previous route is dropped
     * as well as the on-screen choice.
     */
    private void clearRoute() {
        selectedStart = null;
        selectedEnd = null;
        // An empty immutable list is passed as the route.
        ppl_metro.setCurrentRoute(Collections.emptyList());
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(
                    class_2561.method_43470("Маршрут очищен")
                            .method_27692(class_124.field_1060),
                    false
            );
        }
        // The chat message is sent before this call, which runs only when a client is present.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(null);
        }
    }

    /**
     * Dijkstra's search from start over station connections; edge cost is the Manhattan distance,
     * plus 100 for a step between stations that share no line when optimal mode is on.
     */
    private List<MetroConfig.Station> findRoute(MetroConfig.Station start, MetroConfig.Station end) {
        // A missing endpoint returns null, which calculateRoute treats the same as no route.
        if (start == null || end == null) return null;

        // distances holds the best cost found so far for each station; predecessors records the
        // step that achieved it, for buildPath.
        Map<MetroConfig.Station, Double> distances = new HashMap<>();
        Map<MetroConfig.Station, MetroConfig.Station> predecessors = new HashMap<>();
        // The queue orders stations by their current value in distances, read at comparison time.
        PriorityQueue<MetroConfig.Station> queue = new PriorityQueue<>(Comparator.comparingDouble(distances::get));

        // Every known station starts at Double.MAX_VALUE, so each neighbour taken from stations
        // has an entry to compare with.
        stations.forEach(s -> distances.put(s, Double.MAX_VALUE));
        distances.put(start, 0.0);
        queue.add(start);

        while (!queue.isEmpty()) {
            // A station can be polled more than once; a later poll relaxes its neighbours again
            // with its final distance.
            MetroConfig.Station current = queue.poll();
            // Stops as soon as the end is taken from the queue, when its distance is final.
            if (current.equals(end)) break;

            for (String connection : current.connections) {
                // Connections are names looked up by linear scan; a name with no matching station
                // is skipped.
                MetroConfig.Station neighbor = findStationByName(connection);
                if (neighbor == null) continue;

                // A step counts as a transfer when the two stations share no line; two stations
                // with no lines at all also count as a transfer.
                boolean isTransfer = Collections.disjoint(current.lines, neighbor.lines);
                // In shortest mode the penalty is 0, so only distance decides.
                double penalty = MetroModConfig.useOptimalRoute() && isTransfer ? 100.0 : 0.0;
                // Example: current at cost 200, a 70-block step and a transfer in optimal mode
                // give 200 + 70 + 100 = 370.
                double newDist = distances.get(current) + calculateDistance(current, neighbor) + penalty;

                // Only a strictly smaller cost replaces the old one, so among equal-cost paths the
                // first found is kept.
                if (newDist < distances.get(neighbor)) {
                    distances.put(neighbor, newDist);
                    predecessors.put(neighbor, current);
                    // The station is removed and re-added because a PriorityQueue does not reorder
                    // an element whose key changed while it was queued.
                    queue.remove(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        // If the end was never reached, predecessors has no entry for it and buildPath returns an
        // empty list.
        return buildPath(predecessors, end);
    }

    /**
     * Returns the first station whose name matches exactly, or null.
     */
    private MetroConfig.Station findStationByName(String name) {
        return stations.stream()
                .filter(s -> s.name.equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Manhattan distance on the horizontal plane; height y is ignored, so stations at (0, 0) and
     * (30, -40) in x and z are 70 apart.
     */
    private double calculateDistance(MetroConfig.Station a, MetroConfig.Station b) {
        double dx = Math.abs(a.x - b.x);
        double dz = Math.abs(a.z - b.z);
        return dx + dz;
    }

    /**
     * Walks predecessors back from the end and builds the path front to back.
     */
    private List<MetroConfig.Station> buildPath(Map<MetroConfig.Station, MetroConfig.Station> predecessors, MetroConfig.Station end) {
        LinkedList<MetroConfig.Station> path = new LinkedList<>();
        MetroConfig.Station current = end;

        // The start has no predecessor, so the walk stops there, or at the end itself when it was
        // unreached.
        while (current != null) {
            path.addFirst(current);
            current = predecessors.get(current);
        }
        // The path is kept only if it begins at selectedStart, so findRoute must be called with
        // selectedStart as its start; an unreached end gives [end], which fails this test unless
        // end is also the start.
        return path.getFirst() == selectedStart ? path : Collections.emptyList();
    }

    /**
     * Вспомогательный метод для форматирования времени в читаемый вид.
     * @param totalSeconds Общее время в секундах.
     * @return Строка с отформатированным временем (например, "1м 15с" или "45с").
     */
    private String formatTotalTime(double totalSeconds) {
        // Negative input gives an empty string.
        if (totalSeconds < 0) return "";

        // The time is rounded to whole seconds before splitting, so 59.6 s becomes 60 and prints
        // as "1м 0с".
        int seconds = (int) Math.round(totalSeconds);
        if (seconds < 60) {
            return String.format("%dс", seconds);
        } else {
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            return String.format("%dм %dс", minutes, remainingSeconds);
        }
    }

    /**
     * Runs the route search for the chosen pair, writes a leg-by-leg summary to chat and stores
     * the route in ppl_metro.
     */
    private void calculateRoute() {
        // Both ends are required; otherwise only a prompt is sent to the player.
        if (selectedStart == null || selectedEnd == null) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(
                        class_2561.method_43470("Выберите обе станции!")
                                .method_27692(class_124.field_1054),
                        false
                );
            }
            return;
        }

        // When start and end are the same station the route holds just that station, the leg loop
        // does nothing, and the totals are 0.
        List<MetroConfig.Station> route = findRoute(selectedStart, selectedEnd);

        // Null and empty both mean no route was found.
        if (route != null && !route.isEmpty()) {
            class_5250 message = class_2561.method_43470("Маршрут построен:\n").method_27692(class_124.field_1060);
            double totalCost = 0;
            double totalTimeSeconds = 0;
            // Константы для расчета времени
            final double MINECART_SPEED_BPS = 8.0; // Скорость в блоках в секунду
            final int TRANSFER_TIME_SECONDS = 60;  // 1 минута = 60 секунд

            // Each leg is a pair of consecutive stations on the route, so a route of n stations
            // has n - 1 legs.
            for (int i = 0; i < route.size() - 1; i++) {
                MetroConfig.Station a = route.get(i);
                MetroConfig.Station b = route.get(i + 1);
                double distance = calculateDistance(a, b);
                // The transfer test matches findRoute's, but here the 100 is always added to the
                // reported cost, whether or not optimal mode is on.
                boolean isTransfer = Collections.disjoint(a.lines, b.lines);
                // Example: a 120-block leg between stations with no shared line costs 220, and its
                // time is 15 + 60 = 75 s.
                double segmentCost = distance + (isTransfer ? 100 : 0);
                totalCost += segmentCost;

                // Расчет времени для текущего сегмента
                // At 8 blocks per second, an 80-block leg takes 10 s; with a transfer it takes 10
                // + 60 = 70 s.
                double segmentTime = distance / MINECART_SPEED_BPS; // Используем только физическое расстояние для скорости
                if (isTransfer) {
                    segmentTime += TRANSFER_TIME_SECONDS;
                }
                totalTimeSeconds += segmentTime;

                // A shared line means a.lines is non-empty, so get(0) is safe in the same-line
                // branch; for transfers, a station with no lines shows "?".
                String linesInfo = isTransfer ?
                        " (Пересадка " + a.lines.stream().findFirst().orElse("?") + " → " + b.lines.stream().findFirst().orElse("?") + ")" :
                        " (Линия " + a.lines.get(0) + ")";

                message.method_10852(
                        class_2561.method_43470("\n")
                                .method_10852(class_2561.method_43470(a.name).method_27692(class_124.field_1054))
                                .method_27693(" → ")
                                .method_10852(class_2561.method_43470(b.name).method_27692(class_124.field_1054))
                                .method_27693(String.format(" - %.1f м", segmentCost))
                                .method_10852(class_2561.method_43470(linesInfo).method_27692(class_124.field_1080))
                );
            }

            // The totals are appended after all legs and count every leg's cost and time.
            message.method_10852(class_2561.method_43470("\n\nИтоговая стоимость: ").method_27692(class_124.field_1065)
                    .method_27693(String.format("%.1f м", totalCost)));

            // Добавляем строку с примерным временем в чат
            message.method_10852(class_2561.method_43470("\nПримерное время в пути: ").method_27692(class_124.field_1075)
                    .method_27693(formatTotalTime(totalTimeSeconds)));


            // The chat summary is sent only when the cost display is on, but the route is stored
            // and shown either way.
            if (MetroModConfig.shouldShowCost() && this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(message, false);
            }

            // The route must be stored before visibility is turned on.
            ppl_metro.setCurrentRoute(route);

            // Visibility is turned on only if it is off, so a route that is already shown is not
            // toggled.
            if (!ppl_metro.isRouteVisible()) {
                ppl_metro.setRouteVisible(true);
            }
            if (this.field_22787 != null) {
                this.field_22787.method_1507(null);
            }
        } else {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(
                        class_2561.method_43470("Маршрут не найден!")
                                .method_27692(class_124.field_1061),
                        false
                );
            }
        }
    }
}

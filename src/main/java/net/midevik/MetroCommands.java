/*
 * Registers client-side chat commands that reload, reset or fetch the metro station config, toggle
 * a station visualizer, check the loaded stations for consistency and print details about one
 * station. Each handler reads MetroConfig.getStations() at the moment it runs, so its output
 * follows whatever config was last loaded, reset or fetched. The validate command runs four
 * independent checks that append styled lines to one shared report list, which is printed only
 * when it is not empty. The custom-load command first passes its argument through buildGithubUrl,
 * so GitHub page links and short repository paths become raw-file URLs before
 * MetroConfig.loadCustomConfig receives them.
 */
package net.midevik;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public class MetroCommands
{
	/**
	 * Largest allowed distance between two stations that share a transfer group;
	 * validateTransferGroups compares the method_1022 result for each pair against it.
	 */
	private static final double MAX_TRANSFER_DISTANCE = 60.0;

	/**
	 * Only attaches a listener; the command tree is built inside the callback, so no command
	 * exists until the registration event fires.
	 */
	public static void register()
	{
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
		{
			dispatcher.register(ClientCommandManager.literal("metroreload").executes(context ->
			{
				class_310 client = class_310.method_1551();
				// Returns 0 without any message when field_1724 is null, because the replies below
				// go through the source's player.
				if (client.field_1724 == null) return 0;
				try
				{
					MetroConfig.load();
					context.getSource().getPlayer().method_7353(class_2561.method_43470("Метро конфиг успешно перезагружен").method_27692(class_124.field_1060), false);
				} catch (Exception e)
				{
					// Any exception from loading is caught and its message is shown to the player;
					// the command still returns 1, so failure is reported only through the chat
					// text.
					context.getSource().getPlayer().method_7353(class_2561.method_43470("Ошибка перезагрузки конфига: " + e.getMessage()).method_27692(class_124.field_1061), false);
				}
				return 1;
			}));

			dispatcher.register(ClientCommandManager.literal("metroloadconfig")
					.then(ClientCommandManager.literal("reset").executes(context ->
					{
						class_310 client = class_310.method_1551();
						if (client.field_1724 == null) return 0;
						try
						{
							// Same pattern as metroreload: one formatting constant marks success,
							// another marks the caught failure.
							MetroConfig.resetToDefault();
							context.getSource().getPlayer().method_7353(class_2561.method_43470("Дефолтный метро конфиг загружен").method_27692(class_124.field_1060), false);
						} catch (Exception e)
						{
							context.getSource().getPlayer().method_7353(class_2561.method_43470("Ошибка загрузки дефолтного конфига: " + e.getMessage()).method_27692(class_124.field_1061), false);
						}
						return 1;
					}))
					.then(ClientCommandManager.argument("url", StringArgumentType.greedyString()).executes(context ->
					{
						class_310 client = class_310.method_1551();
						if (client.field_1724 == null) return 0;
						// greedyString consumes the rest of the line, spaces included, so a URL or
						// path needs no quoting.
						String input = StringArgumentType.getString(context, "url");
						String url = buildGithubUrl(input);
						try
						{
							MetroConfig.loadCustomConfig(url);
							context.getSource().getPlayer().method_7353(class_2561.method_43470("Кастомный метро конфиг успешно загружен").method_27692(class_124.field_1060), false);
						} catch (Exception e)
						{
							context.getSource().getPlayer().method_7353(class_2561.method_43470("Ошибка загрузки кастомного конфига: " + e.getMessage()).method_27692(class_124.field_1061), false);
						}
						return 1;
					})));
			
			// Включение/выключение визуализации станций
            dispatcher.register(ClientCommandManager.literal("metrotest")
                .executes(context -> {
                    // A bare /metrotest only prints usage and leaves the renderer state unchanged.
                    context.getSource().sendFeedback(class_2561.method_43470("Используйте: /metrotest <on|off>").method_27692(class_124.field_1054));
                    return 1;
                })
                .then(ClientCommandManager.literal("on").executes(context -> {
                    MetroTestRenderer.setEnabled(true);
                    context.getSource().sendFeedback(class_2561.method_43470("Визуализация станций включена").method_27692(class_124.field_1060));
                    return 1;
                }))
                .then(ClientCommandManager.literal("off").executes(context -> {
                    MetroTestRenderer.setEnabled(false);
                    context.getSource().sendFeedback(class_2561.method_43470("Визуализация станций выключена").method_27692(class_124.field_1061));
                    return 1;
                }))
            );
			
			dispatcher.register(ClientCommandManager.literal("metrovalidate").executes(MetroCommands::executeValidate));

            // Without an argument the station nearest the player is shown; with one, the rest of
            // the line is taken as a name and autocompleted by suggestStations.
            dispatcher.register(ClientCommandManager.literal("metroinfo")
                    .executes(MetroCommands::executeInfoNearest)
                    .then(ClientCommandManager.argument("station_name", StringArgumentType.greedyString())
                            .suggests(MetroCommands::suggestStations)
                            .executes(MetroCommands::executeInfoSpecific)
                    )
            );
		});
	}

	/**
	 * Returns 0 on an empty list before any check runs. The call order fixes the report order:
	 * missing targets, one-way links, isolated stations, then transfer distances.
	 */
	private static int executeValidate(CommandContext<FabricClientCommandSource> context)
	{
		List<MetroConfig.Station> stations = MetroConfig.getStations();
		if (stations.isEmpty())
		{
			context.getSource().sendError(class_2561.method_43470("Конфиг станций пуст. Нечего проверять."));
			return 0;
		}

		List<class_2561> report = new ArrayList<>();
		validateBrokenConnections(stations, report);
		validateOneWayConnections(stations, report);
		validateOrphanStations(stations, report);
		validateTransferGroups(stations, report);

		if (report.isEmpty())
			context.getSource().sendFeedback(class_2561.method_43470("Проверка конфига завершена. Ошибок не найдено!").method_27692(class_124.field_1060));
		else
		{
			context.getSource().sendFeedback(class_2561.method_43470("--- Отчет о проверке конфига метро ---").method_27692(class_124.field_1054));
			report.forEach(line -> context.getSource().sendFeedback(line));
			context.getSource().sendFeedback(class_2561.method_43470("--- Конец отчета ---").method_27692(class_124.field_1054));
		}
		return 1;
	}


	private static void validateBrokenConnections(List<MetroConfig.Station> stations, List<class_2561> report)
	{
		// Duplicate station names collapse into one set entry, so a reference only needs to match
		// some station with that name.
		Set<String> stationNames = stations.stream().map(s -> s.name).collect(Collectors.toSet());
		for (MetroConfig.Station station : stations)
		{
			for (String connectionName : station.connections)
				if (!stationNames.contains(connectionName))
					report.add(class_2561.method_43470("[ОШИБКА] ")
							.method_10852(class_2561.method_43470(station.name).method_27692(class_124.field_1075))
							.method_10852(class_2561.method_43470(" ссылается на несуществующую станцию: ").method_27692(class_124.field_1061))
							.method_10852(class_2561.method_43470(connectionName).method_27692(class_124.field_1065)));
		}
	}

	private static void validateOneWayConnections(List<MetroConfig.Station> stations, List<class_2561> report)
	{
		// The merge function keeps the first station when names repeat; without it toMap would
		// throw IllegalStateException on a duplicate name.
		Map<String, MetroConfig.Station> stationMap = stations.stream().collect(Collectors.toMap(s -> s.name, s -> s, (first, second) -> first));
		for (MetroConfig.Station stationA : stations)
			for (String connNameB : stationA.connections)
			{
				MetroConfig.Station stationB = stationMap.get(connNameB);
				// Targets missing from the map are skipped here because validateBrokenConnections
				// already reports them. If A lists B but B does not list A, one line "A -> B" is
				// added; if only B lists A, the line reads "B -> A".
				if (stationB != null && !stationB.connections.contains(stationA.name))
					report.add(class_2561.method_43470("[ВНИМАНИЕ] Односторонняя связь: ")
							.method_10852(class_2561.method_43470(stationA.name).method_27692(class_124.field_1075))
							.method_27693(" -> ")
							.method_10852(class_2561.method_43470(stationB.name).method_27692(class_124.field_1075)));
			}
	}

	private static void validateOrphanStations(List<MetroConfig.Station> stations, List<class_2561> report)
	{
		// A station counts as referenced when any connection list names it, its own included.
		Set<String> allConnections = stations.stream().flatMap(s -> s.connections.stream()).collect(Collectors.toSet());
		for (MetroConfig.Station station : stations)
			if (station.connections.isEmpty() && !allConnections.contains(station.name))
				report.add(class_2561.method_43470("[ОШИБКА] Изолированная станция: ")
						.method_10852(class_2561.method_43470(station.name).method_27692(class_124.field_1075))
						.method_27693(" не имеет соединений и на нее никто не ссылается.")
						.method_27692(class_124.field_1061));
	}

	private static void validateTransferGroups(List<MetroConfig.Station> stations, List<class_2561> report)
	{
		// A groupId of -1 is excluded as ungrouped, and single-member groups are dropped since
		// they have no pairs to compare.
		stations.stream()
				.filter(s -> s.groupId != -1)
				.collect(Collectors.groupingBy(s -> s.groupId))
				.values().stream()
				.filter(group -> group.size() > 1)
				.forEach(group ->
				{
					// Each unordered pair is checked once: a group of 3 gives 3 pairs, a group of
					// 4 gives 6. One distant station in a group of 4 can therefore add up to 3
					// report lines.
					for (int i = 0; i < group.size(); i++)
						for (int j = i + 1; j < group.size(); j++)
						{
							MetroConfig.Station s1 = group.get(i);
							MetroConfig.Station s2 = group.get(j);
							double distance = s1.getPos().method_1022(s2.getPos());
							if (distance > MAX_TRANSFER_DISTANCE)
								report.add(class_2561.method_43470("[ОШИБКА] Станции в группе пересадки " + s1.groupId + " слишком далеко: ")
										.method_10852(class_2561.method_43470(s1.name).method_27692(class_124.field_1075))
										.method_27693(" и ")
										.method_10852(class_2561.method_43470(s2.name).method_27692(class_124.field_1075))
										.method_27693(String.format(" (%.1fм)", distance))
										.method_27692(class_124.field_1061));
						}
				});
	}

	private static int executeInfoNearest(CommandContext<FabricClientCommandSource> context) throws CommandSyntaxException
	{
		// Takes the client from the command source rather than method_1551, then returns 0 when
		// field_1724 is null.
		class_310 client = context.getSource().getClient();
		if (client.field_1724 == null) return 0;
		class_243 playerPos = client.field_1724.method_19538();
		// The minimum has no distance limit, so any station however far away can be chosen; the
		// error branch runs only when the station list is empty.
		MetroConfig.getStations().stream()
				.min(Comparator.comparingDouble(s -> s.getPos().method_1025(playerPos)))
				.ifPresentOrElse(
						station -> sendStationInfo(station, context),
						() -> context.getSource().sendError(class_2561.method_43470("Поблизости не найдено станций метро."))
				);
		// Returns 1 even when no station was found; the outcome is reported only through the
		// message.
		return 1;
	}

	private static int executeInfoSpecific(CommandContext<FabricClientCommandSource> context) throws CommandSyntaxException
	{
		String stationName = StringArgumentType.getString(context, "station_name");
		// Case-insensitive exact match; when names repeat, the first station in list order is
		// shown.
		MetroConfig.getStations().stream()
				.filter(s -> s.name.equalsIgnoreCase(stationName))
				.findFirst()
				.ifPresentOrElse(
						station -> sendStationInfo(station, context),
						() -> context.getSource().sendError(class_2561.method_43470("Станция с названием '" + stationName + "' не найдена."))
				);
		return 1;
	}

	private static CompletableFuture<Suggestions> suggestStations(CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder)
	{
		// Matching is substring, not prefix: both sides are lowercased, so typing "line" suggests
		// every name that contains "line" anywhere.
		String remaining = builder.getRemaining().toLowerCase();
		MetroConfig.getStations().stream()
				.map(s -> s.name)
				.filter(name -> name.toLowerCase().contains(remaining))
				.forEach(builder::suggest);
		return builder.buildFuture();
	}

	private static void sendStationInfo(MetroConfig.Station station, CommandContext<FabricClientCommandSource> context)
	{
		// The whole card is built as one component separated by "\n" and sent in a single
		// sendFeedback call.
		class_5250 message = class_2561.method_43470("--- Информация о станции ---\n").method_27692(class_124.field_1054);
		message.method_10852(class_2561.method_43470("Название: ").method_27692(class_124.field_1080))
				.method_10852(class_2561.method_43470(station.name).method_27692(class_124.field_1068)).method_27693("\n");

		class_5250 linesText = class_2561.method_43470("Линии: ").method_27692(class_124.field_1080);
		// Each line name gets the style value ppl_metro.getLineColor returns for it; a comma is
		// added only before the last name, so the list has no trailing separator.
		for (int i = 0; i < station.lines.size(); i++)
		{
			String lineName = station.lines.get(i);
			linesText.method_10852(class_2561.method_43470(lineName).method_27694(style -> style.method_36139(ppl_metro.getLineColor(lineName))));
			if (i < station.lines.size() - 1) linesText.method_27693(", ");
		}
		message.method_10852(linesText).method_27693("\n");

		message.method_10852(class_2561.method_43470("Координаты: ").method_27692(class_124.field_1080))
				.method_10852(class_2561.method_43470(String.format("X: %d, Y: %d, Z: %d", station.x, station.y, station.z)).method_27692(class_124.field_1068)).method_27693("\n");

		message.method_10852(class_2561.method_43470("Соединения: ").method_27692(class_124.field_1080))
				.method_10852(class_2561.method_43470(String.join(", ", station.connections)).method_27692(class_124.field_1068));

		context.getSource().sendFeedback(message);
	}

	private static String buildGithubUrl(String input)
	{
		if (input.startsWith("http://") || input.startsWith("https://"))
		{
			if (input.contains("github.com"))
			{
				input = input.replace("github.com", "raw.githubusercontent.com");
				input = input.replace("/blob/", "/");
				if (!input.endsWith(".json"))
				{
					if (!input.endsWith("/")) input += "/";
					input += "main/metro.json";
				}
				return input;
			}
			return input;
		}

		// Any input with a slash is taken as a repository path and only gets the raw-host prefix.
		if (input.contains("/"))
			return "https://raw.githubusercontent.com/" + input;

		int lastDot = input.lastIndexOf('.');
		// Input with no dot and no slash also gets only the prefix.
		if (lastDot == -1)
		{
			String pathPart = input.replace('.', '/');
			return "https://raw.githubusercontent.com/" + pathPart;
		} else
		{
			String filePart = input.substring(0, lastDot);
			String extension = input.substring(lastDot);
			filePart = filePart.replace('.', '/');
			return "https://raw.githubusercontent.com/" + filePart + extension;
		}
	}
}

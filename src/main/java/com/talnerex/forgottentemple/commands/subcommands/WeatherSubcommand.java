/*
 * Handles "/ft weather [value]" for admins. The first word after "weather" is looked up, ignoring
 * case, in a table from friendly names to weather asset names; a word not in the table is used
 * verbatim as an asset name. An empty asset name from the table clears forced weather, stored as
 * null; any other name is stored through plugin.setForcedWeather. With no word, the command shows
 * the current forced weather (plus its preset name when one maps to it) and the usage help.
 */
package com.talnerex.forgottentemple.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.ForgottenTempleMod;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Set forced weather (preset name or raw weather asset name).
 */
@SuppressWarnings("deprecation")
public class WeatherSubcommand extends AbstractPlayerCommand {

    /**
     * Plugin instance that holds the forced-weather value.
     */
    private final ForgottenTempleMod plugin;
    private static final Color GREEN = new Color(0x55, 0xFF, 0x55);
    private static final Color RED = new Color(0xFF, 0x55, 0x55);
    private static final Color YELLOW = new Color(0xFF, 0xFF, 0x55);
    private static final Color AQUA = new Color(0x55, 0xFF, 0xFF);
    private static final Color GRAY = new Color(0xAA, 0xAA, 0xAA);

    /** Weather presets: preset name -> actual asset name */
    private static final Map<String, String> WEATHER_PRESETS = new LinkedHashMap<>();
    static {
        // Temple default
        WEATHER_PRESETS.put("temple", "Forgotten_Temple");
        // Several keys share one asset. Because the LinkedHashMap keeps insertion order,
        // findPresetName always reports the first key added for an asset, e.g. "temple" for
        // Forgotten_Temple, never "default".
        WEATHER_PRESETS.put("default", "Forgotten_Temple");
        WEATHER_PRESETS.put("custom", "Forgotten_Temple");
        WEATHER_PRESETS.put("base", "Forgotten_Temple");
        
        // Common presets
        WEATHER_PRESETS.put("sunny", "Zone1_Sunny");
        WEATHER_PRESETS.put("clear", "Zone1_Sunny");
        WEATHER_PRESETS.put("rain", "Zone1_Rain");
        WEATHER_PRESETS.put("rainy", "Zone1_Rain");
        WEATHER_PRESETS.put("storm", "Zone1_Storm");
        WEATHER_PRESETS.put("stormy", "Zone1_Storm");
        WEATHER_PRESETS.put("thunder", "Zone1_Storm");
        WEATHER_PRESETS.put("foggy", "Zone1_Foggy_Light");
        WEATHER_PRESETS.put("fog", "Zone1_Foggy_Light");
        WEATHER_PRESETS.put("cloudy", "Zone1_Cloudy_Medium");
        
        // Snow weather
        WEATHER_PRESETS.put("snow", "Zone3_Snow");
        WEATHER_PRESETS.put("snowy", "Zone3_Snow");
        WEATHER_PRESETS.put("blizzard", "Zone3_Snow_Storm");
        WEATHER_PRESETS.put("snowstorm", "Zone3_Snow_Storm");
        
        // Desert/sand
        WEATHER_PRESETS.put("sandstorm", "Zone2_Sand_Storm");
        WEATHER_PRESETS.put("desert", "Zone2_Sunny");
        WEATHER_PRESETS.put("haze", "Zone2_Desert_Haze");
        
        // Ash/volcanic
        WEATHER_PRESETS.put("ash", "Zone4_AshWastes");
        WEATHER_PRESETS.put("volcanic", "Zone4_Lava_Fields");
        WEATHER_PRESETS.put("spooky", "Zone4_Spooky");
        
        // Special
        WEATHER_PRESETS.put("void", "Void");
        WEATHER_PRESETS.put("bloodmoon", "Blood_Moon");
        WEATHER_PRESETS.put("blood", "Blood_Moon");
        WEATHER_PRESETS.put("creative", "Creative_Hub");
        WEATHER_PRESETS.put("skylands", "Skylands_Sunny");
        WEATHER_PRESETS.put("mystic", "Skylands_Mystic_Forest_Cloudy");
        
        // Special values
        WEATHER_PRESETS.put("none", "");
        // These words, like "none" before them, map to the empty string, which execute treats as
        // "stop forcing weather".
        WEATHER_PRESETS.put("off", "");
        WEATHER_PRESETS.put("dynamic", "");
        WEATHER_PRESETS.put("disable", "");
    }

    public WeatherSubcommand(ForgottenTempleMod plugin) {
        super("weather", "Set forced weather (use preset name or asset ID)");
        this.plugin = plugin;
        setAllowsExtraArguments(true);
        requirePermission("forgottentemple.admin");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef, @Nonnull PlayerRef playerData, @Nonnull World world) {

        // Parse weather argument from raw input
        String weatherArg = parseWeatherArgument(ctx, "weather");
        // No argument makes this a query that changes nothing.
        if (weatherArg == null || weatherArg.isEmpty()) {
            // Show current weather
            showCurrentWeather(playerData);
            return;
        }

        String resolvedWeather = resolveWeather(weatherArg);
        // A word that is not a preset, e.g. "Zone3_Snow_Heavy", is used with its original case.
        // This method does not check that such an asset exists, it only tells the player which
        // name is being used.
        if (resolvedWeather == null) {
            // Not a preset, use as raw asset name
            resolvedWeather = weatherArg;
            playerData.sendMessage(Message.raw("Using weather asset: " + resolvedWeather).color(YELLOW));
        }

        // Only the off-style presets can produce an empty name; a raw word from
        // parseWeatherArgument is never empty.
        if (resolvedWeather.isEmpty()) {
            // Null is stored rather than the empty string, so readers such as StatusSubcommand see
            // unset.
            this.plugin.setForcedWeather(null);
            playerData.sendMessage(Message.raw("Forced weather disabled - weather is now dynamic.").color(GREEN));
        } else {
            this.plugin.setForcedWeather(resolvedWeather);
            playerData.sendMessage(Message.raw("Forced weather set to: " + resolvedWeather).color(GREEN));
        }
    }

    /**
     * Show current weather setting and available presets.
     */
    private void showCurrentWeather(PlayerRef playerData) {
        String current = this.plugin.getForcedWeather();
        
        // Null and empty both count as dynamic weather.
        if (current != null && !current.isEmpty()) {
            // The reverse lookup adds a friendly name, e.g. "Zone1_Rain" is shown with "(rain)"
            // because "rain" was inserted before "rainy".
            String presetName = findPresetName(current);
            playerData.sendMessage(Message.raw("Weather: ").color(AQUA));
            if (presetName != null) {
                playerData.sendMessage(Message.raw("  " + current + " (" + presetName + ")").color(GREEN));
            } else {
                playerData.sendMessage(Message.raw("  " + current).color(GREEN));
            }
        } else {
            playerData.sendMessage(Message.raw("Weather: ").color(AQUA));
            playerData.sendMessage(Message.raw("  Dynamic (not forced)").color(YELLOW));
        }
        
        // An empty gray line acts as a spacer before the help text.
        playerData.sendMessage(Message.raw("").color(GRAY));
        playerData.sendMessage(Message.raw("Usage: /ft weather <preset|asset_name|none>").color(YELLOW));
        playerData.sendMessage(Message.raw("Presets: default, temple, sunny, rain, storm, snow, fog, void, none").color(GRAY));
        playerData.sendMessage(Message.raw("Or use any weather asset name (e.g., Zone1_Rain, Zone3_Snow_Heavy)").color(GRAY));
    }

    /**
     * Find the preset name for a given weather asset.
     */
    private String findPresetName(String weatherAsset) {
        // Linear scan in insertion order; the first key whose asset equals the argument wins, and
        // null is returned when no preset maps to it.
        for (Map.Entry<String, String> entry : WEATHER_PRESETS.entrySet()) {
            if (entry.getValue().equals(weatherAsset)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Resolve weather preset to asset name.
     * Returns the asset name if it's a known preset, null otherwise.
     */
    private String resolveWeather(String input) {
        if (input == null) {
            return null;
        }
        // All table keys are lowercase, so lowering the input lets "Sunny" find "sunny". A miss
        // returns null from the map, which execute treats as a raw asset name.
        String lower = input.toLowerCase();
        return WEATHER_PRESETS.get(lower);
    }

    /**
     * Parse weather argument from raw input string.
     */
    private String parseWeatherArgument(CommandContext ctx, String commandName) {
        // Same extraction as the other subcommands: "ft weather Zone1_Rain" gives "Zone1_Rain",
        // with its case kept. The result is null when nothing follows.
        String input = ctx.getInputString();
        int cmdIndex = input.toLowerCase().lastIndexOf(commandName);
        if (cmdIndex >= 0) {
            String afterCmd = input.substring(cmdIndex + commandName.length()).trim();
            if (!afterCmd.isEmpty()) {
                // Return first word as weather argument
                return afterCmd.split("\\s+")[0];
            }
        }
        return null;
    }
}

/*
 * Runs the temple plugin. setup registers the world generator, the portal interactions, the lab,
 * phasing, return points and the protection systems, then loads config.json, and only then
 * registers the command and event listeners. Settings live in mutable fields: loadConfig copies
 * them from ModConfig and saveConfig writes them back. Systems get lambdas that read these fields
 * at call time, so a setter takes effect without registering anything again. Once all worlds have
 * loaded, ensureTempleWorld loads or creates the temple world, and each time it starts,
 * applyTempleWorldConfig pushes the settings into its WorldConfig on the world thread.
 */
package com.talnerex.forgottentemple;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.codec.lookup.Priority;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.config.CrashRecoveryConfig;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.StartWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.talnerex.forgottentemple.commands.ForgottenTempleCommand;
import com.talnerex.forgottentemple.interaction.ReturnFromTempleInteraction;
import com.talnerex.forgottentemple.interaction.TeleportToTempleInteraction;
import com.talnerex.forgottentemple.interaction.TempleDiscoveryTitle;
import com.talnerex.forgottentemple.interaction.TemplePortalRemovalSystem;
import com.talnerex.forgottentemple.interaction.TempleRejoinGuard;
import com.talnerex.forgottentemple.interaction.TempleReturnPoint;
import com.talnerex.forgottentemple.interaction.TempleReturnPointArrivalSystem;
import com.talnerex.forgottentemple.interaction.TempleReturnPoints;
import com.talnerex.forgottentemple.lab.TempleLab;
import com.talnerex.forgottentemple.lab.TempleLabResync;
import com.talnerex.forgottentemple.lab.TempleLabState;
import com.talnerex.forgottentemple.npc.TempleNpcGroup;
import com.talnerex.forgottentemple.npc.TempleNpcProtection;
import com.talnerex.forgottentemple.npc.TempleNpcs;
import com.talnerex.forgottentemple.phasing.Phasing;
import com.talnerex.forgottentemple.protection.TempleBlockBreakSystem;
import com.talnerex.forgottentemple.protection.TempleBlockDamageSystem;
import com.talnerex.forgottentemple.protection.TempleBlockPlaceSystem;
import com.talnerex.forgottentemple.protection.TempleDamageSystem;
import com.talnerex.forgottentemple.protection.TempleExplosionBlockDamageSystem;
import com.talnerex.forgottentemple.protection.TempleNPCDamageSystem;
import com.talnerex.forgottentemple.protection.TempleNpcInvulnerabilitySystem;
import com.talnerex.forgottentemple.protection.TempleProtectionManager;
import com.talnerex.forgottentemple.settings.TempleSettingsPage;
import com.talnerex.forgottentemple.worldgen.ForgottenTempleWorldGenProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nullable;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * Main plugin class for Forgotten Temple.
 *
 * <p>Creates the temple world from the configured layout on first load and applies the mod
 * options to it.</p>
 *
 * <p><b>Auto-created File(s):</b></p>
 * <ul>
 *   <li>{@code <universe>/worlds/ForgottenTemple/} - World save data</li>
 *   <li>{@code config.json} in the plugin data directory - Mod options (temple effects and protections)</li>
 * </ul>
 */
public final class ForgottenTempleMod extends JavaPlugin {

    // Singleton instance for easy access from other plugin systems (interactions, etc.)
    private static ForgottenTempleMod instance;

    /**
     * Returns the instance stored by the constructor, so it is null until the plugin has been
     * constructed.
     */
    public static ForgottenTempleMod getInstance() {
        return instance;
    }

    // World configuration constants
    private static final String TEMPLE_WORLD_NAME = "ForgottenTemple";
    private static final String TEMPLE_DISPLAY_NAME = "Forgotten Temple";
    /**
     * Key under which ForgottenTempleWorldGenProvider and its codec are registered in
     * IWorldGenProvider.CODEC during setup.
     */
    private static final String TEMPLE_GENERATOR_TYPE = "ForgottenTemple";

    // Gameplay rule presets - world config uses one of these names for each toggle combination
    // Naming convention: ForgottenTemple_[Toggles] where order is always: P B F D N G
    //   P = PvP enabled, B = Break allowed, F = Fall damage enabled, D = Drop yourself (Item Loss)
    //   N = NPC damage enabled, G = God mode (invulnerable)
    //   ForgottenTemple_Base = all off (default/safest)
    static final String BASE_GAMEPLAY_CONFIG = "ForgottenTemple_Base";

    // Interaction type names for codec registration
    private static final String INTERACTION_TELEPORT_TO_TEMPLE = "TeleportToTemple";
    /**
     * Together with the teleport name above, the type name under which an interaction class is
     * registered in the Interaction codec.
     */
    private static final String INTERACTION_RETURN_FROM_TEMPLE = "ReturnFromTemple";

    /**
     * Resolved against the plugin data directory in loadConfig, which creates that directory
     * first.
     */
    private static final String CONFIG_FILE_NAME = "config.json";

    /**
     * Shared Gson instance. serializeNulls writes a null ForcedWeather or FreezeTime as an
     * explicit null instead of leaving it out. On load, Gson then sets the field to null, so
     * dynamic weather or no freeze survives a restart instead of falling back to the ModConfig
     * defaults.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    // Weather forced on the temple world by default.
    private static final String DEFAULT_WEATHER = "Forgotten_Temple";

    // Older weather name. Configs that still name it are mapped to the default weather.
    private static final String LEGACY_CUSTOM_WEATHER = "ForgottenTemple_Custom";

    // Freeze time constants
    private static final String FREEZE_TIME_DAY = "day";
    private static final String FREEZE_TIME_NIGHT = "night";
    /**
     * Also the default value of freezeTime and of ModConfig.freezeTime, so a fresh config freezes
     * the clock at INSTANCE_TIME.
     */
    static final String FREEZE_TIME_INSTANCE = "instance";
    /**
     * Time used when {@code freezeTime} is "instance": 8:00 AM.
     */
    private static final LocalTime INSTANCE_TIME = LocalTime.of(8, 0);

    /**
     * Set only by loadConfig, after the data directory exists. While it is null, saveConfig writes
     * nothing.
     */
    private Path configPath;

    // Configuration with defaults - Controls temple protections and automatic effects
    // Protection toggles
    private boolean debugMode = false;           // Enable debug logging for protection system
    /**
     * The defaults below match the ModConfig defaults, and every field is overwritten by
     * loadConfig during setup.
     */
    private boolean protectTempleNPCs = true;    // Protect merchant and resident NPCs in temple
    private boolean protectWildlife = true;      // Protect wildlife NPCs in temple
    private boolean protectHostiles = false;     // Protect hostile NPCs in temple
    /**
     * Assigned in registerNpcDamageSystem. It stays null if the NPC API cannot be resolved, and
     * applyNpcProtection then does nothing.
     */
    private TempleNpcProtection npcProtection;  // Resolved NPC access, null on unsupported API
    private boolean protectStations = true;      // Prevent interacting with crafting stations/containers
    private boolean protectPortals = true;       // Prevent interacting with portal devices
    /**
     * Passed to the protection manager together with protectPortals through
     * updateProtectionManager.
     */
    private boolean allowBreakPortals = false;   // Allow breaking temple portals
    private boolean protectSpawn = true;         // Protect spawn area from modifications
    /**
     * Also drives the B letter of the gameplay preset name: B is added when this is false.
     */
    private boolean protectWorld = true;         // Master toggle: world modifications (block place/break/explosions)

    // Protection toggles (continued)
    private boolean disableMobs = true;          // Disable NPC spawning and spawn markers
    private boolean disablePvP = true;           // Disable player vs player combat
    private boolean disableFallDamage = true;    // Disable fall damage for players
    /**
     * In this class, item loss only affects the D letter of the gameplay preset name chosen by
     * calculateGameplayConfigName.
     */
    private boolean itemLoss = false;           // When false, players don't drop items on death
    /**
     * Read live by TempleNpcProtection through a supplier, and also adds the N letter to the
     * gameplay preset name when true.
     */
    private boolean npcDamageable = false;       // When false, player<->NPC damage is blocked
    private boolean protectNPCsAtSpawn = true;   // When true, spawn area NPCs cannot be attacked
    private boolean godMode = false;             // When true, all damage blocked globally
    /**
     * Only TempleDamageSystem reads this, through a supplier, so changing it needs no world
     * update.
     */
    private boolean godModeAtSpawn = true;       // When true, invulnerable at spawn
    private boolean freezeNPCs = false;          // When true, freezes all NPCs

    // World state toggles
    private boolean worldClosed = false;         // Temple world closed toggle

    // Goblin Lab phasing (see phasing.Phasing)
    private volatile boolean phasing = false;     // Mod-level phasing toggle
    /**
     * Only stored and persisted here. Other code reads it through isPerPlayerMerchantStock.
     */
    private boolean perPlayerMerchantStock = false; // Temple merchants keep stock per player
    /** Configured layout. Imported into a new temple only. */
    private TempleLayout templeLayout = TempleLayout.DEFAULT;

    /**
     * Layout that produced the current world.
     * {@code "Legacy"} means the world has no layout marker.
     */
    private String templeWorldLayout;

    /**
     * Stored in templeWorldLayout when an existing world has no readable layout marker.
     */
    private static final String LEGACY_LAYOUT = "Legacy";

    // Weather control - forced weather for the temple world (null/empty = dynamic weather)
    private String forcedWeather = DEFAULT_WEATHER;  // Weather asset name (e.g., "Forgotten_Temple")

    // Time freeze - freeze world time at specific time(s)
    private String freezeTime = FREEZE_TIME_INSTANCE;  // Time preset ("instance"|"day"|"night") or exact time (HH:MM format)

    // Last freeze-time value whose clock position was actually applied. Lets applyTempleWorldConfig
    // position time only when freezeTime changes. Worker-thread state; null off a freeze.
    private String clockFreezeTime;

    // Protection manager (handles filtering logic)
    private TempleProtectionManager protectionManager;

    /**
     * Stores the singleton as soon as the plugin object exists, so getInstance works during setup.
     * A second construction would replace it.
     */
    public ForgottenTempleMod(JavaPluginInit init) {
        super(init);
        instance = this;  // Store singleton reference
    }

    @Override
    protected void setup() {
        // Paired with disableTeleports in shutdown.
        TempleReturnPoints.enableTeleports();

        // Register the portal removal ECS system.
        getEntityStoreRegistry().registerSystem(new TemplePortalRemovalSystem());

        // Initialize protection manager
        protectionManager = new TempleProtectionManager();

        // Codec registrations come before anything that loads worlds or assets that may name the
        // generator type or the interaction types.
        registerWorldGenerator();
        registerInteractions();
        TempleLab.register(this);
        // Phasing receives suppliers, not values, so isPhasing reflects later setPhasing or
        // reloadConfig changes, and hasGoblinLab is evaluated per world when asked.
        Phasing.register(
            this, this::isPhasing, this::hasGoblinLab);
        TempleReturnPoint.register(getEntityStoreRegistry());
        getEntityStoreRegistry().registerSystem(new TempleReturnPointArrivalSystem());
        registerProtectionSystems();
        // loadConfig runs after the protection manager exists, so its updateProtectionManager call
        // reaches it. The systems registered above hold only suppliers, so they see the loaded
        // values with no extra step.
        loadConfig();  // Load configuration from disk (includes phasing)
        // Logged after loadConfig, so it shows the value read from the file, not the field
        // default.
        getLogger().at(Level.INFO).log("Goblin Lab phasing is %s", phasing ? "on" : "off");

        // Register commands
        getCommandRegistry().registerCommand(new ForgottenTempleCommand(this));
        getLogger().at(Level.INFO).log("Registered /ft command");

        // Register event listeners and the discovery title
        getEventRegistry().registerGlobal(StartWorldEvent.class, event -> handleWorldStart(event.getWorld()));
        // World start applies the temple config, world removal is only logged, all-worlds-loaded
        // ensures the temple exists, and disconnect clears per-player return data.
        getEventRegistry().registerGlobal(RemoveWorldEvent.class, this::handleWorldRemove);
        getEventRegistry().registerGlobal(AllWorldsLoadedEvent.class, this::handleAllWorldsLoaded);
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::handlePlayerDisconnect);
        TempleDiscoveryTitle discoveryTitle = new TempleDiscoveryTitle(protectionManager);
        // The discovery title shares the protection manager with the protection systems.
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, discoveryTitle::onPlayerReady);

        // Recover rejoin-stranded temple players on PlayerConnectEvent.
        TempleRejoinGuard rejoinGuard = new TempleRejoinGuard(
            TEMPLE_WORLD_NAME, protectionManager, this::strandedRejoinLanding, getLogger());
        // The guard is chained onto the async connect future with thenApply, so it runs after
        // earlier stages complete, and whatever onPlayerConnect returns is passed to later stages
        // as the event.
        getEventRegistry().registerAsyncGlobal(EventPriority.NORMAL, PlayerConnectEvent.class,
                future -> future.thenApply(rejoinGuard::onPlayerConnect));
    }

    /**
     * Registers temple protection systems with the EntityStore registry.
     */
    private void registerProtectionSystems() {
        // Shared debug supplier
        Supplier<Boolean> debug = () -> debugMode;

        // World protection systems
        getEntityStoreRegistry().registerSystem(new TempleBlockDamageSystem(protectionManager, debug));
        getLogger().at(Level.INFO).log("Registered TempleBlockDamageSystem");

        // All block systems share the single protectionManager, whose flags are pushed by
        // updateProtectionManager. The debug supplier is read on each use, so setDebugMode needs
        // no re-registration.
        getEntityStoreRegistry().registerSystem(new TempleBlockBreakSystem(protectionManager, debug));
        getLogger().at(Level.INFO).log("Registered TempleBlockBreakSystem");

        getEntityStoreRegistry().registerSystem(new TempleBlockPlaceSystem(protectionManager, debug));
        getLogger().at(Level.INFO).log("Registered TempleBlockPlaceSystem");

        // Damage system (PvP, fall damage, god mode)
        getEntityStoreRegistry().registerSystem(new TempleDamageSystem(
            protectionManager,
            () -> disablePvP,
            () -> disableFallDamage,
            () -> godMode,
            () -> godModeAtSpawn,
            debug
        ));
        // Each damage rule is a separate supplier. This is why setGodModeAtSpawn only persists its
        // field, while setGodMode also reapplies the world because G is part of the preset name.
        getLogger().at(Level.INFO).log("Registered TempleDamageSystem");

        // Explosion block protection
        getEntityStoreRegistry().registerSystem(new TempleExplosionBlockDamageSystem(protectionManager, debug));
        getLogger().at(Level.INFO).log("Registered TempleExplosionBlockDamageSystem");

        // NPC systems are registered last and inside their own guard, so an NPC API failure leaves
        // the block and damage systems registered above in place.
        registerNpcDamageSystem(debug);
    }

    /**
     * Resolves NPC access so an unexpected NPC API disables NPC damage and
     * temple NPC protection instead of failing mod startup.
     */
    private void registerNpcDamageSystem(Supplier<Boolean> debug) {
        try {
            // Resolution may throw if the NPC classes differ from what TempleNpcs expects. The
            // catch below turns that into a warning.
            TempleNpcs npcs = TempleNpcs.resolve();
            // Damageability and group protection are suppliers, so setNPCDamageable and the
            // protect-group setters take effect without rebuilding this object.
            npcProtection = new TempleNpcProtection(npcs, () -> npcDamageable, this::isNpcGroupProtected);

            getEntityStoreRegistry().registerSystem(new TempleNPCDamageSystem(
                protectionManager,
                npcProtection,
                () -> protectNPCsAtSpawn,
                debug
            ));
            getEntityStoreRegistry().registerSystem(new TempleNpcInvulnerabilitySystem(
                protectionManager,
                npcProtection
            ));
            getLogger().at(Level.INFO).log("Registered TempleNPCDamageSystem (%s)", npcs.npcClassName());
        } catch (RuntimeException | LinkageError failure) {
            // Reset because the assignment above may already have run before a later registration
            // threw. With null, applyNpcProtection stays off.
            npcProtection = null;
            getLogger().at(Level.WARNING).withCause(failure)
                .log("NPC damage and temple NPC protection disabled: unsupported NPC API");
        }
    }

    /** Maps each protection group to its configured flag for {@link TempleNpcProtection}. */
    public boolean isNpcGroupProtected(TempleNpcGroup group) {
        // Exhaustive switch over the enum, so adding a group without a case fails to compile.
        // Merchants and residents share one flag. For example, WILDLIFE with protectWildlife true
        // returns true.
        return switch (group) {
            case MERCHANTS, RESIDENTS -> protectTempleNPCs;
            case WILDLIFE -> protectWildlife;
            case HOSTILES -> protectHostiles;
        };
    }

    /** Applies the NPC protection config to every temple NPC, on the world thread. */
    private void applyNpcProtection() {
        // Copied to a local so the lambda queued on the world thread uses the reference checked
        // here.
        TempleNpcProtection protection = npcProtection;
        World templeWorld = Universe.get().getWorld(TEMPLE_WORLD_NAME);
        // Nothing to apply when the NPC API was unsupported or the temple world is not loaded.
        // Newly started worlds are not covered by this call.
        if (protection == null || templeWorld == null) {
            return;
        }
        // Queued on the world's worker thread, where world state may be changed.
        templeWorld.execute(() -> protection.applyAll(templeWorld));
    }

    /** Reloads configuration from disk and applies to protection manager and temple world. */
    public void reloadConfig() {
        // Captured before loadConfig overwrites the field, so the change check below compares the
        // old and new file values.
        boolean phasingBefore = phasing;
        loadConfig();
        // Only notify phasing when the toggle itself changed.
        if (phasing != phasingBefore) {
            // Phasing is notified only on an actual toggle change, the same rule setPhasing
            // follows.
            Phasing.onEnabledChanged();
        }
        getLogger().at(Level.INFO).log("Configuration reloaded");
        updateProtectionManager();
        World templeWorld = Universe.get().getWorld(TEMPLE_WORLD_NAME);
        if (templeWorld != null) {
            // The world config is reapplied only if the temple world is currently loaded.
            // Otherwise the next StartWorldEvent applies it.
            applyTempleWorldConfig(templeWorld);
            getLogger().at(Level.INFO).log("Temple world config updated");
        }
        // Group flags may have changed in the file, so every temple NPC is updated again.
        applyNpcProtection();
        TempleSettingsPage.refreshAll();
    }

    /** Updates protection manager with current configuration. */
    private void updateProtectionManager() {
        // Guards calls made before setup has created the manager.
        if (protectionManager != null) {
            protectionManager.updateConfig(
                protectWorld, protectSpawn,
                protectStations, protectPortals, allowBreakPortals
            );
        }
    }

    private void registerWorldGenerator() {
        // Registered with default priority under the generator type key.
        IWorldGenProvider.CODEC.register(
                Priority.DEFAULT,
                TEMPLE_GENERATOR_TYPE,
                ForgottenTempleWorldGenProvider.class,
                ForgottenTempleWorldGenProvider.CODEC
        );
        getLogger().at(Level.INFO).log("Registered ForgottenTemple world generator type");
    }

    /**
     * Registers custom interaction types for temple teleportation.
     * These interactions allow portal blocks to teleport players between the default world and temple.
     */
    private void registerInteractions() {
        // Both portal interactions are registered by name on the plugin's Interaction codec
        // registry in one chained call.
        getCodecRegistry(Interaction.CODEC)
                .register(
                        INTERACTION_TELEPORT_TO_TEMPLE,
                        TeleportToTempleInteraction.class,
                        TeleportToTempleInteraction.CODEC
                )
                .register(
                        INTERACTION_RETURN_FROM_TEMPLE,
                        ReturnFromTempleInteraction.class,
                        ReturnFromTempleInteraction.CODEC
                );
        getLogger().at(Level.INFO).log("Registered temple portal interaction types");
    }

    @Override
    protected void start() {
        // The temple world is ensured on AllWorldsLoadedEvent, subscribed in setup().
        getLogger().at(Level.INFO).log("ForgottenTempleMod started");
    }

    @Override
    protected void shutdown() {
        // Reverses the enableTeleports call made in setup.
        TempleReturnPoints.disableTeleports();
        Phasing.shutdown();
        getLogger().at(Level.INFO).log("ForgottenTempleMod shutting down");
    }

    private void handleAllWorldsLoaded(AllWorldsLoadedEvent event) {
        // Runs once all worlds have loaded, so the Universe can tell whether the temple world is
        // already loaded or only on disk.
        ensureTempleWorld();
    }

    /** Loads the temple world, or creates it from the configured layout on first run. */
    private void ensureTempleWorld() {
        Universe universe = Universe.get();
        // Path of the world folder under the universe. It is used to read the layout marker and as
        // the import target for a new temple.
        Path worldPath = universe.getPath().resolve("worlds").resolve(TEMPLE_WORLD_NAME);

        World existing = universe.getWorld(TEMPLE_WORLD_NAME);
        // Already loaded by the server: only the layout is reported and no load is started.
        if (existing != null) {
            reportExistingLayout(worldPath);
            getLogger().at(Level.INFO).log("Temple world already loaded: %s", TEMPLE_WORLD_NAME);
            return;
        }

        // Saved on disk but not loaded: loading is asynchronous, and a failure is only logged.
        if (universe.isWorldLoadable(TEMPLE_WORLD_NAME)) {
            reportExistingLayout(worldPath);
            getLogger().at(Level.INFO).log("Loading existing temple world: %s", TEMPLE_WORLD_NAME);
            // exceptionally returns null so the failure is logged instead of surfacing from the
            // future.
            universe.loadWorld(TEMPLE_WORLD_NAME).exceptionally(ex -> {
                getLogger().at(Level.WARNING).log("Failed to load temple world: %s", ex.getMessage());
                return null;
            });
            return;
        }

        getLogger().at(Level.INFO).log("Creating new temple world: %s", TEMPLE_WORLD_NAME);
        // Neither loaded nor loadable: a new world is imported from the configured layout.
        createTempleWorld(universe, worldPath);
    }

    /** Creates the world from the selected layout and loads it. */
    private void createTempleWorld(Universe universe, Path worldPath) {
        // The template is read from the base asset pack root. Without that pack, nothing is
        // written or loaded.
        AssetPack basePack = AssetModule.get().getBaseAssetPack();
        if (basePack == null) {
            getLogger().at(Level.SEVERE).log("Cannot create temple: base asset pack is unavailable; no world was created");
            return;
        }

        try {
            // Writes the world files from the template, with the creation options applied and the
            // layout chosen.
            TempleWorldTemplate.create(
                    basePack.getRoot(),
                    worldPath,
                    templeCreationOptions(),
                    templeLayout
            );
            // Set only after create returns, so a failed import leaves templeWorldLayout at its
            // earlier value.
            templeWorldLayout = templeLayout.configName();
            getLogger().at(Level.INFO).log(
                    "Temple layout in use: %s (new world from %s)",
                    templeLayout.configName(),
                    templeLayout.templateName());
            // The new world is loaded only after a successful import. A load failure is logged as
            // severe.
            universe.loadWorld(TEMPLE_WORLD_NAME).exceptionally(ex -> {
                getLogger().at(Level.SEVERE).withCause(ex).log("Failed to load imported temple world");
                return null;
            });
        } catch (IOException | RuntimeException failure) {
            // On an import failure nothing is loaded, so a partly written folder is never opened
            // as the temple.
            getLogger().at(Level.SEVERE).withCause(failure).log(
                    "Failed to import temple; existing saves are preserved and no incomplete world will be loaded");
        }
    }

    private BsonDocument templeCreationOptions() {
        // Mirrors applyTempleWorldConfig for a world that does not exist yet: the same preset
        // name, with PvP, NPC spawning, spawn markers and NPC freeze inverted from the disable
        // flags where needed.
        BsonDocument options = new BsonDocument()
                .append("GameplayConfig", new BsonString(calculateGameplayConfigName()))
                .append("IsPvpEnabled", BsonBoolean.valueOf(!disablePvP))
                .append("IsSpawningNPC", BsonBoolean.valueOf(!disableMobs))
                .append("IsSpawnMarkersEnabled", BsonBoolean.valueOf(!disableMobs))
                .append("IsAllNPCFrozen", BsonBoolean.valueOf(freezeNPCs));

        // Any non-empty freezeTime pauses time, even one that does not parse.
        boolean paused = freezeTime != null && !freezeTime.isEmpty();
        options.put("IsGameTimePaused", BsonBoolean.valueOf(paused));
        if (paused) {
            // For example, "instance" gives 08:00, placed on a fixed date in UTC and written as
            // the ISO instant "0001-01-01T08:00:00Z". An unparsable value pauses time without
            // setting GameTime.
            LocalTime fixed = parseTimeString(freezeTime);
            if (fixed != null) {
                options.put("GameTime", new BsonString(
                        fixed.atDate(LocalDate.of(1, 1, 1)).toInstant(ZoneOffset.UTC).toString()));
            }
        }

        // Null or empty means no ForcedWeather key, so the world keeps dynamic weather.
        if (forcedWeather != null && !forcedWeather.isEmpty()) {
            options.put("ForcedWeather", new BsonString(forcedWeather));
        }
        return options;
    }

    /**
     * Reads the marker of a world that is already on disk and reports how it compares to the
     * configured layout. A mismatch is only reported; the world is not changed.
     */
    private void reportExistingLayout(Path worldPath) {
        // Stays null when there is no marker or it cannot be read, and both cases are reported as
        // "Legacy".
        TempleLayout found = null;
        try {
            found = TempleWorldTemplate.existingLayout(worldPath);
        } catch (IOException failure) {
            getLogger().at(Level.WARNING).withCause(failure).log("Cannot read temple template marker");
        }
        // Recorded so getTempleWorldLayout can show the layout that actually built the world.
        templeWorldLayout = found != null ? found.configName() : LEGACY_LAYOUT;

        getLogger().at(Level.INFO).log(
                "Temple layout in use: %s (existing world, config TempleLayout is %s)",
                templeWorldLayout,
                templeLayout.configName());

        // Enum identity comparison. A missing or unreadable marker gives null and always reaches
        // the warning.
        if (found == templeLayout) {
            return;
        }
        // Picks the explanation: no marker at all, or a marker naming a different layout.
        String why = found == null
                ? "was made by a version before 1.1.0 and has no layout marker"
                : "uses the " + found.configName() + " layout";
        getLogger().at(Level.WARNING).log(
                "Config TempleLayout is %s but the existing temple %s %s. " +
                "The existing world is kept as it is. To switch, stop the server, back up the full universe " +
                "and player data, move this world folder out of worlds and restart. A new temple with a new UUID is then created.",
                templeLayout.configName(),
                worldPath,
                why);
    }

    /**
     * Handles world start events to apply temple-specific world configuration.
     */
    private void handleWorldStart(World world) {
        // Null worlds are ignored before any name lookup.
        if (world == null) {
            return;
        }

        String worldName = world.getName();
        getLogger().at(Level.INFO).log("World started: %s", worldName);

        // Only the temple world gets the config. Other worlds started on the server are only
        // logged.
        if (isTempleWorld(world)) {
            // A freshly started world's clock has not been positioned, so this is cleared to force
            // the freeze step in applyTempleWorldConfig to set it.
            clockFreezeTime = null; // a (re)started world's clock still needs positioning
            applyTempleWorldConfig(world);
            TempleLabState.warnIgnoredUniverseFlags(getLogger());
            // The lab resync runs only for layouts with the Goblin Lab, judged by the world's
            // marker.
            if (hasGoblinLab(world)) {
                TempleLabResync.runOnce(world, getLogger());
            }
        }
    }

    /**
     * Rejoin recovery: where a stranded temple player should land.
     *
     * @return a corrected landing, or null when nothing should be moved
     */
    @Nullable
    private Transform strandedRejoinLanding(World world, UUID playerId, Transform current) {
        // Without the lab, a player with no saved position lands at the temple spawn, and a player
        // with a position stays where they are, signalled by null.
        if (!hasGoblinLab(world)) {
            // No saved position: land at the temple spawn; otherwise keep the position.
            return current == null ? TeleportToTempleInteraction.templeSpawn() : null;
        }
        // Without a saved position start from the fragment portal, then let phasing pick the landing.
        Transform landing = current != null ? current : TempleRejoinGuard.fragmentPortal();
        Transform corrected = Phasing.rejoinLanding(world, playerId, landing);
        // Identity check: if the player had a position and Phasing returned that same object, null
        // means no move. With no saved position, the result is always returned, even if it is the
        // fallback portal.
        return (current != null && corrected == landing) ? null : corrected;
    }

    /** True when the world's layout has the Goblin Lab (trigger-volume layouts or no marker). */
    private boolean hasGoblinLab(World world) {
        // The marker is read from disk on every call, with no caching.
        try {
            TempleLayout layout = TempleWorldTemplate.existingLayout(world.getSavePath());
            // A missing marker counts as having the lab, as does any layout that requires trigger
            // volumes.
            return layout == null || layout.requiresTriggerVolumes();
        } catch (IOException failure) {
            // Read failures lean toward the lab being present, so lab handling is not skipped.
            return true; // unreadable marker: assume the lab is present
        }
    }

    /**
     * Logs removal requests for the temple world together with their reason.
     */
    private void handleWorldRemove(RemoveWorldEvent event) {
        // Only logs the request and reason. The removal itself is neither blocked nor changed
        // here.
        if (event == null) {
            return;
        }
        World world = event.getWorld();
        // Removals of other worlds are ignored.
        if (world == null || !isTempleWorld(world)) {
            return;
        }
        RemoveWorldEvent.RemovalReason reason = event.getRemovalReason();
        getLogger().at(Level.WARNING).log(
                "Temple world removal requested (%s): %s", reason, world.getName());
    }

    private void handlePlayerDisconnect(PlayerDisconnectEvent event) {
        // Null events or players are ignored, so disconnects with no player reference clear
        // nothing.
        if (event == null) {
            return;
        }
        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null) {
            return;
        }
        // Drops this player's entries in TempleReturnPoints, keyed by UUID.
        TempleReturnPoints.clearPlayer(playerRef.getUuid());
    }

    /**
     * The temple is identified only by its world name, ignoring case, so a differently named world
     * with the same generator would not count.
     */
    private boolean isTempleWorld(World world) {
        if (world == null) {
            return false;
        }

        // A null name never matches, because equalsIgnoreCase is called on the constant.
        String name = world.getName();

        // Check by world name
        return TEMPLE_WORLD_NAME.equalsIgnoreCase(name);
    }

    /**
     * All reads and writes below run inside one task on the world's worker thread, which also owns
     * clockFreezeTime.
     */
    private void applyTempleWorldConfig(World world) {
        // Ensure we're on the world's worker thread to safely modify world state
        world.execute(() -> {
            // Settings are written to the live WorldConfig and persisted by the markChanged call
            // at the end.
            WorldConfig worldConfig = world.getWorldConfig();

            // Keep the temple world and its saves
            worldConfig.setDeleteOnUniverseStart(false);
            // Together with the line above, this keeps the temple world and its data from being
            // deleted at universe start or on removal.
            worldConfig.setDeleteOnRemove(false);

            // Explicitly enable saving
            worldConfig.setSavingConfig(true);
            // Saving of config, players and chunks is forced on every apply.
            worldConfig.setSavingPlayers(true);
            worldConfig.setCanSaveChunks(true);

            // ALWAYS apply game rules from config.json (overwrite world config values)
            worldConfig.setDisplayName(TEMPLE_DISPLAY_NAME);
            // A missing crash recovery config is replaced with a new default one. An existing one
            // is left untouched.
            if (worldConfig.getCrashRecovery() == null) {
                worldConfig.setCrashRecovery(new CrashRecoveryConfig());
            }

            // === Apply gameplay config preset based on boolean gameplay settings ===
            String targetGameplayConfig = calculateGameplayConfigName();
            // The preset is set and logged only when it differs, so a repeated apply with the same
            // toggles changes nothing here.
            String currentGameplayConfig = worldConfig.getGameplayConfig();
            if (!targetGameplayConfig.equals(currentGameplayConfig)) {
                worldConfig.setGameplayConfig(targetGameplayConfig);
                getLogger().at(Level.INFO).log(
                        "Applied world rules update");
            }

            // === Time Freeze ===
            // Read once, so a command clearing it meanwhile can't turn it null between the checks.
            String freezeTime = this.freezeTime;
            if (freezeTime != null && !freezeTime.isEmpty()) {
                // Time stays paused for any non-empty freezeTime, including an invalid one.
                worldConfig.setGameTimePaused(true);

                LocalTime targetTime = parseTimeString(freezeTime);
                if (targetTime != null) {
                    // Position the clock only when the freeze time changed since it was last applied.
                    if (!freezeTime.equals(clockFreezeTime)) {
                        // Recorded before the clock check, so an already correct clock is still
                        // marked as handled and later applies skip this block.
                        clockFreezeTime = freezeTime;

                        // The live game time lives in the WorldTimeResource of the entity store,
                        // not only in WorldConfig.
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        WorldTimeResource wtr = store.getResource(WorldTimeResource.getResourceType());
                        Instant current = wtr.getGameTime();
                        // Compares the UTC time of day only. For example, a clock already at 08:00
                        // on any day is left alone for "instance".
                        if (!targetTime.equals(LocalTime.ofInstant(current, ZoneOffset.UTC))) {
                            // Moves forward to the next matching time of day, never backward.
                            Instant frozen = frozenClockTarget(current, targetTime);
                            wtr.setGameTime(frozen, world, store);
                            // Updates both the running resource and the saved config value, so a
                            // restart keeps the frozen time.
                            worldConfig.setGameTime(frozen);
                            getLogger().at(Level.INFO).log("Frozen time to: %s (%s)", freezeTime, targetTime);
                        }
                    }
                } else {
                    // clockFreezeTime is not updated here, so a later valid value still positions
                    // the clock.
                    getLogger().at(Level.WARNING).log("Invalid freeze time format: %s (expected 'instance', 'day', 'night', or 'HH:MM')",
                            freezeTime);
                }
            } else {
                // Cleared on unfreeze, so freezing again repositions the clock even with the same
                // value.
                clockFreezeTime = null;
                worldConfig.setGameTimePaused(false);
            }

            // === Fall Damage Protection ===
            worldConfig.setFallDamageEnabled(!disableFallDamage);

            // === Mob Spawning Protection ===
            // Control both NPC spawn-related settings together
            boolean shouldSpawnMobs = !disableMobs;

            // Only changed and logged when it differs. Spawn markers below follow the same flag.
            if (worldConfig.isSpawningNPC() != shouldSpawnMobs) {
                worldConfig.setSpawningNPC(shouldSpawnMobs);
                if (disableMobs) {
                    getLogger().at(Level.INFO).log("Mob spawning disabled");
                } else {
                    getLogger().at(Level.INFO).log("Mob spawning enabled");
                }
            }

            // Spawn markers are toggled together with NPC spawning from the single disableMobs
            // flag.
            if (worldConfig.isSpawnMarkersEnabled() != shouldSpawnMobs) {
                worldConfig.setIsSpawnMarkersEnabled(shouldSpawnMobs);
                if (disableMobs) {
                    getLogger().at(Level.INFO).log("Spawn markers disabled");
                } else {
                    getLogger().at(Level.INFO).log("Spawn markers enabled");
                }
            }

            // === All NPC Freeze ===
            if (worldConfig.isAllNPCFrozen() != freezeNPCs) {
                // Written only on a change, to keep repeated applies quiet.
                worldConfig.setIsAllNPCFrozen(freezeNPCs);
                if (freezeNPCs) {
                    getLogger().at(Level.INFO).log("All NPCs frozen");
                } else {
                    getLogger().at(Level.INFO).log("All NPCs unfrozen");
                }
            }

            // === Weather Control ===
            if (forcedWeather != null && !forcedWeather.isEmpty()) {
                // Unlike the settings above, weather is written and logged on every apply, even
                // when unchanged.
                worldConfig.setForcedWeather(forcedWeather);
                getLogger().at(Level.INFO).log("Forced weather set to: %s", forcedWeather);
            } else {
                // Null clears forced weather, so the world uses dynamic weather.
                worldConfig.setForcedWeather(null);
                getLogger().at(Level.INFO).log("Forced weather cleared (dynamic weather)");
            }

            // === PvP Protection ===
            worldConfig.setPvpEnabled(!disablePvP);
            // Logged on every apply while PvP is disabled.
            if (disablePvP) {
                getLogger().at(Level.INFO).log("PvP disabled globally");
            }

            // Make sure config is persisted
            worldConfig.markChanged();

            // Logged after markChanged, once all settings have been written.
            getLogger().at(Level.INFO).log("Applied temple world config to: %s", world.getName());
        });
    }

    /**
     * Returns the first instant at or after {@code now} whose UTC time of day is {@code time}.
     */
    static Instant frozenClockTarget(Instant now, LocalTime time) {
        // Truncating an Instant to days gives UTC midnight. For example, now at 10:00 UTC with
        // time 08:00 gives 08:00 today, which is before now, so it returns 08:00 tomorrow. Now at
        // 06:00 returns 08:00 today, and an exact match returns now.
        Instant target = now.truncatedTo(ChronoUnit.DAYS).plusNanos(time.toNanoOfDay());
        return target.isBefore(now) ? target.plus(1, ChronoUnit.DAYS) : target;
    }

    /**
     * Parses a time string into a LocalTime. Supports preset names and HH:MM (24-hour) format.
     *
     * @param timeStr the time string to parse
     * @return the parsed LocalTime, or null if parsing failed
     */
    static LocalTime parseTimeString(String timeStr) {
        // Null or empty means no freeze, shown by a null result.
        if (timeStr == null || timeStr.isEmpty()) {
            return null;
        }
        // Presets are case-insensitive: "day" is noon, "night" is 03:00 and "instance" is
        // INSTANCE_TIME.
        if (FREEZE_TIME_DAY.equalsIgnoreCase(timeStr)) {
            return LocalTime.NOON;  // 12:00 PM (noon)
        } else if (FREEZE_TIME_NIGHT.equalsIgnoreCase(timeStr)) {
            return LocalTime.of(3, 0);   // 3:00 AM
        } else if (FREEZE_TIME_INSTANCE.equalsIgnoreCase(timeStr)) {
            return INSTANCE_TIME;
        }

        // Try to parse as H:mm format (e.g., "9:30", "14:00")
        try {
            // Accepts values such as "9:30" and "14:00". Seconds, AM/PM text or an hour such as
            // "25:00" fail both patterns and return null.
            return LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("H:mm"));
        } catch (DateTimeParseException e) {
            // Try HH:mm
            try {
                return LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
            } catch (DateTimeParseException ex) {
                return null;
            }
        }
    }

    /**
     * Reads config.json, runs migrations on it, maps it to ModConfig, copies it into the fields,
     * pushes it to the protection manager and always saves it back.
     */
    private void loadConfig() {
        Path dataDirectory = this.getDataDirectory();
        try {
            // If the directory cannot be created, the method returns before configPath and the
            // fields are set, so they keep their current values and nothing is saved.
            Files.createDirectories(dataDirectory);
        } catch (IOException e) {
            getLogger().at(Level.WARNING).log("Failed to create data directory: %s", e.getMessage());
            return;
        }
        configPath = dataDirectory.resolve(CONFIG_FILE_NAME);

        boolean needsSave = false;
        // Starts with defaults. Any load failure below leaves these defaults in place.
        ModConfig config = new ModConfig();

        if (Files.exists(configPath)) {
            try (BufferedReader reader = Files.newBufferedReader(configPath)) {
                // Migrations run on the parsed tree before it is mapped to ModConfig, and each
                // note is logged as a warning or info according to its flag.
                JsonElement root = JsonParser.parseReader(reader);
                if (root != null && root.isJsonObject()) {
                    for (ConfigMigration.Note note : ConfigMigration.migrate(root.getAsJsonObject())) {
                        getLogger().at(note.warning() ? Level.WARNING : Level.INFO).log("%s", note.message());
                    }
                }
                // A JSON null root gives no ModConfig and the defaults are kept. Keys missing from
                // the file keep the ModConfig initializer values, because Gson uses its
                // no-argument constructor.
                ModConfig loaded = root == null || root.isJsonNull() ? null : GSON.fromJson(root, ModConfig.class);
                if (loaded != null) {
                    config = loaded;
                } else {
                    needsSave = true;
                }
            } catch (IOException | JsonParseException | IllegalStateException e) {
                // Unreadable files, malformed JSON and type mismatches all fall back to the
                // defaults. The save at the end then overwrites the file with them.
                getLogger().at(Level.WARNING).log("Failed to load config: %s", e.getMessage());
                needsSave = true;
            }
        } else {
            // Config file doesn't exist, will create default
            needsSave = true;
        }

        // Load settings from config
        debugMode = config.debug;
        // Every ModConfig field is copied into the matching plugin field. A new setting needs a
        // line here and in saveConfig.
        protectTempleNPCs = config.protectTempleNPCs;
        protectWildlife = config.protectWildlife;
        protectHostiles = config.protectHostiles;
        protectStations = config.protectStations;
        protectPortals = config.protectPortals;
        allowBreakPortals = config.allowBreakPortals;
        protectSpawn = config.protectSpawn;
        protectWorld = config.protectWorld;
        disableMobs = config.disableMobs;
        disablePvP = config.disablePvP;
        disableFallDamage = config.disableFallDamage;
        itemLoss = config.itemLoss;
        npcDamageable = config.npcDamageable;
        protectNPCsAtSpawn = config.protectNPCsAtSpawn;
        godMode = config.godMode;
        godModeAtSpawn = config.godModeAtSpawn;
        freezeNPCs = config.freezeNPCs;

        // Other settings
        worldClosed = config.worldClosed;

        phasing = config.phasing;
        perPlayerMerchantStock = config.perPlayerMerchantStock;

        // The legacy weather name maps to the default weather
        forcedWeather = LEGACY_CUSTOM_WEATHER.equals(config.forcedWeather) ? DEFAULT_WEATHER
                : config.forcedWeather;

        // Time freeze (minimal format: direct string)
        freezeTime = config.freezeTime;
        // Unknown or missing layout names give null, which falls back to the default with a
        // warning.
        TempleLayout configuredLayout = TempleLayout.fromConfig(config.templeLayout);
        if (configuredLayout == null) {
            getLogger().at(Level.WARNING).log(
                    "Unknown TempleLayout '%s'. Use Chapter1 or Chapter0. Using %s.",
                    config.templeLayout,
                    TempleLayout.DEFAULT.configName());
            configuredLayout = TempleLayout.DEFAULT;
        }
        // Only affects worlds created later. An existing world keeps its layout, as
        // reportExistingLayout notes.
        templeLayout = configuredLayout;

        // Update protection manager with loaded config
        updateProtectionManager();

        // Always save so missing/new fields are written to the config file
        saveConfig();
    }

    private void saveConfig() {
        // Skipped until loadConfig has set the path, so setters called before a successful load
        // persist nothing.
        if (configPath == null) {
            return;
        }

        // Built from a fresh ModConfig, so every key is written, including ones missing from the
        // file being replaced.
        ModConfig config = new ModConfig();

        // Protection settings
        config.debug = debugMode;
        config.protectTempleNPCs = protectTempleNPCs;
        config.protectWildlife = protectWildlife;
        config.protectHostiles = protectHostiles;
        config.protectStations = protectStations;
        config.protectPortals = protectPortals;
        config.allowBreakPortals = allowBreakPortals;
        config.protectSpawn = protectSpawn;
        config.protectWorld = protectWorld;
        config.disableMobs = disableMobs;
        config.disablePvP = disablePvP;
        config.disableFallDamage = disableFallDamage;
        config.itemLoss = itemLoss;
        config.npcDamageable = npcDamageable;
        config.protectNPCsAtSpawn = protectNPCsAtSpawn;
        config.godMode = godMode;
        config.godModeAtSpawn = godModeAtSpawn;
        config.freezeNPCs = freezeNPCs;

        // World state
        config.worldClosed = worldClosed;

        config.phasing = phasing;
        config.perPlayerMerchantStock = perPlayerMerchantStock;

        // Weather & time settings (minimal format: direct strings)
        config.forcedWeather = forcedWeather;
        config.freezeTime = freezeTime;
        // The layout is stored by its config name, so an unknown name read from the file is saved
        // back as the default's name.
        config.templeLayout = templeLayout.configName();

        // newBufferedWriter truncates the existing file before the JSON is written. An I/O failure
        // is only logged.
        try (BufferedWriter writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(config, writer);
        } catch (IOException e) {
            getLogger().at(Level.WARNING).log("Failed to save config: %s", e.getMessage());
        }

        // Open settings pages are refreshed after every save, so each setter that persists also
        // updates them.
        TempleSettingsPage.refreshAll();
    }

    // Getters for accessing configuration

    public String getTempleLayout() {
        // The configured layout, which may differ from the layout of the existing world.
        return templeLayout.configName();
    }

    /**
     * Layout that actually produced the current temple world. Can differ from the configured
     * layout. {@code "Legacy"} means unmarked.
     */
    public String getTempleWorldLayout() {
        // Null until ensureTempleWorld has reported on an existing world or created a new one.
        return templeWorldLayout;
    }

    public boolean isProtectWorld() {
        return protectWorld;
    }

    public boolean isProtectSpawn() {
        return protectSpawn;
    }


    public boolean isPvPDisabled() {
        return disablePvP;
    }

    public boolean isFallDamageDisabled() {
        return disableFallDamage;
    }

    public boolean isItemLossEnabled() {
        return itemLoss;
    }

    public boolean isNPCDamageable() {
        return npcDamageable;
    }

    public boolean isProtectNPCsAtSpawn() {
        return protectNPCsAtSpawn;
    }

    public boolean isGodModeEnabled() {
        return godMode;
    }

    public boolean isGodModeAtSpawnEnabled() {
        return godModeAtSpawn;
    }

    public boolean isMobsDisabled() {
        return disableMobs;
    }

    public boolean isNPCsFrozen() {
        return freezeNPCs;
    }

    public boolean isWorldClosed() {
        return worldClosed;
    }

    /** Goblin Lab phasing toggle (see phasing.Phasing). */
    public boolean isPhasing() {
        // The phasing field is volatile because this getter is handed to Phasing as a supplier and
        // may be read off the thread that set it.
        return phasing;
    }

    /**
     * True when temple merchants keep their stock per player.
     */
    public boolean isPerPlayerMerchantStock() {
        return perPlayerMerchantStock;
    }

    // Persists the phasing toggle and notifies phasing.
    public void setPhasing(boolean enabled) {
        // Saves and notifies Phasing only on an actual change, the same check reloadConfig uses.
        if (phasing != enabled) {
            phasing = enabled;
            saveConfig();
            getLogger().at(Level.INFO).log("Phasing set to: %s", enabled);
            Phasing.onEnabledChanged();
        }
    }

    public void setPerPlayerMerchantStock(boolean enabled) {
        // Only persisted. Readers pick up the new value through the getter.
        if (perPlayerMerchantStock != enabled) {
            perPlayerMerchantStock = enabled;
            saveConfig();
            getLogger().at(Level.INFO).log("Per-player merchant stock set to: %s", enabled);
        }
    }

    public String getForcedWeather() {
        return forcedWeather;
    }

    public String getFreezeTime() {
        return freezeTime;
    }

    // Setters with logging for instant feedback

    /**
     * Returns whether debug logging is enabled.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean enabled) {
        // Only persisted. Systems read debugMode through the shared supplier on each use.
        if (debugMode != enabled) {
            debugMode = enabled;
            saveConfig();
        }
    }

    /**
     * Returns whether temple NPC protection (merchants and residents) is enabled.
     */
    public boolean isProtectTempleNPCs() {
        return protectTempleNPCs;
    }

    /** Whether wildlife NPCs in the temple are protected. */
    public boolean isProtectWildlife() {
        return protectWildlife;
    }

    /** Whether hostile NPCs in the temple are protected. */
    public boolean isProtectHostiles() {
        return protectHostiles;
    }

    /**
     * Returns whether station protection is enabled.
     */
    public boolean isProtectStations() {
        return protectStations;
    }

    /**
     * Returns whether portal protection is enabled.
     */
    public boolean isProtectPortals() {
        return protectPortals;
    }

    /**
     * Returns whether breaking temple portals is allowed.
     */
    public boolean isAllowBreakPortals() {
        return allowBreakPortals;
    }

    /**
     * World protection feeds both the protection manager and the preset's B letter, so both are
     * updated before saving.
     */
    public void setProtectWorld(boolean protect) {
        if (protectWorld != protect) {
            protectWorld = protect;
            updateProtectionManager();
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("World protection set to: %s", protect);
        }
    }

    /**
     * PvP sets both the world's PvP flag and the P letter, so the temple world is reapplied.
     */
    public void setDisablePvP(boolean disable) {
        if (disablePvP != disable) {
            disablePvP = disable;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("PvP disabled set to: %s", disable);
        }
    }

    /**
     * Updates the world's fall damage flag and the F letter through the reapply.
     */
    public void setDisableFallDamage(boolean disable) {
        if (disableFallDamage != disable) {
            disableFallDamage = disable;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("Fall damage disabled set to: %s", disable);
        }
    }

    /**
     * Reapplied so both NPC spawning and spawn markers follow the new value.
     */
    public void setDisableMobs(boolean disable) {
        if (disableMobs != disable) {
            disableMobs = disable;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("Mob spawning disabled set to: %s", disable);
        }
    }

    /**
     * The world is reapplied because item loss picks the D letter of the gameplay preset.
     */
    public void setItemLoss(boolean enabled) {
        if (itemLoss != enabled) {
            itemLoss = enabled;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("Item loss set to: %s", enabled);
        }
    }

    /**
     * Reapplied for the N letter. The NPC protection supplier sees the field directly.
     */
    public void setNPCDamageable(boolean damageable) {
        if (npcDamageable != damageable) {
            npcDamageable = damageable;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("NPC damageable set to: %s", damageable);
        }
    }

    /**
     * Reapplied because G is part of the preset. TempleDamageSystem also reads it through its
     * supplier.
     */
    public void setGodMode(boolean enabled) {
        if (godMode != enabled) {
            godMode = enabled;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("God mode set to: %s", enabled);
        }
    }

    /**
     * Only read through the TempleDamageSystem supplier, so no world update is needed.
     */
    public void setGodModeAtSpawn(boolean enabled) {
        if (godModeAtSpawn != enabled) {
            godModeAtSpawn = enabled;
            saveConfig();
            getLogger().at(Level.INFO).log("God mode at spawn set to: %s", enabled);
        }
    }

    public void setProtectNPCsAtSpawn(boolean protect) {
        // Read by TempleNPCDamageSystem through a supplier, so saving is enough.
        if (protectNPCsAtSpawn != protect) {
            protectNPCsAtSpawn = protect;
            saveConfig();
            getLogger().at(Level.INFO).log("NPC protection at spawn set to: %s", protect);
        }
    }

    public void setFreezeNPCs(boolean freeze) {
        if (freezeNPCs != freeze) {
            freezeNPCs = freeze;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("Freeze NPCs set to: %s", freeze);
        }
    }

    public void setWorldClosed(boolean closed) {
        // Only stored and persisted here. Other code reads it through isWorldClosed.
        if (worldClosed != closed) {
            worldClosed = closed;
            saveConfig();
            getLogger().at(Level.INFO).log("World closed set to: %s", closed);
        }
    }

    public void setForcedWeather(String weather) {
        // Trims the input, and blank or null means dynamic weather. For example, "  Rain " becomes
        // "Rain" and "   " becomes null. The mapping of the older weather name happens only on
        // load.
        String normalized = (weather == null || weather.trim().isEmpty()) ? "" : weather.trim();
        // Null and empty are compared as equal, so clearing weather that is already cleared
        // changes nothing.
        String current = forcedWeather == null ? "" : forcedWeather;
        if (!normalized.equals(current)) {
            forcedWeather = normalized.isEmpty() ? null : normalized;
            applyToTempleWorld();
            saveConfig();
            getLogger().at(Level.INFO).log("Forced weather set to: %s", forcedWeather);
        }
    }

    public void setFreezeTime(String time) {
        // Same normalization as weather: for example, " 9:30 " becomes "9:30", and blank means no
        // freeze.
        String normalized = (time == null || time.trim().isEmpty()) ? "" : time.trim();
        String current = freezeTime == null ? "" : freezeTime;
        // Always re-apply the world config, not only on a config-value change, so the clock is
        // repositioned even when the value is set again.
        boolean changed = !normalized.equals(current);
        // Assigned even when unchanged, so the reapply below uses the normalized value.
        freezeTime = normalized.isEmpty() ? null : normalized;
        // clockFreezeTime is worker-thread state: reset it on the world thread.
        World temple = Universe.get().getWorld(TEMPLE_WORLD_NAME);
        if (temple != null) {
            // The reset is submitted before the apply task, so the apply sees a cleared
            // clockFreezeTime and positions the clock again.
            temple.execute(() -> clockFreezeTime = null);
            applyTempleWorldConfig(temple);
        }
        // The file is written only when the value actually changed, while the world is reapplied
        // on every call.
        if (changed) {
            saveConfig();
            getLogger().at(Level.INFO).log("Freeze time set to: %s", freezeTime);
        }
    }

    public void setProtectSpawn(boolean protect) {
        // Spawn protection lives only in the protection manager, so the world config is not
        // reapplied.
        if (protectSpawn != protect) {
            protectSpawn = protect;
            updateProtectionManager();
            saveConfig();
            getLogger().at(Level.INFO).log("Spawn protection set to: %s", protect);
        }
    }

    public void setProtectWildlife(boolean protect) {
        // Group changes are pushed to every temple NPC on the world thread, and the protection
        // supplier sees the field directly.
        if (protectWildlife != protect) {
            protectWildlife = protect;
            applyNpcProtection();
            saveConfig();
            getLogger().at(Level.INFO).log("Temple wildlife protection set to: %s", protect);
        }
    }

    public void setProtectTempleNPCs(boolean protect) {
        // Merchants and residents share this one flag through isNpcGroupProtected.
        if (protectTempleNPCs != protect) {
            protectTempleNPCs = protect;
            applyNpcProtection();
            saveConfig();
            getLogger().at(Level.INFO).log(
                    "Temple NPC protection (merchants and residents) set to: %s", protect);
        }
    }

    public void setProtectHostiles(boolean protect) {
        // Hostile protection is reapplied to all temple NPCs, like the other groups.
        if (protectHostiles != protect) {
            protectHostiles = protect;
            applyNpcProtection();
            saveConfig();
            getLogger().at(Level.INFO).log("Temple hostile NPC protection set to: %s", protect);
        }
    }

    public void setProtectStations(boolean protect) {
        // Station, portal and portal-break flags only reach the protection manager.
        if (protectStations != protect) {
            protectStations = protect;
            updateProtectionManager();
            saveConfig();
            getLogger().at(Level.INFO).log("Station protection set to: %s", protect);
        }
    }

    public void setProtectPortals(boolean protect) {
        if (protectPortals != protect) {
            protectPortals = protect;
            updateProtectionManager();
            saveConfig();
            getLogger().at(Level.INFO).log("Portal protection set to: %s", protect);
        }
    }

    public void setAllowBreakPortals(boolean allow) {
        if (allowBreakPortals != allow) {
            allowBreakPortals = allow;
            updateProtectionManager();
            saveConfig();
            getLogger().at(Level.INFO).log("Allow break portals set to: %s", allow);
        }
    }

    /**
     * Applies config changes to the current temple world immediately.
     */
    private void applyToTempleWorld() {
        // Does nothing while the temple world is not loaded. The next StartWorldEvent applies the
        // settings.
        World world = Universe.get().getWorld(TEMPLE_WORLD_NAME);
        if (world != null) {
            applyTempleWorldConfig(world);
        }
    }

    /**
     * Calculates the gameplay config preset name based on current boolean settings.
     *
     * <pre>
     * Format: ForgottenTemple_[Toggles] where order is always: P B F D N G
     *
     * P = PvP enabled
     * B = Block breaking allowed
     * F = Fall damage enabled
     * D = Drop yourself on death (item loss enabled)
     * N = NPC damage allowed
     * G = God mode
     *
     * Examples:
     *   ForgottenTemple_Base = No toggles active (default/safest)
     *   ForgottenTemple_P = PvP only
     *   ForgottenTemple_PD = PvP + item loss
     *   ForgottenTemple_PBD = PvP + block breaking + item loss
     * </pre>
     *
     * @return The gameplay config preset name to use
     */
    private String calculateGameplayConfigName() {
        // For example, PvP on, world protected, fall damage off, item loss on, NPC damage off and
        // god mode off gives "ForgottenTemple_PD".
        boolean p = !disablePvP;                    // P: PvP enabled
        boolean b = !protectWorld;                  // B: Block breaking allowed
        boolean f = !disableFallDamage;             // F: Fall damage enabled
        boolean d = itemLoss;                       // D: Drop yourself (Item Loss enabled)
        boolean n = npcDamageable;                  // N: NPC damage allowed
        boolean g = godMode;                        // G: God mode (invulnerable)

        // Base config (all off)
        if (!p && !b && !f && !d && !n && !g) {
            // All six letters off gives the base preset instead of an empty suffix.
            return BASE_GAMEPLAY_CONFIG;
        }

        // Build name based on active toggles (always in order: P B F D N G)
        StringBuilder name = new StringBuilder("ForgottenTemple_");
        // The fixed append order keeps one name per combination, so there are 64 possible names
        // including the base.
        if (p) name.append("P");
        if (b) name.append("B");
        if (f) name.append("F");
        if (d) name.append("D");
        if (n) name.append("N");
        if (g) name.append("G");
        return name.toString();
    }

    /**
     * Mod-level configuration. Controls temple world settings and protections.
     * <p>
     * Saved to config.json in the plugin data directory.
     */
    static final class ModConfig {
        /**
         * Each JSON key is the SerializedName. Fields left out of the file keep these
         * initializers, which match the plugin field defaults.
         */
        @SerializedName("Debug")
        private boolean debug = false;

        @SerializedName("ProtectTempleNPCs")
        private boolean protectTempleNPCs = true;

        @SerializedName("ProtectWildlife")
        private boolean protectWildlife = true;

        @SerializedName("ProtectHostiles")
        private boolean protectHostiles = false;

        @SerializedName("ProtectStations")
        private boolean protectStations = true;

        @SerializedName("ProtectPortals")
        private boolean protectPortals = true;

        @SerializedName("AllowBreakPortals")
        private boolean allowBreakPortals = false;

        @SerializedName("ProtectSpawn")
        private boolean protectSpawn = true;

        @SerializedName("ProtectWorld")
        private boolean protectWorld = true;

        @SerializedName("DisableMobs")
        private boolean disableMobs = true;

        @SerializedName("DisablePvP")
        private boolean disablePvP = true;

        @SerializedName("DisableFallDamage")
        private boolean disableFallDamage = true;

        @SerializedName("ItemLoss")
        private boolean itemLoss = false;

        @SerializedName("NPCDamageable")
        private boolean npcDamageable = false;

        @SerializedName("ProtectNPCsAtSpawn")
        private boolean protectNPCsAtSpawn = true;

        @SerializedName("GodMode")
        private boolean godMode = false;

        @SerializedName("GodModeAtSpawn")
        private boolean godModeAtSpawn = true;

        @SerializedName("FreezeNPCs")
        private boolean freezeNPCs = false;

        @SerializedName("WorldClosed")
        private boolean worldClosed = false;

        // Goblin Lab phasing. Persisted like the other toggles.
        @SerializedName("Phasing")
        private boolean phasing = false;

        @SerializedName("PerPlayerMerchantStock")
        private boolean perPlayerMerchantStock = false;

        /**
         * A null here, written by serializeNulls, loads back as null, which means dynamic weather,
         * not this default.
         */
        @SerializedName("ForcedWeather")
        private String forcedWeather = DEFAULT_WEATHER;

        /**
         * Like weather, an explicit null loads back as no freeze instead of the "instance"
         * default.
         */
        @SerializedName("FreezeTime")
        private String freezeTime = FREEZE_TIME_INSTANCE;

        /**
         * Stored as the layout's config name and resolved by TempleLayout.fromConfig in
         * loadConfig.
         */
        @SerializedName("TempleLayout")
        private String templeLayout = TempleLayout.DEFAULT.configName();
    }
}

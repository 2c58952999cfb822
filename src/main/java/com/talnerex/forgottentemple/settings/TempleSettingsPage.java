/*
 * Shows the mod's settings to one player as an interactive page and turns each control gesture
 * into a server command run as that player. build appends the shell, splices one toggle or
 * dropdown row template per setting into its section's container, binds each control's change
 * event to a PageData payload and renders the live values. handleDataEvent maps a payload to a
 * command line with commandFor, records the value the client now shows, dispatches the command and
 * refreshes when it finishes. The static OPEN set lets refreshAll reach every live page, and each
 * page's shown map, guarded by the page's own monitor, is the base refresh diffs against.
 */
package com.talnerex.forgottentemple.settings;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talnerex.forgottentemple.ForgottenTempleMod;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Interactive UI page listing every setting from {@link TempleSettings}
 * grouped by section, with a Reload button.
 *
 * <p>The rows are not hand-built: {@link #PAGE_UI} holds one empty container
 * per {@link TempleSettings.Section} and {@link #build} appends one of two row
 * templates per setting — {@link #TOGGLE_UI} or {@link #SELECT_UI} — then binds
 * events by indexed selector.
 *
 * <p>A gesture is turned into a command line and run on behalf of this page's
 * player via {@link CommandManager#handleCommand}. A toggle sends the explicit
 * target state read from the checkbox.
 *
 * <p>Updates are diffed, so a control is rewritten only when its value changed
 * from what this page last showed. A select whose live value is not one of its
 * presets shows that value as an extra "Custom" entry; {@link #commandFor}
 * only accepts preset values.
 */
public final class TempleSettingsPage extends InteractiveCustomUIPage<TempleSettingsPage.PageData> {

    /** Shell page holding one empty container per {@link TempleSettings.Section}. */
    static final String PAGE_UI = "Pages/ForgottenTempleSettings.ui";

    /** Row template for an on/off setting: label + toggle, {@code #Label}/{@code #CheckBox}. */
    static final String TOGGLE_UI = "Pages/ForgottenTempleSettingsToggle.ui";

    /** Row template for a closed-set setting: label + dropdown, {@code #Label}/{@code #Dropdown}. */
    static final String SELECT_UI = "Pages/ForgottenTempleSettingsSelect.ui";

    /** Every open settings page, so a runtime change can reach them all. */
    private static final Set<TempleSettingsPage> OPEN = ConcurrentHashMap.newKeySet();

    /**
     * Each setting's row selector in the page tree, keyed by its id — how
     * updates address "that row's control".
     */
    private static final Map<String, String> ROWS = rowSelectors();

    /**
     * Source of the live values read by values() and commandFor; set once in the constructor and
     * never replaced.
     */
    private final ForgottenTempleMod plugin;

    /**
     * Values this page last rendered, keyed by row id — the diff base, replaced
     * wholesale under the lock by {@link #handleDataEvent}, {@link #refresh}
     * and the first render. Empty before the first render.
     */
    private Map<String, String> shown = Map.of();

    /**
     * CanDismiss lets the player close the page; PageData.CODEC decodes the payloads sent by the
     * bindings made in build.
     */
    public TempleSettingsPage(@Nonnull PlayerRef playerRef, @Nonnull ForgottenTempleMod plugin) {
        super(playerRef, CustomPageLifetime.CanDismiss, PageData.CODEC);
        this.plugin = plugin;
    }

    /** Opens a settings page for the player. */
    public static void open(@Nonnull ForgottenTempleMod plugin,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull Store<EntityStore> store,
                            @Nonnull PlayerRef playerRef) {
        // An entity without a Player component gets no page, and no TempleSettingsPage is created
        // for it.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store, new TempleSettingsPage(playerRef, plugin));
        }
    }

    /** Push the live settings into every open settings page — cheap no-op when none are open. */
    public static void refreshAll() {
        // OPEN is a concurrent key set, so iterating here while pages add or remove themselves
        // does not throw; each refresh is diffed and hops to its own player's world thread.
        for (TempleSettingsPage page : OPEN) {
            page.refresh(false);
        }
    }

    /**
     * Assigns every setting its row selector — {@code #<Section>Rows[i]},
     * {@code i} being its position among its section's rows, toggles first,
     * then selects.
     */
    static Map<String, String> rowSelectors() {
        // Insertion order is kept so the map lists toggles first, then selects, matching the order
        // build emits rows.
        Map<String, String> out = new LinkedHashMap<>();
        // Starts empty, so the first row placed in each section gets index 0.
        Map<TempleSettings.Section, Integer> next = new EnumMap<>(TempleSettings.Section.class);
        for (TempleSettings.Toggle t : TempleSettings.TOGGLES) {
            out.put(t.id(), rowSelector(t.section(), next));
        }
        for (TempleSettings.Select s : TempleSettings.SELECTS) {
            out.put(s.id(), rowSelector(s.section(), next));
        }
        return out;
    }

    private static String rowSelector(TempleSettings.Section section, Map<TempleSettings.Section, Integer> next) {
        // merge stores 1 for a section not yet seen and adds 1 otherwise, so the index is the new
        // count minus one: two toggles in one section get [0] and [1], and a select in that
        // section then gets [2].
        int index = next.merge(section, 1, Integer::sum) - 1;
        return container(section) + "[" + index + "]";
    }

    /** The rows container a section splices its rows into: {@code #<Section>Rows}. */
    static String container(TempleSettings.Section section) {
        // Only the first letter of the enum name stays upper case; a section constant named
        // LOOT_ROOM would give #Loot_roomRows.
        return "#" + section.name().charAt(0) + section.name().substring(1).toLowerCase() + "Rows";
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Must come first, because every row template below is appended into a per-section
        // container that this shell provides.
        cmd.append(PAGE_UI);

        // Emission order is fixed and deliberate: TOGGLES ahead of SELECTS
        // keeps each section's rows in the order rowSelectors numbered them,
        // so its [0..n] indexes agree with where they land.
        for (TempleSettings.Toggle s : TempleSettings.TOGGLES) {
            // Always present, since ROWS is built from the same TOGGLES and SELECTS lists that are
            // iterated here.
            String row = ROWS.get(s.id());
            cmd.append(container(s.section()), TOGGLE_UI);
            cmd.set(row + " #Label.Text", s.label());
            // The Checked key is bound to this row's checkbox Value selector, so the payload
            // carries the state after the click rather than a request to flip it.
            events.addEventBinding(CustomUIEventBindingType.ValueChanged, row + " #CheckBox",
                    new EventData().append(PageData.KEY_ACTION, PageData.TOGGLE)
                            .append(PageData.KEY_ROW, s.id())
                            .append(PageData.KEY_CHECKED, row + " #CheckBox.Value"), false);
        }
        for (TempleSettings.Select s : TempleSettings.SELECTS) {
            String row = ROWS.get(s.id());
            cmd.append(container(s.section()), SELECT_UI);
            cmd.set(row + " #Label.Text", s.label());
            events.addEventBinding(CustomUIEventBindingType.ValueChanged, row + " #Dropdown",
                    new EventData().append(PageData.KEY_ACTION, PageData.SELECT)
                            .append(PageData.KEY_ROW, s.id())
                            // This row's own dropdown value.
                            .append(PageData.KEY_CHOICE, row + " #Dropdown.Value"), false);
        }
        // Reload sends only the action, which commandFor turns into a fixed command line.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ReloadButton",
                EventData.of(PageData.KEY_ACTION, PageData.RELOAD), false);

        // Render every value and record it as the diff base, under the same
        // lock the other writers of the diff base hold.
        synchronized (this) {
            Map<String, String> values = values();
            // Diffing against an empty map makes writeValues set every checkbox and build every
            // dropdown's entry list on the first render.
            writeValues(values, Map.of(), cmd);
            shown = values;
        }
        // Added only after the diff base is filled, so refreshAll only ever reaches pages that
        // have already rendered once.
        OPEN.add(this);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageData data) {
        // Null here covers a missing or unknown action, an unknown row, and a select value that is
        // not a preset.
        String command = commandFor(data, plugin);
        if (command == null) {
            // Nothing dispatched: rewrite every control to the live state.
            refresh(true);
            return;
        }

        // Record the value the client now shows for this row, so the refresh
        // after the command only rewrites what actually differs from it.
        String reported = reportedValue(data, command);
        // A reload reports nothing, so the diff base stays as last rendered and the refresh after
        // the command compares against that.
        if (reported != null) {
            synchronized (this) {
                // Copied rather than mutated because shown may be the immutable empty map and is
                // only ever replaced whole.
                Map<String, String> next = new LinkedHashMap<>(shown);
                // A select that showed a Custom entry gets no base, so the refresh rebuilds its
                // list whether or not the command succeeds.
                TempleSettings.Select select = TempleSettings.select(data.row);
                next.put(data.row, select != null && !select.isChoice(shown.get(data.row)) ? null : reported);
                shown = next;
            }
        }

        // The refresh runs whether the command succeeded or failed; if a toggle to on is rejected,
        // the live value "false" differs from the recorded "true", so the checkbox is set back to
        // off.
        CommandManager.get().handleCommand(playerRef, command)
                .whenComplete((r, t) -> refresh(false));
    }

    /**
     * The value the client shows for the gesture's row after it, or
     * {@code null} when nothing should be recorded.
     */
    private static String reportedValue(PageData data, String command) {
        // Any other action, including a reload, falls to the default and records nothing.
        return switch (data.action) {
            // The emitted toggle command ends in " on" or " off".
            case PageData.TOGGLE -> Boolean.toString(command.endsWith(" on"));
            // commandFor has already matched this choice to a preset argument, so only a preset
            // value is recorded here.
            case PageData.SELECT -> data.choice;
            default -> null;
        };
    }

    /**
     * The command line one gesture dispatches, or {@code null} when it should
     * do nothing — an unknown action or row, or a select value that is not one
     * of its presets. Reads no engine state besides the plugin's settings.
     */
    static @javax.annotation.Nullable String commandFor(@Nonnull PageData data,
                                                        @Nonnull ForgottenTempleMod plugin) {
        // A payload without an Action key leaves this null, and switching on a null string would
        // throw.
        if (data.action == null) {
            return null;
        }
        switch (data.action) {
            case PageData.TOGGLE -> {
                TempleSettings.Toggle s = TempleSettings.toggle(data.row);
                if (s == null) {
                    return null;
                }
                // A missing checkbox value inverts the current state.
                boolean target = data.checked != null ? data.checked : !s.on().test(plugin);
                // reportedValue later reads the target back from how this line ends.
                return s.commandLine(target);
            }
            case PageData.SELECT -> {
                // Only a preset's argument ever becomes part of a command line.
                TempleSettings.Select s = TempleSettings.select(data.row);
                if (s == null || data.choice == null) {
                    return null;
                }
                // Exact, case-sensitive match against each preset's argument; the label plays no
                // part.
                for (TempleSettings.Choice c : s.choices()) {
                    if (c.argument().equals(data.choice)) {
                        return s.commandLine(c.argument());
                    }
                }
                // A Custom entry's value or any other text ends here and dispatches nothing, which
                // makes handleDataEvent force a full refresh.
                return null;
            }
            case PageData.RELOAD -> {
                // Run as this page's player like every other gesture.
                return "ft reload";
            }
            default -> {
                return null;
            }
        }
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Stops refreshAll from updating a closed page; refresh also drops pages it finds stale.
        OPEN.remove(this);
    }

    /**
     * Rewrites, on the player's world thread, the controls whose live values
     * differ from what this page last showed. {@code force} diffs against
     * nothing, so every control is rewritten. A page that is no longer the
     * player's open page is dropped from {@link #OPEN}.
     */
    private void refresh(boolean force) {
        // A null reference means the player's entity is gone, so the page is dropped without
        // scheduling any work.
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) {
            OPEN.remove(this);
            return;
        }
        Store<EntityStore> store = ref.getStore();
        store.getExternalData().getWorld().execute(() -> {
            // Checked again on the world thread because the entity may have been removed between
            // scheduling and running.
            if (!ref.isValid()) {
                return;
            }
            Player player = store.getComponent(ref, Player.getComponentType());
            // Identity compare: if any other page, even another settings page, has replaced this
            // one, this page stops receiving updates.
            if (player == null || player.getPageManager().getCustomPage() != this) {
                OPEN.remove(this);
                return;
            }
            UICommandBuilder cmd = new UICommandBuilder();
            // Holding the monitor across read, compare and swap keeps a concurrent write of shown
            // by handleDataEvent from being lost between them.
            synchronized (this) {
                Map<String, String> values = values();
                Map<String, String> prior = force ? Map.of() : shown;
                // With force the prior is empty, so this returns only when there are no settings
                // at all.
                if (values.equals(prior)) {
                    return;
                }
                shown = values;
                writeValues(values, prior, cmd);
            }
            // Sent after the lock is released; an update is built only when at least one value
            // changed.
            sendUpdate(cmd, false);
        });
    }

    /** Live values from the plugin's state, keyed by row id. */
    private Map<String, String> values() {
        // Toggle values are stored as "true" or "false" so they compare equal to the strings
        // reportedValue records.
        Map<String, String> out = new LinkedHashMap<>();
        for (TempleSettings.Toggle s : TempleSettings.TOGGLES) {
            out.put(s.id(), Boolean.toString(s.on().test(plugin)));
        }
        for (TempleSettings.Select s : TempleSettings.SELECTS) {
            // May be a value outside the presets, which writeValues then shows as a Custom entry.
            out.put(s.id(), s.selected(plugin));
        }
        return out;
    }

    /**
     * Writes every control whose value differs from {@code prior}. A select's
     * option list is rebuilt only when it was never written or when the new or
     * previous value is not one of its presets.
     */
    private static void writeValues(Map<String, String> values, Map<String, String> prior,
                                    UICommandBuilder cmd) {
        for (TempleSettings.Toggle s : TempleSettings.TOGGLES) {
            String value = values.get(s.id());
            // A row never rendered has no prior entry, and null never equals the value, so the
            // first render sets every checkbox.
            if (!value.equals(prior.get(s.id()))) {
                cmd.set(ROWS.get(s.id()) + " #CheckBox.Value", Boolean.parseBoolean(value));
            }
        }
        for (TempleSettings.Select s : TempleSettings.SELECTS) {
            String value = values.get(s.id());
            String before = prior.get(s.id());
            if (value.equals(before)) {
                continue;
            }
            String row = ROWS.get(s.id());
            // Example: moving from preset a to preset b only sets Value, as the list already holds
            // b; moving from b to a non-preset 7 rebuilds with a "Custom: 7" entry, and moving
            // back from 7 to a rebuilds again to drop it.
            if (before == null || !s.isChoice(value) || !s.isChoice(before)) {
                // The presets, plus the live value as a "Custom" entry when it
                // is not one of them, so the Value set below always has a match.
                List<DropdownEntryInfo> entries = new ArrayList<>();
                for (TempleSettings.Choice c : s.choices()) {
                    entries.add(new DropdownEntryInfo(LocalizableString.fromString(c.label()), c.argument()));
                }
                if (!s.isChoice(value)) {
                    entries.add(new DropdownEntryInfo(LocalizableString.fromString("Custom: " + value), value));
                }
                cmd.set(row + " #Dropdown.Entries", entries);
            }
            // Always set for a changed row, after any entry rebuild, so the list already holds the
            // value being selected.
            cmd.set(row + " #Dropdown.Value", value);
        }
    }

    /** Event payload demultiplexed by {@code Action}. */
    public static final class PageData {
        /**
         * The two keys prefixed with @ are the ones build pairs with a control's value selector;
         * Action and Row carry literal strings.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_ROW = "Row";
        static final String KEY_CHECKED = "@Checked";
        static final String KEY_CHOICE = "@Choice";

        /**
         * Action values compared by handleDataEvent, reportedValue and commandFor; any other
         * string dispatches nothing.
         */
        static final String TOGGLE = "Toggle";
        static final String SELECT = "Select";
        static final String RELOAD = "Reload";

        /**
         * Each key maps to one field; Checked decodes as a Boolean and the other three as strings.
         */
        public static final BuilderCodec<PageData> CODEC = BuilderCodec.<PageData>builder(
                        PageData.class, PageData::new)
                .append(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, v) -> e.action = v, e -> e.action)
                .add()
                .append(new KeyedCodec<>(KEY_ROW, Codec.STRING), (e, v) -> e.row = v, e -> e.row)
                .add()
                .append(new KeyedCodec<>(KEY_CHECKED, Codec.BOOLEAN), (e, v) -> e.checked = v, e -> e.checked)
                .add()
                .append(new KeyedCodec<>(KEY_CHOICE, Codec.STRING), (e, v) -> e.choice = v, e -> e.choice)
                .add()
                .build();

        /**
         * Which gesture fired; commandFor returns null for any value other than the three action
         * constants.
         */
        String action;
        /** The setting's id ({@link TempleSettings.Toggle#id()} / {@link TempleSettings.Select#id()}), for toggle and select. */
        String row;
        /** The checkbox's new value; absent for a bare toggle action. */
        Boolean checked;
        /** The submitted preset argument, for a select. */
        String choice;

        /** Creates a payload with the given fields. */
        static PageData of(String action, String row, Boolean checked, String choice) {
            // Fills the fields directly without the codec; any of them may be null, which
            // commandFor handles.
            PageData data = new PageData();
            data.action = action;
            data.row = row;
            data.checked = checked;
            data.choice = choice;
            return data;
        }
    }
}

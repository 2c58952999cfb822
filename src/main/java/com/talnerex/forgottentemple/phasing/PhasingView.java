/*
 * Rewrites the block packets sent to each player so that phased cells show the look that matches
 * that player's phase levels. An outbound filter catches SetChunk packets (cached or plain),
 * ServerSetBlock, ServerSetBlocks and one sound packet. For a chunk, it finds the phased section
 * through the lazily built ViewRules. It then reduces the player's levels to a signature and looks
 * up, or renders, a view stored in INFOS, which is keyed by the cached packet or by its data
 * array. A rewritten copy is written with writeNoCache and the filter returns true, while a false
 * return lets the original packet out. Asset reloads invalidate the rules. refresh makes the chunk
 * tracker resend phased sections so that a level change shows.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.CachedPacket;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.ServerSetBlock;
import com.hypixel.hytale.protocol.packets.world.ServerSetBlocks;
import com.hypixel.hytale.protocol.packets.world.SetBlockCmd;
import com.hypixel.hytale.protocol.packets.world.SetChunk;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.talnerex.forgottentemple.lab.TempleLabState;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What each player sees of the blocks the phasing rules touch.
 *
 * The look that has to change for a player is rewritten on the way out
 * here: the SetChunk holding it is re-encoded into a cached packet shared by
 * every player that shows the same look, and the single block updates are
 * rewritten cell by cell. The packet handed in is never modified.
 */
@SuppressWarnings("PMD.ExcessiveImports")
public final class PhasingView {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Minimum wait between two attempts to resolve the look assets. */
    private static final long RETRY_NANOS = 2_000_000_000L;

    /** What a section cached when not a single cell of it has work to do. */
    private static final Object UNCHANGED = new Object();

    /** Minimum wait between two error logs on the rewrite path. */
    private static final long WARN_INTERVAL_NANOS = 60_000_000_000L;

    /** When the next rewrite error is allowed to reach the log. */
    private static final AtomicLong NEXT_WARN = new AtomicLong();

    /**
     * A single instance, so that shutdown deregisters the same object that register added.
     */
    private static final Filter FILTER = new Filter();

    /**
     * Working arrays of each thread, allocated on the first rewrite: the
     * filter runs on many outbound packets, not only the ones that end up
     * rewritten.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /** Section info of each cached packet or chunk data array, weakly keyed. */
    private static final Map<Object, SectionInfo> INFOS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Resolved rules, null until built or after an asset reload. */
    private static volatile ViewRules rules;

    /** Nanos past which resolving the assets is retried. */
    private static volatile long nextRetry;

    /** Whether the filter itself was registered. */
    private static volatile boolean registered;

    /** SetChunk packets seen by the filter. */
    static final LongAdder SET_CHUNK_SEEN = new LongAdder();
    /** SetChunk packets of a section that holds phased cells. */
    static final LongAdder SET_CHUNK_PHASED = new LongAdder();
    /** SetChunk packets sent with at least one block replaced. */
    static final LongAdder SET_CHUNK_REWRITTEN = new LongAdder();
    /** Cached packets whose section had to be looked up from their coordinates. */
    static final LongAdder COORD_MISSES = new LongAdder();
    /** Phased loads served a view built earlier. */
    static final LongAdder VIEW_HITS = new LongAdder();
    /** Phased loads that had to build their view. */
    static final LongAdder VIEW_MISSES = new LongAdder();
    /**
     * Counts ServerSetBlock and ServerSetBlocks packets sent with at least one cell replaced, once
     * per packet however many cells changed.
     */
    static final LongAdder SET_BLOCK_REWRITTEN = new LongAdder();
    /** Time spent inside the filter, rewrites and misses included. */
    static final LongAdder FILTER_NANOS = new LongAdder();
    /** Time spent in the filter on SetChunk packets. */
    static final LongAdder SET_CHUNK_NANOS = new LongAdder();
    /** Time spent building views on misses. */
    static final LongAdder REWRITE_NANOS = new LongAdder();
    /**
     * REFRESHES counts refresh calls that reached the chunk tracker. FAILURES counts every
     * exception routed through warnFailure, logged or not.
     */
    static final LongAdder REFRESHES = new LongAdder();
    static final LongAdder FAILURES = new LongAdder();

    /**
     * Static holder only; never instantiated.
     */
    private PhasingView() {
    }

    /**
     * A BlockType reload invalidates the rules, because the resolved looks are indices into the
     * block asset map. A store change refreshes the affected player. The flag is set only after
     * the filter is registered, so shutdown never deregisters a filter that was never added.
     */
    static void register(@Nonnull JavaPlugin plugin) {
        plugin.getEventRegistry().register(LoadedAssetsEvent.class, BlockType.class,
                event -> invalidate());
        Phasing.store().addListener(PhasingView::refreshOnline);
        PacketAdapters.registerOutbound(FILTER);
        registered = true;
    }

    static void shutdown() {
        // Deregistered only if it was registered; the cached state is dropped.
        if (registered) {
            registered = false;
            PacketAdapters.deregisterOutbound(FILTER);
        }
        INFOS.clear();
        rules = null;
    }

    /**
     * Resends the phased sections of a player in a temple world, so that a
     * look change shows at once.
     */
    public static void refresh(@Nonnull PlayerRef player) {
        // Null when the player has no world UUID, the universe is gone or the world is not loaded.
        // Either way nothing is resent.
        World world = worldOf(player);
        if (world == null || !TempleLabState.isTempleWorld(world)) {
            return;
        }
        // No rules means no phased sections are known yet, so there is nothing to resend.
        ViewRules current = rules();
        if (current == null) {
            return;
        }
        ChunkTracker tracker = player.getChunkTracker();
        for (ViewRules.Section section : current.sections()) {
            // Drops each phased section from the tracker's view of the player so that it is sent
            // again through the filter with the player's current look.
            tracker.removeForReload(section.sx, section.sy, section.sz);
        }
        REFRESHES.increment();
    }

    /** Refreshes every player of every temple world. */
    public static void refreshAll() {
        // The universe can be absent, for example while the server is starting or stopping.
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        for (World world : universe.getWorlds().values()) {
            if (!TempleLabState.isTempleWorld(world)) {
                continue;
            }
            for (PlayerRef player : world.getPlayerRefs()) {
                refresh(player);
            }
        }
    }

    /**
     * Store listener keyed by player UUID. It does nothing while phasing is disabled or when the
     * player is not online, because getPlayer then yields null.
     */
    private static void refreshOnline(@Nonnull UUID uuid) {
        Universe universe = Universe.get();
        PlayerRef player = universe == null || !Phasing.isEnabled()
                ? null : universe.getPlayer(uuid);
        if (player != null) {
            refresh(player);
        }
    }

    @Nullable
    private static World worldOf(@Nonnull PlayerRef player) {
        // Resolves the player's world through the universe, yielding null on any missing link.
        UUID worldUuid = player.getWorldUuid();
        Universe universe = Universe.get();
        return worldUuid != null && universe != null ? universe.getWorld(worldUuid) : null;
    }

    @SuppressWarnings("PMD.NullAssignment")
    private static void invalidate() {
        // Holds the same lock as the builder in rules(), so a reset cannot interleave with a
        // build. Zeroing nextRetry lets the next call rebuild at once, and fenceSparks = -1 forces
        // the sound index to be looked up again.
        synchronized (PhasingView.class) {
            rules = null;
            nextRetry = 0;
            INFOS.clear();
            fenceSparks = -1;
        }
    }

    // ---- Read side --------------------------------------------------------

    /**
     * The resolved rules, built on first use.
     *
     * A build that found the assets incomplete is kept to feed the next
     * rewrites but retried once the retry interval elapsed.
     */
    @SuppressWarnings("PMD.ProhibitPositiveConditional")
    @Nullable
    static ViewRules rules() {
        // Double-checked: a volatile read on the fast path, then a re-check under the lock so that
        // only one thread builds. A rebuild happens when there are no rules, or when the rules in
        // use are incomplete and the retry time has passed.
        ViewRules current = rules;
        if (current == null || !current.complete && System.nanoTime() >= nextRetry) {
            synchronized (PhasingView.class) {
                current = rules;
                if (current == null || !current.complete && System.nanoTime() >= nextRetry) {
                    ViewRules built;
                    try {
                        // blockId resolves each block name and optional state to an asset index,
                        // or -1.
                        built = ViewRules.build(PhaseRules.all(), PhasingView::blockId);
                    } catch (RuntimeException | LinkageError failure) {
                        LOGGER.at(Level.WARNING).withCause(failure).log(
                                "Phasing view: cannot build the phased cells");
                        // A failed build keeps whatever was in use, possibly null, and pushes the
                        // next attempt back by RETRY_NANOS.
                        nextRetry = System.nanoTime() + RETRY_NANOS;
                        return current;
                    }
                    // An incomplete build still counts as usable; it only schedules another
                    // attempt.
                    if (!built.complete) {
                        nextRetry = System.nanoTime() + RETRY_NANOS;
                        if (current == null) {
                            // Once, with the usable count: a pack that never
                            // resolves must not write a line per interval.
                            LOGGER.at(Level.WARNING).log(
                                    "Phasing view: some phased block looks do not resolve yet"
                                            + " (%d cells usable)", built.cellCount);
                        }
                    }
                    // Compares only cell counts. A retry that again yields 10 usable cells leaves
                    // the current rules in place, and an incomplete set is retried again after
                    // each interval. A retry that yields 14 replaces them, and clearing INFOS
                    // drops entries built under the old rules.
                    if (current == null || current.cellCount != built.cellCount) {
                        // Only a build with a different cell count replaces the one in use.
                        INFOS.clear();
                        rules = built;
                        current = built;
                    }
                }
            }
        }
        return current;
    }

    /**
     * Returns -1 when the asset map is missing, the base block is unknown, the state has no key,
     * or the lookup throws. Otherwise it returns whatever index the map gives for the key.
     */
    private static int blockId(@Nonnull String block, @Nullable String state) {
        try {
            BlockTypeAssetMap<String, BlockType> map = BlockType.getAssetMap();
            if (map == null) {
                return -1;
            }
            String key = block;
            if (state != null) {
                BlockType base = map.getAsset(block);
                key = base == null ? null : base.getBlockKeyForState(state);
            }
            return key == null ? -1 : map.getIndex(key);
        } catch (RuntimeException failure) {
            return -1;
        }
    }

    @Nonnull
    static String stats() {
        // Times are printed in milliseconds (nanos / 1e6) and per-operation costs in microseconds.
        // For example, 5,000,000 ns over 1000 SetChunks gives usPerSetChunk=5.000, and 90 hits
        // with 10 misses gives hitRate=0.900. Zero denominators print 0.
        long seen = SET_CHUNK_SEEN.sum();
        long hits = VIEW_HITS.sum();
        long misses = VIEW_MISSES.sum();
        return String.format("vstats setChunkSeen=%d phased=%d rewritten=%d coordMisses=%d"
                        + " viewHits=%d viewMisses=%d hitRate=%.3f setBlockRewritten=%d"
                        + " refreshes=%d filterMs=%.3f setChunkMs=%.3f usPerSetChunk=%.3f"
                        + " rewriteMs=%.3f usPerRewrite=%.3f infos=%d failures=%d",
                seen, SET_CHUNK_PHASED.sum(), SET_CHUNK_REWRITTEN.sum(), COORD_MISSES.sum(),
                hits, misses, hits + misses == 0 ? 0D : (double) hits / (hits + misses),
                SET_BLOCK_REWRITTEN.sum(), REFRESHES.sum(),
                FILTER_NANOS.sum() / 1E6,
                SET_CHUNK_NANOS.sum() / 1E6,
                seen == 0 ? 0D : SET_CHUNK_NANOS.sum() / 1_000D / seen,
                REWRITE_NANOS.sum() / 1E6,
                misses == 0 ? 0D : REWRITE_NANOS.sum() / 1_000D / misses,
                INFOS.size(), FAILURES.sum());
    }

    /**
     * Resets only the counters; the cached views in INFOS and the rules are kept.
     */
    static void resetStats() {
        for (LongAdder adder : new LongAdder[] {SET_CHUNK_SEEN, SET_CHUNK_PHASED,
                SET_CHUNK_REWRITTEN, COORD_MISSES, VIEW_HITS, VIEW_MISSES,
                SET_BLOCK_REWRITTEN, FILTER_NANOS, SET_CHUNK_NANOS, REWRITE_NANOS,
                REFRESHES, FAILURES}) {
            adder.reset();
        }
    }

    // ---- Write side -------------------------------------------------------

    private static volatile int fenceSparks = -1;

    /** What a cached packet or data array maps to under a set of rules. */
    private static final class SectionInfo {
        /** The rules this entry was built under. */
        @Nullable
        final ViewRules rules;
        /** The section that the entry of phased cells belongs to. */
        @Nullable
        final ViewRules.Section section;
        /** Views built from this section, by signature of levels. */
        final ConcurrentHashMap<Long, Object> views;

        /**
         * A null section marks a packet that holds no phased section. No view map is allocated for
         * it, and callers return before touching views.
         */
        SectionInfo(@Nullable ViewRules rules,
                    @Nullable ViewRules.Section section) {
            this.rules = rules;
            this.section = section;
            this.views = section == null ? null : new ConcurrentHashMap<>(4);
        }
    }

    /** Counts a rewrite failure and logs it at most once per interval. */
    private static void warnFailure(RuntimeException failure) {
        // Every failure is counted, but only one per interval is logged. A NEXT_WARN of 0 lets the
        // first failure log. now - next >= 0 compares nanoTime values safely across overflow, and
        // the compare-and-set ensures that only one of several concurrent failures wins the slot.
        FAILURES.increment();
        long now = System.nanoTime();
        long next = NEXT_WARN.get();
        if (next == 0 || now - next >= 0) {
            if (NEXT_WARN.compareAndSet(next, now + WARN_INTERVAL_NANOS)) {
                LOGGER.at(Level.WARNING).withCause(failure)
                        .log("Phasing view: rewrite failed, sending the world (%d failures so far,"
                                + " next log in 60 s at most)", FAILURES.sum());
            }
        }
    }

    /**
     * Per-thread working set: the byte buffer a cached packet is serialized
     * into and the decoded section arrays, which are only allocated on first
     * use.
     */
    private static final class Scratch {
        /** Set while this thread writes a rewritten packet, so the filter lets it through. */
        boolean writing;
        /**
         * Grows on demand to at least twice its size. A 3000-byte packet in a 2048-byte buffer
         * yields 4096 bytes. From the initial empty array, the first fill allocates exactly the
         * packet size.
         */
        byte[] bytes = new byte[0];
        MemorySegment segment = MemorySegment.ofArray(bytes);
        int[] blocks;
        int[] fillers;
        int[] rotations;

        /**
         * Serializes into this thread's shared buffer, so the returned segment is only valid until
         * the next fill on the same thread. The segment spans the whole array, not just the
         * packet's size.
         */
        MemorySegment fill(CachedPacket<?> packet) {
            int size = packet.computeSize();
            if (bytes.length < size) {
                bytes = new byte[Math.max(size, bytes.length * 2)];
                segment = MemorySegment.ofArray(bytes);
            }
            packet.serialize(segment, 0);
            return segment;
        }

        void arrays() {
            if (blocks == null) {
                // SIZE = 32 × 32 × 32 cells, matching the >> 5 section coordinates and the 0x7FFF
                // cell index mask used below.
                blocks = new int[SectionCodec.SIZE];
                fillers = new int[SectionCodec.SIZE];
                rotations = new int[SectionCodec.SIZE];
            }
        }
    }

    /**
     * Rewrites the outbound block packets towards each player. The packet
     * handed in is never modified: the copy is what reaches the player, the
     * original what the other ones still hold.
     */
    private static final class Filter implements PacketFilter {

        @Override
        @SuppressWarnings("PMD.ProhibitPositiveConditional")
        public boolean test(PacketHandler handler, Packet packet) {
            // A true return means the filter has handled the packet itself, either by writing a
            // copy or by dropping the sound. A false return lets the packet out as it is.
            ToClientPacket rewritten;
            CachedPacket<?> cached = null;
            // Sound packets take their own path, before any of the block-packet gates.
            if (packet instanceof PlaySoundEvent3D sound) {
                return dropFenceSparks(handler, sound);
            }
            if (packet instanceof CachedPacket) {
                CachedPacket<?> c = (CachedPacket<?>) packet;
                if (c.getPacketType() != SetChunk.class) {
                    return false; // only cached SetChunk packets are rewritten
                }
                cached = c;
            } else if (packet instanceof SetChunk || packet instanceof ServerSetBlock
                    || packet instanceof ServerSetBlocks) {
            } else {
                return false;
            }
            // Gate before touching the thread-local.
            if (!Phasing.isEnabled() || !(handler instanceof GamePacketHandler)) {
                return false;
            }
            GamePacketHandler game = (GamePacketHandler) handler;
            Scratch scratch = SCRATCH.get();
            // writeNoCache passes through the outbound filters again on this thread. The flag lets
            // that rewritten copy through instead of rewriting it a second time.
            if (scratch.writing) {
                return false;
            }
            // The time counted covers everything past the gates, including the early returns
            // below.
            long start = System.nanoTime();
            boolean setChunk = cached != null || packet instanceof SetChunk;
            try {
                PlayerRef player = game.getPlayerRef();
                if (player == null || !Phasing.isActive(worldOf(player))) {
                    return false;
                }
                ViewRules current = rules();
                if (current == null) {
                    return false;
                }
                if (setChunk) {
                    SET_CHUNK_SEEN.increment();
                    // A cached packet must be serialized to be read, while a plain SetChunk is
                    // read from its fields.
                    rewritten = cached != null ? rewriteCached(current, player.getUuid(), cached, scratch)
                            : rewriteChunk(current, player.getUuid(), (SetChunk) packet, scratch);
                } else if (packet instanceof ServerSetBlock) {
                    rewritten = rewriteBlock(current, player.getUuid(), (ServerSetBlock) packet);
                } else {
                    rewritten = rewriteBlocks(current, player.getUuid(), (ServerSetBlocks) packet);
                }
                if (rewritten == null) {
                    return false;
                }
                // The finally clears the flag even if the write throws. A flag left set would let
                // every later block packet on this thread through unrewritten.
                scratch.writing = true;
                try {
                    handler.writeNoCache(rewritten);
                } finally {
                    scratch.writing = false;
                }
                return true;
            } catch (RuntimeException failure) {
                // The original packet goes out unchanged.
                warnFailure(failure);
                return false;
            } finally {
                // Runs on every exit, including exceptions, so the time counters always include
                // failed rewrites.
                long took = System.nanoTime() - start;
                FILTER_NANOS.add(took);
                if (setChunk) {
                    SET_CHUNK_NANOS.add(took);
                }
            }
        }
    }

    /**
     * Drops the electric fence sparks sound for players whose
     * goblin_lab_power level is at least 1. The fence is recognized from the
     * sound position.
     */
    private static boolean dropFenceSparks(PacketHandler handler, PlaySoundEvent3D sound) {
        // A true return drops this sound for this player only. The sound index is resolved once
        // and cached in fenceSparks until invalidate resets it. The cheap index comparison runs
        // before the fence position check.
        if (!Phasing.isEnabled() || !(handler instanceof GamePacketHandler)) {
            return false;
        }
        int sparks = fenceSparks;
        if (sparks < 0) {
            sparks = SoundEvent.getAssetMap().getIndex("SFX_Emit_Goblin_Electric_Sparks");
            if (sparks < 0) {
                return false; // the sound asset is not loaded yet
            }
            fenceSparks = sparks;
        }
        Position at = sound.position;
        if (sound.soundEventIndex != sparks || at == null
                || !FenceGate.isFenceSound(at.x, at.y, at.z)) {
            return false;
        }
        try {
            PlayerRef player = ((GamePacketHandler) handler).getPlayerRef();
            // The sound is dropped only in an active phasing world for a player at level 1 or
            // more. A failed lookup keeps the sound.
            return player != null && Phasing.isActive(worldOf(player))
                    && Phasing.level(player.getUuid(), "goblin_lab_power") >= 1;
        } catch (RuntimeException failure) {
            warnFailure(failure);
            return false;
        }
    }

    /**
     * A SetChunk sent as a cached packet: its section is looked up once per
     * packet and rules, and its views are shared by every player with the
     * same signature.
     */
    @SuppressWarnings({"PMD.AvoidReassigningParameters", "PMD.NullAssignment"})
    @Nullable
    private static ToClientPacket rewriteCached(ViewRules current, UUID player,
                                                CachedPacket<?> cached, Scratch scratch) {
        // Entries built under older rules are detected by reference comparison and rebuilt, so a
        // rules swap never serves views from stale sections.
        SectionInfo info = INFOS.get(cached);
        boolean filled = false; // the scratch bytes already hold this packet
        if (info == null || info.rules != current) {
            // First time this packet is seen under these rules: read its coordinates.
            COORD_MISSES.increment();
            // Serializing once both reads the coordinates and, through filled, spares a second
            // serialization if a view must be rendered below.
            MemorySegment mem = scratch.fill(cached);
            filled = true;
            // Packets outside the main grid get a null section. That result is cached too, so
            // later sends of the same packet return at once.
            ViewRules.Section section = ViewGrid.isMain(mem)
                    ? current.section(SetChunk.getX(mem, 0), SetChunk.getY(mem, 0),
                    SetChunk.getZ(mem, 0)) : null;
            info = new SectionInfo(current, section);
            INFOS.put(cached, info);
        }
        ViewRules.Section section = info.section;
        if (section == null) {
            return null;
        }
        SET_CHUNK_PHASED.increment();
        // Players whose levels reduce to the same signature share one view, which is what makes
        // the per-packet cache pay off.
        long signature = section.signature(key -> Phasing.level(player, key));
        Object view = info.views.get(signature);
        if (view == null) {
            VIEW_MISSES.increment();
            long start = System.nanoTime();
            // The packet is only deserialized on a miss. The scratch segment is reused when the
            // coordinate lookup has just filled it.
            SetChunk chunk = SetChunk.toObject(filled ? scratch.segment : scratch.fill(cached), 0);
            view = render(section, signature, chunk, scratch);
            // A concurrent render of the same signature is thrown away, so all players receive one
            // shared object.
            Object raced = info.views.putIfAbsent(signature, view);
            // On a race, the view stored first is the one sent.
            if (raced != null) {
                view = raced;
            }
            REWRITE_NANOS.add(System.nanoTime() - start);
        } else {
            VIEW_HITS.increment();
        }
        // UNCHANGED is stored like any view, so later players with that signature skip rendering
        // and get the original.
        if (view == UNCHANGED) {
            return null;
        }
        SET_CHUNK_REWRITTEN.increment();
        return (ToClientPacket) view;
    }

    /** A SetChunk sent as a plain packet. */
    @Nullable
    private static ToClientPacket rewriteChunk(ViewRules current, UUID player,
                                               SetChunk chunk, Scratch scratch) {
        // Plain packets are keyed by their data array rather than by the packet. Without data,
        // each send renders anew and nothing is stored.
        if (!ViewGrid.isMain(chunk)) {
            return null;
        }
        ViewRules.Section section = current.section(chunk.x, chunk.y, chunk.z);
        if (section == null) {
            return null;
        }
        SET_CHUNK_PHASED.increment();
        long signature = section.signature(key -> Phasing.level(player, key));
        // Views are cached per data array; without data nothing is cached.
        SectionInfo info = chunk.data == null ? null : INFOS.get(chunk.data);
        // A new entry replaces one built under other rules. When data is null, info stays null,
        // and the view below is rendered but not kept.
        if (info == null || info.rules != current) {
            if (chunk.data != null) {
                info = new SectionInfo(current, section);
                INFOS.put(chunk.data, info);
            }
        }
        Object view = info == null ? null : info.views.get(signature);
        if (view == null) {
            VIEW_MISSES.increment();
            long start = System.nanoTime();
            view = render(section, signature, chunk, scratch);
            if (info != null) {
                info.views.putIfAbsent(signature, view);
            }
            REWRITE_NANOS.add(System.nanoTime() - start);
        } else {
            VIEW_HITS.increment();
        }
        if (view == UNCHANGED) {
            return null;
        }
        SET_CHUNK_REWRITTEN.increment();
        return (ToClientPacket) view;
    }

    /**
     * Builds the view of a section for one signature of levels, or
     * UNCHANGED when no cell changes. The copy drops its light data and is
     * returned as a cached packet.
     */
    @Nonnull
    private static Object render(ViewRules.Section section, long signature, SetChunk chunk, Scratch scratch) {
        // The scratch arrays are per-thread and overwritten on every render. A null data array is
        // treated as a section of all-zero cells.
        scratch.arrays();
        if (chunk.data == null) {
            Arrays.fill(scratch.blocks, 0);
            Arrays.fill(scratch.fillers, 0);
            Arrays.fill(scratch.rotations, 0);
        } else {
            SectionCodec.decode(chunk.data, scratch.blocks, scratch.fillers, scratch.rotations);
        }
        // apply edits the decoded arrays in place and reports whether any cell changed. When none
        // did, no copy is made.
        if (!section.apply(signature, scratch.blocks, scratch.fillers, scratch.rotations)) {
            return UNCHANGED;
        }
        // The copy is made from the original packet, which itself is left untouched, and only its
        // data and light fields are replaced.
        SetChunk copy = new SetChunk(chunk);
        copy.data = SectionCodec.encode(scratch.blocks, scratch.fillers, scratch.rotations);
        copy.localLight = null;
        copy.globalLight = null;
        // Wrapped as a cached packet so that one object can be stored in the views map and written
        // to every player sharing the signature.
        return CachedPacket.cache(copy);
    }

    @SuppressWarnings("PMD.NullAssignment")
    @Nullable
    private static ServerSetBlock rewriteBlock(ViewRules current, UUID player,
                                               ServerSetBlock packet) {
        if (!ViewGrid.isMain(packet)) {
            return null;
        }
        // Block coordinates shift right by 5 to give the 32-cell section. For example, x = 70
        // gives section 2, and x = -1 gives -1 because the shift rounds down.
        ViewRules.Section section = current.section(packet.x >> 5, packet.y >> 5, packet.z >> 5);
        if (section == null) {
            return null;
        }
        ViewRules.Position position = section.at(SectionCodec.index(packet.x, packet.y, packet.z));
        // Only a cell whose incoming block the position recognizes is rewritten; any other update
        // goes out as sent.
        if (position == null || !position.isKnown(packet.blockId)) {
            return null;
        }
        ViewRules.Resolved look = position.look(section.levelsOf(
                section.signature(key -> Phasing.level(player, key))));
        // A negative filler or rotation in the look keeps the packet's own value. For example, a
        // look filler of -1 with a packet filler of 3 sends 3.
        int filler = look.filler() >= 0 ? look.filler() : packet.filler;
        int rotation = look.rotation() >= 0 ? look.rotation() : packet.rotation;
        // When the packet already matches the player's look, no copy is made.
        if (look.block() == packet.blockId && filler == packet.filler && rotation == packet.rotation) {
            return null; // already the player's look
        }
        // The copy gets the look's block and the merged filler and rotation, narrowed to the
        // packet's short and byte fields.
        ServerSetBlock copy = new ServerSetBlock(packet);
        copy.blockId = look.block();
        copy.filler = (short) filler;
        copy.rotation = (byte) rotation;
        SET_BLOCK_REWRITTEN.increment();
        return copy;
    }

    @SuppressWarnings("PMD.NullAssignment")
    @Nullable
    private static ServerSetBlocks rewriteBlocks(ViewRules current, UUID player,
                                                 ServerSetBlocks packet) {
        if (!ViewGrid.isMain(packet)) {
            return null;
        }
        // Unlike ServerSetBlock, the packet's coordinates are passed unshifted as section
        // coordinates.
        ViewRules.Section section = current.section(packet.x, packet.y, packet.z);
        if (section == null) {
            return null;
        }
        // The player's levels are computed at most once per packet, and only if some command hits
        // a known cell.
        int[] levels = null;
        SetBlockCmd[] cmds = null;
        for (int i = 0; i < packet.cmds.length; i++) {
            SetBlockCmd cmd = packet.cmds[i];
            // The low 15 bits pick one of the 32768 cells.
            ViewRules.Position position = section.at(cmd.index & 0x7FFF);
            if (position == null || !position.isKnown(cmd.blockId)) {
                continue;
            }
            if (levels == null) {
                levels = section.levelsOf(section.signature(key -> Phasing.level(player, key)));
            }
            ViewRules.Resolved look = position.look(levels);
            int filler = look.filler() >= 0 ? look.filler() : cmd.filler;
            int rotation = look.rotation() >= 0 ? look.rotation() : cmd.rotation;
            if (look.block() == cmd.blockId && filler == cmd.filler && rotation == cmd.rotation) {
                continue;
            }
            if (cmds == null) {
                // Copy-on-write: the array is cloned on the first changed command, and unchanged
                // entries stay shared with the original packet.
                cmds = packet.cmds.clone();
            }
            SetBlockCmd copy = new SetBlockCmd(cmd);
            copy.blockId = look.block();
            copy.filler = (short) filler;
            copy.rotation = (byte) rotation;
            cmds[i] = copy;
        }
        // When no command changed, the original packet goes out untouched.
        if (cmds == null) {
            return null;
        }
        // The copy takes the new command array while the original keeps its own. The counter moves
        // once per packet.
        ServerSetBlocks copy = new ServerSetBlocks(packet);
        copy.cmds = cmds;
        SET_BLOCK_REWRITTEN.increment();
        return copy;
    }
}

/* Stand-in for the game server's API, not the server itself: a running world event: the component of its entity (asset, stage tree, current stage, context). */
package com.hypixel.hytale.builtin.adventure.worldevents.event;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.EventCondition;
import com.hypixel.hytale.builtin.adventure.worldevents.system.WorldEventInitSystem;
import com.hypixel.hytale.builtin.adventure.worldevents.system.WorldEventStageSystem;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * {@link WorldEventInitSystem} builds {@link #root} from the asset when the entity is added and
 * starts it there; {@link WorldEventStageSystem} moves {@link #stage} along the forks.
 */
public class WorldEvent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, WorldEvent> TYPE =
            EntityStore.REGISTRY.registerComponent(WorldEvent.class, null);

    static {
        EntityStore.REGISTRY.registerSystem(new WorldEventInitSystem());
        EntityStore.REGISTRY.registerSystem(new WorldEventStageSystem());
    }

    public final UUID uuid;
    /** The key of its {@link Asset}. */
    public final String asset;
    /** The first stage, or null until built (or when the asset is unknown). */
    public Stage root;
    /** The current stage. */
    public Stage stage;
    public final Context context = new Context();

    public WorldEvent(UUID uuid, String asset) {
        this.uuid = uuid;
        this.asset = asset;
    }

    public static ComponentType<EntityStore, WorldEvent> getComponentType() {
        return TYPE;
    }

    /** What the event has learned while running (e.g. its LocationContext). */
    public static final class Context {
        private final List<Object> entries = new CopyOnWriteArrayList<>();

        public void add(Object entry) {
            entries.add(entry);
        }

        /** Calls {@code visitor} with each entry of that type and the two arguments. */
        public <T, A, B> void forEach(Class<T> type, A a, B b, Visitor<T, A, B> visitor) {
            for (Object entry : entries) {
                if (type.isInstance(entry)) visitor.accept(type.cast(entry), a, b);
            }
        }

        public interface Visitor<T, A, B> {
            void accept(T entry, A a, B b);
        }
    }

    /** An event asset: its stages, the first being where events start. {"Stages": [...]} */
    public static final class Asset {
        public static final BuilderCodec<Asset> CODEC = BuilderCodec.builder(Asset.class, Asset::new)
                .append(new KeyedCodec<>("Stages", listCodec(Stage.Config.CODEC)), (a, v) -> a.stages = v, a -> a.stages).add()
                .build();
        private static final IndexedAssetMap<String, Asset> ASSET_MAP = new IndexedAssetMap<>();

        private List<Stage.Config> stages = List.of();

        /** Filled by the launcher or a test: {@code getAssetMap().register(key, CODEC.decode(json))}. */
        public static IndexedAssetMap<String, Asset> getAssetMap() {
            return ASSET_MAP;
        }

        /** A fresh stage tree for one event (its conditions and their locations are created now); returns the root. */
        public Stage createTree() {
            Map<Integer, Stage> byId = new HashMap<>();
            for (Stage.Config config : stages) byId.put(config.id, new Stage(config.id));
            for (Stage.Config config : stages) {
                for (Fork.Config fork : config.forks) {
                    List<EventCondition> conditions = new ArrayList<>();
                    for (EventCondition.Config condition : fork.conditions) conditions.add(condition.create());
                    byId.get(config.id).addFork(new Fork(conditions, fork.actions, fork.next == null ? null : byId.get(fork.next)));
                }
            }
            return stages.isEmpty() ? null : byId.get(stages.get(0).id);
        }
    }

    /** A BSON array of values of {@code element}. */
    static <T> Codec<List<T>> listCodec(Codec<T> element) {
        return Codec.of(v -> {
            List<T> out = new ArrayList<>();
            for (BsonValue item : v.asArray()) out.add(element.decode(item));
            return out;
        }, list -> {
            BsonArray array = new BsonArray();
            for (T item : list) array.add(element.encode(item));
            return array;
        });
    }
}

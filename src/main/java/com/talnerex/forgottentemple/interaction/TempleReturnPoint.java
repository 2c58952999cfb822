/*
 * Stores a player's temple return point as an EntityStore component, so it is saved with the
 * entity: the origin world UUID, a transform and the integer portal block. CODEC maps each field
 * to a named key. register must run before getComponentType is used, since the static type stays
 * null until then. The transform is cloned both on the way in and on the way out, so holders never
 * share a mutable Transform.
 */
package com.talnerex.forgottentemple.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class TempleReturnPoint implements Component<EntityStore> {

	/**
	 * World, Transform, PortalX, PortalY and PortalZ are the stored key names. Renaming one
	 * changes how already-saved data is read.
	 */
	public static final BuilderCodec<TempleReturnPoint> CODEC = BuilderCodec.builder(TempleReturnPoint.class, TempleReturnPoint::new)
			.append(new KeyedCodec<>("World", Codec.UUID_BINARY),
					(component, value) -> component.worldUuid = value,
					component -> component.worldUuid).add()
			.append(new KeyedCodec<>("Transform", Transform.CODEC),
					(component, value) -> component.transform = value,
					component -> component.transform).add()
			.append(new KeyedCodec<>("PortalX", Codec.INTEGER),
					(component, value) -> component.portalX = value,
					component -> component.portalX).add()
			.append(new KeyedCodec<>("PortalY", Codec.INTEGER),
					(component, value) -> component.portalY = value,
					component -> component.portalY).add()
			.append(new KeyedCodec<>("PortalZ", Codec.INTEGER),
					(component, value) -> component.portalZ = value,
					component -> component.portalZ).add()
			.build();

	private static ComponentType<EntityStore, TempleReturnPoint> componentType;

	private UUID worldUuid;
	/**
	 * Starts as a fresh Transform, so an instance built through the private constructor has a
	 * non-null transform before decoding fills it.
	 */
	private Transform transform = new Transform();
	private int portalX;
	private int portalY;
	private int portalZ;

	private TempleReturnPoint() {
	}

	public TempleReturnPoint(UUID worldUuid, Transform transform, int portalX, int portalY, int portalZ) {
		this.worldUuid = worldUuid;
		// Cloned so later changes to the caller's Transform do not alter this component. A null
		// transform throws NullPointerException here.
		this.transform = transform.clone();
		this.portalX = portalX;
		this.portalY = portalY;
		this.portalZ = portalZ;
	}

	public static void register(ComponentRegistryProxy<EntityStore> registry) {
		componentType = registry.registerComponent(TempleReturnPoint.class, "ForgottenTempleReturnPoint", CODEC);
	}

	public static ComponentType<EntityStore, TempleReturnPoint> getComponentType() {
		return componentType;
	}

	public UUID worldUuid() {
		return this.worldUuid;
	}

	public Transform transform() {
		return this.transform.clone();
	}

	public int portalX() {
		return this.portalX;
	}

	public int portalY() {
		return this.portalY;
	}

	public int portalZ() {
		return this.portalZ;
	}

	@Override
	public TempleReturnPoint clone() {
		// Goes through the public constructor, so the copy gets its own Transform clone.
		return new TempleReturnPoint(this.worldUuid, this.transform, this.portalX, this.portalY, this.portalZ);
	}
}

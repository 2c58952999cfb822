/* Stand-in for the game server's API, not the server itself: a position with a rotation. */
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import org.joml.Vector3d;

public class Transform implements Cloneable {
    /** Keys X, Y, Z (position) and Pitch, Yaw, Roll (rotation in radians). */
    public static final BuilderCodec<Transform> CODEC = BuilderCodec.builder(Transform.class, Transform::new)
            .append(new KeyedCodec<>("X", Codec.DOUBLE), (t, v) -> t.position.x = v, t -> t.position.x).add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE), (t, v) -> t.position.y = v, t -> t.position.y).add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE), (t, v) -> t.position.z = v, t -> t.position.z).add()
            .append(new KeyedCodec<>("Pitch", Codec.FLOAT), (t, v) -> t.rotation.x = v, t -> t.rotation.x).add()
            .append(new KeyedCodec<>("Yaw", Codec.FLOAT), (t, v) -> t.rotation.y = v, t -> t.rotation.y).add()
            .append(new KeyedCodec<>("Roll", Codec.FLOAT), (t, v) -> t.rotation.z = v, t -> t.rotation.z).add()
            .build();

    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform() {
        this(0, 0, 0);
    }

    public Transform(double x, double y, double z) {
        this(x, y, z, 0f, 0f, 0f);
    }

    public Transform(double x, double y, double z, float pitch, float yaw, float roll) {
        this(new Vector3d(x, y, z), new Rotation3f(pitch, yaw, roll));
    }

    /** Copies the given position and rotation. */
    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation.x, rotation.y, rotation.z);
    }

    /** The live position (changing it changes this transform). */
    public Vector3d getPosition() {
        return position;
    }

    /** The live rotation (changing it changes this transform). */
    public Rotation3f getRotation() {
        return rotation;
    }

    /** A deep copy. */
    @Override
    public Transform clone() {
        return new Transform(position, rotation);
    }

    @Override
    public String toString() {
        return "Transform" + position + " " + rotation;
    }
}

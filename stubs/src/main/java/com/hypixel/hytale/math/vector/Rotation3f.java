/* Stand-in for the game server's API, not the server itself: a rotation as pitch (x), yaw (y) and roll (z) in radians. */
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    public float x;
    public float y;
    public float z;

    public Rotation3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

/* Stand-in for the game server's API, not the server itself: a world position as carried in packets. */
package com.hypixel.hytale.protocol;

public class Position {
    public double x;
    public double y;
    public double z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

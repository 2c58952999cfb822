/* Stand-in for the game server's API, not the server itself: a list of block positions. */
package com.hypixel.hytale.builtin.adventure.worldevents.util;

import java.util.ArrayList;

import org.joml.Vector3i;

public class Vector3iList extends ArrayList<Vector3i> {
}

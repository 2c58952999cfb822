/* Stand-in for the game server's API, not the server itself: which side supplies an interaction's outcome. */
package com.hypixel.hytale.protocol;

/** Client: the client's outcome is taken; Server: the server computes it itself. */
public enum WaitForDataFrom {
    Client,
    Server
}

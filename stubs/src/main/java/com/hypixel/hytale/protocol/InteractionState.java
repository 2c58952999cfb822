/* Stand-in for the game server's API, not the server itself: how far an interaction has got. */
package com.hypixel.hytale.protocol;

/** NotFinished until the interaction decides; an instant interaction ends Finished or Failed. */
public enum InteractionState {
    NotFinished,
    Finished,
    Failed
}

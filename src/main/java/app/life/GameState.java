/*
 * Lists the states the game loop checks each frame.
 */
package app.life;

public enum GameState {
    RUNNING, PAUSED, STOPPED
}

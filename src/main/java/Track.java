/**
 * Round hooks of Game.startRound: unload runs as a round starts, build after the per-mode goals
 * are read and before the racers are placed on the grid. Nothing in the game says what they would
 * hold or rebuild, so they do nothing.
 */
final class Track {
    /**
     * Does nothing; Game.startRound calls it as each round starts.
     */
    static void unload() {
    }

    static void build() {
    }
}

/**
 * Icons of the HUD's action box.
 */
final class ItemTable {
    /**
     * Frame of sprite 25 shown for action 8, per character (Actor.racerIndex, 0 to 5). Frames 0 to 7
     * are the icons of actions 0 to 7, so each character's own icon follows them.
     */
    static final int[] iconFrames = {8, 9, 10, 11, 12, 13};
}

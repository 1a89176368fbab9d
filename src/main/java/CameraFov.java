/**
 * The view of each camera setup in Game.setCameraMode (modes 0 to 3). CLDC has no enums, so these
 * are int constants; nothing reads the chosen value (Game.currentFov), so they only tell the four
 * setups apart.
 */
final class CameraFov {
    /**
     * Values follow the mode numbers of setCameraMode, 0 to 3.
     */
    static final int CHASE = 0;
    static final int CLOSE = 1;
    static final int BUMPER = 2;
    static final int HIGH = 3;
}

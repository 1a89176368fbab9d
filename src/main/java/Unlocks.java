/**
 * Whether the two optional rows of the menu drawn by Game.drawMenuPause are open in mode 6.
 * Nothing in the game unlocks them, so they stay locked.
 */
final class Unlocks {
    static boolean isOptionOneUnlocked() {
        return false;
    }

    static boolean isOptionTwoUnlocked() {
        return false;
    }
}

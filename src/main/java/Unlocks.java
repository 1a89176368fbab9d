/**
 * Whether the two optional rows of the main menu (state 6), drawn by Game.drawSlidingMenu, are open:
 * they lead to the promotion module's two screens, states 46 and 47, which the module serves.
 */
final class Unlocks {
    /**
     * Always true, so both optional rows of the main menu stay open.
     */
    static boolean isOptionOneUnlocked() {
        return true;
    }

    static boolean isOptionTwoUnlocked() {
        return true;
    }
}

/**
 * Screen positions read by Game and Actor that no layout interface holds.
 */
final class Layout {
    /**
     * Resting x of the track thumbnails in Game's track carousel, minus the 96 added at each draw.
     * The slots are CENTER_X apart: while sliding, an entry drawn at slotXk + 96 + cooldown lands
     * on slotX(k+1) + 96 when cooldown reaches CENTER_X, and the one drawn at -208 + cooldown lands
     * on slotX0 + 96, so slotX0 = CENTER_X - 304. At a width of 320 the slots are -144, 16, 176
     * and 336.
     */
    static final int slotX0 = Game.CENTER_X - 304;
    /**
     * Each slot lies one CENTER_X to the right of the one before, so a thumbnail sliding by
     * CENTER_X moves exactly one slot.
     */
    static final int slotX1 = slotX0 + Game.CENTER_X;
    static final int slotX2 = slotX1 + Game.CENTER_X;
    static final int slotX3 = slotX2 + Game.CENTER_X;
    /**
     * Full value of Actor.meterTimer, the countdown whose spent share clips the meter sprite. Nothing
     * sets meterTimer, so the meter is never drawn and nothing fixes this value.
     */
    static final int meterHeight = 0;
}

/**
 * Byte layout of the progress record that Game.saveProgress writes: 49 fixed bytes, four per
 * card mask, then the extra flags (an int) and the vibration flag (a byte).
 */
final class SaveLayout {
    static final int extraOffset = 49 + (Game.cardMasks.length << 2);
    static final int vibrationOffset = extraOffset + 4;
    /**
     * One byte past the vibration flag, which makes this the record's total length.
     */
    static final int size = vibrationOffset + 1;
}

/**
 * These fields are computed once, when the interface is first used, from GameConfig.screenWidth.
 * Changing the screen size afterwards does not update them.
 */
interface SpawnTables {
   int columnWidth = Init.initColumnWidth();
   int[] offsets = new int[]{0, columnWidth * 2 / 3};
   int[] lanes = Init.initLanes();
   int[] thresholds = Init.initThresholds();

   /**
    * The helpers that the fields above call while the interface initialises. They sit in a class
    * because the emulator rewrites MIDlet classes into calls that cannot reach interface methods.
    */
   final class Init {
   static int initColumnWidth() {
      int[] sizes = new int[]{10, 15, 20};
      // With the default width of 320, integer division gives 22.
      return GameConfig.screenWidth / 14;
   }

   static int[] initLanes() {
      return new int[]{1, 3, 5};
   }

   /**
    * Fields initialise in declaration order, so lanes is already set when this reads it.
    */
   static int[] initThresholds() {
      int[] lanesScaled = new int[]{lanes[0] * 14, lanes[1] * 14, lanes[2] * 14};
      int[] counts = new int[]{5, 4, 3};
      int[] pattern = new int[]{
         1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
         1, 0, 1, 0, 3, 3, 3, 2, 2, 0,
         1, 0, 1, 2, 2, 3, 3, 3, 5, 5,
         5, 4, 3, 2, 1, 0, 2, 3, 4, 5,
         5, 5, 7, 6, 6, 5, 4, 3, 1, 3,
         4, 5, 6, 6, 7, 7, 8, 8, 7, 6,
         5, 4, 2, 2, 4, 5, 6, 7, 8, 8,
         9, 8, 7, 6, 5, 3, 2, 2, 3, 5,
         6, 7, 8, 9, 9, 9, 8, 7, 6, 4,
         1, 4, 6, 7, 8, 9, 9, 9
      };
      // The returned thresholds rise from 0 to 100 and do not depend on the arrays built above.
      return new int[] { 0, 25, 55, 100 };
   }
   }
}

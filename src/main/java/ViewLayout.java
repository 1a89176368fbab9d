interface ViewLayout {
   int viewWidth = GameConfig.screenWidth;
   int viewCenterX = GameConfig.screenWidth >> 1;
   int viewCenterX2 = GameConfig.screenWidth >> 1;
   int viewRight = GameConfig.screenWidth - 40;
   /**
    * Always true. The arrays built in initReady do not affect the result.
    */
   boolean ready = Init.initReady();

   /**
    * The helpers that the fields above call while the interface initialises. They sit in a class
    * because the emulator rewrites MIDlet classes into calls that cannot reach interface methods.
    */
   final class Init {
   static boolean initReady() {
      int[][] rows = new int[][]{{-25, -25, 25, 25}, {0, 0}, {0, 0}, new int[0], {0, 0}};
      int[][] rowsAlt = new int[][]{{-5, 0, -5, 0}, {20, 25}, {-30, -25}, new int[0], {-5, 0}};
      return true;
   }
   }
}

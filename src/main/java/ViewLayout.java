interface ViewLayout {
   int viewWidth = GameConfig.screenWidth;
   int viewCenterX = GameConfig.screenWidth >> 1;
   int viewCenterX2 = GameConfig.screenWidth >> 1;
   int viewRight = GameConfig.screenWidth - 40;
   /**
    * Always true. The arrays built in initReady do not affect the result.
    */
   boolean ready = initReady();

   static boolean initReady() {
      int[][] rows = new int[][]{{-25, -25, 25, 25}, {0, 0}, {0, 0}, new int[0], {0, 0}};
      int[][] rowsAlt = new int[][]{{-5, 0, -5, 0}, {20, 25}, {-30, -25}, new int[0], {-5, 0}};
      return true;
   }
}

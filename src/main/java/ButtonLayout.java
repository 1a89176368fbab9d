interface ButtonLayout {
   int buttonX = GameConfig.screenWidth - 50;
   int buttonY = GameConfig.screenHeight - 16;
   int buttonX2 = GameConfig.screenWidth - 45;
   int buttonY2 = (GameConfig.screenHeight >> 1) - 15;
   int buttonY3 = GameConfig.screenHeight - 3;
   /**
    * One eighth of the height, which is 30 at 240.
    */
   int buttonSize = GameConfig.screenHeight >> 3;
   int bottomY = initBottomY();

   static int initBottomY() {
      int[][] points = new int[][]{{GameConfig.screenWidth >> 1, 120}, {(GameConfig.screenWidth >> 1) + 80, 125}, {(GameConfig.screenWidth >> 1) - 80, 125}};
      // Always the full screen height. The points array does not affect the result.
      return GameConfig.screenHeight;
   }
}

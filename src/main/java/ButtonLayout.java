interface ButtonLayout {
   int rankX = GameConfig.screenWidth - 50;
   int rankY = GameConfig.screenHeight - 16;
   int lapCounterX = GameConfig.screenWidth - 45;
   int buttonY2 = (GameConfig.screenHeight >> 1) - 15;
   int cornerLabelY = GameConfig.screenHeight - 3;
   /**
    * One eighth of the height, which is 30 at 240.
    */
   int promptOffsetY = GameConfig.screenHeight >> 3;
   /**
    * Below the screen centre, where the other unlock texts of the same screen sit (centreY + 47).
    */
   int detailOffsetY = 47;
   /**
    * Held by Game's softKeyMode, which nothing reads.
    */
   int DEFAULT_LAYOUT = 0;
   int bottomY = Init.initBottomY();

   /**
    * The helpers that the fields above call while the interface initialises. They sit in a class
    * because the emulator rewrites MIDlet classes into calls that cannot reach interface methods.
    */
   final class Init {
   static int initBottomY() {
      int[][] points = new int[][]{{GameConfig.screenWidth >> 1, 120}, {(GameConfig.screenWidth >> 1) + 80, 125}, {(GameConfig.screenWidth >> 1) - 80, 125}};
      // Always the full screen height. The points array does not affect the result.
      return GameConfig.screenHeight;
   }
   }
}

interface HudLayout {
   /**
    * Both rows sit 42 pixels above the bottom, so 198 at the default height of 240.
    */
   int hudPos1 = GameConfig.screenHeight - 42;
   int hudPos2 = GameConfig.screenHeight - 42;
   /**
    * A negated angle constant taken from GameCanvas. It is fixed when this interface first loads.
    */
   int hudPos3 = -GameCanvas.angleThreeQuarter;
   int hudPos4 = GameConfig.screenWidth >> 1;
   int hudPos5 = GameConfig.screenWidth - 40;
   /**
    * Centre minus half the HUD width. With the defaults this is 160 - (280 >> 1) = 20, which
    * centres a bar that is 280 pixels wide.
    */
   int hudPos6 = hudPos4 - (hudPos5 >> 1);
   /**
    * Scaled through Game.timeLimitScaled once, at interface initialisation.
    */
   int hudPos7 = Game.timeLimitScaled(200);
   int hudPos8 = Game.timeLimitScaled(4000);
   int hudPos9 = GameConfig.screenWidth >> 1;
   int hudPos10 = GameConfig.screenHeight >> 1;
   int hudPos11 = GameConfig.screenWidth >> 1;
   int hudPos12 = GameConfig.screenHeight >> 1;
}

/**
 * Fixes HUD positions and durations once, at interface initialisation, from the screen size,
 * GameCanvas.angleThreeQuarter and Game.timeLimitScaled. With a 320-wide screen, captions are 280
 * wide and start at x 20.
 */
interface HudLayout {
   int comboMeterY = GameConfig.screenHeight - 42;
   int raceComboMeterY = GameConfig.screenHeight - 42;
   int hudPos3 = -GameCanvas.angleThreeQuarter;
   int hudPos4 = GameConfig.screenWidth >> 1;
   int captionWidth = GameConfig.screenWidth - 40;
   int hudPos6 = hudPos4 - (captionWidth >> 1);
   /**
    * Scaled through Game.timeLimitScaled once, at interface initialisation.
    */
   int hudBlinkInterval = Game.timeLimitScaled(200);
   int lapDisplayTime = Game.timeLimitScaled(4000);
   int resultAnimX = GameConfig.screenWidth >> 1;
   int resultAnimY = GameConfig.screenHeight >> 1;
   int resultBannerX = GameConfig.screenWidth >> 1;
   int resultBannerY = GameConfig.screenHeight >> 1;
}

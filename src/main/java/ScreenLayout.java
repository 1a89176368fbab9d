/**
 * Horizontal screen centre, and a point 7 pixels right of it.
 */
interface ScreenLayout {
   int centerX = GameConfig.screenWidth >> 1;
   int centerXAlt = GameConfig.screenWidth >> 1;
   int centerXOffset = centerX + 7;
}

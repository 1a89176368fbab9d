/**
 * Places the menu 80 pixels above the screen's bottom edge.
 */
interface MenuLayout {
   int menuY = GameConfig.screenHeight - 80;
}

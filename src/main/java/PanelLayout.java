/**
 * Panel rows measured up from the bottom: 120, 110 and 90 pixels.
 */
interface PanelLayout {
   int panelY1 = GameConfig.screenHeight - 120;
   int panelY2 = GameConfig.screenHeight - 110;
   int panelY3 = GameConfig.screenHeight - 90;
   int panelY4 = GameConfig.screenHeight - 120;
}

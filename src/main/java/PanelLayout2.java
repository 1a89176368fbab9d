/**
 * Panel width is 70/320 of screen height; its height is 30 less.
 */
interface PanelLayout2
{
	int panelWidth = 70 * GameConfig.screenHeight / 320;
	int panelHeight = GameConfig.screenHeight - 30;
}

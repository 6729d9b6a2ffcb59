/**
 * Shared constants: eight named colors as packed RGB integers, a debug flag, a 128 by 128 screen
 * size, and the two soft-key codes.
 */
public interface Palette {
  boolean debug = false;
  int colorDarkBlue = 3952255;
  int colorGold = 16494867;
  int colorDarkBrown = 4274466;
  int colorPink = 15448511;
  int colorGray = 8161164;
  int colorBeige = 12169125;
  int colorLightBlue = 10608633;
  int colorBrown = 7297864;
  int screenWidth = 128;
  int screenHeight = 128;
  int leftSoftKey = -6;
  int rightSoftKey = -7;
}

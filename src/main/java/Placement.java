/**
 * Holds an int position plus bounds, speed and angle that the constructor narrows to short, which
 * keeps only the low 16 bits of each.
 */
public class Placement
{
  int posX;
  int posY;

  short minX;

  short minY;

  short maxX;

  short maxY;

  short speed;

  short angle;

  Placement(int posX, int posY, int minX, int minY, int maxX, int maxY, int speed, int angle)
  {
    this.posX = posX;
    this.posY = posY;
    this.minX = (short)minX;
    this.minY = (short)minY;
    this.maxX = (short)maxX;
    this.maxY = (short)maxY;
    this.speed = (short)speed;
    this.angle = (short)angle;
  }
}

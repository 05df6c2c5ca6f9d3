/*
 * Records a frame's fixed type along with a count and state that can change.
 */
package DradaTix;

class LoadFrame
{
  final int type;
  int count;
  int state;

  LoadFrame(int type)
  {
    this.type = type;
  }
}

package DradaTix;

import java.util.Vector;

/**
 * Stack of frames, each holding a counter and a state.
 */

class FrameStack
{
  private Vector frames = new Vector();

// the current frame: last frame on the frames vector
  private LoadFrame   current     = null;

// defaultState will be set when frames vector is empty.
  private int   defaultState   = 0;

  /**
   * Types other than 0 and 1 are ignored without error. A matching pop() then removes an older
   * frame.
   */
  public void push(int type)
  {
    // only frame types 0 and 1 are pushed
    if (type == 0 || type == 1)
    {
      frames.add(new LoadFrame(type));
      current = (LoadFrame) frames.get(frames.size() - 1);
    }
  }

  public void pop()
  {
    if (frames.size() > 0)
    {
      frames.removeElementAt(frames.size() - 1);

      current = (frames.size() > 0 ? (LoadFrame) frames.get(frames.size() - 1) : null);

      // Popping the last frame leaves default state 4. clear() resets it to 0.
      if (current == null)
      {
        defaultState = 4;
      }
    }
  }

  public void increment()
  {
    // This needs a frame. With none, current is null and the call throws NullPointerException.
    current.count++;
  }

  public int getCount()
  {
    return current.count;
  }

  public int size()
  {
    return frames.size();
  }

  public boolean hasFrame()
  {
    return (current != null);
  }

  public void clear()
  {
    frames.clear();
    current = null;
    defaultState = 0;
  }

  public int getState()
  {
    if (current == null)
    {
      return defaultState;
    }
    return current.state;
  }

  /**
   * With no frame, the state goes to defaultState, which getState() then returns.
   */
  public void setState(int state)
  {
    if (current != null)
    {
      current.state = state;
    }
    else
    {
      defaultState = state;
    }
  }
}

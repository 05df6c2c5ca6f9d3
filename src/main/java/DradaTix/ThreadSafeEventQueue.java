package DradaTix;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class ThreadSafeEventQueue extends EventQueue{

  public ThreadSafeEventQueue(){
    super();
  }
  @Override
  protected void dispatchEvent(AWTEvent awtevent){
    super.dispatchEvent(awtevent);
  }
  @Override
  public void push(EventQueue eventqueue){
    super.push(eventqueue);
  }
  @Override
  protected void pop(){
    super.pop();
    // Clears the shared active queue after the pop.
    ModalDialogState.activeQueue = null;
  }

  @Override
  public AWTEvent getNextEvent() throws InterruptedException{
    // The pending event is dropped only on the dispatch thread above nesting level 1, before the
    // next event is taken.
    if(ModalDialogState.pendingEvent != null && ModalDialogState.nestingLevel > 1 && EventQueue.isDispatchThread())
      ModalDialogState.pendingEvent = null;
    return super.getNextEvent();
  }
}

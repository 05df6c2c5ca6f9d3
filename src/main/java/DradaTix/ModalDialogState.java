/*
 * Static fields only: an AWT event queue, a pending event and a nesting count.
 */
package DradaTix;

import java.awt.AWTEvent;
import java.awt.EventQueue;

final class ModalDialogState {
  static EventQueue activeQueue;
  static AWTEvent pendingEvent;
  static int nestingLevel;
}

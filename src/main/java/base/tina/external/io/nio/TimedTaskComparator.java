/*
 * Orders ConnectTask values by deadline, startTime plus getTimeout, earliest first; equal
 * deadlines fall back to the smaller getTimestamp, and nulls sort last.
 */
package base.tina.external.io.nio;

import java.util.Comparator;

/**
 * Ranks tasks by their start time plus timeout, with null ranked after all
 * non-null values.
 */
final class TimedTaskComparator
        implements Comparator {
   TimedTaskComparator(NioManager owner) {
     this.owner = owner;
   }
   final NioManager owner ;
   @Override
   public final int compare(Object a, Object b) {
     ConnectTask taskA = (ConnectTask) a;
     ConnectTask taskB = (ConnectTask) b;

     if (taskA == null)
       return 1;
     if (taskB == null)
       return -1;

     long leftTimeOut = taskA.getTimeout();
     long rightTimeOut = taskB.getTimeout();
     // For example, start 100 with timeout 50 gives 150, and start 120 with timeout 20 gives 140,
     // so A ranks after B and this returns 1.
     if (taskA.startTime + leftTimeOut > taskB.startTime + rightTimeOut) {
       return 1;
     } else if (taskA.startTime + leftTimeOut <taskB.startTime + rightTimeOut) {
       return -1;
     } else if (taskA.getTimestamp() != taskB.getTimestamp()) {
       return taskA.getTimestamp() < taskB.getTimestamp() ? -1 : 1;
     } else {
       return 0;
     }
   }
}

package com.draradex.locationengine.apklib.concurrent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.draradex.locationengine.lib.concurrent.Scheduler;
import com.draradex.locationengine.lib.data.DataService;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs scheduled tasks when an alarm fires.
 */
public final class ScheduledRunnerService implements Scheduler {

    /**
     * All tasks share one PendingIntent and one alarm, set for the earliest live task; each
     * broadcast runs at most one task, the oldest live one that is due.
     */
    Context context;
    String action;
    ScheduledReceiver receiver;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    Queue pendingTasks = new ConcurrentLinkedQueue();
    DataService lockManager;
    
    public ScheduledRunnerService(Context context, String action) {
        this.context = context;
        this.action = action;
        
        // insure that there is a receiver ready to get the fired intents
        this.receiver = new ScheduledReceiver(this);
        
        // register the receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.receiver, new IntentFilter(action));
        }

        // get the pending intent to fire with the alarm manager
        this.pendingIntent = PendingIntent.getBroadcast(context, action.hashCode(), new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // get the alarm manager
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        this.lockManager = DataService.getInstance();
    }
    
    @Override
    public void cancel(Object token) {
        Queue pendingTasks = this.pendingTasks;
        AlarmManager alarmManager = this.alarmManager;
        
        if ((pendingTasks != null) && (alarmManager != null)) {
            // mark the first pending task as canceled, evicting tasks that were already canceled
            synchronized (pendingTasks) {
                for (Iterator iter=pendingTasks.iterator(); iter.hasNext(); ) {
                    ScheduledTask task = (ScheduledTask)iter.next();

                    if (task.state == ScheduledTask.STATE_CANCELED) {
                        // already canceled
                        iter.remove();
                    } else {
                        // mark as canceled
                        task.state = ScheduledTask.STATE_CANCELED;

                        break;
                    }
                }
            }

            // cancel the alarm
            alarmManager.cancel((PendingIntent)token);
        }
    }

    @Override
    public void reset() {
        this.action = null;

        if (this.receiver != null) {
            if (this.context != null) {
                this.context.unregisterReceiver(this.receiver);
            }
            
            this.receiver.owner = null;
            this.receiver = null;
        }

        // Cancelled before alarmManager is nulled below.
        if (this.pendingIntent != null) {
            if (this.alarmManager != null) {
                this.alarmManager.cancel(this.pendingIntent);
            }
            
            this.pendingIntent = null;
        }

        // After this, schedule and cancel return without doing anything.
        if (this.pendingTasks != null) {
            this.pendingTasks.clear();
            this.pendingTasks = null;
        }

        this.lockManager = null;
        this.context = null;
        this.alarmManager = null;
    }

    @Override
    public Object schedule(Runnable command, long delay) {
        Queue pendingTasks = this.pendingTasks;
        AlarmManager alarmManager = this.alarmManager;
        PendingIntent pendingIntent = this.pendingIntent;
        
        if ((pendingTasks != null) && (alarmManager != null) && (pendingIntent != null)) {
            // make the task pending
            ScheduledTask task = new ScheduledTask();
            task.task = command;
            task.when = SystemClock.elapsedRealtime() + delay;
            
            pendingTasks.add(task);

            // cancel outstanding alarms
            alarmManager.cancel(pendingIntent);

            this.scheduleAlarm();
            
            return pendingIntent;
        }

        return null;
    }

    /**
     * Sets the alarm for the earliest live task; none while no live task waits.
     */
    final void scheduleAlarm() {
        Queue pendingTasks = this.pendingTasks;
        AlarmManager alarmManager = this.alarmManager;
        PendingIntent pendingIntent = this.pendingIntent;

        if ((pendingTasks != null) && (alarmManager != null) && (pendingIntent != null)) {
            long when = Long.MAX_VALUE;

            for (Iterator iter=pendingTasks.iterator(); iter.hasNext(); ) {
                ScheduledTask task = (ScheduledTask)iter.next();

                if (task.state != ScheduledTask.STATE_CANCELED) {
                    when = Math.min(when, task.when);
                }
            }

            if (when == Long.MAX_VALUE) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat set() may be deferred, so setExact keeps the requested time.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
            }
        }
    }
    
    @Override
    public Object submit(Runnable command) {
        // Delay 0 still goes through the alarm and broadcast, so the task runs later from the
        // receiver, not inline on the caller's thread.
        return this.schedule(command, 0);
    }

    final static class ScheduledTask {
        Runnable task;
        /**
         * The elapsedRealtime at which the task is due.
         */
        long when;
        
        int state;
        /**
         * state is 0 while live; STATE_CANCELED is the only other value ever assigned.
         */
        final static int STATE_CANCELED = 1;
    }

    final static class ScheduledReceiver extends BroadcastReceiver {
        ScheduledRunnerService owner;
        
        ScheduledReceiver(ScheduledRunnerService owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ScheduledRunnerService owner = this.owner;
            DataService lockManager = (owner != null ? owner.lockManager : null);
            String action = (owner != null ? owner.action : null);
            Queue pendingTasks = (owner != null ? owner.pendingTasks : null);
         
            // After reset the owner is detached or its queue is null, and the broadcast is
            // ignored.
            if ((owner != null) && (lockManager != null) && (action != null) && (pendingTasks != null)) {
                // hold a reference while the task runs
                lockManager.addReference(action);

                try {
                    synchronized (pendingTasks) {
                        for (Iterator iter=pendingTasks.iterator(); iter.hasNext(); ) {
                            ScheduledTask task = (ScheduledTask)iter.next();
                            
                            // a live task that is not yet due waits for the next alarm
                            if ((task.state != ScheduledTask.STATE_CANCELED) && (task.when > SystemClock.elapsedRealtime())) {
                                continue;
                            }
                            
                            iter.remove(); // evict the task, canceled or not
                            
                            if (task.state != ScheduledTask.STATE_CANCELED) {
                                // The task is already out of the queue, so if it throws, the next
                                // broadcast does not run it again.
                                task.task.run();
                                
                                // Only one live task runs per broadcast; cancelled tasks ahead of
                                // it are discarded on the way.
                                break;
                            }
                        }

                        // the alarm goes off again for the tasks still waiting
                        owner.scheduleAlarm();
                    }
                } finally {
                    lockManager.removeReference(action);
                }
            }
        }
    }
}

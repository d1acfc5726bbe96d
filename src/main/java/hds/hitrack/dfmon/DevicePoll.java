/*
 * Runs one device-polling worker thread that takes commands from a first-in, first-out queue
 * filled by other threads and reports results to a controller. queueCommand appends a command
 * under the queue's lock and wakes the worker, while run removes one command at a time. Action 3
 * polls a device and times the poll, and action 5 stops the worker. When the queue stays empty for
 * the whole wait, the worker reports itself idle. start must run before checkForRestart, which
 * reads threadId, and controller must be set before run reaches its first report.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;

// Base class fibre device poll
// -----------------------------

class DevicePoll implements Restartable {

    private static final int logCodeBase = 90000;
    protected static final String noReportText = "(NoReport)";
    private static final long defaultWatchDogMs = 60000L * 15;
    
    private boolean running;
    protected int index;
    /**
     * Scan time is in seconds, and the idle wait is three times it: the default 150 gives 450
     * seconds.
     */
    protected int scanTime;
    /**
     * Zero turns the watchdog check off; any other value is compared as a millisecond timestamp.
     */
    protected long watchDog;    
    
    private LinkedList commandQueue;

    // Variables exposed for overrides.
    // --------------------------------
    protected Thread threadId;    
    protected String threadName;    
    protected PollControl controller;
    


   // DevicePoll - Base class constructor.
    // -----------------------------------
    DevicePoll(int id) {

        index = id;
        running = true;
        scanTime = 150;
        watchDog = 0L;
        commandQueue = new LinkedList();
    }

    // Common restart test - other restarts result in exception ...
    public boolean checkForRestart() {

        if (!running) {
            return false;
        }
         
        if (watchDog != 0L) {
            // After more than an hour (3600000 ms) the timestamp is reset to now, so a stuck
            // thread is interrupted at most once per hour. The interrupt ends run's loop and stops
            // the worker.
            if (new Date().getTime() - watchDog > 3600000L) {
                watchDog = new Date().getTime(); 
                LogEntry.add(90627, "WATCHDOG TIMER");
                threadId.interrupt();
            }
        }
        
        // Returns true only while the poll is still meant to be running but its thread has died.
        return !threadId.isAlive();
    }    

    int getIndex() {
        return index;
    }

    protected void pollOverview(Device dev) {
    }

    // Pass on command record (and signal thread to start if needed.)
    // --------------------------------------------
    void queueCommand(Device dev, int action) {
        synchronized (commandQueue) {
            commandQueue.addLast(new PollCommand(dev, action));
            // The worker waits only when the queue is empty, so a notify is needed only when this
            // add makes the size one.
            if (commandQueue.size() < 2) {
                commandQueue.notify();
            }
        }
    }

    // Parse configuration and get notice of scan time.
    // ------------------------------------------------
    static void readConfig() {}

    public void run() {
        PollCommand cmd = null;

        HitDFmon.INSTANCE.registerDaemonThread(this);
        LogEntry.add(
                90118,
                "DevicePoll Thread Starting");   

        while (running && !threadId.isInterrupted()) {
            try {
                synchronized (commandQueue) {
                    cmd = null;
                    if (commandQueue.size() == 0) {
                        // The wait is in milliseconds: 150 × 3 × 1000 = 450000. A notify or an
                        // early wakeup is handled by the size check below, which leaves cmd null
                        // if nothing arrived.
                        commandQueue.wait(scanTime * 3 * 1000);
                    }
                    if (commandQueue.size() > 0) {
                        cmd = (PollCommand)commandQueue.removeFirst();
                    }
                }

                if (cmd == null) {
                    // Nothing available - (Timed Out) Notify Idle.
                    // ----------------------------------------------
                    LogEntry.add(90119, "Notify Idle");
                    // Code 2 tells the controller this poller is idle.
                    controller.queueCommand(this, null, 2);
                }
                else {

                    // ---------------------------------------------
                    // Execute a 'command' from another thread.
                    // ---------------------------------------------
                    LogEntry.add(90120, cmd.toString());
                    switch (cmd.actionCode) {
                       // Poll the device and record the poll time.
                       // ------------------------------
                        case 3:
                            // The poll time is the wall-clock milliseconds spent in pollOverview,
                            // which subclasses override because the base version does nothing.
                            long startTime = new Date().getTime();
                            pollOverview(cmd.device);
                            cmd.device.metrics.setPollTime((new Date().getTime()) - startTime);

                            // Code 1 hands the polled device back to the controller.
                            controller.queueCommand(this, cmd.device, 1);
                            break;

                        // Stop the thread.
                        case 5:
                            // The loop stops after this command, and any commands still queued are
                            // left unprocessed.
                            running = false;
                            break;
                        default:
                            LogEntry.add(
                                    90621,
                                    "INVALID ACTION CODE: " + cmd.actionCode);
                    }
                }
            }
            catch (InterruptedException ex) {

                // Log and Stop Thread.
                // --------------------
                LogEntry.add(
                        90222,
                        "Interrupted !");
                // An interrupt during the wait, such as the one sent by the watchdog, ends the
                // loop.
                running = false;
            }
            catch (RuntimeException ex) {
                // Log and Stop Thread.
                // --------------------
                LogEntry.add(90624, "THREAD FAILURE: DevicePoll: " + ex);
                running = false;

                // Log location.
                new RecordStackAndExit(ex);
            }
        }

        // Tell the controller this thread has ended.
        // ----------------------------------------------------------------
        controller.queueCommand(this, null, 4);
        // Deregistration follows the code 4 end notice sent to the controller.
        HitDFmon.INSTANCE.deregister(this);
        LogEntry.add(
                90126,
                "DevicePoll Thread Ending");
    }

    public boolean start() {
        boolean success = true;

        try {
            threadId = new Thread(this, threadName);
            threadId.setDaemon(true);
            threadId.start();
            LogEntry.add(90129, "Created DevicePoll Thread [" + threadName + ']');
        }
        catch (IllegalThreadStateException e) {
            LogEntry.add(
                    90630,
                    "FAILED TO START DevicePoll SERVICE THREAD " + e);
            // Only IllegalThreadStateException is caught here, and it makes start return false.
            success = false;
        }
        return success;
    }

}

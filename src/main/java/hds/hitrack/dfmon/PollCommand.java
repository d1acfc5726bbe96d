/*
 * Carries one action code for a poll thread, optionally tied to the DevicePoll worker and/or
 * Device it concerns, and renders it as readable text for logging.
 */
package hds.hitrack.dfmon;

final class PollCommand {
    static final int THREAD_READY = 1;
    static final int THREAD_IDLE = 2;
    static final int DEVICE_POLL = 3;
    static final int THREAD_DEAD = 4;
    static final int THREAD_DIE = 5;
    /**
     * Indexed directly by actionCode, so the constants 1 to 5 map to these texts and slot 0 is a
     * placeholder.
     */
    static final String[] actionCodeText = new String[]{"Not Defined", "Poll Thread Ready", "Poller Idle", "Poll", "Poller Dead", "Die"};
    /**
     * The no-argument constructor leaves this at THREAD_DEAD (4).
     */
    int actionCode = 4;
    DevicePoll poller = null;
    Device device = null;

    PollCommand() {
    }

    PollCommand(DevicePoll poller, int actionCode) {
        this.poller = poller;
        this.device = null;
        this.actionCode = actionCode;
    }

    PollCommand(Device device, int actionCode) {
        this.poller = null;
        this.device = device;
        this.actionCode = actionCode;
    }

    PollCommand(DevicePoll poller, Device device, int actionCode) {
        this.poller = poller;
        this.device = device;
        this.actionCode = actionCode;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('\'');
        // actionCode must lie in 0 to 5, or this array lookup throws.
        buffer.append(actionCodeText[this.actionCode]);
        buffer.append('\'');
        // For example, a DEVICE_POLL command with both parts set renders as 'Poll' PollThread #n
        // Device: followed by the device's text.
        if (this.poller != null) {
            buffer.append(" PollThread #");
            buffer.append(this.poller.getIndex());
        }

        if (this.device != null) {
            buffer.append(" Device: ");
            buffer.append(this.device.toString());
        }

        return buffer.toString();
    }
}

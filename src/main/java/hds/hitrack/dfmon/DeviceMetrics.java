package hds.hitrack.dfmon;

import java.util.Date;

// DeviceMetrics
//
// Common device metrics for setting poll metrics.

final class DeviceMetrics {

    private static final int logCodeBase = 90000;
    /**
     * The last sampleCount poll times are kept in a ring, and totalTime is their sum, so the
     * average is totalTime / sampleCount.
     */
    private static final int sampleCount = 10;
    private static final int defaultTimeMs = 10000;

    // Metric values
    private long startTime;
    private int[] samples;
    private int sampleIndex;
    private int offset;
    private int average;
    private int longest;
    private int shortest;
    private long totalTime = 0;


    DeviceMetrics() {
        startTime = 0;
        samples = new int[sampleCount];

        // Here we inistialise with default values.
        // We cannot leave uninitialised otherwise first calculated
        // average time will be too small. (Real value / sampleCount)
        for (int i = 0; i < samples.length; i++) {
            samples[i] = defaultTimeMs;
            totalTime += defaultTimeMs;
        }
        average = defaultTimeMs;
        longest = defaultTimeMs;
        shortest = defaultTimeMs;
        offset = 0;
    }

    long getAverage() {
        return average;
    }

    long getOffset() {
        return offset;
    }

    long getStartTime() {
        return startTime;
    }

    void setOffset(int off) {
        offset = off;
    }

    void setPollTime(long timeMs) {
        int reducedTime = (int)timeMs;
        if (timeMs < 0) {
            // Negative time: the default is used for the total.
            LogEntry.add(90101, "DeviceMetrics: Negative PollTime! - Using " + (timeMs = defaultTimeMs) + " mSec");
            reducedTime = defaultTimeMs;
        }
        else {
            LogEntry.add(90102, "DeviceMetrics: Poll Completed in " + timeMs + " mSec.");
        }

        // A stored longest or shortest equal to defaultTimeMs counts as unset, so the next sample
        // replaces it whatever its size.
        if (longest == defaultTimeMs || reducedTime > longest) {
            longest = reducedTime;
        }

        if (shortest == defaultTimeMs || reducedTime < shortest) {
            shortest = reducedTime;
        }

        // Save this value and update the average time.
        totalTime -= samples[sampleIndex];
        totalTime += timeMs;
        samples[sampleIndex++] = reducedTime;
        // Wraps after ten samples, so sampleIndex points at the oldest slot.
        if (sampleIndex >= samples.length) {
            sampleIndex = 0;
        }
        // Example: starting from the initial ring (sum 100000), a first poll of 3000 ms gives a
        // total of 93000 and an average of 9300.
        average = (int)(totalTime / samples.length);
    }

    // Input parameter is TRUE if just completed.
    // otherwise at startup.
    void setStartTime(boolean justCompleted, int scanTime) {
        // scanTime is in seconds and must be positive; zero makes the division below throw
        // ArithmeticException.
        long intervalMs = scanTime * 1000L;
        long currentTime = new Date().getTime();
        long oldStartTime = startTime;
        // Example: with scanTime 300, clock 1,000,100,000 ms and offset 0, the slot start
        // 999,900,000 is already past, so the next start is 1,000,200,000.
        long intervalClock = currentTime / intervalMs;

        // set new start time:
        // round to earliest 'n minute' time, and
        // add offset on to it.
        startTime = intervalClock * intervalMs + offset;
        if (startTime < currentTime) {
            startTime += intervalMs;
        }

        // Landing on the same start right after a poll would repeat that slot, so one interval is
        // skipped.
        if (justCompleted & startTime == oldStartTime) {
            // wrap to next interval.
            startTime += intervalMs;
        }
        if (Config.debug(8) || Config.debug(64)) {
            LogEntry.add(90100, "Next Start Time: " + Util.date2String(new Date(startTime), Util.dayTime)
                + ", offset: " + offset);
        }
    }

    String showHtml() {
        StringBuilder str = new StringBuilder();

        str.append("<p><table border>");
        str.append("<tr><th>Offset (ms)</th><th>Start</th><th>Shortest</th>");
        str.append("<th>Average</th><th>Longest</th></tr>\n <tr><td>");
        str.append(offset);
        str.append("</td><td>");
        str.append(Util.date2String(new Date(startTime), Util.timeFormat));
        str.append("</td><td>");
        str.append(shortest);
        str.append("</td><td>");
        str.append(average);
        str.append("</td><td>");
        str.append(longest);
        str.append("</td><tr></table></p>\n");
        str.append("<p><table border>");
        str.append("<tr><th>Scan Times (mS)</th>");

        // Starting at sampleIndex lists the ring from oldest to newest.
        int sample = sampleIndex;
        for (int i = 0; i < samples.length; i++) {
            str.append("<td>");
            str.append(samples[sample]);
            str.append("</td>");
            sample++;
            if (sample >= samples.length) {
                sample = 0;
            }
        }
        str.append("</table></p>\n");
        return str.toString();
    }
}

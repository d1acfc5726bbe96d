/*
 * Collects log messages from any thread in a shared linked list and later appends them in batches
 * to daily log files. add builds an entry, which the constructor echoes to standard output and
 * queues under a static lock. writeOut takes the whole queue and picks each entry's file from its
 * timestamp. It writes a header block into a new or empty file, or once per process, then one line
 * per entry. deleteOldLogFiles prunes dated log files by age. finalize and writeOut together keep
 * minimum and maximum counts of entries not yet garbage collected.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * This class holds pending log messages and counts pending LogEntry objects.
 */
final class LogEntry {

	// The base message code for LogEntry Messages
	private static final int baseCode = 99000;

	// Object Variables
	private Date time;
	private String message;
	private String threadName;
	private int code;

	// Class Variables
	private static Object lock = new Object();
	/**
	 * Head and tail of the pending queue, read and changed only while holding lock; tail lets each
	 * append take constant time.
	 */
	private static LogEntry head = null;
	private static LogEntry tail = null;
	private static GregorianCalendar calendar = null;
	private static SimpleTimeZone timeZone = null;
	private static String logDirectory = "./";
	private static Date startTime = new Date();
	/**
	 * Raised by the constructor and lowered by finalize, so it counts entries created but not yet
	 * collected, not just those still queued.
	 */
	private static int pendingCount = 0;
	/**
	 * A value of -1 means no minimum has been recorded since the last reset in writeOut.
	 */
	private static int minPendingCount = -1;
	private static int maxPendingCount = 0;

	private static boolean rolled = false;
	/**
	 * Stays false until the first writeOut finishes; until then every message is also echoed to
	 * standard output.
	 */
	private static boolean flushed = false;
	private static boolean headerWritten = false;
	private static String logDateName = null;
	private static String logNameTemplate = null;
	private static String version = null;
	private static String startTimeText = null;

	private static final int FLAG_1 = 0x0001;
	private static final int FLAG_2 = 0x0002;
	private static final int FLAG_4 = 0x0004;
	private static final int FLAG_8 = 0x0008;
	private static final int FLAG_MASK_15 = 0x000F;
	private static final int FLAG_16 = 0x0010;
	private static final int FLAG_32 = 0x0020;
	private static final int FLAG_64 = 0x0040;
	private static final int FLAG_128 = 0x0080;
	private static final int FLAG_256 = 0x0100;
	private static final int FLAG_512 = 0x0200;
	private static final int FLAG_1024 = 0x0400;
	private static final int FLAG_MASK_65535 = 0xFFFF;

	/**
	 * Pads codes to five digits, so a code of 412 is written as 00412.
	 */
	private static final DecimalFormat codeFormat = new DecimalFormat("00000");

	// Objects that use link-lists
	private LogEntry next;

	// Constructs a new log entry and chains it into the pending message list.
	private LogEntry(int code, String message) {
		time = new Date();
		this.message = message;
		this.code = code;
		threadName = Thread.currentThread().getName();

		// Write message into system out.
		if (Config.debug(FLAG_1) || (!flushed)) {
			System.out.println(message);
		}

		// Chain the new LogEntry object into the pending message Linked List
		synchronized (LogEntry.lock) {
			pendingCount++;
			if (pendingCount > maxPendingCount) {
				maxPendingCount = pendingCount;
			}
			// An empty queue has a null head; otherwise the old tail is linked forward before tail
			// moves to this entry.
			if (LogEntry.head == null) {
				LogEntry.head = this;
			} else {
				LogEntry.tail.next = this;
			}
			LogEntry.tail = this;
			next = null;
		}
	}

	// Adds a log message with the desired message ID.
	static void add(int code, String message) {
		new LogEntry(code, message);
	}

	// Deletes log files older than the KeepLogFiles setting (in days).
	static void deleteOldLogFiles() {
		int i = 0;

		// The long literals keep the product from overflowing int; the default of 14 days gives
		// 1,209,600,000 ms.
		long keepLogMSec = Config.getPint("KeepLogFiles", 14) * 24L * 3600L * 1000L;
		String logNameTemplate = Config.getPString("LogNameTemplate", "HiTrack");
		String path;
		String name;
		int index = logNameTemplate.lastIndexOf(File.separatorChar);
		// A separator at index 0 is not treated as a split, so such a template is used whole as
		// the name, searched in the working directory.
		if (index > 0) {
			path = logNameTemplate.substring(0, index);
			name = logNameTemplate.substring(index + 1);
		} else {
			path = System.getProperty("user.dir");
			name = logNameTemplate;
		}

		if (Config.debug(FLAG_1)) {
			LogEntry.add(baseCode + 409, "Log File Directory Path: " + path);
		}

		File dir = new File(path);
		if (!dir.isDirectory()) {
			LogEntry.add(baseCode + 710, "NOT A DIRECTORY: " + path);
		} else {
			String[] files = dir.list();
			for (i = 0; i < files.length; i++) {
				path = files[i];
				File file = new File(dir, path);
				if (file.isFile()) {
					if (Config.debug(FLAG_1)) {
						LogEntry.add(baseCode + 411, "Checking File: " + path);
					}
					// Only names of the form template, eight characters, then .log are candidates;
					// with the name HiTrack that is 7 + 8 + 4 = 19 characters.
					if (path.length() == (name.length() + 8 + 4) && path.startsWith(name) && path.endsWith(".log")) {
						// The part between name and ".log" must be a number (the date)
						try {
							// The result is discarded; the parse only rejects files whose eight
							// middle characters are not an integer.
							Integer.parseInt(path.substring(name.length(), name.length() + 8));
						} catch (NumberFormatException e) {
							continue;
						}
						Date today = new Date();

						// Age is measured from the file's last-modified time, not from the date in
						// its name.
						if ((today.getTime() - file.lastModified()) > keepLogMSec) {
							// Date/time of file older than desired age.
							if (file.delete()) {
								LogEntry.add(baseCode + 112, "Delete: " + path);
							} else {
								LogEntry.add(baseCode + 712, "FAILED TO DELETE: " + path);
							}
						}
					}
				}
			}
		}
	}

	// Garbage cleanup routine.
	protected void finalize() {
		synchronized (LogEntry.lock) {
			pendingCount--;
			// The first call after a reset always records a minimum, because -1 marks it as unset.
			if ((LogEntry.minPendingCount < 0) || (pendingCount < LogEntry.minPendingCount)) {
				LogEntry.minPendingCount = pendingCount;
			}
		}
	}

	// Returns the log history as HTML; this is always empty.
	static String getHistory(HTTPService server) {
		return "";
	}

	// Returns a Date object with the time the current log file was started.
	static Date getStart() {
		return LogEntry.startTime;
	}

	private static int getZoneOffset(Calendar calendar) {
		int timeOffset = 0;
		return timeOffset;
	}

	// Writes header information to opened file.
	private static void writeHeader(RandomAccessFile file) {
		StringBuffer line = new StringBuffer();
		String lineEnd = "\r\n";
		int debugFlags = 0;
		int dailyCall = -1;
		String callTime = "(unknown)";
		try {
			// If either lookup throws, the values read so far are kept, so debugFlags can be set
			// while dailyCall stays -1.
			debugFlags = Config.getPint("DebugFlags");
			dailyCall = Config.getPint("DailyCall");
		} catch (DF_Exception e) {
			// Nothing
		}
		// DailyCall is taken as minutes after midnight, so 90 becomes 01:30; if it is missing or
		// negative the time stays "(unknown)".
		if (dailyCall >= 0) {
			DecimalFormat format = new DecimalFormat("00");
			callTime = new String(format.format(dailyCall / 60) + ':' + format.format(dailyCall % 60));
		}
		String star80 = "********************************************************************************"; //$NON-NLS-1$
		try {
			file.writeBytes(star80 + lineEnd);
			line.append("Started:        "); //$NON-NLS-1$
			line.append(startTimeText);
			line.append(lineEnd);
			file.writeBytes(line.toString());
			line.setLength(0);
			line.append("Current Date:   "); //$NON-NLS-1$
			line.append(Util.date2String(new Date(), Util.dateTimeZone));
			line.append(lineEnd);
			file.writeBytes(line.toString());
			line.setLength(0);
			line.append("Version:        "); //$NON-NLS-1$
			line.append(version);
			line.append(lineEnd);
			file.writeBytes(line.toString());
			line.setLength(0);
			line.append("DebugFlags:     "); //$NON-NLS-1$
			line.append("0x" + Util.fmtHexValue(debugFlags, 4)); //$NON-NLS-1$
			line.append(lineEnd);
			file.writeBytes(line.toString());
			line.setLength(0);
			line.append("CallHome Time:  "); //$NON-NLS-1$
			line.append(callTime);
			line.append(lineEnd);
			file.writeBytes(line.toString());
			line.setLength(0);
			line.append("Java VM:        "); //$NON-NLS-1$
			line.append(System.getProperty("java.vm.version"));
			line.append(lineEnd);
			file.writeBytes(line.toString());
			line.setLength(0);
			line.append("Host OS:        "); //$NON-NLS-1$
			line.append(System.getProperty("os.name"));
			line.append(' ');
			line.append(System.getProperty("os.version"));
			line.append(lineEnd);
			file.writeBytes(line.toString());

			// Writes one line per local interface name, adding its display name when the platform
			// can resolve it.
			String[] names = Util.getLocalNames(false);
			for (int i = 0; i < names.length; i++) {
				line.setLength(0);
				line.append("NIC ["); //$NON-NLS-1$
				line.append(i);
				line.append("]         "); //$NON-NLS-1$
				line.append(names[i]);
				line.append(" '"); //$NON-NLS-1$
				line.append(Util.getNicIPAddr(names[i]));
				line.append("' = "); //$NON-NLS-1$
				NetworkInterface nic = NetworkInterface.getByName(names[i]);
				if (nic == null) {
					line.append("(null)");
				} else {
					line.append(nic.getDisplayName());
				}
				line.append(lineEnd);
				file.writeBytes(line.toString());
			}
			file.writeBytes(star80 + lineEnd);
			// Set only after the whole header has been written, so a failed header is tried again
			// on the next write.
			headerWritten = true;
		} catch (InterruptedIOException e) {
			throw new MonitorThreadTerminateException(true);
		} catch (IOException e) {
			// Ignored
		}
	}

	// Writes all pending log entries to the log file of their date
	static void writeOut() {
		LogEntry entry = null;
		LogEntry next = null;
		RandomAccessFile file = null;
		StringBuffer buf = null;
		boolean pending = false;

		// Detaching the whole list under the lock lets other threads keep adding to a fresh queue
		// while this thread writes without holding the lock.
		synchronized (LogEntry.lock) {
			entry = LogEntry.head;
			LogEntry.head = null;
			LogEntry.tail = null;
		}

		// Template, version and start time are read from Config once, on the first flush, and
		// cached in statics.
		if (logNameTemplate == null) {
			logNameTemplate = Config.getPString("LogNameTemplate", "NoTemp");
			version = Config.getPString("Version", "(unknown)");
			startTimeText = Config.getPString("StartTime", "(unknown)");
		}
		while (entry != null) {
			next = entry.next;
			String fileName = Util.date2String(entry.time, Util.logFileDateName);
			// When an entry's date name differs from the last one, the open file is closed so the
			// next write opens the file for the new date.
			if ((LogEntry.logDateName == null) || (!logDateName.equals(fileName))) {
				// The new name is different from old name.
				try {
					if ((file != null)) {
						file.close();
						file = null;
					}
					logDateName = fileName;
					startTime = new Date();
				} catch (InterruptedIOException e) {
					throw new MonitorThreadTerminateException(true);
				} catch (IOException e) {
					file = null;
					buf = null;
					return;
				}
			}
			// Builds a four-character thread tag: "Thread-3" becomes "T'-3", and "main" stays
			// "main" after space padding and truncation.
			buf = new StringBuffer(8);
			String timeTxt = Util.date2String(entry.time, Util.logFileTime);
			String codeTxt = codeFormat.format(entry.code);
			if (entry.threadName.startsWith("Thread")) {
				buf.append("T'");
				buf.append(entry.threadName.substring(6));
			} else {
				buf.append(entry.threadName);
			}
			buf.append("    ");
			buf.setLength(4);
			String text = new String(timeTxt + ' ' + '[' + buf + ']' + ' ' + codeTxt + ' ' + entry.message
					+ "\r\n");
			try {
				if (file == null) {
					// Opened in read-write mode and positioned at the end, so entries are
					// appended; a zero-length file gets the header first.
					file = new RandomAccessFile(logNameTemplate + logDateName + ".log", "rw");
					long len = file.length();
					file.seek(len);
					if (len == 0) {
						writeHeader(file);
					}
				}
				// Covers a file that already has content when this process has not yet written its
				// header.
				if (!headerWritten) {
					writeHeader(file);
				}
				file.writeBytes(text);
			} catch (InterruptedIOException e) {
				throw new MonitorThreadTerminateException(true);
			} catch (IOException ex) {
				file = null;
				return;
			}
			// Entries with code 99461 do not trigger the reset of the pending-count range below.
			if (entry.code != 99461) {
				pending = true;
			}
			// Clearing the fields drops references to the entry's data and to the rest of the
			// chain once it is written.
			entry.next = null;
			entry.threadName = null;
			entry.message = null;
			entry.time = null;
			entry = next;
		}
		entry = null;
		next = null;
		if ((file != null)) {
			try {
				file.close();
			} catch (IOException e) {
				// Ignored
			}
		}
		if (pending) {
			// The minimum returns to its unset state and the maximum to zero, so the range is
			// measured again until the next flush.
			LogEntry.minPendingCount = -1;
			LogEntry.maxPendingCount = 0;
		}
		LogEntry.flushed = true;
	} // of hds.hitrack.dfmon.LogEntry.writeOut()

} // of hds.hitrack.dfmon.LogEntry

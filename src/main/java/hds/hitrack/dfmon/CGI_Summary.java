/*
 * Builds the device summary web page: every device is counted by its status, devices whose status
 * group passes the filter flags are sorted into per-group lists, and one page of rows is written
 * inside a form that posts back to the same page. process() checks rights, applies the request in
 * parseRequest() and then calls writeHtmlPage(); processB() skips the request and keeps device
 * order. writeHtmlPage() runs classifyDevices() before assignPages(), which records where each
 * page starts in a twelve-slot cyclic list read by writeEntryTables() and the page links. Page,
 * filters, sort, refresh time and page size are stored in the session for later GET requests.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Each instance builds one page. The counters, group lists and page slots are set up in the
 * constructor and only added to afterwards, with nothing resetting them, so a second process()
 * call on the same instance would count every device again.
 */
final class CGI_Summary extends Cgi {
    private static final int REFRESH_TIMEOUT_MILLIS = 5 * 1000;
    /**
     * Size of the cyclic page list filled by assignPages. Layout stops six pages past the current
     * page, so the twelve slots keep the current page and the pages around it. For current page
     * 10, pages 1 to 16 are laid out and the slots end up holding pages 5 to 16.
     */
    private static final int PAGE_SLOT_COUNT = 12; // no of pager buttons kept as
    // a cyclic list
    private static final int FILTER_NOT_MONITORED = 1;
    private static final int FILTER_DEVICE_ERROR = 2;
    private static final int FILTER_COMM_ERROR = 4;
    private static final int FILTER_DEVICE_OKAY = 8;
    /**
     * All four bits, value 15. The -1 default used on GET has every bit set, so it enables the
     * same groups.
     */
    private static final int FILTER_ALL = FILTER_NOT_MONITORED
            | FILTER_DEVICE_ERROR | FILTER_COMM_ERROR | FILTER_DEVICE_OKAY;
    /**
     * Group numbers index entryLists and pageGroups and fix the order in which pages are laid out
     * and shown: device errors, then communication errors, okay, and not monitored. They are not
     * the device status codes; classifyDevices maps those onto these groups.
     */
    private static final int GROUP_DEVICE_ERROR = 1;
    private static final int GROUP_COMM_ERROR = 2;
    private static final int GROUP_DEVICE_OKAY = 3;
    private static final int GROUP_NOT_MONITORED = 4;
    /**
     * Slot 0 of entryLists is allocated but never filled, and a pageGroups value of 0 marks an
     * unused page slot in writeForm.
     */
    private static final int GROUP_COUNT = 5; // size of entryLists, indexed by GROUP_xxx
    private static final String PARAM_NOT_QUERIED = "notQueried";
    private static final String PARAM_DEV_ERROR = "devError";
    private static final String PARAM_COMM_ERROR = "commError";
    private static final String PARAM_NO_ERROR = "noError";
    /**
     * Session keys under which writeHtmlPage stores the page state and parseRequest reads it back
     * on GET.
     */
    private static final String PERSIST_CURRENT_FILTERS = "SU_currentFilters";
    private static final String PERSIST_CURRENT_PAGE = "SU_currentPage";
    private static final String PERSIST_SORT_CODE = "SU_sortCode";
    private static final String PERSIST_REFRESH_TIME = "SU_refreshTime";
    private static final String PERSIST_MAX_PAGE = "SU_maxPage";
    /**
     * COLUMN_KEYS, COLUMN_SORTABLE and COLUMN_TITLES are parallel by column. The index also
     * matches the entry.fetch index used in writeEntryRow, and the keys form the names of the
     * up/down sort buttons.
     */
    private static final String[] COLUMN_KEYS = { "name", "location", "type",
            "model", "serial", "status", "lastcomm", "siteid", "ip1", "ip2" };
    private static final boolean[] COLUMN_SORTABLE = { true, true, true, true,
            true, false, false, false, true, false };
    private static final String[] COLUMN_TITLES = { "Name", "Location", "Type",
            "Model", "Serial", "Status", "Last Communication", "Site ID.",
            "IP Address 1", "IP Address 2" };
    /**
     * Read from Config by the first constructor and then shared by all instances; configLoaded
     * stops later constructors from reading again.
     */
    private static String version = null;
    private static String startTime = null;
    private static String UNKNOWN_VALUE = "unknown";
    private static boolean configLoaded = false;

    /**
     * Only entries that passed the filter are added, and each list is kept sorted by insertEntry
     * while sorting is enabled.
     */
    private LinkedList[] entryLists; // one list per group
    private boolean sortAscending;
    private boolean sortingEnabled;
    private boolean pendingRefresh;
    private boolean canEdit;
    /**
     * pageNumbers, pageGroups and pageIndexes are parallel slot arrays. For each recorded page
     * they hold its number, the group its first row comes from, and that row's index within the
     * group's list. Unused slots hold 0.
     */
    private int[] pageNumbers;
    private int[] pageGroups;
    private int[] pageIndexes;
    /**
     * Slot last written by assignPages; starting at -1 makes the first pre-increment land on slot
     * 0. writeEntryTables later reuses it as its scan position.
     */
    private int cyclicIndex;
    private int currentPage;
    /**
     * Highest page number recorded so far. Because layout stops a few pages past the current one,
     * it can be lower than the true page count, and it stays 1 when nothing is listed.
     */
    private int lastPage;
    private int currentGroup;
    /**
     * Set in parseRequest or processB before classifyDevices reads it. It also decides which
     * checkboxes are ticked and which sub-tables are drawn.
     */
    private int filterFlags;
    /**
     * Rows on the page being laid out. It is not reset between groups, so a page can continue from
     * one group into the next.
     */
    private int entriesOnPage;
    private int pageCount;
    /**
     * Running 1-based number given to each laid-out entry across all groups.
     */
    private int entryNumber;
    private int refreshTime;
    private int maxEntriesPerPage;
    /**
     * Per-status totals counted for every device, whether or not its group passes the filter, so
     * the summary table shows full counts.
     */
    private int totalDeviceCount;
    private int okayCount;
    private int commErrorCount;
    private int notMonitoredCount;
    private int deviceErrorCount;
    /**
     * Cursor shared by classifyDevices and the group command loop in parseRequest.
     */
    private Device currentDevice;
    private String submitButton;
    private String sortCodeParam;
    /**
     * Field initializers run after super(parent) returns and before the constructor body, so
     * parent is read once the superclass constructor has run.
     */
    private SessionId session = parent.getSession();
    private Date pageCreated;

    // ----------------------------------------------------
    CGI_Summary(HTTPService parent) {
        super(parent);
        // check editing rights...
        canEdit = session.getUser().checkRights(1);
        // ensure config loaded
        if (!configLoaded) {
            // The static values are filled once per class; later instances skip this block.
            version = Config.getPString("Version", UNKNOWN_VALUE);
            startTime = Config.getPString("StartTime", UNKNOWN_VALUE);
            configLoaded = true;
        }
        // allocate lists
        entryLists = new LinkedList[GROUP_COUNT];
        for (int groupNo = 0; groupNo < GROUP_COUNT; groupNo++) {
            entryLists[groupNo] = new LinkedList();
        }
        pageCreated = new Date();
        // allocate page list
        pageNumbers = new int[PAGE_SLOT_COUNT];
        pageGroups = new int[PAGE_SLOT_COUNT];
        pageIndexes = new int[PAGE_SLOT_COUNT];
        cyclicIndex = 0;
        // defaults
        sortingEnabled = true;
        sortAscending = true;
        sortCodeParam = "sortCode";
        totalDeviceCount = 0;
        okayCount = 0;
        commErrorCount = 0;
        notMonitoredCount = 0;
        deviceErrorCount = 0;
        entriesOnPage = 0;
        // Overrides the 0 set above. assignPages pre-increments this before each write, so -1 puts
        // the first page in slot 0.
        cyclicIndex = -1;
        entryNumber = 1;
        // Stays 1 if no entry is laid out, so an empty listing still counts as one page and
        // currentPage is clamped to 1.
        lastPage = 1;
        pageCount = 0;
    }

    // ----------------------------------------------------
    /** Insert entry into list. Locate position in list then add */
    private void insertEntry(int groupNo, SummaryEntry entry) {
        // With sorting on, the list is walked from the front and the entry goes before the first
        // existing entry it compares greater than. With sorting off, or when no such entry exists,
        // it is appended. Each insert is a linear scan, so building a list of n entries costs up
        // to n squared comparisons.
        if (sortingEnabled) {
            ListIterator iter = entryLists[groupNo].listIterator();
            while (iter.hasNext()) {
                int i = iter.nextIndex();
                SummaryEntry tEntry = (SummaryEntry) iter.next();
                // A result of 0 does not insert, so an entry equal to existing ones lands after
                // them, and equal entries keep the order in which devices were read. Example: for
                // list A, B where the new entry compares greater than B only, it is added at index
                // 1, between A and B.
                if (entry.compare(tEntry) > 0) {
                    if (Config.debug(4))
                        LogEntry.add(5402, ("Add "
                                + entry.fetch(0) + " to list: " + groupNo
                                + " before " + tEntry.fetch(0)));
                    // add(i, ...) puts the entry at tEntry's old index and shifts tEntry and later
                    // entries one place back. Returning here keeps it from also being appended.
                    entryLists[groupNo].add(i, entry);
                    return;
                }
            }
        }
        // add at end
        if (Config.debug(4))
            LogEntry.add(5403, ("Add " + entry.fetch(0)
                    + " to End list: " + groupNo));
        // Reached for an empty list, when sorting is off, or when no existing entry gave a
        // positive compare result.
        entryLists[groupNo].addLast(entry);
    }

    // ----------------------------------------------------
    /** Gather device information and count status types */
    private void classifyDevices() {
        // Walks the whole device chain from getFirst through getNextAny until null. Each device is
        // counted under one status group and gets a SummaryEntry, which is only kept when the
        // group's filter bit is set.
        currentDevice = Device.getFirst();
        while (currentDevice != null) {
            totalDeviceCount++;
            SummaryEntry entry = new SummaryEntry(currentDevice);
            // Only the low four bits select the group: 1 okay, 2 and 5 communication error, 4 and
            // 6 device error, 3 not monitored, anything else invalid.
            int status = currentDevice.getStatus() & 0xF;
            boolean include = false;
            switch (status) {
            // There is no break here. After logging, the status is rewritten with the same
            // setStatus(15, 3) call that the nomonitor group command uses, and control falls
            // through into case 3, so an invalid device is counted and listed as not monitored.
            default:
                // *** BAD STATUS *** - treat as not monitored
                LogEntry.add(5608,
                        ("*** INVALID DEVICE STATUS: 0x" + Util.fmtHexValue(
                                (currentDevice.getStatus() & 0xF), 8)));
                currentDevice.setStatus(15, 3);
            case 3:
                // The count is raised even when the filter excludes the group.
                include = ((filterFlags & FILTER_NOT_MONITORED) != 0);
                notMonitoredCount++;
                if (include)
                    insertEntry(GROUP_NOT_MONITORED, entry);
                break;
            case 4:
            case 6:
                include = ((filterFlags & FILTER_DEVICE_ERROR) != 0);
                deviceErrorCount++;
                if (include)
                    insertEntry(GROUP_DEVICE_ERROR, entry);
                break;
            case 2:
            case 5:
                include = ((filterFlags & FILTER_COMM_ERROR) != 0);
                commErrorCount++;
                if (include)
                    insertEntry(GROUP_COMM_ERROR, entry);
                break;
            case 1:
                include = ((filterFlags & FILTER_DEVICE_OKAY) != 0);
                okayCount++;
                if (include)
                    insertEntry(GROUP_DEVICE_OKAY, entry);
                break;
            }
            currentDevice = currentDevice.getNextAny();
        }
    }

    // ----------------------------------------------------
    /** Write HTML count cell in summary table */
    private void writeCountCell(int filterCode, int valueCount) {
        // The first switch picks the cell's CSS class from the filter bit and the second picks the
        // checkbox name. FILTER_ALL and any other code get neither, which leaves an empty name;
        // writeSummaryTable only passes the four single bits.
        out("<td ");
        switch (filterCode) {
        default:
        case FILTER_ALL:
            break;
        case FILTER_DEVICE_ERROR:
            out("class=badStatus");
            break;
        case FILTER_COMM_ERROR:
            out("class=badTime");
            break;
        case FILTER_DEVICE_OKAY:
            out("class=goodStatus");
            break;
        case FILTER_NOT_MONITORED:
            out("class=notMonitor");
            break;
        }
        out("><input type=\"checkbox\" name=\"");
        switch (filterCode) {
        case FILTER_DEVICE_ERROR:
            out(PARAM_DEV_ERROR); // device error (bad status)
            break;
        case FILTER_COMM_ERROR:
            out(PARAM_COMM_ERROR); // comm. error (bad time)
            break;
        case FILTER_DEVICE_OKAY:
            out(PARAM_NO_ERROR); // device is okay
            break;
        case FILTER_NOT_MONITORED:
            out(PARAM_NOT_QUERIED); // device not queried
            break;
        }
        out("\"");
        // The box is ticked while the bit is set. A POST only sends ticked boxes, so parseRequest
        // rebuilds filterFlags from their presence. For example, with flags 5 only the commError
        // and notQueried boxes are ticked.
        if ((filterFlags & filterCode) != 0)
            out(" checked ");
        out("></input>");
        out(String.valueOf(valueCount));
        out("</td>");
    }

    // ----------------------------------------------------
    /** Return command for logging */
    protected String getCommand() {
        return "Device Summary";
    }

    // ----------------------------------------------------
    /*
     * Handle request type. GET restores settings from the session (optionally
     * jumping to the page given by 'cp'); POST reads the form fields, sort
     * buttons, paging buttons and group commands.
     */
    private void parseRequest() {
        // Defaults apply before either branch; the GET branch then replaces them from the session,
        // and the POST branch from form fields.
        currentPage = 1; // jump to first page by default
        filterFlags = FILTER_ALL;
        sortAscending = true;
        // Any method other than GET is handled as a form POST.
        if (parent.getHttpCmd().equals("GET")) {
            // fetch settings from session storage
            filterFlags = session.getPersistentIntOrConfig(
                    PERSIST_CURRENT_FILTERS, null, -1); // persistent else all
                                                        // (-1)
            currentPage = session.getPersistentIntOrConfig(
                    PERSIST_CURRENT_PAGE, null, 1);
            // The saved sort code is handed to SummaryEntry.setSortDirect before classifyDevices
            // inserts entries, so a GET reproduces the last sort.
            int sortCode = session.getPersistentIntOrConfig(
                    PERSIST_SORT_CODE, null, 1);
            refreshTime = session.getPersistentIntOrConfig(
                    PERSIST_REFRESH_TIME, "SummaryRefresh", 60);
            maxEntriesPerPage = session.getPersistentIntOrConfig(
                    PERSIST_MAX_PAGE, "SummaryMaxEntry", 40);
            SummaryEntry.setSortDirect(sortCode);
            // jump to page specified by 'cp' param
            String page = pget("cp");
            // A cp value from the page links in writeForm overrides the stored page; a non-numeric
            // value is ignored and the stored page kept.
            if (page != null) {
                try {
                    currentPage = Integer.parseInt(page);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        } else {
            // => POST request
            filterFlags = 0;
            // Unticked checkboxes are absent from the POST, so each bit is set only when its box
            // was sent. With no box ticked, filterFlags stays 0 and no entries are listed.
            if (parent.getParam(PARAM_NOT_QUERIED) != null)
                filterFlags |= FILTER_NOT_MONITORED;
            if (parent.getParam(PARAM_DEV_ERROR) != null)
                filterFlags |= FILTER_DEVICE_ERROR;
            if (parent.getParam(PARAM_COMM_ERROR) != null)
                filterFlags |= FILTER_COMM_ERROR;
            if (parent.getParam(PARAM_NO_ERROR) != null)
                filterFlags |= FILTER_DEVICE_OKAY;
            // Null when the post came from something other than a named submit button, such as a
            // sort image; this value chooses the branch below.
            submitButton = pget("submit");
            // Reads the hidden 'current' field that writeForm writes at the end of every form.
            currentPage = Integer.parseInt(pget("current"));
            sortCodeParam = pget("sortcode");
            // Hidden field from writeForm; any value other than 'ascending', including a missing
            // one, gives false.
            sortAscending = "ascending".equalsIgnoreCase(pget("sortdirection"));
            // get parameters for 'refreshtime' and 'maxpage'
            try {
                // Typed values are clamped to the min and max of the matching config items, so a
                // value below an item's minimum is raised to it. If fetching a config item throws
                // DF_Exception, the failure is logged and the values are left as parsed so far.
                refreshTime = Integer.parseInt(pget("refreshtime"));
                maxEntriesPerPage = Integer.parseInt(pget("maxPage"));
                ConfigValue cItem = null;
                cItem = (ConfigValue) Config.getItem("SummaryRefresh");
                if (refreshTime < cItem.getMin())
                    refreshTime = cItem.getMin();
                if (refreshTime > cItem.getMax())
                    refreshTime = cItem.getMax();
                cItem = (ConfigValue) Config.getItem("SummaryMaxEntry");
                if (maxEntriesPerPage < cItem.getMin())
                    maxEntriesPerPage = cItem.getMin();
                if (maxEntriesPerPage > cItem.getMax())
                    maxEntriesPerPage = cItem.getMax();
            } catch (DF_Exception e) {
                LogEntry.add(5609,
                        ("FAILED TO FETCH CONFIG ITEMS: " + e.getMessage()));
            }
            // fetch submitButton value to determine user action
            // try to decode submit button name and value:
            if (submitButton == null) {
                // assume column header - check and set sort direction
                String[] searchVal;
                // Sort buttons are named 'up' or 'down' followed by a column key (see
                // writeSubTableHeader). Stripping the 2- or 4-letter prefix leaves the key, so
                // 'uplocation' gives 'location' with ascending order.
                searchVal = parent.pSearch("up");
                if (searchVal != null) {
                    // change sort key, set ascending
                    SummaryEntry.setSort(searchVal[0].substring(2), true);
                } else {
                    searchVal = parent.pSearch("down");
                    if (searchVal != null) {
                        // change sort key, set descending
                        SummaryEntry.setSort(searchVal[0].substring(4), false);
                    } else {
                        LogEntry.add(5605, "NO SORT ORDER !");
                    }
                }
            } else {
                // check for Previous, Next buttons
                if (submitButton.equalsIgnoreCase("previous")) {
                    // Previous never goes below page 1. Next may overshoot, and writeHtmlPage
                    // clamps it to lastPage.
                    if (--currentPage < 1)
                        currentPage = 1;
                } else if (submitButton.equalsIgnoreCase("next")) {
                    ++currentPage;
                } else if (submitButton.equalsIgnoreCase("refesh")) {
                    ++currentPage; // page stays the same,
                    --currentPage; // ... page is simply reloaded
                } else if (submitButton.startsWith("page")) {
                    // The word 'page' plus a number, such as 'page7', selects that page directly.
                    submitButton = submitButton.substring(4);
                    currentPage = Integer.parseInt(submitButton);
                }
            }
            // check for group command, e.g. Monitor, NoMonitor.
            String groupCmd = pget("groupCmd");
            // Group commands need editing rights and a choice other than 'none' in the select
            // written by writeEntryTables. They run before writeHtmlPage, so the page shows the
            // changed states.
            if (canEdit && (groupCmd != null) && (!groupCmd.equalsIgnoreCase("none"))) {
                // fetch list of Item selectors
                String[] searchVal;
                searchVal = parent.pSearch("item");
                // iterate
                for (int i = 0; ((searchVal != null) && (i < searchVal.length)); ++i) {
                    long tRef = 0;
                    long devRef;
                    try {
                        // Selector names are 'item' plus the device reference written in
                        // writeEntryRow; a name whose remainder is not a number is logged and
                        // skipped.
                        devRef = Long.parseLong(searchVal[i].substring(4));
                    } catch (NumberFormatException e) {
                        LogEntry.add(5610,
                                ("INVALID ITEM SELECTOR: " + searchVal[i]));
                        continue;
                    }
                    // A reference with no device, such as one deleted since the page was drawn, is
                    // logged and skipped.
                    currentDevice = Device.getDevice(devRef);
                    if (currentDevice == null) {
                        LogEntry.add(5211,
                                "Device no longer available: " + devRef);
                        continue;
                    }
                    // process entry:
                    if (groupCmd.equalsIgnoreCase("delete")) {
                        currentDevice.delete();
                    } else if (groupCmd.equalsIgnoreCase("nomonitor")) {
                        // No Monitor
                        currentDevice.setStatus(15, 3);
                    } else if (groupCmd.equalsIgnoreCase("monitor")) {
                        // only devices that are currently not monitored are
                        // switched back on
                        if ((currentDevice.getStatus() & 0xF) == 3) {
                            // Status 5 falls in the communication error group in classifyDevices,
                            // so a re-enabled device appears there until its status changes.
                            currentDevice.setStatus(15, 5);
                            currentDevice.setField(4, "Re-Enabled");
                        }
                    } else {
                        // An unknown command is logged once for each selected device, and the
                        // device is still rewritten below.
                        LogEntry.add(5512,
                                ("Invalid group command: " + groupCmd));
                    }
                    // update device in data file
                    currentDevice.reWriteAll();
                }
            }
        }
    }    

    // ----------------------------------------------------
    /* Write one summary line (row) for the given entry */
    private boolean writeEntryRow(SummaryEntry entry) {
        // open row
        out("<tr>");
        // With editing rights, the first cell links to an edit page picked by device type code and
        // passes fetch(-2) as REF. It also adds an 'item' checkbox whose name parseRequest reads
        // for group commands. Type codes not listed use ModDelSerial.
        if (canEdit) {
            out("<td>");
            switch (entry.getType()) {
            case 4160:
            case 4240:
            case 4256:
            case 4272:
            case 4288:
                out("<a href=\"ModDel.jlml?REF=");
                break;
            case 8224:
            case 8256:
            case 8512:
            case 8768:
                out("<a href=\"ModDelFibre.jlml?REF=");
                break;
            case 8240:
            case 8304:
            case 8320:
                out("<a href=\"ModDelInrange.jlml?REF=");
                break;
            case 12304:
            case 12320:
                out("<a href=\"ModDelSoftware.jlml?REF=");
                break;
            default:
                out("<a href=\"ModDelSerial.jlml?REF=");
                break;
            }
            out(entry.fetch(-2) + "\">" + entry.fetch(-1) + "</a>");
            out("<input type=\"checkBox\" name=\"item" + entry.fetch(-2)
                    + "\"></input></td>");
        } else {
            out("<td>" + entry.fetch(-1) + "</td>");
        }
        // Ten data cells, one per COLUMN_KEYS entry, with fetch(i) indexed the same way. Each
        // branch below only picks the opening td tag.
        for (int i = 0; i < 10; i++) {
            String value = entry.fetch(i);
            // For last communication, the whole cell is greyed for the not monitored group, and
            // '*never*' is marked as a time error.
            if (i == 6) {
                if (currentGroup == GROUP_NOT_MONITORED) {
                    out("<td class=notMonitor>"); // no display required
                } else if (value.equalsIgnoreCase("*never*")) {
                    out("<td class=badTime>"); // error: never communicated
                } else {
                    out("<td>"); // ... else no formatting
                }
            } else if (i == 4) {
                // colour background if flag 0x80000 is set on a type 0x2000
                // device
                int fullStatus = entry.getFullStatus();
                // 0xF000 masks the type bits; 8192 is the 0x2000 named in the comment above.
                if ((fullStatus & 0xF000) == 8192
                        && (fullStatus & 0x80000) != 0) {
                    out("<td class=badTime>");
                } else
                    out("<td>");
            } else if (i == 5) {
                // colour of status cell depends on the group
                switch (currentGroup) {
                // The class follows the group being written (currentGroup, set by
                // writeEntryTables), not the entry's own status; the okay group falls into
                // default.
                case GROUP_DEVICE_ERROR:
                    out("<td class=badStatus>");
                    break;
                case GROUP_COMM_ERROR:
                    out("<td class=badTime>");
                    break;
                default:
                    out("<td class=goodStatus>");
                    break;
                case GROUP_NOT_MONITORED:
                    out("<td class=notMonitor>");
                    break;
                }
                // precede status with a "details" button linking to the
                // device type's detail page
                boolean hasDetail = true;
                // The detail page is chosen by type code. Unlisted codes get no detail icon and
                // are logged only when Config.debug(4) is true.
                switch (entry.getType()) {
                case 4160:
                case 4240:
                case 4256:
                case 4272:
                    out("<a href=\"CGI-DEVDETAIL?REF=");
                    break;
                case 4288:
                    out("<a href=\"CGI-DF800DISPLAY?REF=");
                    break;
                case 8208:
                    out("<a href=\"CGI-BROCADEDISPLAY?REF=");
                    break;
                case 8224:
                    out("<a href=\"CGI-CISCODISPLAY?REF=");
                    break;
                case 8240:
                case 8464:
                    out("<a href=\"CGI-FCDISPLAY?REF=");
                    break;
                case 8256:
                    out("<a href=\"CGI-MCDDISPLAY?REF=");
                    break;
                case 8272:
                    out("<a href=\"CGI-NADISPLAY?REF=");
                    break;
                case 8288:
                    out("<a href=\"CGI-ADICDISPLAY?REF=");
                    break;
                case 8304:
                    out("<a href=\"CGI-ARCHIVASDISPLAY?REF=");
                    break;
                case 8320:
                    out("<a href=\"CGI-TITANDISPLAY?REF=");
                    break;
                case 8512:
                    out("<a href=\"CGI-MCDEOSDISPLAY?REF=");
                    break;
                case 8768:
                    out("<a href=\"CGI-MCDNISHANDISPLAY?REF=");
                    break;
                case 12304:
                    out("<a href=\"CGI-DEVSOFTDETAIL?REF=");
                    break;
                case 12320:
                    out("<a href=\"CGI-C2NAS?REF=");
                    break;
                default:
                    hasDetail = false;
                    if (Config.debug(4))
                        LogEntry.add(5413,
                                ("Unknown Device: status = 0x" + Util
                                        .fmtHexValue(entry.getType(), 8)
                                        + ", Name: " + entry.fetch(0)
                                        + ", IP1: " + entry.fetch(8)));
                    break;
                }
                if (hasDetail) {
                    out(entry.fetch(-2));
                    out("\"><img src=\"detail.gif\" border=0></a>&nbsp;");
                }
            } else if ((i == 7) && (value.equalsIgnoreCase("not_set"))) {
            	// If site id is not set, display value as an error  
                out("<td class=badStatus>");
            } else if ((i == 8) && (entry.getPortStatus(1))){
            	// If status bit 1 is set, ip1 is unavailable  
                out("<td class=badTime>");
            } else if ((i == 9) && (entry.getPortStatus(2))){
            	// If status 2 bit is set, ip2 is unavailable
                out("<td class=badTime>");
            } else {
                out("<td>");
            }
            // Blank or whitespace-only values write a <br> so the cell is not empty.
            if (value.trim().length() < 1)
                out("<br>");
            else
                out(value);
            out("</td>");
        }
        out("</tr>\n");
        // Returns true on every path; writeEntryTables ignores the value.
        return true;
    }

    // ----------------------------------------------------
    private void writeSubTableHeader(int groupNo) {
        // get corresponding sort code and test whether this matches current
        // code.
        int sortCode = SummaryEntry.getSortCode();
        // show stays true for an unknown group number. A group whose filter bit is off gets an
        // HTML comment instead of a table header.
        boolean show = true;
        String sortName = SummaryEntry.getSortName();
        String title;
        switch (groupNo) {
        default:
            title = "unknown";
            break;
        case GROUP_DEVICE_ERROR:
            title = "Device Errors";
            show = ((filterFlags & FILTER_DEVICE_ERROR) != 0);
            break;
        case GROUP_COMM_ERROR:
            title = "Communication Errors";
            show = ((filterFlags & FILTER_COMM_ERROR) != 0);
            break;
        case GROUP_DEVICE_OKAY:
            title = "Devices Okay";
            show = ((filterFlags & FILTER_DEVICE_OKAY) != 0);
            break;
        case GROUP_NOT_MONITORED:
            title = "Not Monitored";
            show = ((filterFlags & FILTER_NOT_MONITORED) != 0);
            break;
        }
        if (show == false) {
            out("\n<!-- SubTable " + title + " is not enabled.-->\n");
        } else {
            // cols counts the Item column plus one per COLUMN_KEYS entry, 11 in all.
            out("<p><table border cols=" + (1 + COLUMN_KEYS.length)
                    + " width=\"100%\" >\n");
            if (title != null)
                out("<caption><strong>" + title + "</strong></caption>\n");
            out("<thead><tr>");
            // Item, Name, Location, Type, Model, Serial,
            // Status, Last Comm, Site Id., IP1, IP2
            if (canEdit)
                out("<th><A Href=\"addFrame.html\">Item</A></th>");
            else
                out("<th>Item</th>");
            for (int ix = 0; ix < COLUMN_KEYS.length; ix++) {
                out("<th>");
                if (COLUMN_SORTABLE[ix]) {
                    out(COLUMN_TITLES[ix]);
                    // sequence of illustrated images depends on current sort
                    // order
                    out("<input type=\"image\" name=\"up" + COLUMN_KEYS[ix]);
                    // The up arrow is marked current when this column is the sort key and the code
                    // is zero or positive; the down arrow is marked when the code is negative.
                    // writeForm uses the same sign rule for the hidden sortdirection field.
                    if (sortName.equalsIgnoreCase(COLUMN_KEYS[ix])
                            && sortCode >= 0) {
                        out("\" src=\"ascendCurrent.gif\" height=8 width=6>");
                    } else {
                        out("\" src=\"ascendSort.gif\" height=8 width=6>");
                    }
                    out("<input type=\"image\" name=\"down" + COLUMN_KEYS[ix]);
                    if (sortName.equalsIgnoreCase(COLUMN_KEYS[ix])
                            && sortCode < 0) {
                        out("\" src=\"descCurrent.gif\" height=8 width=6>");
                    } else {
                        out("\" src=\"descSort.gif\" height=8 width=6>");
                    }
                } else {
                    out(COLUMN_TITLES[ix]);
                }
                out("</th>");
            }
            out("</tr></thead>\n");
        }
    }

    // ----------------------------------------------------
    /**
     * Locate entries for current page, then build list of all page numbers and
     * positions detail. Return false if we have gone far enough past the
     * current page to stop.
     */
    private boolean assignPages(int groupNo) {
        // Layout carries over between calls because entriesOnPage, pageCount, entryNumber and
        // cyclicIndex are fields. writeHtmlPage calls this for groups 1 to 4 in order, and a false
        // return short-circuits the remaining calls.
        int entryIx = 0;
        ListIterator i = entryLists[groupNo].listIterator();
        while (i.hasNext()) {
            // entryIx is read before next(), so it is the index of the entry just fetched; it
            // becomes pageIndexes for a page starting here.
            entryIx = i.nextIndex();
            SummaryEntry thisEntry = (SummaryEntry) i.next(); // returns
            // current
            // and also
            // advances
            // pointer.
            thisEntry.setNumber(entryNumber++);
            // After the increment, entriesOnPage is 1 only for the very first entry laid out,
            // since later page starts reset it to 1 and the next entry makes it 2. Example with 40
            // per page, 30 device errors and 25 communication errors: page 1 holds the 30 errors
            // plus comm entries 0 to 9, and page 2 starts at comm index 10.
            entriesOnPage++;
            // start new page if full or if this is the first entry
            if ((entriesOnPage > maxEntriesPerPage) || (entriesOnPage == 1)) {
                // start new sub-table page
                entriesOnPage = 1;
                pageCount++;
                // Example: with currentPage 3, pages 1 to 9 are recorded, and starting page 10
                // returns false, leaving lastPage at 9.
                if (pageCount > currentPage + 6) {
                    return false; // quit once far enough past the current
                    // page.
                }
                // advance cyclic list place
                cyclicIndex++; // pre-increment
                // Wraps to slot 0, overwriting the oldest recorded page.
                if (cyclicIndex >= PAGE_SLOT_COUNT)
                    cyclicIndex = 0;
                lastPage = pageCount; // last page seen so far
                pageNumbers[cyclicIndex] = pageCount;
                pageGroups[cyclicIndex] = groupNo;
                pageIndexes[cyclicIndex] = entryIx;
            }
        }
        // true means the group ran out before the layout limit, so the next group is laid out too.
        return true;
    }

    // ----------------------------------------------------
    /** Write Next/Previous buttons, plus page creation time */
    private void writeNavButtons() {
        // Refresh posts the form without a page change, since parseRequest keeps the posted
        // current page.
        out("<p>\n");
        out("<input type=\"submit\" name=\"submit\" value=\"Refresh\"></input>\n");
        // Previous and Next appear only when more than one page is recorded, and an end with no
        // move shows as bracketed text. For example, page 1 of 3 gives '[Previous]' and a Next
        // button.
        if ((currentPage != 1) || (lastPage != 1)) {
            if (currentPage > 1) {
                out("<input type=\"submit\" name=\"submit\" value=\"Previous\"></input>\n");
            } else
                out("[Previous]");
            if (currentPage < lastPage) {
                out("<input type=\"submit\" name=\"submit\" value=\"Next\"></input>\n");
            } else
                out("[Next]  ");
        }
        // pageCreated is the time this instance was constructed.
        out(" Page Created: "
                + Util.date2String(pageCreated, Util.displayTimestamp));
        out("</p>\n");
    }

    // ----------------------------------------------------
    void process() {
        // check session operator permissions and alter form if necessary:
        if (!session.getUser().checkRights(16)) {
            // Without right 16 a stock form is sent instead, and nothing is parsed or written.
            parent.responseForm("InsufficientPrivilege");
            return;
        }
        // The response code and a line break go out first. The request is then parsed before any
        // HTML, so filters, paging and group commands apply to the page built next.
        parent.responseCode(200);
        out("\r\n");
        parseRequest();
        writeHtmlPage();
    }

    // ----------------------------------------------------
    void processB() {
        // batch version.!
        sortingEnabled = false;
        // This is batch output: no rights check, no request parsing and no response code. Entries
        // keep device order because sortingEnabled is false, all groups are shown from page 1, and
        // only refresh time and page size come from the session.
        sortAscending = true;
        currentPage = 1;
        filterFlags = FILTER_ALL;
        refreshTime = session.getPersistentIntOrConfig(
                PERSIST_REFRESH_TIME, "SummaryRefresh", 60);
        maxEntriesPerPage = session.getPersistentIntOrConfig(
                PERSIST_MAX_PAGE, "SummaryMaxEntry", 40);
        writeHtmlPage();
    }

    // ----------------------------------------------------
    private void writeHtmlPage() {
        // fetch device details
        classifyDevices();
        // assign pages into 'cyclic' list
        if ((assignPages(GROUP_DEVICE_ERROR))
                && (assignPages(GROUP_COMM_ERROR))
                && (assignPages(GROUP_DEVICE_OKAY))
                && (assignPages(GROUP_NOT_MONITORED))) {
            // no-op
        }
        // clamp if page > no. of pages
        if (currentPage > lastPage)
            currentPage = lastPage;
        // save state in session
        session.storePersistent(PERSIST_CURRENT_PAGE,
                Integer.valueOf(currentPage));
        // The state is stored after currentPage has been clamped and before any HTML, so the next
        // GET (the timed refresh or a page link) restores exactly this state.
        session.storePersistent(PERSIST_CURRENT_FILTERS,
                Integer.valueOf(filterFlags));
        session.storePersistent(PERSIST_SORT_CODE, new Integer(SummaryEntry
                .getSortCode()));
        session.storePersistent(PERSIST_REFRESH_TIME,
                Integer.valueOf(refreshTime));
        session.storePersistent(PERSIST_MAX_PAGE,
                Integer.valueOf(maxEntriesPerPage));
        // write HTML headers
        out("\n<html><head>\n");
        out("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
        // The meta refresh reloads CGI-SUMMARY with a GET after refreshTime seconds, and that GET
        // takes its settings from the session values stored above.
        out("<meta http-equiv=\"Refresh\" content=\"" + refreshTime);
        out("; URL=CGI-SUMMARY\">\n");
        out("<title>Device Summary List");
        out("</title>\n");
        out("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n"); // style
                                                                                // sheet
        out("<script language=\"JavaScript\"> <!--\n");
        out("  function checkFrames() {\n");
        // if main page is being displayed outside the frameset, go back to
        // the logon page
        out("    if ( top.length == 0 )\n");
        out("      top.location.href = "
                + "\"CGI-LOGON\"\n");
        out("  }\n");
        out("// -->\n");
        out("</script></head><body onLoad=\"checkFrames()\">\n");
        writeExtras(); // report heading etc
        writeForm(); // heading, tables, etc and open and close <form> tag
        out("<p><hr></p>\n");
        out("</body></html>");
    }

    // ----------------------------------------------------
    /**
     * Write report header, information notes, icon key, etc. (up to
     * initial <form> tag.) Currently writes nothing.
     */
    private void writeExtras() {
    }

    // ----------------------------------------------------
    /**
     * Write all entries for current page (only reason's for going through all
     * other pages are to ensure that sorting has taken place and assign correct
     * page numbers)
     */
    private void writeEntryTables() {
        ListIterator i;
        boolean found = false; // found current entry in cyclic list
        boolean everDefined = false; // defined any entry in cyclic list
        int entries = 0; // number of entries written (for current page)
        // scan cyclic list to find current page entry
        cyclicIndex = 0;
        // Finds the slot recorded for currentPage. everDefined is true when any page was recorded,
        // meaning at least one entry passed the filter. If no slot matches, cyclicIndex ends at
        // PAGE_SLOT_COUNT and is reset to 0.
        while (cyclicIndex < PAGE_SLOT_COUNT) {
            if (pageNumbers[cyclicIndex] != 0)
                everDefined = true;
            if (pageNumbers[cyclicIndex] == currentPage) {
                found = true;
                break;
            }
            cyclicIndex++;
        }
        if (cyclicIndex >= PAGE_SLOT_COUNT)
            cyclicIndex = 0;
        // When pages were recorded but the current page is not among the slots, an error message
        // replaces the tables and the action and sort notes are skipped.
        if (everDefined & !found) {
            // PROBLEM !!
            out("<h2> * LOGIC ERROR ! * </h2>\n");
            out("Unable to locate current page in cyclic list.\n");
            out("Current Page = " + currentPage + ", lastPage = " + lastPage);
            LogEntry.add(5606, ("UNABLE TO LOCATE PAGE: " + currentPage));
            return;
        }
        if (everDefined) {
            // use cyclic list to find group and position of current page list
            currentGroup = pageGroups[cyclicIndex];
            // Starts at the group and list index where assignPages found this page's first row.
            i = entryLists[currentGroup].listIterator(pageIndexes[cyclicIndex]);
            // write table...
            writeSubTableHeader(currentGroup);
            // Writes up to maxEntriesPerPage rows, continuing into the next group's table from its
            // first entry whenever a group runs out. It stops at the page limit or after the not
            // monitored group. Example: 40 per page starting at comm index 10 of 25 gives 15 comm
            // rows, then the okay table with up to 25 rows.
            while ((entries < maxEntriesPerPage)) {
                while (i.hasNext() && (entries < maxEntriesPerPage)) {
                    entries++;
                    writeEntryRow((SummaryEntry) i.next());
                }
                out("</table>\n");
                if (currentGroup >= GROUP_NOT_MONITORED)
                    break; // break if out of groups.
                if (entries < maxEntriesPerPage) {
                    currentGroup++; // move to next group entry list
                    writeSubTableHeader(currentGroup);
                    i = entryLists[currentGroup].listIterator();
                }
            }
        }
        // The action select and the item checkboxes share the form, so choosing an action and
        // posting runs the group command in parseRequest. With no listed entries, only an add link
        // is shown.
        if (canEdit) {
            if (everDefined) {
                out("<p>Click Item heading to add a new item.\n");
                out("<br>Click Item number to edit or delete item.\n");
                out("<br>Or use the boxes in the Item columm to "
                        + "<select name=\"groupCmd\">");
                out("<option value=\"none\">-Select Action-</option> ");
                out("<option value=\"delete\">Delete</option> ");
                out("<option value=\"monitor\">Monitor</option> ");
                out("<option value=\"noMonitor\">Don't Monitor</option> ");
                out("</select> selected Devices.</p>\n");
            } else {
                out("<p><a href=\"addFrame.html\">Add a device</a></p>\n");
            }
        }
        // sort instructions
        if (everDefined) {
            out("<p>Click ");
            out("<img src=\"ascendSort.gif\" height=8 width=8 border=0>");
            out(" (ascending order) or ");
            out("<img src=\"descSort.gif\" height=8 width=6 border=0>");
            out(" (descending) in heading to sort that column.");
            out(" (current order is shown with ");
            out("<img src=\"ascendCurrent.gif\" height=8 width=6 border=0> or ");
            out("<img src=\"descCurrent.gif\" height=8 width=6 border=0>).\n");
            out("<br>Click <img src=\"detail.gif\" height=14 width=12 border=0> in status ");
            out("entry for detailed information.</p>\n");
        }
    }

    // ----------------------------------------------------
    /**
     * Write option tables : Summary count by type: Set Max. Entries Set page
     * refresh
     */
    private void writeSummaryTable() {
        String s = "";
        // An outer two-cell table holds status counts with filter checkboxes on the left, and
        // refresh and page-size inputs on the right.
        out("<p><table><tr><td  class=outTable>"); // outer table
        out("<table border>\n"); // ... items table
        out("<thead><tr>");
        out("<th>Device Error</th>");
        out("<th>Comms. Error</th>");
        out("<th>Device Okay</th>");
        out("<th>Not Monitored</th>");
        out("<th>Total Devices</th>");
        out("</tr></thead>\n");
        out("<tbody><tr>");
        writeCountCell(FILTER_DEVICE_ERROR, deviceErrorCount);
        writeCountCell(FILTER_COMM_ERROR, commErrorCount);
        writeCountCell(FILTER_DEVICE_OKAY, okayCount);
        writeCountCell(FILTER_NOT_MONITORED, notMonitoredCount);
        // The total counts every device walked, including those with an invalid status.
        out("<td>" + totalDeviceCount + "</td>");
        out("</tr></tbody>\n");
        out("</table>\n"); // end of summary item table
        out("</td><td class=outTable>"); // send output to next cell of outer
                                            // table
        // option items
        out("<table border>\n"); // ... options boxes table
        out("<thead><tr>");
        out("<th>Refresh</th>");
        out("<th>Devices / Page</th>");
        out("</tr></thead>\n");
        out("<tbody><tr>");
        // These inputs are read back in parseRequest on the next POST and clamped there.
        out("<td><input type=\"text\" name=\"refreshtime\" value=\""
                + refreshTime + "\" " + "maxlength=3 size=3></input> Secs.</td>");
        out("<td><input type=\"text\" name=\"maxpage\" value=\""
                + maxEntriesPerPage
                + "\" "
                + "maxlength=3 size=3></input></td>");
        out("</tr></tbody>\n");
        out("</table></td></tr></table>"); // end of options item table
        out("</p>\n"); // end of entire outer table
    }

    // ----------------------------------------------------
    /** Write forms tag enclosing all tables except heading etc. */
    private void writeForm() {
        // Every control on the page posts here, so the checkboxes, inputs and hidden fields below
        // arrive together in parseRequest.
        out("<form method=\"POST\" action=\"/CGI-SUMMARY\">\n");
        writeNavButtons(); // [Refresh] [Previous]/[Next]
        writeSummaryTable(); // options before tables
        writeEntryTables(); // table(s) of entries for current page
        // Navigation is written both above and below the tables.
        writeNavButtons();
        // Go to page buttons...
        if (lastPage > 1) {
            out("<p> Go to Page: ");
            // Slots are listed in array order up to the first unused one, not in page order. After
            // 14 recorded pages, slots 0 and 1 hold pages 13 and 14, so the links read 13, 14, 3
            // and so on up to 12.
            for (int ix = 0; ((ix < PAGE_SLOT_COUNT) && (pageGroups[ix] != 0)); ix++) {
                if (currentPage == pageNumbers[ix]) {
                    out("[" + currentPage + "]");
                } else {
                    // Page links use GET with cp, so the other settings come from the session.
                    // Each link is coloured by the group its page starts in.
                    out("<a href=\"CGI-SUMMARY?cp=" + pageNumbers[ix] + "\" ");
                    switch (pageGroups[ix]) {
                    case GROUP_DEVICE_OKAY:
                        out("class=goodStatus");
                        break;
                    case GROUP_DEVICE_ERROR:
                        out("class=badStatus");
                        break;
                    case GROUP_COMM_ERROR:
                        out("class=badTime");
                        break;
                    case GROUP_NOT_MONITORED:
                        out("class=notMonitor");
                        break;
                    default:
                        break;
                    }
                    out(">" + pageNumbers[ix] + "</a>\n");
                }
            }
            out("</p>\n");
        }
        // These hidden fields round-trip to parseRequest: current becomes currentPage, sortcode
        // becomes sortCodeParam, and sortdirection becomes sortAscending.
        writeHiddenField("current", currentPage);
        writeHiddenField("sortcode", SummaryEntry.getSortName());
        writeHiddenField("sortdirection", (SummaryEntry.getSortCode() < 0 ? // negative => descending; else => ascending
                         "descending" : "ascending"));
        out("</form>");
    }

    // ----------------------------------------------------
    /** Write hidden field with value. */
    private void writeHiddenField(String name, long value) {
        writeHiddenField(name, String.valueOf(value));
    }
    private void writeHiddenField(String name, String value) {
        out("<input type=\"hidden\" name=\"");
        out(name);
        out("\" value=\"");
        out(value);
        out("\"></input>\n");
    }
}

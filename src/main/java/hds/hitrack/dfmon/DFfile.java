/*
 * Tracks one fetchable log or trace file from a box: its kind, controller, fetch status and
 * timestamps. The constructor derives the display name, start URL and controller from the Type and
 * from the lowest set bit of the box mask. htmlEntry renders the file as two table cells whose
 * content and colour depend on status, with a start checkbox in exactly the states from which
 * startFetch accepts a new request. startFetch moves an idle, complete or failed file to requested
 * and restarts the elapsed-time clock that htmlEntry shows.
 */
package hds.hitrack.dfmon;

import java.io.Serializable;
import java.util.Date;

class DFfile
{

	/**
	 * Prefix of the checkbox form-field names; htmlEntry writes the same text followed by key.
	 */
	static final String htmlBoxPrefix = "start_";


/**
 * Enum-like fetch lifecycle: each constant is a fixed singleton, compared by identity and ordered
 * by its ordinal.
 */
static final class Status implements Serializable, Comparable {

    private final String enumName;
    private final int enumOrdinal;

		public static final Status idle = new Status ("idle", 0);
		public static final Status requested = new Status ("requested", 1);
		public static final Status waiting = new Status ("waiting", 2);
		public static final Status downloading = new Status ("downloading", 3);
		public static final Status complete = new Status ("complete", 4);
		public static final Status error = new Status ("error", 5);

		/**
		 * The array order matches the ordinals; values() hands out a copy so callers cannot
		 * reorder this array.
		 */
		private static final Status[] enumValues = {idle, requested, waiting, downloading, complete, error};

public static Status valueOf (String name) {
    return (Status) (Object) Enum.valueOf ((Class) Status.class, name);
}

public static final Status[] values () {
    return (Status[]) enumValues.clone ();
}

    private Status(String enumName, int enumOrdinal){
        this.enumOrdinal = enumOrdinal;
        this.enumName = enumName;
    }

/**
 * Refusing to clone keeps each constant unique, so the identity-based equals and hashCode stay
 * consistent.
 */
protected final Object clone ()  throws CloneNotSupportedException  {
    throw new CloneNotSupportedException ();
}

public int compareTo (Status o)  {
    // Ordinals are small, so the subtraction cannot overflow; idle compared with error gives -5.
    return (this.enumOrdinal - o.enumOrdinal);
}

public final boolean equals (Object o)   {
		return (this == o);
}

public final Class<Status> getDeclaringClass ()  {
    Class clazz = getClass ();
    Class zuper = clazz.getSuperclass();

    return ((zuper == Object.class) ? clazz : zuper);
}

public final int hashCode () {
    return (System.identityHashCode (this));
}

public final String name () {
    return (enumName);
}

public final int ordinal () {
    return (enumOrdinal);
}

public int compareTo (Object o) {
    return compareTo ((Status) o);
}

public String toString () {
    return (enumName);
}
}	// end class Status

/**
 * Controller a file belongs to; the constructor assigns any to simple traces and ctl_0 or ctl_1 to
 * NNC files.
 */
static final class Controller implements Serializable, Comparable {

    private final String enumName;
    private final int enumOrdinal;

		public static final Controller ctl_0 = new Controller("ctl_0", 0);
		public static final Controller ctl_1 = new Controller("ctl_1", 1);
		public static final Controller any = new Controller("any", 2);

		private static final Controller[] enumValues = {ctl_0, ctl_1, any};

public static Controller valueOf (String name) {
    return (Controller) (Object) Enum.valueOf ((Class) Controller.class, name);
}

public static final Controller[] values () {
    return (Controller[]) enumValues.clone ();
}

    private Controller(String enumName, int enumOrdinal){
        this.enumOrdinal = enumOrdinal;
        this.enumName = enumName;
    }

protected final Object clone ()  throws CloneNotSupportedException  {
    throw new CloneNotSupportedException ();
}

public int compareTo (Controller o)  {
    return (this.enumOrdinal - o.enumOrdinal);
}

public final boolean equals (Object o)   {
		return (this == o);
}

public final Class<Controller> getDeclaringClass ()  {
    Class clazz = getClass ();
    Class zuper = clazz.getSuperclass();

    return ((zuper == Object.class) ? clazz : zuper);
}

public final int hashCode () {
    return (System.identityHashCode (this));
}

public final String name () {
    return (enumName);
}

public final int ordinal () {
    return (enumOrdinal);
}

public int compareTo (Object o) {
    return compareTo ((Controller) o);
}

public String toString () {
    return (enumName);
}
}	// end class Controller

/**
 * Kind of file; the constructor uses it to choose the display name and start URL.
 */
static final class Type implements Serializable, Comparable {

    private final String enumName;
    private final int enumOrdinal;

		public static final Type simpleTrace = new Type("simpleTrace", 0);
		public static final Type normalNNC = new Type("normalNNC", 1);
		public static final Type detailNNC = new Type("detailNNC", 2);

		private static final Type[] enumValues = {simpleTrace, normalNNC, detailNNC};

    private Type (String enumName, int enumOrdinal){
        this.enumOrdinal = enumOrdinal;
        this.enumName = enumName;
    }

protected final Object clone ()  throws CloneNotSupportedException  {
    throw new CloneNotSupportedException ();
}

public int compareTo (Type o)  {
    return (this.enumOrdinal - o.enumOrdinal);
}

public final boolean equals (Object o)   {
		return (this == o);
}

public final Class<Type> getDeclaringClass ()  {
    Class clazz = getClass ();
    Class zuper = clazz.getSuperclass();

    return ((zuper == Object.class) ? clazz : zuper);
}

public final int hashCode () {
    return (System.identityHashCode (this));
}

public final String name () {
    return (enumName);
}

public final int ordinal () {
    return (enumOrdinal);
}

public static Type valueOf (String name) {
    return (Type) (Object) Enum.valueOf ((Class) Type.class, name);
}

public static final Type[] values () {
    return (Type[]) enumValues.clone ();
}

public int compareTo (Object o) {
    return compareTo ((Type) o);
}

public String toString () {
    return (enumName);
}
}	// end class Type

String name;
String statusText;
String startUrl;
String nextUrl;
String urlPrefix;
/**
 * Suffix of the checkbox field name in htmlEntry.
 */
String key;
Type type;

Controller controller;
Status status;
/**
 * The epoch until a fetch starts; startFetch resets started to the current time.
 */
Date started;
Date available;
/**
 * Raw box bitmask as passed to the constructor.
 */
int flags;

DFfile (Type type, String boxKey, int box)
	{
	flags = box;
	name = "NAS Log";

	key = boxKey;

	// htmlEntry concatenates this into error entries.
	statusText = "";		// null is unacceptable

	this.type = type;
	status = Status.idle;
	// Epoch placeholders, so htmlEntry has a date to work with before any fetch.
	started = available = new Date(0);
	// number of the lowest set bit of box
	int controller = 0;
	// Counts trailing zero bits: for box 4 (binary 100), controller goes 0, 1, 2 and then stops at
	// the set bit. A box of 0 or 1 gives 0.
	while (box != 0)
		{
		if ((box & 1) == 0)
			controller++;
		else
			box = 0;
		box >>= 1;
		}
	// A null type leaves name as "NAS Log", with startUrl and controller null.
	if (this.type == Type.simpleTrace)
		{
		name = "Simple Trace";
		startUrl = "strc_start";
		this.controller = Controller.any;
		}
	else if (this.type == Type.normalNNC)
		{
		name = "NNC "+controller;
		// Numbers 0 and 1 map to ctl_0, higher ones to ctl_1; box 4 gives "NNC 2", ctl_1 and
		// "nas_start_normal_nnc2".
		this.controller = (controller > 1) ? Controller.ctl_1 : Controller.ctl_0;
		startUrl = "nas_start_normal_nnc"+controller;
		}
	else if (this.type == Type.detailNNC)
		{
		name = "NNC "+controller;
		this.controller = (controller > 1) ? Controller.ctl_1 : Controller.ctl_0;
		startUrl = "nas_start_detail_nnc"+controller;
		}
	}

String htmlEntry (int colSpan)
	{
	StringBuilder entry = new StringBuilder(200);
	entry.append ("<td>");
	// Offers the start checkbox only in the states that startFetch accepts.
	if (status == Status.idle || status == Status.complete || status == Status.error)
		entry.append("<input type=\"checkbox\" name=\"start_"+key+"\">");
	else
		entry.append("<br>");

	// The tag is left open so each branch can add a class attribute before closing it with ">".
	entry.append ("</td> <td colspan=" +colSpan+ ' ');

	if (status == Status.idle)
		entry.append(">"+name);			// no color
	else if (status == Status.complete)
		entry.append("class=statusGood>"+name+' '+status+" ["+Util.date2String(available, Util.dayTime)+']');
	else if (status == Status.downloading || status == Status.waiting || status == Status.requested)
		{
		// Elapsed time since started, shown as minutes and zero-padded seconds; 125000 ms gives
		// 125 s, then ttt 2 and vvv 5, shown as "2:05".
		long vvv = (new Date()).getTime() - started.getTime();
		vvv /= 1000;
		int ttt = (int) (vvv/60);
		vvv %= 60;
		String sss = (vvv < 10) ? ":0" : ":";
		entry.append("class=statusWarn>"+name+' '+status+" ["+ttt +sss+vvv+']' );
		}
	else
		entry.append("class=statusError>"+name+' '+status+" '"+statusText+"' ["+Util.date2String(available, Util.dayTime)+']' );
	entry.append("</td>");

	return entry.toString();
	}

boolean startFetch ()
	{
	// Accepts a new request only from a resting state; a request already in progress is refused,
	// logged through LogEntry, and false is returned.
	if (status == Status.idle || status == Status.complete || status == Status.error)
		{
		status = Status.requested;
		// Restarts the clock that htmlEntry uses for elapsed time.
		started = new Date ();
		return true;
		}
	LogEntry.add (500,"Unable To Start "+name+" - Invalid State: "+status);
	return false;
	}
}

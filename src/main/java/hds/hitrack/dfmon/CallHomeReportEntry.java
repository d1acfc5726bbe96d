package hds.hitrack.dfmon;

import java.util.Date;

// -------------------------------------------------
// Class CallHomeReportEntry describes a single
// archived Call Home report files
// -------------------------------------------------
final class CallHomeReportEntry
	{
	String	reportFileName;
	Date	timestamp;
	}

/*
 * Holds a parsed command result as one flat row or a table of rows, with constants naming each
 * column position, and maps a status string to an HTML table-cell opening tag.
 */
package hds.hitrack.dfmon;

/**
 * hold the return from a C2NAS Command
 */
class Dsc2nasReturn{

  /**
   * The SIZE_ values give the column count of unit, FRU and event rows; the other values are
   * column indexes within those rows.
   */
  static final int
  SIZE_UNIT       = 4,
  CLUSTER         = 0,
  SERIAL          = 1,
  VERSION         = 2,
  BOOTDATE        = 3,

  SIZE_FRU        = 5,
  FRUTYPE         = 0,
  INDEX           = 1,
  SLOT            = 2,
  TYPE            = 3,
  STATUS          = 4,

  SIZE_EVENT      = 9,
  DATE            = 0,
  REPORTON        = 1,
  EVENT_CLUSTER   = 2,
  SEVERITY        = 3,
  SOURCE          = 4,
  DESCRIPTION     = 5,
  EVENT_SERIAL    = 6,
  MONITORDATE     = 7,
  NEWREPORT       = 8,
  TABLE_FRU       = 0,
  TABLE_EVENT     = 1;

  static final String eventStatusValues[] =
      {null,"Info","Warning","Error"};
  static final String fruStatusValues[] =
      {null,"OK","Failed","Not installed","Cable Problem"};
  /**
   * Each status code array runs parallel to its values array: 1 is good, 2 is warning and 3 is
   * error; slot 0 applies when no string matches.
   */
  static final int fruStatusCodes[] =
      {2,1,3,4,3};
  static final int eventStatusCodes[] = {2,4,2,3};

  String one[] = null;
  String [][]two = null;
  boolean     valid = false;


  static String getDisplayColor(String value,int type) {
    String values[] = null;
    int codes[] = null;
    switch(type) {
    case TABLE_FRU:
      values = fruStatusValues;
      codes = fruStatusCodes;
      break;
    case TABLE_EVENT:
      values = eventStatusValues;
      codes = eventStatusCodes;
      break;
    default:
      return "<td>";
    }
    int code = 0;
    for(int ix=1;code==0 && ix<values.length;ix++) {
      if(value.equalsIgnoreCase(values[ix])) code = ix;
    }
    // For example, FRU "Failed" matches index 2, and fruStatusCodes[2]=3 gives statusError;
    // unmatched text keeps code 0, giving statusWarn in either table.
    switch(codes[code]) {
    case 1:
      return "<td class=statusGood>";
    case 2:
      return "<td class=statusWarn>";
    case 3:
      return "<td class=statusError>";
    default:
      return "<td>";
    }
  }
}

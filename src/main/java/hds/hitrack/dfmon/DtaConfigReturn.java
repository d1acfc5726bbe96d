/*
 * Carries a configuration call's outcome: success with a changed flag, or failure with a page to
 * show.
 */
package hds.hitrack.dfmon;

/**
 *  Return status from a Dta Config Call
 */
final
class DtaConfigReturn
{
  boolean hasChanged;
  boolean successful;
  String  failurePage;

  DtaConfigReturn(boolean status)
  {
    hasChanged = status;
    successful = true;
    failurePage = null;
  }

  DtaConfigReturn(String page)
  {
    hasChanged = false;
    successful = false;
    failurePage = page;
  }
}

/*
 * Fibre Channel device page that adds two tables to the shared fibre display: control unit
 * revisions from fields 2 to 4 with arguments 0 and false, and control unit sensors from fields 2
 * to 8 with arguments 1 and true, written in that order.
 */
package hds.hitrack.dfmon;

final class CGI_FcDisplay extends CGI_FibreDisplay {
    private FcConnUnit connUnit;
    private DeviceFibre fibreDevice;
    private int connUnitIndex;
    private long startAddress;

    CGI_FcDisplay(HTTPService parent) {
	super(parent, 48);
        headerText = "Fibre Channel Device Display";
    }

    CGI_FcDisplay(StringBuffer buffer, DeviceFibre device) {
    	super(buffer, device, 48);
        headerText = "Fibre Channel Device Display";
    }

    private void controlUnitRevisionsTable() {
        int[] fieldIndexes = {2,3,4};

        subObjectTable("Control Unit Revisions Table", fieldIndexes, 0, false);
    }

    private void controlUnitSensorTable() {
        int[] fieldIndexes = {2,3,4,5,6,7,8};

        subObjectTable("Control Unit Sensor Table", fieldIndexes, 1, true);
    }

    protected void deviceSpecificTables() {
        controlUnitRevisionsTable();
        controlUnitSensorTable();
    }

}

package CalnoRio;

/** A config() request: "Name" reads a setting, "Name=Value" sets it. */
public class SnmpRequest {

    public String name;
    public boolean isGet;
    public String value = "";

    public SnmpRequest(String request) {
        int equals = request.indexOf('=');
        isGet = equals < 0;
        name = (isGet ? request : request.substring(0, equals)).trim();
        if (!isGet) value = request.substring(equals + 1).trim();
    }

    public boolean matches(String setting) {
        return name.equalsIgnoreCase(setting);
    }

    public boolean getBooleanValue() {
        return value.equalsIgnoreCase("true") || value.equals("1");
    }
}

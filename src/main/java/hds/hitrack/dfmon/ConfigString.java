/*
 * Holds a named string setting and its initial value; getValue may upper-case it, and setValue
 * marks it as set from file.
 */
package hds.hitrack.dfmon;

final class ConfigString extends ConfigBase
{

String value;
String initValue;

ConfigString(String name, String value)
	{
	super (name,typeString);
	this.value = value;
	this.initValue = value;
	}

String getValue ()
	{
	if ((flags & upperCase) != 0) return value.toUpperCase();
	return value;
	}

void setValue (String newValue)
	{
	value = newValue;
	flags &= (allFlags ^ defaultValue);
	flags |= fromFile;
	}

}

/*
 * Holds a named integer setting and its initial value, with optional min and max bounds that
 * setValue checks.
 */
package hds.hitrack.dfmon;

final class ConfigValue extends ConfigBase
{

int value;
int initValue;
int minValue;
int maxValue;

ConfigValue(String name, int value)
	{
	super (name,  ConfigBase.typeInt);
	this.value = value;
	this.initValue = value;
	}

ConfigValue(String name, int value, int minValue, int maxValue)
	{
	super (name,  ConfigBase.typeInt | ConfigBase.limitsValid);
	this.value = value;
	this.initValue = value;
	this.minValue = minValue;
	this.maxValue = maxValue;
	}

int getMax ()
	{
	return maxValue;
	}

int getMin ()
	{
	return minValue;
	}

int getValue ()
	{
	return value;
	}

void setValue (int newValue)  throws Exception
	{
	// The bounds are inclusive and are checked only when flags carry limitsValid, which the
	// four-argument constructor passes to the base constructor; with limits 0 and 10, a value of
	// 11 throws and value stays unchanged.
	if (((flags & limitsValid) != 0) && ((newValue < minValue) || (newValue > maxValue)))
		throw new Exception ("new value outside limits ("+minValue+","+maxValue+")");
	value = newValue;
	// Drops the defaultValue bit, as far as allFlags includes it, then marks the value as coming
	// from file.
	flags &= (allFlags ^ defaultValue);
	flags |= fromFile;
	}
}

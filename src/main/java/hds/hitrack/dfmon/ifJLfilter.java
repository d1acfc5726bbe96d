package hds.hitrack.dfmon;

import java.util.StringTokenizer;

final class ifJLfilter extends baseJLfilter
{
	static final int cId = 25000;
	private boolean condition;
	private String leftOperand, rightOperand, operator;
	/**
	 * Constructor, process 'jlif' tag
	 */
	ifJLfilter(baseJLfilter _p,Device _d,String params)
	{
		this.device = _d;
		this.parent = _p;
		elseTagValid = true;
		condition = false;
		StringTokenizer st = new StringTokenizer(params);
		if (st.countTokens() != 3)
			return; // Bad parameter string
		leftOperand = decodeOperand(st.nextToken()).trim();
		operator = st.nextToken().toLowerCase();
		rightOperand = decodeOperand(st.nextToken()).trim();
		if (operator.equals("equals"))
		{
			condition = leftOperand.equalsIgnoreCase(rightOperand);
		}
		else if (operator.equals("not"))
		{
			condition = !leftOperand.equalsIgnoreCase(rightOperand);
		}
		else
			condition = false;
		if(Config.debug(256))
		{
			StringBuffer str = new StringBuffer(80);
			str.append("IF <");
			str.append(leftOperand);
			str.append('>');
			str.append(operator);
			str.append('<');
			str.append(rightOperand);
			str.append('>');
			if (condition)
				str.append(" (true)");
			else str.append(" (false)");
			LogEntry.add(cId+401,str.toString());
		}
		// Set End-Tag
		myEndTag = new String("</jlif");
	} // End constructor
	
	/**
	 * Determine the value of an operand
	 * If it is symbolic, replace with current value, otherwise return
	 * the orginal operand.  Special operand: "blank" returns
	 * a blank string
	 */
	String decodeOperand(String op)
	{
		if (op.charAt(0)=='#'&&op.endsWith("#"))
		{
			return decodeDeviceField(op.substring(1,op.length()-1));
		}
		else if (op.equalsIgnoreCase("blank"))
			return new String("");
		else return op;
	} // end decodeOperand

	
	/**
	 * Handle else tag
	 */
	@Override
	void doElse()
	{
		if (Config.debug(256))
			LogEntry.add(cId+402,"Else !!!");
		condition = !condition;
	}

	// handleChar method - handle an input character
	@Override
	void handleChar(char ch)
	{
		if (Config.debug(256))
			LogEntry.add(cId+403,"if ("+condition+')'+ch+(int)ch);
		if (condition)
		{
			super.handleChar(ch);
		} // end if out condition
	} // end handleChar
} // end ifJLfilter class

package unnamed;

import bank.Resolver;
import java.util.Calendar;

final class DatePatternFormatter extends Resolver {

	/**
	 * Snapshot taken at construction; every call reports that instant, not the call time.
	 */
	Calendar calendar=Calendar.getInstance();

	private static String pad(int s){if(s<10)return "0"+s;return ""+s;}

	public final String getValue(String param, boolean flag, String arg) {

		if(param.equals("d"))
			return pad(calendar.get(calendar.DATE));
		// MONTH is zero-based, hence the +1.
		if(param.equals("m"))
			return pad(calendar.get(calendar.MONTH)+1);
		// "Y" gives a two-digit year, "y" the full year.
		if(param.equals("Y"))
			return pad(calendar.get(calendar.YEAR)%100);
		if(param.equals("y"))
			return pad(calendar.get(calendar.YEAR));
		if(param.equals("h"))
			return pad(calendar.get(calendar.HOUR_OF_DAY));
		if(param.equals("H"))
			return ""+calendar.get(calendar.HOUR_OF_DAY);
		if(param.equals("M"))
			return pad(calendar.get(calendar.MINUTE));
		if(param.equals("s"))
			return pad(calendar.get(calendar.SECOND));

		// Unknown codes come back unchanged.
		return param;
	}

}

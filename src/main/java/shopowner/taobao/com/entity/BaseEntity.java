/*
 * Gives subclasses null-tolerant converters from raw JSON values to boxed numbers, booleans,
 * strings and dates. Each converter works through toString, and the date converter uses one static
 * formatter shared by every caller with the pattern yyyy-MM-dd HH:mm:ss.
 */
package shopowner.taobao.com.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseEntity {

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Null passes through as null, but non-numeric text throws NumberFormatException, which is not
	 * caught here.
	 */
	protected static Integer parseInt(Object jsonValue) {
		return jsonValue == null ? null : Integer.parseInt(jsonValue.toString());
	}

	protected static Long parseLong(Object jsonValue) {
		return jsonValue == null ? null : Long.parseLong(jsonValue.toString());
	}

	/**
	 * Any text other than true, ignoring case, yields false rather than an error.
	 */
	protected static Boolean parseBoolean(Object jsonValue) {
		return jsonValue == null ? null : Boolean.parseBoolean(jsonValue
				.toString());
	}

	protected static Double parseDouble(Object jsonValue) {
		return jsonValue == null ? null : Double.parseDouble(jsonValue
				.toString());
    }

	protected static String parseString(Object jsonValue) {
		return jsonValue == null ? null : jsonValue.toString();
	}

	protected static Date parseDate(Object jsonValue) {
		Date result;

		if (jsonValue == null)
			result = null;
		else {
			result = null;
			try {
				// Text the pattern cannot parse prints a trace and leaves the result null.
				result = dateFormat.parse(jsonValue.toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}

/*
 * Static string helpers: joining arrays, readable file sizes and durations, "{n}" placeholder
 * formatting, tag stripping, MD5 hex digests, lenient number and date parsing, GBK byte counts and
 * relative-time labels. Every helper except parseDate works only on its arguments; parseDate
 * relies on the shared dateFormat field. The parse helpers log failures and return a default
 * instead of throwing, and formatSmartTime falls back to formatDateTime for older times.
 */
package shopowner.taobao.com.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串处理类
 *
 */
public class StringUtils {
	public final static String CHARSET = "UTF-8";
	/**
	 * Fixed "yyyy-MM-dd HH:mm:ss" parser used by parseDate.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * 类似 php 中的 implode 方法
	 * 
	 * @param separator
	 * @param strings
	 * @return
	 */
	public static String join(String separator, String[] strings) {
		// Null gives null, empty gives "", and one element comes back without a separator; (",",
		// {"a","b"}) gives "a,b".
		if (strings == null) {
			return null;
		}
		if (strings.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(strings[0]);

		for (int i = 1, length = strings.length; i < length; i++) {
			sb.append(separator);
			sb.append(strings[i]);
		}

		return sb.toString();
	}
	
	/**
	 * 类似 php 中的 implode 方法
	 * 
	 * @param separator
	 * @param ids
	 * @return
	 */
	public static String join(String separator, Integer[] ids) {
		if (ids == null) {
			return null;
		}
		if (ids.length == 0) {
			return "";
		}
		// The first element is converted with toString, so a null there throws, while later nulls
		// are appended as "null".
		StringBuilder sb = new StringBuilder(ids[0].toString());

		for (int i = 1, length = ids.length; i < length; i++) {
			sb.append(separator);
			sb.append(ids[i]);
		}

		return sb.toString();
	}

	/**
	 * 将文件大小转化为可视的形式
	 * 
	 * @param size
	 *            文件大小的字节数
	 * @return
	 */
	public static String formatFileSize(int size) {
		// Each unit is 1024 of the one below: 512 gives "512Byte(s)" and 1536 gives "1.50KB";
		// negative sizes also fall into the byte case.
		double KB = size / 1024.0;
		if (KB < 1) {
			return size + "Byte(s)";
		}

		double MB = KB / 1024;
		if (MB < 1) {
			// Double.toString keeps the short decimal text, so HALF_UP rounding works on the
			// printed digits rather than the binary expansion.
			BigDecimal bd = new BigDecimal(Double.toString(KB));
			return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
					+ "KB";
		}

		double GB = MB / 1024;
		if (GB < 1) {
			BigDecimal bd = new BigDecimal(Double.toString(MB));
			return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
					+ "MB";
		}

		double TB = GB / 1024;
		if (TB < 1) {
			BigDecimal bd = new BigDecimal(Double.toString(GB));
			return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
					+ "GB";
		}

		BigDecimal bd = new BigDecimal(TB);
		return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
	}

	/**
	 * 格式化时间
	 * 
	 * @param date
	 *            Date 类型的时间
	 * @param format
	 *            格式化字符串，例如(yyyy-MM-dd)
	 * @return
	 */
	public static String formatDateTime(Date date, String format) {
		if (date == null)
			return null;
			SimpleDateFormat formater = new SimpleDateFormat(format);
			return formater.format(date);
	}

	/**
	 * 格式化持续的时间
	 * 
	 * @param value
	 *            持续时间的时分秒
	 */
	public static String formatDuration(int value) {
		StringBuilder text = new StringBuilder();

		// Input is in seconds; days and hours are shown, and minutes only below one day: 90061
		// gives "1天1小时", 3720 gives "1小时2分", and under 60 gives "".
		int day = value / (60 * 60 * 24);
		if (day > 0) {
			text.append(day);
			text.append("天");
			value = value % (60 * 60 * 24);
		}

		int hours = value / (60 * 60);
		if (hours > 0) {
			text.append(hours);
			text.append("小时");
			value = value % (60 * 60);
		}

		if (day <= 0) {
			int minutes = value / 60;
			if (minutes > 0) {
				text.append(minutes);
				text.append("分");
			}
		}

		return text.toString();
	}

	/**
	 * 格式化字符串
	 */
	public static String format(String str, Object... args) {
		// Null or empty text gives "", and no arguments return the text unchanged.
		if (str == null || "".equals(str)) {
			return "";
		}
		if (args.length == 0) {
			return str;
		}

		String result = str;
		Pattern p = Pattern.compile("\\{(\\d+)\\}");
		Matcher m = p.matcher(str);

		// Placeholders are found in the original text and replaced in the result with
		// String.replace, so repeats all change: "{0}-{1}-{0}" with ("a","b") gives "a-b-a"; an
		// out-of-range index stays as written, and an index too large for int throws.
		while (m.find()) {
			int argIndex = Integer.parseInt(m.group(1));
			if (argIndex < args.length) {
				String argValue = args[argIndex] == null ? "null" : args[argIndex].toString();
				result = result.replace(m.group(), argValue);
			}
		}

		return result;
	}

	/**
	 * 提取html中的文字
	 */
	public static String innerText(String html) {
		// The lazy pattern removes one tag at a time, but '.' does not cross line breaks, so a tag
		// split over lines stays; only &nbsp; is decoded, and null input throws.
		return html.replaceAll("<.*?>", "").replace("&nbsp;", " ").trim();
	}

	/**
	 * MD5加密32位字符串
	 * 
	 * @param str
	 * @return
	 */
	public static String MD5Encode(String str) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes; a null string throws NullPointerException.
			md.update(str.getBytes(CHARSET));
			byte b[] = md.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Turns the signed byte into 0 to 255 and pads to two hex digits, giving 32
				// lowercase characters: -1 becomes "ff", 10 becomes "0a".
				if (i < 0) {
					i += 256;
				}
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
			result = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 字符串转long
	 * 
	 * @param val
	 * @return
	 */
	public static Long parseLong(String val) {
		Long result = 0L;

		try {
			// Null gives null, while unparsable text such as "12x" leaves the initial 0; parseInt
			// and parseDouble follow the same rule.
			result = (val == null) ? null : Long.parseLong(val);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 字符串转Integer
	 * 
	 * @param val
	 * @return
	 */
	public static Integer parseInt(String val) {
		Integer result = 0;

		try {
			result = (val == null) ? null : Integer.parseInt(val);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 字符串转Double
	 * 
	 * @param val
	 * @return
	 */
	public static Double parseDouble(String val) {
		Double result = 0D;

		try {
			result = (val == null) ? null : Double.parseDouble(val);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 把字符串转换成Date类型
	 */
	public static Date parseDate(String dateText) {
		if (dateText == null) {
			return null;
		}

		Date result = null;

		try {
			// The pattern needs the time part, so "yyyy-MM-dd" alone fails and null is returned
			// after the stack trace is printed.
			result = dateFormat.parse(dateText.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取字符串的字节数
	 * 
	 * @param content
	 * @return
	 */
	public static int getBytes(String content) {
		int result = 0;

		if (content != null) {
			try {
				// Counts bytes as GBK, where each Chinese character takes two bytes and each ASCII
				// character one; null gives 0.
				result = content.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * 刚刚
	 * 10分钟前
	 * 1小时前 
	 * @param datetime
	 * @return
	 */
	public static String formatSmartTime(Date datetime, String format) {
		if (datetime == null)
			return null;
		
		String result = null;
		// Whole minutes elapsed: under 10 gives "刚刚", 10 to 59 "N分钟前", up to 23 hours "N小时前" (125
		// minutes gives "2小时前"), older uses format; future times come out negative and give "刚刚".
		long minute = (System.currentTimeMillis() - datetime.getTime()) / (60 * 1000);
		if (minute <= 59) {
			if (minute <= 9) {
				result = "刚刚";
			} else {
				result = minute + "分钟前";
			}
		} else {
			long hour = (System.currentTimeMillis() - datetime.getTime()) / (60 * 60 * 1000);
			if (hour <= 23) {
				result = hour + "小时前";
			} else {
				result = formatDateTime(datetime, format);
			}
		}
		return result;
	}
}

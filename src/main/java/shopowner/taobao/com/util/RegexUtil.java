/*
 * Validates strings against a table of named regular expressions filled once by the static block.
 * isMatch looks a name up in the table and hands the pattern to isMatchRegex, which compiles it
 * and requires the whole text to match, so patterns without a trailing $ are still anchored at
 * both ends. The map is public and mutable, so callers can add or replace entries by name.
 */
package shopowner.taobao.com.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用正则表达式验证数据的合法性
 *
 *
 */
public class RegexUtil {

    //所有的正则表达式定义
    public static Map<String, String> matchExpSet = new HashMap<String, String>();

    static {
        // Keys like "int+" and "int-" add a sign rule: "+" allows an optional plus sign, "-"
        // requires a minus sign.
        matchExpSet.put("int", "^([+-]?)[0-9]+$"); //整型
        matchExpSet.put("int+", "^([+]?)[0-9]+$"); //封装的正整型(包含0)
        matchExpSet.put("int-", "^-[0-9]+$"); //封装的负整型
        matchExpSet.put("num", "^([+-]?)[0-9]*\\.?[0-9]+$"); //封装的整型和小数(不是太准确)
        matchExpSet.put("num+", "^([+]?)[0-9]*\\.?[0-9]+$");  //封装的正整型和正小数
        matchExpSet.put("num-", "^-[0-9]*\\.?[0-9]+$"); //封装的负整型和负小数
        // The float patterns require a decimal point, so "5" fails while ".5" and "-0.5" pass.
        matchExpSet.put("float", "^([+-]?)[0-9]*\\.[0-9]+$"); //封装的小数
        matchExpSet.put("float+", "^([+]?)[0-9]*\\.[0-9]+$"); //封装的正小数
        matchExpSet.put("float-", "^-[0-9]*\\.[0-9]+$"); //封装的负小数
        // Digits may be grouped by commas in threes, with up to 16 decimals: "1,234.5" and "12."
        // match, "1,23" does not.
        matchExpSet.put("double", "^[+-]?(([0-9]{1,3}(\\,[0-9]{3})*)|([0-9]+))(\\.[0-9]{0,16})?$"); //浮点数

        matchExpSet.put("email", "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");   // 邮箱
        // Because the whole text must match, "#a1b2c3" passes and "#a1b2c3ff" fails despite the
        // missing $.
        matchExpSet.put("color", "^#[a-fA-F0-9]{6}"); //颜色
        matchExpSet.put("url", "^http[s]?:\\/\\/([\\w-]+\\.)+[\\w-]+([\\w-./?%&=]*)?$");  // url
        matchExpSet.put("chinese", "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$"); //仅中文
        matchExpSet.put("ascii", "^[\\x00-\\xFF]+$"); //仅ACSII字符
        matchExpSet.put("zipcode", "^[0-9]{6}$");  //邮编
        // An optional leading 0, then 1 and ten more digits, so valid input is 11 or 12
        // characters.
        matchExpSet.put("mobile", "^0{0,1}1[0-9]{10}$"); //手机
        // Each of the four parts must be 0 to 255, and leading zeros such as "001" are accepted.
        matchExpSet.put("ip4", "^((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))\\.((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))\\.((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))\\.((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))$"); //ip地址
        // Rejects only the space character: "a b" and "" fail, while text containing tabs passes.
        matchExpSet.put("notempty", "^[^ ]+$"); //非空

        matchExpSet.put("picture", "^(.*)\\.(jpg|bmp|gif|ico|pcx|jpeg|tif|png|raw|tga)$"); //图片
        matchExpSet.put("rar", "^(.*)\\.(rar|zip|7zip|tgz)$");  //压缩文件
        // The back-reference \1 forces both separators to be the same, so a '-' followed by a '/'
        // fails.
        matchExpSet.put("date", "^[0-9]{4}(\\-|\\/|\\.)[0-9]{1,2}\\1[0-9]{1,2}$"); //日期
        // Up to 12 integer digits with an optional fraction of 1 to 6 digits: "12.5" matches,
        // "12.1234567" does not.
        matchExpSet.put("money", "^[0-9]{1,12}(?:\\.?[0-9]{1,6})?$"); //金额
    }

    /**
     * An unknown name returns false instead of throwing.
     */
    public static boolean isMatch(String expName, String text) {
        boolean result = false;
        if (!matchExpSet.containsKey(expName))
            return result;
        result = isMatchRegex(matchExpSet.get(expName), text);
        return result;
    }


    /**
     * 判断文本是否匹配正则表达式
     *
     * @param strRegex  正则表达式字符串
     * @param text 要匹配的字符串
     * @return
     */
    public static boolean isMatchRegex(String strRegex, String text) {
        boolean result = false;
        // The pattern is compiled on every call; a null text makes matcher throw
        // NullPointerException.
        Pattern regex = Pattern.compile(strRegex);
        Matcher match = regex.matcher(text);
        result = match.matches();
        return result;
    }
}

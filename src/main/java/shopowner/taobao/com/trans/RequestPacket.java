/*
 * Holds an action name and its form arguments. The LinkedHashMap keeps insertion order, a repeated
 * key replaces its value in the original position, and getArguments returns the live map.
 */
package shopowner.taobao.com.trans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 发往服务器的请求：动作名（如 Member/ErrorLog）和表单参数
 */
public class RequestPacket {
    public String action;
    public Map<String, Object> arguments = new LinkedHashMap<String, Object>();

    public void addArgument(String key, Object value) {
        arguments.put(key, value);
    }

    public Object getArgument(String key) {
        return arguments.get(key);
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }
}

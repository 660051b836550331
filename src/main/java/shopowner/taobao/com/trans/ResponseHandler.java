package shopowner.taobao.com.trans;

import java.io.IOException;
import java.util.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据接收的处理抽象类
 * 
 */
public abstract class ResponseHandler implements EventListener {
	/**
	 * Set by Stop and cleared only by onStop; overrides of onStop must call super or the flag
	 * stays set.
	 */
	public volatile boolean callStop = false;

	/**
	 * 当出现错误并中断接收时
	 * 
	 * @param sender
	 *            请求接收的对象
	 * @param e
	 *            接收过程中捕获的异常
	 */
	public abstract void onError(Object sender, Exception e);

	/**
	 * 当成功开始接收响应流时
	 * 
	 * @param sender
	 *            请求接收的对象
	 * @param contentType
	 *            待接收的数据类型
	 * @param contentLength
	 *            待接收的数据长度
	 * @param validator
	 *            最后修改时间
	 * @return 是否继续接收
	 */
	public boolean onContented(Object sender, String contentType,
			long contentLength, Long validator) {
		// Returning false asks for receiving to stop; the default always continues.
		return true;
	}

	/**
	 * 当成功以二进制方式接收到一段数据流时
	 * 
	 * @param sender
	 *            请求接收的对象
	 * @param totleSize
	 *            响应内容的总长度
	 * @param currentSize
	 *            当前接到数据流的长度
	 * @param sumSize
	 *            己接收到的长度
	 * @param bytes
	 *            待处理的数据缓存
	 * @param blockSize
	 *            以上数据缓存的有效数据大小
	 * */
	public void onArriveSlice(Object sender, int totleSize, int currentSize,
			int sumSize, byte[] bytes, int blockSize) throws IOException {
	}

	/**
	 * 当成功以二进制方式接收到一段数据流时
	 * 
	 * @param sender
	 *            请求接收的对象
	 * @param totleSize
	 *            响应内容的总长度
	 * @param currentSize
	 *            当前接到数据流的长度
	 * @param sumSize
	 *            己接收到的长度
	 */
	public void onArriveSlice(Object sender, int totleSize, int currentSize,
			int sumSize) {

	}

	/**
	 * 当成功以字符串方式接收到响应数据时
	 * 
	 * @param sender
	 *            请求接收的对象
	 * @param data
	 *            响应数据
	 */
	public void onReceive(Object sender, String data) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(data);
		} catch (JSONException pe) {
			System.err.println(pe);
		}

		// Text that fails to parse reaches the Object overload as null, so subclasses must handle
		// null data.
		onReceive(sender, jobj);
	}

	/**
	 * 当成功以JSONObject方式接收到响应数据时
	 * 
	 * @param sender
	 *            请求接收的对象
	 * @param data
	 *            响应数据
	 */
	public void onReceive(Object sender, Object data) {

	}

	/**
	 * 当网络连接超时时
	 * 
	 * @param sender
	 *            请求接收的对象
	 */
	public void onTimeout(Object sender) {

	}

	/**
	 * 停止接收
	 */
	public void Stop() {
		// Only raises the flag; nothing here interrupts a receive in progress.
		callStop = true;
	}

	/**
	 * 当接收停止时
	 * 
	 * @param sender
	 *            请求接收的对象
	 * @param RequestData
	 *            待接收的请求数据
	 */
	public void onStop(Object sender, RequestPacket RequestData) {
		callStop = false;
	}

	/**
	 * 是否停止接收
	 * 
	 * @return 是否已请求停止
	 */
	public boolean isStop() {
		return callStop;
	}
};

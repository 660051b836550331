/*
 * Checked exception that carries only a message up to Exception.
 */
package shopowner.taobao.com.trans;

/**
 * HTTP服务器错误异常
 * 
 */
public class ServerException extends Exception {

	public ServerException(String message) {
		super(message);
	}
}

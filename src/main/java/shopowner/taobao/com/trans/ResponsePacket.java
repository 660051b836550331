/*
 * Holds one response's parsed result, raw HTML and API error, all null initially.
 */
package shopowner.taobao.com.trans;

/**
 * 响应数据包
 */
public class ResponsePacket {
	public Object Result;
	public String ResponseHTML;
	public ResponseError Error = null;

	public ResponsePacket() {
		this.Error = null;
		this.Result = null;
		this.ResponseHTML = null;
	}
}

/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package shopowner.taobao.com;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "shopowner.taobao.com.permission.JPUSH_MESSAGE";
	}
}

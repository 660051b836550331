/*
 * Service with no behavior: onBind returns null, so clients cannot bind to it.
 */
package shopowner.taobao.com;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package shopowner.taobao.com;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void welcomeStarts() {
		Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
		assertNotNull(w.findViewById(R.id.btnVIP));
	}
}

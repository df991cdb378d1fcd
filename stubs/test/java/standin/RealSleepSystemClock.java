// The host's part under Robolectric: SystemClock.sleep waits for real, as on Android, so the
// SDK's polling waits last as long as they are meant to.
package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// SystemClock.sleep ignores interrupts
			}
		}
	}
}

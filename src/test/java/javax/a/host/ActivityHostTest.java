/*
 * Checks that openUrl picks the intent by the address's scheme, reading each intent back from the
 * Robolectric shadow of the host activity.
 */
package javax.a.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.tordetix.android.PortActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordetix.android.PortTestRunner;

@RunWith(PortTestRunner.class)
public class ActivityHostTest {
	@Test
	public void openUrlViewsAWebAddressAndDialsATelephoneNumber() {
		PortActivity.Host host = PortActivity.start();
		host.openUrl("http://example.com/news");
		Intent view = shadowOf(host.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/news"), view.getData());

		// A tel: address is dialled rather than viewed, and its URI is passed on unchanged as the
		// intent's data.
		host.openUrl("tel:10086");
		Intent dial = shadowOf(host.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
	}
}

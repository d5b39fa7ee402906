/*
 * Tests WifiScanMatcher.findMatch against a single cached entry. The entry is recorded at time T
 * with cell id 7 and two BSSIDs, and hasData is set to true. The tests vary the cell time, the
 * Wi-Fi scan time, the cell id and the BSSID set, and check whether the same cached result is
 * returned or null.
 */
package location.gps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiScanMatcherTest
{
	private static final long T = 1000000L;

	private final WifiScanMatcher matcher = new WifiScanMatcher();
	private final LocationResult cached = new LocationResult();

	@Before
	public void setUp()
	{
		// The test writes the matcher's entry list and flag directly instead of filling them
		// through a scan.
		matcher.entries.add(new WifiScanMatcher.ScanEntry(snapshot(T, T, 7, "aa:aa", "bb:bb"), cached));
		matcher.hasData = true;
	}

	private static SignalSnapshot snapshot(long cellTime, long wifiTime, int cid, String... bssids)
	{
		List<ScanResult> results = new ArrayList<ScanResult>();
		for(String bssid : bssids) {
			ScanResult result = new ScanResult();
			result.BSSID = bssid;
			results.add(result);
		}
		// Only the two times, the cell id and the BSSIDs differ between snapshots; each ScanResult
		// carries nothing but its BSSID.
		return new SignalSnapshot(new WifiScan(results, wifiTime), new CellInfo(460, 0, 4321, cid, cellTime));
	}

	@Test
	public void cellMustMatchWithin20Seconds()
	{
		// A cell 20000 ms later still matches, even with the BSSIDs in reverse order; 20001 ms or
		// a different cell id does not.
		assertSame(cached, matcher.findMatch(snapshot(T + 20000L, T, 7, "bb:bb", "aa:aa")));
		assertNull(matcher.findMatch(snapshot(T + 20001L, T, 7, "aa:aa", "bb:bb")));
		assertNull(matcher.findMatch(snapshot(T, T, 8, "aa:aa", "bb:bb")));
	}

	@Test
	public void wifiMustMatchWithin40Seconds()
	{
		// A Wi-Fi scan 40000 ms older still matches; 40001 ms, or one BSSID changed, gives null.
		assertSame(cached, matcher.findMatch(snapshot(T, T - 40000L, 7, "aa:aa", "bb:bb")));
		assertNull(matcher.findMatch(snapshot(T, T - 40001L, 7, "aa:aa", "bb:bb")));
		assertNull(matcher.findMatch(snapshot(T, T, 7, "aa:aa", "cc:cc")));
	}

	@Test
	public void nothingMatchesWithoutData()
	{
		// With the flag cleared, even an exact copy of the cached snapshot finds nothing.
		matcher.hasData = false;
		assertNull(matcher.findMatch(snapshot(T, T, 7, "aa:aa", "bb:bb")));
	}
}

/*
 * Pairs the access-point list of one wifi scan with its time; SignalSnapshot pairs it with a
 * CellInfo.
 */
package location.gps;

import android.net.wifi.ScanResult;

import java.util.List;

public final class WifiScan
{
	List<ScanResult> results;
	/** ms */
	long time;

	WifiScan(final List<ScanResult> results, final long time)
	{
		this.results = results;
		this.time = time;
	}
}

/*
 * Looks up a stored LocationResult whose signal snapshot matches a new one. findMatch returns null
 * unless hasData is set; otherwise it returns the result of the first entry, in list order, whose
 * cell and wifi both match.
 */
package location.gps;

import android.net.wifi.ScanResult;

import java.util.LinkedList;
import java.util.List;

public final class WifiScanMatcher
{
	LinkedList<ScanEntry> entries = new LinkedList<ScanEntry>();

	boolean hasData;

	static final class ScanEntry
	{
		SignalSnapshot scan;
		LocationResult result;

		ScanEntry(SignalSnapshot scan, LocationResult result)
		{
			this.scan = scan;
			this.result = result;
		}
	}

	/* an entry matches when its cell info agrees within 20s and its wifi scan within 40s */
	public LocationResult findMatch(SignalSnapshot scan)
	{
		if(!hasData) {
			return null;
		}

		for(ScanEntry entry : entries) {
			SignalSnapshot match = entry.scan;
			// A null scan matches no entry, so the loop ends by returning null.
			if(scan != null) {
				WifiScan matchWifi = match.wifi;
				WifiScan scanWifi = scan.wifi;
				CellInfo matchCell = match.cell;
				CellInfo scanCell = scan.cell;

				// All four cell identifiers must be equal, and the times must be close: cell times
				// 15000 ms apart pass, 25000 ms apart fail.
				boolean sameCell = matchCell != null && scanCell != null &&
					matchCell.lac == scanCell.lac && matchCell.mcc == scanCell.mcc &&
					matchCell.mnc == scanCell.mnc && matchCell.cid == scanCell.cid &&
					Math.abs(matchCell.time - scanCell.time) <= 20000L;

				// Wifi is compared only when the cells already match. A missing scan or result
				// list on either side means no match, as do results that scanResultsDiffer reports
				// as different.
				boolean sameWifi = false;
				if(sameCell && matchWifi != null && scanWifi != null) {
					List<ScanResult> matchResults = matchWifi.results;
					List<ScanResult> scanResults = scanWifi.results;
					sameWifi = matchResults != null && scanResults != null &&
						Math.abs(matchWifi.time - scanWifi.time) <= 40000L &&
						!SdkContext.scanResultsDiffer(matchResults, scanResults);
				}

				if(sameCell && sameWifi) {
					return entry.result;
				}
			}
		}

		return null;
	}
}

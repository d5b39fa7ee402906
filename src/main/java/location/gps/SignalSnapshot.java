package location.gps;

/**
 * One wifi scan and cell observation, used as a cache key by WifiScanMatcher.
 */
public final class SignalSnapshot
{
	WifiScan wifi;
	CellInfo cell;

	/**
	 * Both parts are stored by reference.
	 */
	SignalSnapshot(final WifiScan wifi, final CellInfo cell)
	{
		this.wifi = wifi;
		this.cell = cell;
	}
}

/*
 * Holds one cell observation, its mcc, mnc, lac and cid, with the time it was seen in
 * milliseconds.
 */
package location.gps;

public final class CellInfo
{
	int mcc;
	int mnc;
	int lac;
	int cid;
	/** ms */
	long time;

	CellInfo(final int mcc, final int mnc, final int lac, final int cid, final long time)
	{
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.cid = cid;
		this.time = time;
	}
}

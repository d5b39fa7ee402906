package location.gps;

public final class LocationEvents
{
	public interface StatusListener
	{
		/* code 12002 is the gps provider; status 1 enabled, 0 disabled, -1 otherwise */
		void onStatus(int code, int status);
	}

	/**
	 * This class only holds listener types and cannot be instantiated.
	 */
	private LocationEvents()
	{
	}
}

package location.gps;

/**
 * A location result cached by WifiScanMatcher.
 */
public final class LocationResult
{
}

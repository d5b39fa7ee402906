package location.gps;

/**
 * The owner handed to LocationState.
 */
public final class LocationHelper
{
}

/**
 * Marker type for objects that deliver events. It declares no members.
 */
public interface EventSource
{
}

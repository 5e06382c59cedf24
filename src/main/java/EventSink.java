/**
 * Adds no members; any EventSink is simply an EventSource.
 */
public interface EventSink
  extends EventSource
{
}

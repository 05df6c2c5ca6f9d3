/*
 * Marker interface that adds no members to RecordHandler.
 */
package DradaTix;

public interface SnowflakeRecordHandler extends RecordHandler {
}

/*
 * Converts a row's timestamp column into a Timestamp, a LocalDateTime or a formatted string. The
 * constructor fixes a target zone name and a SimpleDateFormat from the request config and the
 * session. timestampMode then picks the source layout: mode 0 reads one scaled long, mode 2 reads
 * separate epoch and fraction fields, and any other mode yields null. Timestamp results are
 * shifted from UTC to the local or session zone when configured, while LocalDateTime results are
 * built in UTC without any shift.
 */
package DradaTix;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

class TimestampValueReader extends TemporalConverter {

  private int timestampMode;
  private SimpleDateFormat formatter;
  private TimeZone timeZone;
  private String timeZoneName;

  public TimestampValueReader(FieldMetadata metadata, RequestConfig config, SessionState sessionHelper
                             ) throws Exception {
    super(metadata, config, sessionHelper);

    timestampMode = metadata.getTimestampMode();

    // convertdatetimetogmt forces "UTC" and overrides ClientTimestampNTZTimezone. The readers
    // later compare the zone name case-insensitively against "Local" and "Session".
    boolean convertToGmt = config.getBoolean("convertdatetimetogmt", false);
    if (convertToGmt) {
      timeZoneName = "UTC";
    } else {
      timeZoneName = config.getProperty("ClientTimestampNTZTimezone");
    }
    // timeZone is set only for "Session". For any other name it stays null, and the formatter
    // falls back to defaultZone for "Local" or to utcZone otherwise.
    if (StringUtils.equalsIgnoreCase(timeZoneName, "Session")) {
      String sessionTZ = sessionHelper.getTimeZoneName();
      timeZone = TimeZone.getTimeZone(sessionTZ);
    }

    // The NTZ-specific format takes precedence, and the general timestamp format is used when it
    // is empty.
    String timestampFormat = sessionHelper.getTimestampNtzFormat();
    if (StringUtils.isNullOrEmpty(timestampFormat)) {
      timestampFormat = sessionHelper.getTimestampFormat();
    }
    String format = normalizeFractionFormat(timestampFormat, this.columnSpec);
    formatter = new SimpleDateFormat(format);
    formatter.setTimeZone(timeZone != null ? timeZone : StringUtils.equalsIgnoreCase(timeZoneName, "Local") ? defaultZone : utcZone);
  }

  @Override
  protected String getString(int columnIndex, RowReader currentRow
                            ) throws Exception {
    Timestamp timestamp = readTimestampValue(columnIndex, currentRow, true);
    // A null from the reader, caused by an overflowing epoch or an unrecognised mode, gives a null
    // string instead of a formatted one.
    return timestamp == null ? null : formatter.format(timestamp);
  }

  @Override
  protected Timestamp getTimestamp(int columnIndex, RowReader currentRow
                                  ) throws Exception {
    // getObject returns either a Timestamp or null, so this cast holds.
    return (Timestamp) getObject(columnIndex, currentRow);
  }

  @Override
  protected LocalDateTime getLocalDateTime(int columnIndex, RowReader currentRow) throws Exception {
    LocalDateTime ts = null;
    if (timestampMode == 0) {
      ts = readLocalDateTime(columnIndex, currentRow);
    } else if (timestampMode == 2) {
      ts = readEpochLocalDateTime(columnIndex, currentRow);
    }
    return ts;
  }

  @Override
  public Object getObject(int columnIndex, RowReader currentRow
                         ) throws Exception {
    Object object = null;
    if (timestampMode == 0) {
      object = readTimestamp(columnIndex, currentRow, false);
    } else if (timestampMode == 2) {
      object = readEpochTimestamp(columnIndex, currentRow, false);
    }
    return object;
  }

  private Object readObject(int columnIndex, RowReader currentRow, boolean showTZ
                         ) throws Exception {
    Object object = null;
    if (timestampMode == 0) {
      object = readTimestamp(columnIndex, currentRow, showTZ);
    } else if (timestampMode == 2) {
      object = readEpochTimestamp(columnIndex, currentRow, showTZ);
    }
    return object;
  }

  private Timestamp readTimestampValue(int columnIndex, RowReader currentRow, boolean showTZ
                                      ) throws Exception {
    return (Timestamp) readObject(columnIndex, currentRow, showTZ);
  }

  private Timestamp readTimestamp(int columnIndex, RowReader currentRow, boolean showTZ
                                 ) throws Exception {
    long raw = currentRow.getLong(columnIndex);
    // The raw value counts units of 10^-scale seconds. With scale 3 and raw -1500, seconds is -1
    // and the fraction is -500, so nanos is -500000000. The borrow below turns this into seconds
    // -2 and nanos 500000000, which is 1.5 seconds before the epoch.
    long seconds = raw / powerOfTen(columnSpec.scale);
    long fraction = raw % powerOfTen(columnSpec.scale);
    int nanos = (int) (fraction * powerOfTen(9 - columnSpec.scale));
    if (nanos < 0) {
      seconds--;
      nanos += 1000000000;
    }
    // The milliseconds come from whole seconds only. setNanos then supplies the entire sub-second
    // part.
    Timestamp timestamp = new Timestamp(seconds * powerOfTen(3));
    timestamp.setNanos(nanos);
    // Converte Timestamp de GMT...
    if (StringUtils.equalsIgnoreCase(timeZoneName, "Local")) {
      timestamp = shiftTimestamp(timestamp, utcZone, defaultZone);
    } else if (StringUtils.equalsIgnoreCase(timeZoneName, "Session")) {
      timestamp = shiftTimestamp(timestamp, utcZone, timeZone);
    }
    timestamp = adjustTimestampOffset(timestamp);
    return timestamp;
  }
  
  private Timestamp readEpochTimestamp(int columnIndex, RowReader currentRow, boolean showTZ
                                      ) throws Exception {
    long epoch = currentRow.getLong(columnIndex, "epoch");
    int frac = currentRow.getInt(columnIndex, "fraction");
    // An epoch that isOverflow rejects yields null before any Timestamp is built.
    if (isOverflow(epoch)) {
      return null;
    }
    Timestamp timestamp = new Timestamp(epoch * powerOfTen(3));
    // The fraction field is used directly as the nanoseconds of the second.
    timestamp.setNanos(frac);
    // Converte Timestamp de GMT...
    if (StringUtils.equalsIgnoreCase(timeZoneName, "Local")) {
      timestamp = shiftTimestamp(timestamp, utcZone, defaultZone);
    } else if (StringUtils.equalsIgnoreCase(timeZoneName, "Session")) {
      timestamp = shiftTimestamp(timestamp, utcZone, timeZone);
    }
    timestamp = adjustTimestampOffset(timestamp);
    return timestamp;
  }
  
  private LocalDateTime readLocalDateTime(int columnIndex, RowReader currentRow
                                 ) throws Exception {
    long raw = currentRow.getLong(columnIndex);
    long seconds = raw / powerOfTen(columnSpec.scale);
    long fraction = raw % powerOfTen(columnSpec.scale);
    int nanos = (int) (fraction * powerOfTen(9 - columnSpec.scale));
    if (nanos < 0) {
      seconds--;
      nanos += 1000000000;
    }
    // Uses the same scale arithmetic and borrow as readTimestamp, but the wall-clock time is taken
    // in UTC with no zone shift or offset adjustment.
    return LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);
  }
  
  private LocalDateTime readEpochLocalDateTime(int columnIndex, RowReader currentRow
                                      ) throws Exception {
    long epoch = currentRow.getLong(columnIndex, "epoch");
    int frac = currentRow.getInt(columnIndex, "fraction");
    if (isOverflow(epoch)) {
      return null;
    }
    return LocalDateTime.ofEpochSecond(epoch, frac, ZoneOffset.UTC);
  }
  
}

/*
 * Base for converters that turn a column's raw values into JDBC date, time, timestamp, string or
 * object values. create reads the column's logicalType and scale properties to pick a concrete
 * subclass and may wrap timestamp converters in a GMT converter; the constructor stores metadata
 * and session handles and parses the properties into a ColumnSpec. convertByType dispatches a
 * requested JDBC type to the abstract getters, and the static helpers shift timestamps between
 * zones, apply a calendar offset to early dates and scale values by powers of ten.
 */
package DradaTix;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.TimeZone;

abstract class TemporalConverter {
   

   /**
    * defaultZone is read once at class load, so a later change of the JVM default zone is not seen
    * here.
    */
   protected static TimeZone
   	defaultZone = TimeZone.getDefault(),
   	utcZone = TimeZone.getTimeZone("UTC");
   /**
    * One Calendar per thread for zoneOffsetDiff, which sets zone and time on it before reading
    * fields.
    */
   private static final ThreadLocal<Calendar>
       calCache = new ThreadLocal<Calendar>() {};
   /**
    * 10^0 to 10^9; valid indexes are 0 to 9.
    */
   protected static final int[]
   	powersOfTen =
			new int[] { 1, 10,  100,  1000, 10000, 100000, 1000000,
						10000000, 100000000, 1000000000};
	
 
	protected FieldMetadata resultSetMeta;
	protected ColumnSpec columnSpec;
	protected RequestConfig sessionConfig;
	protected SessionState sessionHelper;
	protected TypeMapper typeMapper;
	
	
	
	/**
	 * Returns null when logicalType is missing or empty, matches none of the listed names, or is
	 * FIXED with scale 0 or less; names compare ignoring case and a later duplicate property wins.
	 */
	public static TemporalConverter create(FieldMetadata metaData, RequestConfig sessionConfig, SessionState session) throws Exception {
		
		TemporalConverter theConverter = null;
		String strLogicalType = null;
		int scale = 0;
		int propertyCount = metaData.getPropertyCount();
		for (int index = 0; index < propertyCount; index++) {
			NamedValue2 property = metaData.getProperty(index);
			String name = property.getName();
			String value = property.getValue();
			if (StringUtils.equalsIgnoreCase(name, "logicalType")) {
				strLogicalType = value;
			} else if (StringUtils.equalsIgnoreCase(name, "scale")) {
				scale = StringUtils.toInt(value, 0);
			}
		}
		
		if (!StringUtils.isNullOrEmpty(strLogicalType)) {
			boolean convertToGMT = sessionConfig.getBoolean("convertdatetimetogmt", false);
			if (StringUtils.equalsIgnoreCase(strLogicalType, "DATE")) {
				theConverter = new DateConverter(metaData, sessionConfig, session);
			} else if (StringUtils.equalsIgnoreCase(strLogicalType, "TIME")) {
				theConverter = new TimeConverter(metaData, sessionConfig, session);
			} else if (StringUtils.equalsIgnoreCase(strLogicalType, "TIMESTAMP_LTZ")) {
				// Local Time Zone
				theConverter = new LocalTimestampConverter(metaData, sessionConfig, session);
				// The GMT converter takes the plain one as its inner converter and replaces it in
				// theConverter; the same holds for the other two timestamp kinds.
				if (convertToGMT) {
					theConverter = new GmtTimestampConverter(metaData, theConverter, sessionConfig,
						session);
				}
			} else if (StringUtils.equalsIgnoreCase(strLogicalType, "TIMESTAMP_NTZ")) {
				// No Time Zone
				theConverter = new TimestampValueReader(metaData, sessionConfig, session);
				if (convertToGMT) {
					theConverter = new GmtTimestampConverter(metaData, theConverter, sessionConfig,
						session);
				}
			} else if (StringUtils.equalsIgnoreCase(strLogicalType, "TIMESTAMP_TZ")) {
				// Time Zone
				theConverter = new TimestampTzConverter(metaData, sessionConfig, session);
				if (convertToGMT) {
					theConverter = new GmtTimestampConverter(metaData, theConverter, sessionConfig,
						session);
				}
			} else if(StringUtils.equalsIgnoreCase(strLogicalType, "FIXED") && scale > 0) {
				theConverter = new ScaledBigDecimalConverter(metaData, sessionConfig, session, scale);
			}
		}
		
		return theConverter;
	}
	
	
	protected TemporalConverter(FieldMetadata metaData, RequestConfig sessionConfig, SessionState session) throws Exception {
		this.resultSetMeta = metaData;
		this.sessionConfig = sessionConfig;
		this.sessionHelper = session;

		this.columnSpec = readColumnSpec(this.resultSetMeta);

	}
	
	/**
	 * Types without a case go to getObject, whose result depends on the subclass.
	 */
	public Object convertByType(int columnIndex, int type, RowReader rowReader) throws Exception{
		switch (type) {
            case Types.VARCHAR:
                return getString(columnIndex, rowReader);
            case Types.TIME:
                return getTime(columnIndex, rowReader);
            case Types.DATE:
                return getDate(columnIndex, rowReader);
            case Types.TIMESTAMP:
                return getTimestamp(columnIndex, rowReader);
            case 132183:
                return getLocalDateTime(columnIndex, rowReader);
            default:
               return getObject(columnIndex, rowReader);
                	
        }	
	}
	
	protected abstract String getString(int columnIndex, RowReader rowReader) throws Exception;
	
	
	/** The date of the value's timestamp; converters whose values are not instants override it. */
	protected Date getDate(int columnIndex, RowReader rowReader) throws Exception {
		Timestamp ts = getTimestamp(columnIndex, rowReader);
		return ts == null ? null : new Date(ts.getTime());
	}
		
	/** The time of the value's timestamp; converters whose values are not instants override it. */
	protected Time getTime(int columnIndex, RowReader rowReader) throws Exception {
		Timestamp ts = getTimestamp(columnIndex, rowReader);
		return ts == null ? null : new Time(ts.getTime());
	}
	
	protected abstract Timestamp getTimestamp(int columnIndex, RowReader rowReader) throws Exception;
		
	protected abstract LocalDateTime getLocalDateTime(int columnIndex, RowReader rowReader) throws Exception;

	public abstract Object getObject(int columnIndex, RowReader rowReader) throws Exception;
	
	/**
	 * Multiplies by 10^(9 - scale), widening a value with scale fraction digits to nine, e.g. 123
	 * with scale 3 becomes 123000000; scale must lie in 0 to 9.
	 */
	protected static long scaleValue(long val, int scale) {
		return val * powersOfTen[9 - scale]; 
	}
	
	/**
	 * Multiplies 10^9 chunks so scales above 9 work, e.g. 12 gives 10^9 · 10^3; the result fits a
	 * long only up to scale 18.
	 */
	protected static long powerOfTen(int scale) { 
		long divisor = 1;
		int exp = scale;
		
		while (exp > 9) {
			divisor *= powersOfTen[9];
			exp -= 9;
		}
		
		divisor *= powersOfTen[exp];
		return divisor;
	}
	
	/**
	 * Returns the input itself when the offset is 0; otherwise a shifted copy whose nanos are set
	 * back, because the Timestamp(long) constructor derives nanos from the millisecond part.
	 */
	protected static Timestamp adjustTimestampOffset(Timestamp tempTimestamp) {
		
		long offset = julianCalendarOffset(tempTimestamp);
		Timestamp adjustedTimestamp;
		if(offset != 0L) {
			adjustedTimestamp = new Timestamp(tempTimestamp.getTime() + offset); 
			adjustedTimestamp.setNanos(tempTimestamp.getNanos());
		} else {
			adjustedTimestamp = tempTimestamp;
		}
		return adjustedTimestamp;
	}
	
	/**
	 * Non-zero only for instants before the fixed cutoff; the year comes from a Calendar in the
	 * default zone, and dates up to February 28 count toward the previous year. Example: 15 March
	 * 1500 gives 15 - 15 / 4 - 2 = 10 days, 864000000 ms.
	 */
	public static long julianCalendarOffset(java.util.Date tempDate) {
		long millis = tempDate.getTime();
		if(millis < -12220156800000L) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(tempDate);
			int millenium = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int date = calendar.get(Calendar.DATE);
			
			if (month == Calendar.JANUARY || (month == Calendar.FEBRUARY && date <= 28)) {
				millenium--;
			}
			
			millenium /= 100;
			return (millenium - millenium / 4 - 2) * 86400000L;
		} else {
			return 0L;
		}
	}
	
	/**
	 * True outside Long.MIN_VALUE / 1000 to Long.MAX_VALUE / 1000, the range in which multiplying
	 * by 1000 cannot overflow.
	 */
	protected static boolean isOverflow(long val) {
		long maxVal = Long.MAX_VALUE / powerOfTen(3);
		long minVal = Long.MIN_VALUE / powerOfTen(3);
		
		return val < minVal || val > maxVal;
	}
	
	/**
	 * From-zone offset minus to-zone offset in ms, 0 when the IDs match ignoring case. With no
	 * daylight saving in either zone both offsets are read at the instant; otherwise the to-zone
	 * offset is looked up for the wall-clock fields the instant shows in the from-zone. Example: a
	 * fixed UTC+2 zone to UTC gives 7200000.
	 */
	protected static long zoneOffsetDiff(Timestamp tempTimestamp, TimeZone tempFromTimeZone, TimeZone tempToTimeZone) {
		if (StringUtils.equalsIgnoreCase(tempFromTimeZone.getID(), tempToTimeZone.getID())) {
			return 0L;
		}
		long millisUTC = tempTimestamp.getTime();
		if (!tempFromTimeZone.useDaylightTime() && !tempToTimeZone.useDaylightTime()) {
			return (long)tempFromTimeZone.getOffset(millisUTC) - (long)tempToTimeZone.getOffset(millisUTC);
		} else {
			int fromOffsetDiff = tempFromTimeZone.getOffset(millisUTC);
			Calendar calendar = calCache.get();
			if(calendar == null) {
				calendar = Calendar.getInstance();
				calCache.set(calendar);
			}
			calendar.setTimeZone(tempFromTimeZone);
			calendar.setTimeInMillis(millisUTC);
			int millisInDay = 
					( ( ( (calendar.get(Calendar.HOUR_OF_DAY)) * 60 + (calendar.get(Calendar.MINUTE)) ) * 60 + (calendar.get(Calendar.SECOND)) ) * 1000 + (calendar.get(Calendar.MILLISECOND)) );
			int toOffsetDiff = 
					tempToTimeZone.getOffset( (calendar.get(Calendar.ERA)), (calendar.get(Calendar.YEAR)), (calendar.get(Calendar.MONTH)), 
							(calendar.get(Calendar.DATE)), (calendar.get(Calendar.DAY_OF_WEEK)), millisInDay);
			return (long)fromOffsetDiff - (long)toOffsetDiff;
		}
	}
	
	/**
	 * Returns the same object when the difference is 0; otherwise adds it to the millis and
	 * restores the nanos.
	 */
	protected static Timestamp shiftTimestamp(Timestamp tempTimestamp, TimeZone tempFromTimeZone, TimeZone tempToTimeZone) {
		long zoneOffsetDiff = zoneOffsetDiff(tempTimestamp, tempFromTimeZone, tempToTimeZone);
		if(zoneOffsetDiff == 0L) {
			return tempTimestamp;
		}
		int nanos = tempTimestamp.getNanos();
		Timestamp result = new Timestamp( tempTimestamp.getTime() + zoneOffsetDiff );
		result.setNanos(nanos);
		return result;
	}
	
	/**
	 * Replaces each formatPatterns token in array order, then turns the FF fraction token into S
	 * letters: FF at the end means 9 digits, FF plus a digit uses that digit, and FF plus anything
	 * else uses columnSpec.scale. Example: HH24:MI:SS.FF3 becomes HH:mm:ss.SSS.
	 */
	protected static String normalizeFractionFormat(String format, ColumnSpec columnSpec) throws Exception{
		
		for(int i = 0; i < formatPatterns.length; i++) {
	   		format = StringUtils.replace(format, formatPatterns[i].pattern, formatPatterns[i].getJavaPattern());
	   	}
		
		int ind = -1;
		int fractionIndex = format.indexOf("FF");
		String fractionToken = "FF";
		
		int digits;
		if (fractionIndex >= 0) {
			if (format.length() == fractionIndex + 2) {
				digits = 9;
			} else {
				char convertChar = format.charAt(fractionIndex + 2);
				
				if (Character.isDigit(convertChar)) {
					digits = convertChar - 48;
					fractionToken = fractionToken + convertChar;
				} else {
					digits = columnSpec.scale;
				}
				
			}
			
			StringBuilder builder = new StringBuilder();
			
			for(int i = 0; i < digits; ++i) {
			     	builder.append("S");
			}
			
			format = StringUtils.replace(format, fractionToken, builder.toString());
		}
		
		return format;
	}
	
	/**
	 * Applied in array order, so TZH:TZM and TZHTZM must stay ahead of TZH, which would otherwise
	 * leave their TZM part behind.
	 */
	public static final FormatMapping[] formatPatterns = new FormatMapping[]{
			new FormatMapping("YY", "yy", "yy"),
			new FormatMapping("YYYY", "yyyy", "yyyy"),
			new FormatMapping("MON", "MMM", "MMM"),
			new FormatMapping("DD", "dd", "dd"),
			new FormatMapping("DY", "EEE", "ddd"),
			new FormatMapping("HH24", "HH", "HH"),
			new FormatMapping("HH12", "hh", "hh"),
			new FormatMapping("AM", "a", "tt"),
			new FormatMapping("PM", "a", "tt"),
			new FormatMapping("MI", "mm", "mm"),
			new FormatMapping("SS", "ss", "ss"),
			new FormatMapping("TZH:TZM", "XXX", "zzz"),
			new FormatMapping("TZHTZM", "XX", "zzz"),
			new FormatMapping("TZH", "X", "zz"),
			new FormatMapping("TZD", "z", "zzz")
	};
	
	
	/**
	 * Unknown properties are ignored and a later duplicate overwrites an earlier one; fields with
	 * no property keep their ColumnSpec defaults.
	 */
	private ColumnSpec readColumnSpec(FieldMetadata metaData) throws Exception {
		ColumnSpec columnSpec = new ColumnSpec();
		
		int propertyCount = metaData.getPropertyCount();
		for (int index = 0; index < propertyCount; ++index) {
			NamedValue2 property = metaData.getProperty(index);
			String name = property.getName();
			String value = property.getValue();
			if (StringUtils.equalsIgnoreCase(name, "byteLength")) {
				columnSpec.byteLength = StringUtils.toInt(value, 0);
			} else if (StringUtils.equalsIgnoreCase(name, "scale")) {
				columnSpec.scale = StringUtils.toInt(value, 0);
			} else if (StringUtils.equalsIgnoreCase(name, "charLength")) {
				columnSpec.charLength = StringUtils.toInt(value, 0);
			} else if (StringUtils.equalsIgnoreCase(name, "logicalType")) {
				columnSpec.logicalType = value;
			} else if (StringUtils.equalsIgnoreCase(name, "precision")) {
				columnSpec.precision = StringUtils.toInt(value, 0);
			}
		}
		
		return columnSpec;
	}

}

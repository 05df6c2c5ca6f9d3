/*
 * Converts integral column values to BigDecimal with a fixed scale and refuses every date and time
 * conversion. getObject treats an integral value as the unscaled digits of the number, and
 * getString prints the result without exponent notation.
 */
package DradaTix;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;

class ScaledBigDecimalConverter extends TemporalConverter {

	/**
	 * Number of decimal places implied in integral column values.
	 */
	private int scale;

	protected ScaledBigDecimalConverter(FieldMetadata metadata, RequestConfig config, SessionState session, int scale) throws Exception {
		super(metadata, config, session);
		this.scale = scale;
    }

	@Override
	protected String getString(int columnIndex, RowReader record) throws Exception {
		Object object = getObject(columnIndex, record);
		if (object != null && object instanceof BigDecimal) {
			// toPlainString avoids exponent form: the unscaled value 1 at scale 10 prints as
			// 0.0000000001 instead of 1E-10.
			return ((BigDecimal)object).toPlainString();
		}
		return object != null ? object.toString() : null;
	}

	@Override
	protected Date getDate(int columnIndex, RowReader record) throws Exception
    {
        // Each temporal getter throws, and its message names the column's type from resultSetMeta.
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().format("Unable to cast [{0}] to a Date.", new Object[] {
            resultSetMeta.getTypeName()
        }).build());
    }

    @Override
    protected Time getTime(int columnIndex, RowReader record) throws Exception 
    {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().format("Unable to cast [{0}] to a Time.", new Object[] {
            resultSetMeta.getTypeName()
        }).build());
    }

    @Override
    protected Timestamp getTimestamp(int columnIndex, RowReader record) throws Exception 
    {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().format("Unable to cast [{0}] to a Timestamp.", new Object[] {
            resultSetMeta.getTypeName()
        }).build());
    }

    @Override
    protected LocalDateTime getLocalDateTime(int columnIndex, RowReader record) throws Exception 
    {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().format("Unsupported conversion: Conversion from Snowflake type \'{0}\' to \'{1}\' is not supported.", new Object[] {
            resultSetMeta.getTypeName(), "LocalDateTime"
        }).build());
    }

	@Override
	public Object getObject(int columnIndex, RowReader record) throws Exception
	{
		Object object = record.getValue(columnIndex);
		if (object instanceof BigDecimal) {
			// A BigDecimal keeps its own scale; the scale field is not applied to it.
			return object;
		}
		if (object instanceof Long) {
			// The integer is the unscaled value, so 12345 at scale 2 becomes 123.45.
			return BigDecimal.valueOf(((Long)object).longValue(), scale);
		}
		if (object instanceof Integer) {
			return BigDecimal.valueOf(((Integer)object).intValue(), scale);
		}
		if (object instanceof Short) {
			return BigDecimal.valueOf(((Short)object).shortValue(), scale);
		}
		if (object instanceof Byte) {
			return BigDecimal.valueOf(((Byte)object).byteValue(), scale);
		}
		// Any other type, including null or floating-point values, yields null.
		return null;
	}
}

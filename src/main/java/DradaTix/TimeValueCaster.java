/*
 * Formats time values as text, using opt.path as the pattern, or "HH:mm:ss.fff" when that is
 * empty; null input gives null.
 */
package DradaTix;

import java.sql.Time;

class TimeValueCaster implements ValueCaster
{
	@Override
	public Object castTime(Object time, Options opt) throws Exception
	{
		if(time == null) return null;
		String format = "HH:mm:ss.fff";
		if(!StringUtils.isNullOrEmpty(opt.path))
			format = opt.path;
		if(time instanceof Time)
		{
			return new SnowflakeDateTime((Time)time).format(format, opt.secure);
		}
		else if(time instanceof SnowflakeDateTime)
		{
			return ((SnowflakeDateTime)time).format(format, opt.secure);
		}
		else if(time instanceof java.time.LocalTime)
			return castTime(new Time(Time.valueOf((java.time.LocalTime)time).getTime() + ((java.time.LocalTime)time).getNano() / 1000000), opt);
		else
			throw new FunctionException("TimeValueCast", "The column type() is not the same as the object type(" + time.getClass().getName() + ")");
	}
}

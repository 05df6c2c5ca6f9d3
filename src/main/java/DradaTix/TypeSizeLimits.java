package DradaTix;

public class TypeSizeLimits extends TypeLimits {
	static {
		// Shared instance, created with no connection properties.
		instance = new TypeSizeLimits(null);
	}

	//
	// Constructor
	//
	// @param config the connection properties
	//
	public TypeSizeLimits(RequestConfig config) {
		super(config);
	}

	//
	// Returns the column size for the given type code
	//
	@Override
	public int getColumnSize(
			int typeCode,
			int length,
			int scale,
			String format,
			boolean truncateAllowed) {
		// Unlisted codes return length unchanged.
		switch (typeCode) {
			case -6:
				return(4);
			case -5:
			case 5003:
				return(20);

			// Binary data, capped to the configured maximum
			case -2: {
				int size = length;

				// -1 means no length was given, and for the maximum it means no cap. Example:
				// length -1, defaultBinaryLength -1 and maxBinaryLength 1000 give 2000, which is
				// then capped to 1000.
				if (size == -1) {
					if (defaultBinaryLength != -1)
						size = defaultBinaryLength;
					else
						size = 2000;
				}

				if (maxBinaryLength != -1 && size > maxBinaryLength)
					size = maxBinaryLength;

				return(size);
			}

			// Character data, optionally truncated to the maximum string length
			case 1:
			case 12: {
				int size = length;

				if (size == -1)
					size = 2000;

				int maxSize = getMaxStringLength();

				// The cap applies only when truncateAllowed is true. Otherwise a length above the
				// maximum is returned as is.
				if (truncateAllowed && maxSize != -1 && maxSize < size)
					return(maxSize);

				return(size);
			}

			case 2:
			case 3:
				// A configured value outside 0 to 40 falls back to 40: 50 or -1 gives 40, while 0
				// gives 0.
				return(numericPrecision > -1 && numericPrecision <= 40 ?
						numericPrecision :
						40);
			case 4:
				return(11);
			case 5:
				return(6);
			case 6:
				return(13);
			case 8:
				return(22);
			case 16:
				// Same clamp as for precision: the configured size is used only when it lies
				// between 0 and the type's own default.
				return(booleanSize > -1 && booleanSize <= 5 ?
						booleanSize :
						5);
			case 91:
				return(dateSize > -1 && dateSize <= 10 ?
						dateSize :
						10);
			case 92:
				return(timeSize > -1 && timeSize <= 12 ?
						timeSize :
						12);
			case 93:
				return(timestampSize > -1 && timestampSize <= 29 ?
						timestampSize :
						29);
			case 5000:
				return(3);
			case 5001:
				return(5);
			case 5002:
				return(10);

			default:
				return(length);
		}
	}

	//
	// Returns the default precision for the given type
	//
	// @param typeCode the type code
	// @result the default precision
	//
	@Override
	protected int getDefaultPrecision(
			int typeCode) {
		// Unlisted codes get 0.
		switch (typeCode) {
			case -6:
				return(3);
			case -5:
			case 5002:
				return(19);
			case 2:
			case 3:
			case 5003:
				return(38);
			case 4:
			case 5001:
				return(10);
			case 5:
			case 5000:
				return(5);
			case 6:
				return(7);
			case 8:
				return(15);
			case 12:
			case 91:
			case 92:
			case 93:
				return(2000);
			case 16:
				return(1);

			default:
				return(0);
		}
	}

	//
	// Returns the default scale for the given type
	//
	// @param typeCode the type code
	// @result the default scale
	//
	@Override
	protected int getDefaultScale(
			int typeCode) {
		switch (typeCode) {
			case -6:
			case -5:
			case 4:
			case 5:
			case 16:
			case 91:
			case 5000:
			case 5001:
			case 5002:
			case 5003:
				return(0);

			case 2:
			case 3:
				return(6);
			case 92:
				return(3);
			case 93:
				return(3);
			default:
				return(0);
		}
	}
}

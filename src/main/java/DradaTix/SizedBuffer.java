/*
 * Options object whose buffer size is set to 2048 after base setup.
 */
package DradaTix;

public class SizedBuffer extends OptionsBase
{
	public SizedBuffer(Object db_params, Object parent)
	{
		super(db_params, parent, 0x6);
		setBufferSize(2048);
	}
}

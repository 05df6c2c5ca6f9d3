/*
 * Numeric type whose constructor always sets the fixed bounds 19 and 4.
 */
package DradaTix;

class BoundedNumberType extends NumericType
{

    public BoundedNumberType()
    {
        setBounds(19, 4);
    }
}

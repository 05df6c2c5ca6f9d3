/*
 * Type descriptor whose constructor only sets its tag to 0x16.
 */
package DradaTix;

class FixedTypeDescriptor extends TypeDescriptor {

    public FixedTypeDescriptor() {
        this.tag = 0x16;
    }

}

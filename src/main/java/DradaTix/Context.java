package DradaTix;

/** What a ByteHolder's payload names. */
class Context {
  String name = "";
}

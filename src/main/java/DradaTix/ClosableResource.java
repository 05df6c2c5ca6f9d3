package DradaTix;

/** A resource a query context closes when it closes. */
interface ClosableResource {
    void close() throws Exception;
}

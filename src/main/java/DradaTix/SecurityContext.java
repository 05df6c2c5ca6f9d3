package DradaTix;

/** What an authenticated connection carries about its security set-up. */
interface SecurityContext {
}

package DradaTix;

/** Type of the certificate extensions. */
interface Extension {
}

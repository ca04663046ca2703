package okhttp3.internal.u3007u3007;

import java.io.IOException;

/**
 * Adds no members of its own, so it carries no message and is recognized only by type.
 */
public final class O8u3007oO8u300788 extends IOException {}

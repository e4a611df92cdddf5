/*
 * Holds the single SLF4J logger named kolos-loader that the other classes share.
 */
package io.solvono;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Общий логгер Kolos Loader. */
final class KolosLog {
    static final Logger LOG = LoggerFactory.getLogger("kolos-loader");

    private KolosLog() {
    }
}

// Plain stand-in for the type system's booter, which cannot be had: it only records that the boot happened, once.
package com.torrotro.deployit.booter.local;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalBooter {
    private static boolean booted = false;

    public static synchronized void boot() {
        if (!booted) {
            booted = true;
            logger.debug("Type system booted.");
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(LocalBooter.class);
}

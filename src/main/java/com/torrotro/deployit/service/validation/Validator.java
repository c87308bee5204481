package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public class Validator {

    /**
     * Carries the configuration items that failed validation as its entity.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class ValidationsFailedException extends DeployitException {
        /**
         * The list must not be null. The message carries the count, e.g. "Validation failed on 3
         * configuration items", and the status is 400 from the annotation.
         */
        public ValidationsFailedException(List<ConfigurationItem> cis) {
            super("Validation failed on " + cis.size() + " configuration items");
            setEntity(cis);
        }
    }

    /**
     * The JSON entity holding the configuration items that failed validation.
     */
    public static class ValidatedCis {
        /**
         * Holds the list as given, without copying it.
         */
        private final List<ConfigurationItem> cis;

        public ValidatedCis(List<ConfigurationItem> cis) {
            this.cis = cis;
        }

        public List<ConfigurationItem> getCis() {
            return cis;
        }
    }
}

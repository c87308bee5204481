// Stand-in for the plugin API library, which cannot be had: the least a configuration item needs to be written out.
package com.torrotro.deployit.plugin.api.udm;

public interface ConfigurationItem {
    String getId();
}

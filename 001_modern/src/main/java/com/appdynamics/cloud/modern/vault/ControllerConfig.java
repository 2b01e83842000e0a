package com.appdynamics.cloud.modern.vault;

import com.appdynamics.cloud.modern.config.FileControllerConfig;

/**
 * The controller-info secret. It holds the same settings as the controller settings file, and
 * Gson binds the secret's keys to them by field name.
 */
public class ControllerConfig extends FileControllerConfig {

}

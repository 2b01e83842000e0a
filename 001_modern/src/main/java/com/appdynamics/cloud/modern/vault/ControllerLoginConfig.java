package com.appdynamics.cloud.modern.vault;

import com.appdynamics.cloud.modern.config.FileControllerConfig;

/**
 * The controller-login-info secret: the user name and password of the controller settings, bound
 * by Gson to their field names.
 */
public class ControllerLoginConfig extends FileControllerConfig {

}

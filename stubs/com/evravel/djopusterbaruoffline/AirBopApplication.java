/*
 * Stand-in for the push-notification service's application base class: the service can't be
 * reached here, so it is a plain Application.
 */
package com.evravel.djopusterbaruoffline;

import android.app.Application;

public class AirBopApplication extends Application {
}

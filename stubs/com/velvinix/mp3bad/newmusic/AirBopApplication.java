// Stand-in for the AirBop push service's Application base class, which is not rebuilt here:
// it registers for no push messages and only passes the Application lifecycle on.
package com.velvinix.mp3bad.newmusic;

import android.app.Application;

public class AirBopApplication extends Application {
}

// Stand-in for the AirBop push-notification SDK's Application base class, which is an outside
// service and is not rebuilt here. It registers for no push messages; it only gives
// MivorioApplication the base class it extends.
package com.mivorio.dev130378.app204275;

import android.app.Application;

public class AirBopApplication extends Application {
}

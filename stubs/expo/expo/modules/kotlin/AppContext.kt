// Stand-in for expo-modules-core's AppContext (the Expo runtime can't be had here): the app's
// Context as the module reads it.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

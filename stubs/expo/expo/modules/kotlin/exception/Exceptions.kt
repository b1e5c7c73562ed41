// Stand-in for expo-modules-core's Exceptions: the one that ClabelPrinterModule throws.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost.")
}

// Stand-in for the Expo runtime's side of a module (expo-modules-core can't be had here): it gives
// the module its AppContext, reads its definition, calls a function by name off the caller's thread
// as JavaScript does, and runs OnDestroy when the module is torn down.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ModuleHost(module: Module, appContext: AppContext) {
  private val definition = module.apply { this.appContext = appContext }.definition()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val name get() = definition.name

  /** Starts [function] with [args]; the future holds its result or its exception. */
  fun call(function: String, vararg args: Any?): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val target = definition.functions[function]
      ?: return result.apply { completeExceptionally(NoSuchMethodException("$name has no function $function.")) }
    scope.launch {
      try {
        result.complete(target.invoke(args.toList()))
      } catch (error: Throwable) {
        result.completeExceptionally(error)
      }
    }
    return result
  }

  fun destroy() = definition.onDestroy()
}

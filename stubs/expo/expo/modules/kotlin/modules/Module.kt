// Stand-in for expo-modules-core's Module and its definition builder: what ClabelPrinterModule
// calls, and what a host reads back from the definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunction
import expo.modules.kotlin.functions.AsyncFunctionBuilder

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunction>,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  /**
   * This stays empty when Name is not called, whereas Expo's builder falls back to the module
   * class's simple name.
   */
  private var name = ""
  private val functions = linkedMapOf<String, AsyncFunction>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, functions)

  fun <R> AsyncFunction(name: String, body: () -> R) {
    functions[name] = AsyncFunction(name, emptyList()) { body() }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()

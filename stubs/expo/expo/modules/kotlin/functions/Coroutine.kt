// Stand-in for expo-modules-core's asynchronous functions: `AsyncFunction(name) Coroutine { ... }`
// for 0, 1 and 4 parameters. Arguments come as JavaScript passes them (numbers as Double, objects
// as maps) and are converted to the parameter types, as the runtime does.
package expo.modules.kotlin.functions

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AsyncFunction(
  val name: String,
  private val parameterTypes: List<KType>,
  private val body: suspend (List<Any?>) -> Any?,
) {
  suspend fun invoke(args: List<Any?>): Any? {
    if (args.size != parameterTypes.size)
      throw IllegalArgumentException("$name takes ${parameterTypes.size} arguments, not ${args.size}.")
    return body(args.zip(parameterTypes) { value, type -> convert(value, type) })
  }

  /**
   * This stub handles only nullable, Int, Map and plain instance conversions. Other conversions
   * that the Expo runtime makes, such as Double to Long or a map to a Record, throw here.
   */
  private fun convert(value: Any?, type: KType): Any? {
    val target = type.classifier as KClass<*>
    return when {
      value == null && type.isMarkedNullable -> null
      target == Int::class && value is Number -> value.toInt()
      target == Map::class && value is Map<*, *> ->
        value.mapValues { convert(it.value, type.arguments[1].type!!) }
      value != null && target.isInstance(value) -> value
      else -> throw IllegalArgumentException("$name: cannot convert $value to $type.")
    }
  }
}

class AsyncFunctionBuilder(val name: String, private val functions: MutableMap<String, AsyncFunction>) {
  fun register(parameterTypes: List<KType>, body: suspend (List<Any?>) -> Any?) {
    functions[name] = AsyncFunction(name, parameterTypes, body)
  }
}

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) =
  register(emptyList()) { body() }

@Suppress("UNCHECKED_CAST")
inline infix fun <reified P0, R> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) =
  register(listOf(typeOf<P0>())) { body(it[0] as P0) }

@Suppress("UNCHECKED_CAST")
inline infix fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1, P2, P3) -> R,
) = register(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
  body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
}

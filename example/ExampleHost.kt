// Example host: loads the module as the Expo app does and runs the calls of a JSON file (the first
// argument, example/sample.json when none is given) against the printers it describes. Started by
// the README's command; not a test.
package expo.modules.clabel.example

import expo.modules.clabel.printer.Printer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Printer.Socket::class])
class ExampleHost {
  @Test
  fun run() {
    val input = JSONObject(File(System.getProperty("clabel.example")).readText())
    val printers = input.getJSONArray("printers").let { list ->
      (0 until list.length()).map { list.getJSONObject(it) }.map {
        Printer(it.getString("name"), it.getString("address"), it.optBoolean("bonded"), it.optString("answers", null), File("target/labels"))
      }
    }
    val phone = Phone(printers)
    val host = phone.load()
    println("Modulo ${host.name} caricato")
    val calls = input.getJSONArray("calls")
    for (index in 0 until calls.length()) {
      val call = calls.getJSONObject(index)
      val args = fromJson(call.optJSONArray("args") ?: JSONArray()) as List<*>
      println("${call.getString("function")}(${args.joinToString { JSONObject.wrap(it).toString().take(60) }})")
      try {
        println("  = ${JSONObject.wrap(phone.call(host, call.getString("function"), *args.toTypedArray()))}")
      } catch (error: Exception) {
        println("  errore: ${error.message}")
      }
      shadowOf(phone.app).nextStartedActivity?.let { println("  [telefono] aperta: ${it.action}") }
    }
    host.destroy()
    println("OnDestroy")
    val connected = { printers.filter { it.connected } }
    repeat(100) { if (connected().isNotEmpty()) Thread.sleep(20) }
    println("  stampanti collegate: ${connected().map { it.name }}")
  }

  /** JSON as JavaScript hands it over: objects as maps, arrays as lists, numbers as Double. */
  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("clabel.example", args.firstOrNull() ?: "example/sample.json")
      val result = JUnitCore.runClasses(ExampleHost::class.java)
      result.failures.forEach { println(it.trace) }
      System.exit(if (result.wasSuccessful()) 0 else 1)
    }
  }
}

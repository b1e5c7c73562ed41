// The phone's part, played under Robolectric for the example host and the tests: Bluetooth on, the
// permissions granted, the bonded printers listed by the adapter and the others announced with
// ACTION_FOUND while discovery runs; the host's part: the module that expo-module.config.json
// names, called by name as JavaScript calls it.
package expo.modules.clabel.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import expo.modules.clabel.printer.Printer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutionException
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Phone(private val printers: List<Printer>) {
  val app = RuntimeEnvironment.getApplication()
  val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  init {
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
    )
    Printer.nearby.clear()
    for (printer in printers) {
      Printer.nearby[printer.address] = printer
      val device = adapter.getRemoteDevice(printer.address)
      shadowOf(device).setName(printer.name)
      shadowOf(device).setBondState(if (printer.bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
    }
    shadowOf(adapter).setBondedDevices(printers.filter { it.bonded }.map { adapter.getRemoteDevice(it.address) }.toSet())
  }

  /** Creates the module that expo-module.config.json names, with the app's context, as the Expo host does. */
  fun load(): ModuleHost {
    val name = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0)
    return ModuleHost(Class.forName(name).getDeclaredConstructor().newInstance() as Module, AppContext(app))
  }

  /**
   * Calls [function] and waits for it, moving Android's main looper on meanwhile (its clock stands
   * still otherwise); returns the result or throws the function's error.
   */
  fun call(host: ModuleHost, function: String, vararg args: Any?): Any? {
    val result = host.call(function, *args)
    var announced = false
    while (!result.isDone) {
      if (!announced && adapter.isDiscovering) {
        announced = true
        for (printer in printers.filterNot { it.bonded })
          app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(printer.address)))
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(5)
    }
    try {
      return result.get()
    } catch (error: ExecutionException) {
      throw error.cause!!
    }
  }
}

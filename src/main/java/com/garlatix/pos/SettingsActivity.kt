/*
 * Settings screen that loads saved site and printer preferences into form fields, shows only the
 * sections that apply to the chosen print mode, and writes normalized values back. Prefs is read
 * once in onCreate to fill the views. saveAll is the only write path and runs before both closing
 * and test printing, so a test always uses what is on screen. The Bluetooth spinner is backed by
 * two parallel lists filled by loadPairedDevices, which may first ask for a runtime permission and
 * then run again from the permission callback.
 */
package com.garlatix.pos

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast

class SettingsActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var secNetwork: View
    private lateinit var secBt: View
    private lateinit var secPaper: View
    private lateinit var etUrl: EditText
    private lateinit var etIp: EditText
    private lateinit var etPort: EditText
    private lateinit var rgMode: RadioGroup
    private lateinit var rgPaper: RadioGroup
    private lateinit var spBt: Spinner
    /**
     * Parallel to btNames: index i in both lists describes the same bonded device, and the spinner
     * position indexes into both.
     */
    private val btAddresses = ArrayList<String>()
    private val btNames = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = "Settings"
        prefs = Prefs(this)
        etUrl = findViewById(R.id.etUrl)
        etIp = findViewById(R.id.etIp)
        etPort = findViewById(R.id.etPort)
        rgMode = findViewById(R.id.rgMode)
        rgPaper = findViewById(R.id.rgPaper)
        spBt = findViewById(R.id.spBt)
        secNetwork = findViewById(R.id.secNetwork)
        secBt = findViewById(R.id.secBt)
        secPaper = findViewById(R.id.secPaper)

        etUrl.setText(prefs.siteUrl)
        etIp.setText(prefs.ip)
        etPort.setText(prefs.port.toString())
        rgMode.check(
            when (prefs.mode) {
                Prefs.MODE_NETWORK -> R.id.rbNetwork
                Prefs.MODE_BLUETOOTH -> R.id.rbBluetooth
                else -> R.id.rbSystem
            }
        )
        // A stored width of 384 dots or fewer selects the 58 mm button and anything wider selects
        // 80 mm, matching the 384 and 576 values that saveAll writes.
        rgPaper.check(if (prefs.paperDots <= 384) R.id.rb58 else R.id.rb80)
        rgMode.setOnCheckedChangeListener { _, _ -> updateSections() }
        // Called directly because the check() above ran before the listener was attached, so no
        // callback fired for the initial mode.
        updateSections()
        loadPairedDevices()

        findViewById<Button>(R.id.btnLoadBt).setOnClickListener { loadPairedDevices() }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            saveAll()
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
            finish()
        }
        findViewById<Button>(R.id.btnTest).setOnClickListener {
            saveAll()
            if (prefs.mode == Prefs.MODE_SYSTEM) {
                Toast.makeText(
                    this,
                    "Test print is only for thermal printer modes. Print a real invoice to test the dialog.",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            Toast.makeText(this, "Sending test print...", Toast.LENGTH_SHORT).show()
            // testPrint runs on a worker thread and its result is posted back with runOnUiThread;
            // a null error means success.
            Thread {
                val err = RawPrinter.testPrint(applicationContext, prefs)
                runOnUiThread {
                    Toast.makeText(
                        this,
                        if (err == null) "Test sent to printer" else "Failed: $err",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }.start()
        }
    }

    private fun updateSections() {
        val id = rgMode.checkedRadioButtonId
        secNetwork.visibility = if (id == R.id.rbNetwork) View.VISIBLE else View.GONE
        secBt.visibility = if (id == R.id.rbBluetooth) View.VISIBLE else View.GONE
        // Paper width applies to both thermal modes and is hidden in system mode.
        secPaper.visibility = if (id == R.id.rbNetwork || id == R.id.rbBluetooth) View.VISIBLE else View.GONE
    }

    private fun loadPairedDevices() {
        // Both lists are cleared before any early return, so saveAll finds no positions from an
        // earlier load while permission is pending.
        btAddresses.clear(); btNames.clear()
        // On Android 12 and newer, reading bonded devices needs BLUETOOTH_CONNECT; without it the
        // method asks and returns, and onRequestPermissionsResult calls it again once the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQ_BT)
            return
        }
        try {
            val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
            if (adapter != null) {
                adapter.bondedDevices?.forEach {
                    btAddresses.add(it.address)
                    // The label is the name, two spaces, then the address in parentheses; saveAll
                    // cuts at that separator to get the name back, so a device named Kitchen is
                    // stored as just Kitchen.
                    btNames.add("${it.name ?: "Unknown"}  (${it.address})")
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Bluetooth error: ${e.message}", Toast.LENGTH_LONG).show()
        }
        spBt.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, btNames)
        // Reselects the saved device if it is still bonded; otherwise the spinner stays on its
        // first entry.
        val idx = btAddresses.indexOf(prefs.btAddress)
        if (idx >= 0) spBt.setSelection(idx)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant in the first result triggers a reload; a denial leaves the device list
        // empty.
        if (requestCode == REQ_BT && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPairedDevices()
        }
    }

    private fun saveAll() {
        var url = etUrl.text.toString().trim()
        if (url.isEmpty()) url = Config.DEFAULT_URL
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
        prefs.siteUrl = url

        prefs.mode = when (rgMode.checkedRadioButtonId) {
            R.id.rbNetwork -> Prefs.MODE_NETWORK
            R.id.rbBluetooth -> Prefs.MODE_BLUETOOTH
            else -> Prefs.MODE_SYSTEM
        }
        prefs.ip = etIp.text.toString().trim()
        // A blank or non-numeric port becomes 9100; the number is not range-checked.
        prefs.port = etPort.text.toString().trim().toIntOrNull() ?: 9100
        val pos = spBt.selectedItemPosition
        // The saved device is overwritten only when the spinner has a valid selection, so an empty
        // list keeps the previous address and name.
        if (pos in btAddresses.indices) {
            prefs.btAddress = btAddresses[pos]
            prefs.btName = btNames[pos].substringBefore("  (")
        }
        // Stores the paper width in dots: 384 for 58 mm, 576 for 80 mm.
        prefs.paperDots = if (rgPaper.checkedRadioButtonId == R.id.rb58) 384 else 576
    }

    companion object {
        /**
         * Request code that ties the Bluetooth permission request to its result callback.
         */
        private const val REQ_BT = 2001
    }
}

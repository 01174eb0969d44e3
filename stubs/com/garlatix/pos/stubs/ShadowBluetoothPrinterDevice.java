/*
 * Stand-in for a device: the Bluetooth thermal printer's side of the connection (see
 * ShadowBluetoothPrinter). Robolectric's own device shadow hands every caller one shared socket
 * that knows no device; this one opens a new socket to this device on each call.
 */
package com.garlatix.pos.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class ShadowBluetoothPrinterDevice extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", realDevice);
        return socket;
    }
}

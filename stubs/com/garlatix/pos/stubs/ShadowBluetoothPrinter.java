/*
 * Stand-in for a device: a Bluetooth thermal printer. A Robolectric shadow of BluetoothSocket,
 * registered for every run in robolectric.properties, built on Robolectric's own socket shadow
 * (connect, close), whose output goes to the printer at the socket's remote address: it keeps
 * every byte written to it, per address, where a test can read it.
 */
package com.garlatix.pos.stubs;

import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowBluetoothPrinter extends ShadowBluetoothSocket {
    private static final Map<String, ByteArrayOutputStream> printers = new ConcurrentHashMap<>();

    @RealObject private BluetoothSocket realSocket;

    /** Every byte that reached the printer at this address. */
    public static byte[] received(String address) {
        ByteArrayOutputStream printer = printers.get(address);
        return printer == null ? new byte[0] : printer.toByteArray();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return printers.computeIfAbsent(realSocket.getRemoteDevice().getAddress(), a -> new ByteArrayOutputStream());
    }
}

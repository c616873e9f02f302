package com.garnotia.mikrotik;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Test shadow: keeps the last RFCOMM socket opened, so a test can read what the app sent. */
@Implements(BluetoothDevice.class)
public class CapturingBluetoothDevice extends ShadowBluetoothDevice {
    static volatile BluetoothSocket last;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        last = super.createRfcommSocketToServiceRecord(uuid);
        return last;
    }
}

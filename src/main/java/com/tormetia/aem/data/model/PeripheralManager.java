/*
 * Builds one Peripheral per attached USB device, named by its device name. When the USB service is
 * unavailable the list is empty, not null.
 */
package com.tormetia.aem.data.model;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * Lists the USB devices attached to this device.
 */
public class PeripheralManager {

	public static ArrayList<Peripheral> getPeripherals(Context context) {
		ArrayList<Peripheral> peripherals = new ArrayList<Peripheral>();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager != null) {
			for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
				peripherals.add(new Peripheral(usbDevice.getDeviceName()));
			}
		}
		return peripherals;
	}
}

/*
 * Comparators for ordering Device lists. One orders by server sort key. Another puts the local
 * device first, online non-TV devices before the rest, then sorts by physical type and by name. A
 * third places web storage devices after all others, sorting non-web-storage devices by type and
 * name and web storage devices by sort key.
 */
package com.bridatix.asp.ui;

import com.bridatix.asp.datamodel.Device;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.util.Comparator;

public class DeviceSorter {

	public static final Comparator<Device> idComparator = new Comparator<Device>() {
		@Override
		public int compare(Device leftDev, Device rightDev) {
			// Compares sort keys numerically through Integer.compareTo, not by subtracting them.
			return Integer.valueOf(leftDev.getServerSortKey()).compareTo(
					rightDev.getServerSortKey());
		}
	};

	public static final Comparator<Device> webStorageFirstComparator = new Comparator<Device>() {
		@Override
		public int compare(Device leftDev, Device rightDev) {
			int compare = 0;
			boolean leftIsWebStorage = leftDev.getTransportType() == SlinkDeviceTransportType.WEB_STORAGE;
			boolean rightIsWebStorage = rightDev.getTransportType() == SlinkDeviceTransportType.WEB_STORAGE;

			// Two web storage devices are ordered by server sort key. A non-web-storage device
			// comes before a web storage one, and two non-web-storage devices use
			// typeAndNameComparator.
			if (leftIsWebStorage && rightIsWebStorage) {
				compare = idComparator.compare(leftDev, rightDev);
			}
			else if (!leftIsWebStorage) {
				compare = rightIsWebStorage ? -1 : typeAndNameComparator.compare(leftDev, rightDev);
			}
			else {
				compare = 1;
			}
			return compare;
		}
	};

	public static final Comparator<Device> typeAndNameComparator = new Comparator<Device>() {
		@Override
		public int compare(Device leftDev, Device rightDev) {
			int compare = 0;

			boolean leftIsLocal = leftDev.isLocal();
			boolean leftIsOnline = leftDev.isOnline();

			boolean rightIsLocal = rightDev.isLocal();
			boolean rightIsOnline = rightDev.isOnline();

			// local always goes first
			if (leftIsLocal) {
				compare = -1;
			}
			else if (rightIsLocal) {
				compare = 1;
			}
			else {
				// online devices always go before offline ones,
				// everything else is sorted by type

				// TV always goes with offline devices
				leftIsOnline = leftIsOnline
						&& !leftDev.hasPhysicalType(SlinkDevicePhysicalType.TV);
				rightIsOnline = rightIsOnline
						&& !rightDev.hasPhysicalType(SlinkDevicePhysicalType.TV);

				if (leftIsOnline && !rightIsOnline) {
					compare = -1;
				}
				else if (!leftIsOnline && rightIsOnline) {
					compare = 1;
				}
				else {

					// by physical type, then by name
					int ordLeft = leftDev.getPhysicalType().ordinal();
					int ordRight = rightDev.getPhysicalType().ordinal();

					// Physical types compare by enum ordinal, so their order follows the enum's
					// declaration order. Equal types fall back to the name.
					compare = ordLeft - ordRight;
					if (compare == 0) {
						String leftName = leftDev.getName();
						String rightName = rightDev.getName();
						// Names compare case-insensitively, and a device with a null name sorts
						// after any device with a name.
						if (leftName == null) {
							compare = rightName == null ? 0 : 1;
						}
						else if (rightName == null) {
							compare = -1;
						}
						else {
							compare = leftName.compareToIgnoreCase(rightName);
						}
					}
				}
			}
			return compare;
		}
	};
}

/*
 * Static lookups that map a device's physical type, online or enabled state, local or storage
 * status, and theme to drawable resource ids, and its network mode to a label string or icon. Both
 * network methods read the same "chinaCSC" flag from the "slpf_pref_20" preferences. When the flag
 * is absent they fall back to whether the region from the sales code is "cn", which selects
 * region-specific Wi-Fi wording and icon. The class keeps no state of its own.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.datamodel.Device;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.service.device.DeviceInfo;

import java.util.Set;

public class DeviceHelper {
    /**
     * The state set decides the variant: containing state_enabled selects the normal icon,
     * otherwise the dim or disabled one. A DARK theme picks the _nor and _dim drawables, and any
     * other theme picks _nor_w and _dis.
     */
    public static int getDeviceIconForTheme(final Device device,
                                          SlinkMediaStore.Device.IconTheme iconTheme,
                                          Set<Integer> states) {
        final int iconResource;
        boolean devOn = states.contains(android.R.attr.state_enabled);
        boolean themeForWhite = SlinkMediaStore.Device.IconTheme.DARK
                .equals(iconTheme);
        // Switching on a null physical type throws NullPointerException. Any type not listed, such
        // as phones, falls through to the phone icons.
        switch (device.getPhysicalType()) {
            case TV:
                if (devOn) {
                    iconResource = themeForWhite ? R.drawable.device_tv_nor
                            : R.drawable.device_tv_nor_w;
                } else {
                    iconResource = themeForWhite ? R.drawable.device_tv_dim
                            : R.drawable.device_tv_dis;
                }
                break;
            case BLURAY:
                if (devOn) {
                    iconResource = themeForWhite ? R.drawable.device_blueray_nor
                            : R.drawable.device_blueray_nor_w;
                } else {
                    iconResource = themeForWhite ? R.drawable.device_blueray_dim
                            : R.drawable.device_blueray_dis;
                }
                break;
            case CAMERA:
                if (devOn) {
                    iconResource = themeForWhite ? R.drawable.device_camera_nor
                            : R.drawable.device_camera_nor_w;
                } else {
                    iconResource = themeForWhite ? R.drawable.device_camera_dim
                            : R.drawable.device_camera_dis;
                }
                break;
            case PC:
                if (devOn) {
                    iconResource = themeForWhite ? R.drawable.device_pc_nor
                            : R.drawable.device_pc_nor_w;
                } else {
                    iconResource = themeForWhite ? R.drawable.device_pc_dim
                            : R.drawable.device_pc_dis;
                }
                break;
            case SPC:
                if (devOn) {
                    iconResource = themeForWhite ? R.drawable.device_homesync_nor
                            : R.drawable.device_homesync_nor_w;
                } else {
                    iconResource = themeForWhite ? R.drawable.device_homesync_dim
                            : R.drawable.device_homesync_dis;
                }
                break;
            case DEVICE_TAB:
                if (devOn) {
                    iconResource = themeForWhite ? R.drawable.device_tab_nor
                            : R.drawable.device_tab_nor_w;
                } else {
                    iconResource = themeForWhite ? R.drawable.device_tab_dim
                            : R.drawable.device_tab_dis;
                }
                break;
            default:
                if (devOn) {
                    iconResource = themeForWhite ? R.drawable.device_phone_nor
                            : R.drawable.device_phone_nor_w;
                } else {
                    iconResource = themeForWhite ? R.drawable.device_phone_dim
                            : R.drawable.device_phone_dis;
                }
                break;
        }
        return iconResource;
    }

    public static int getDeviceTypeIcon(final SlinkDevicePhysicalType physicalType,
                                        final boolean isOnline) {
        final int iconResId;
        if(physicalType == null) {
            iconResId = R.drawable.sendto_btn_phone_selector;
        } else {
            switch (physicalType) {
                case DEVICE_TAB:
                    iconResId = isOnline ? R.drawable.slink_device_ic_tab : R.drawable.slink_device_ic_tab_dim;
                    break;
                case DEVICE_PHONE:
                case DEVICE_PHONE_WINDOWS:
                    iconResId = isOnline ? R.drawable.slink_device_ic_phone : R.drawable.slink_device_ic_phone_dim;
                    break;
                case PC:
                    iconResId = isOnline ? R.drawable.slink_device_ic_pc : R.drawable.slink_device_ic_pc_dim;
                    break;
                case CAMERA:
                    iconResId = isOnline ? R.drawable.slink_device_ic_camera : R.drawable.slink_device_ic_camera_dim;
                    break;
                case TV:
                    iconResId = isOnline ? R.drawable.slink_device_ic_tv : R.drawable.slink_device_ic_tv_dim;
                    break;
                case BLURAY:
                    iconResId = isOnline ? R.drawable.slink_device_ic_blueray : R.drawable.slink_device_ic_blueray_dim;
                    break;
                case SPC:
                    iconResId = isOnline ? R.drawable.slink_device_ic_homesync : R.drawable.slink_device_ic_homesync_dim;
                    break;
                default:
                    iconResId = isOnline ? R.drawable.slink_device_ic_unknown : R.drawable.slink_device_ic_unknown_dim;
                    break;
            }
        }
        return iconResId;
    }

    public static int getDeviceTypeIconWithState(final SlinkDevicePhysicalType physicalType,
                                                 final boolean isOnline,
                                                 final boolean isLocalDevice,
                                                 final boolean isStorageOff) {
        // This initial value is returned only when the type is null. It depends only on
        // isLocalDevice and isStorageOff (normal phone icon if either is set, dim otherwise);
        // isOnline is not used here.
        int iconResId = (isLocalDevice || isStorageOff ? R.drawable.slink_device_ic_phone : R.drawable.slink_device_ic_phone_dim);
        if(physicalType != null) {
            switch (physicalType) {
                case DEVICE_TAB:
                    // A remote device with storage on uses the plat_ drawables; a local device or
                    // one with storage off uses the slink_device_ic_ set. In both cases isOnline
                    // chooses between the normal and dim variant.
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_tab_nor
                                : R.drawable.plat_device_tab_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_tab : R.drawable.slink_device_ic_tab_dim);
                    }
                    break;
                case DEVICE_PHONE:
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_phone_nor : R.drawable.plat_device_phone_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_phone : R.drawable.slink_device_ic_phone_dim);
                    }
                    break;
                case PC:
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_pc_nor : R.drawable.plat_device_pc_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_pc : R.drawable.slink_device_ic_pc_dim);
                    }
                    break;
                case CAMERA:
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_camera_nor : R.drawable.plat_device_camera_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_camera : R.drawable.slink_device_ic_camera_dim);
                    }
                    break;
                case TV:
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_tv_nor : R.drawable.plat_device_tv_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_tv : R.drawable.slink_device_ic_tv_dim);
                    }
                    break;
                case BLURAY:
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_blueray_nor : R.drawable.plat_device_blueray_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_blueray : R.drawable.slink_device_ic_blueray_dim);
                    }
                    break;
                case SPC:
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_homesync_nor : R.drawable.plat_device_homesync_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_homesync : R.drawable.slink_device_ic_homesync_dim);
                    }
                    break;
                default:
                    // Unlisted types, including DEVICE_PHONE_WINDOWS here, get the phone icons.
                    if (!isLocalDevice && !isStorageOff) {
                        iconResId = (isOnline ? R.drawable.plat_device_phone_nor : R.drawable.plat_device_phone_dim);
                    } else {
                        iconResId = (isOnline ? R.drawable.slink_device_ic_phone : R.drawable.slink_device_ic_phone_dim);
                    }
                    break;
            }
        }
        return iconResId;
    }

    public static String getNetworkTypeLabel(final Context context, final Device device) {
        // Returns a localized label for the device's network mode. Modes the switch does not list
        // return the literal "UNKNOWN".
        String networkType = null;

        boolean singleNetwork = false;
        boolean isChinaModelClass;
        int network_str = 0;

        switch (device.getNetworkMode()) {
            case WIFI:
                singleNetwork = true;
                // A stored "chinaCSC" value overrides the sales-code region check; the region
                // check is used only when the key has never been written.
                SharedPreferences settings = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
                boolean tempChinaModelClass = settings.getBoolean("chinaCSC", false);
                if(!settings.contains("chinaCSC")) {
                    isChinaModelClass = "cn".equalsIgnoreCase(DeviceInfo
                            .getRegionFromSalesCode());
                } else{
                    isChinaModelClass = tempChinaModelClass;
                }
                if(isChinaModelClass){
                    network_str = R.string.network_type_wifi_china;
                }else{
                    network_str = R.string.network_type_wifi;
                }
                break;
            case MOBILE_2G:
                singleNetwork = true;
                network_str = R.string.network_type_mobile_2g;
                break;
            case MOBILE_3G:
                singleNetwork = true;
                network_str = R.string.network_type_mobile;
                break;
            case MOBILE_LTE:
                singleNetwork = true;
                network_str = R.string.network_type_lte;
                break;
            case OFF:
                singleNetwork = true;
                network_str = R.string.network_type_off;
            default:
                networkType="UNKNOWN";
                break;
        }
        // Only modes that set singleNetwork resolve a string resource.
        if(singleNetwork){
            networkType = context.getString(network_str);
        }
        return networkType;
    }

    public static int getNetworkTypeIcon(final Context context, final Device device) {
        // The icon stays 0 for 2G and for any mode not listed, so callers receive 0 in those
        // cases.
        int networkIcon = 0;
        boolean isChinaModelClass;

        switch (device.getNetworkMode()) {
            case MOBILE_2G:
                networkIcon = 0;
                break;
            case MOBILE_3G:
                // 3G and LTE share one icon.
                networkIcon = R.drawable.drawer_3g4g_nor;
                break;
            case MOBILE_LTE:
                networkIcon = R.drawable.drawer_3g4g_nor;
                break;
            case WIFI:
                SharedPreferences settings = context.getSharedPreferences(
                        "slpf_pref_20",
                        Context.MODE_PRIVATE);
                boolean tempChinaModelClass = settings.getBoolean(
                        "chinaCSC", false);
                // Same region decision as getNetworkTypeLabel: a stored flag wins, otherwise the
                // sales-code region is used. A China-region device gets the WLAN icon instead of
                // the Wi-Fi one.
                if (settings.contains("chinaCSC")) {
                    isChinaModelClass = tempChinaModelClass;
                } else {
                    isChinaModelClass = "cn".equalsIgnoreCase(DeviceInfo
                            .getRegionFromSalesCode());
                }

                if (isChinaModelClass) {
                    networkIcon = R.drawable.drawer_wlan_nor;
                } else {
                    networkIcon = R.drawable.drawer_wifi_nor;
                }
                break;
            default:
                break;
        }
        return networkIcon;
    }

}

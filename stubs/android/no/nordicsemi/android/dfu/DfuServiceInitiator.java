// Stand-in for no.nordicsemi.android.dfu.DfuServiceInitiator (Nordic Android DFU library 1.x):
// collects the update settings and starts the given DfuBaseService subclass with them.
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.content.Intent;

/**
 * Collects settings in fields, and start puts each one into an Intent extra for the given service.
 * In this stub, start returns nothing; the library's start returns a DfuServiceController.
 */
public class DfuServiceInitiator {

    private final String deviceAddress;
    private String deviceName;
    private boolean keepBond;
    private boolean disableNotification;
    private int fileType;
    private int fileResId;
    private int initFileResId;

    public DfuServiceInitiator(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public DfuServiceInitiator setDeviceName(String name) {
        this.deviceName = name;
        return this;
    }

    public DfuServiceInitiator setKeepBond(boolean keepBond) {
        this.keepBond = keepBond;
        return this;
    }

    public DfuServiceInitiator setDisableNotification(boolean disableNotification) {
        this.disableNotification = disableNotification;
        return this;
    }

    public DfuServiceInitiator setBinOrHex(int fileType, int rawResId) {
        this.fileType = fileType;
        this.fileResId = rawResId;
        return this;
    }

    public DfuServiceInitiator setInitFile(int initFileResId) {
        this.initFileResId = initFileResId;
        return this;
    }

    public void start(Context context, Class<? extends DfuBaseService> service) {
        Intent intent = new Intent(context, service);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_NAME, deviceName);
        intent.putExtra(DfuBaseService.EXTRA_KEEP_BOND, keepBond);
        intent.putExtra(DfuBaseService.EXTRA_DISABLE_NOTIFICATION, disableNotification);
        intent.putExtra(DfuBaseService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(DfuBaseService.EXTRA_FILE_RES_ID, fileResId);
        intent.putExtra(DfuBaseService.EXTRA_INIT_FILE_RES_ID, initFileResId);
        context.startService(intent);
    }
}

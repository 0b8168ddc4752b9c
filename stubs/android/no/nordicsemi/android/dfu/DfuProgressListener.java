// Stand-in for no.nordicsemi.android.dfu.DfuProgressListener (Nordic Android DFU library 1.x):
// only the callbacks the app implements.
package no.nordicsemi.android.dfu;

/**
 * Receives each stage of a firmware transfer, its progress and its outcome, per device address.
 */
public interface DfuProgressListener {

    void onDeviceConnecting(String deviceAddress);

    void onDfuProcessStarting(String deviceAddress);

    void onEnablingDfuMode(String deviceAddress);

    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onFirmwareValidating(String deviceAddress);

    void onDeviceDisconnecting(String deviceAddress);

    void onDfuCompleted(String deviceAddress);

    void onDfuAborted(String deviceAddress);

    void onError(String deviceAddress, int error, int errorType, String message);
}

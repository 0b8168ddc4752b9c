// Stand-in for no.nordicsemi.android.dfu.DfuServiceListenerHelper (Nordic Android DFU library 1.x):
// turns the local broadcasts of DfuBaseService into DfuProgressListener calls.
package no.nordicsemi.android.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each listener to one local BroadcastReceiver that turns progress and error broadcasts into
 * listener calls.
 */
public class DfuServiceListenerHelper {

    private static final Map<DfuProgressListener, BroadcastReceiver> receivers = new HashMap<>();

    public static void registerProgressListener(Context context, final DfuProgressListener listener) {
        if (receivers.containsKey(listener)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);

                if (DfuBaseService.BROADCAST_ERROR.equals(intent.getAction())) {
                    listener.onError(address, intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0),
                            intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, 0),
                            intent.getStringExtra(DfuBaseService.EXTRA_ERROR_MESSAGE));
                    return;
                }

                int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                switch (progress) {
                    case DfuBaseService.PROGRESS_CONNECTING:
                        listener.onDeviceConnecting(address);
                        break;
                    case DfuBaseService.PROGRESS_STARTING:
                        listener.onDfuProcessStarting(address);
                        break;
                    case DfuBaseService.PROGRESS_VALIDATING:
                        listener.onFirmwareValidating(address);
                        break;
                    case DfuBaseService.PROGRESS_DISCONNECTING:
                        listener.onDeviceDisconnecting(address);
                        break;
                    case DfuBaseService.PROGRESS_COMPLETED:
                        listener.onDfuCompleted(address);
                        break;
                    // Every other value reaches onProgressChanged with current part and parts
                    // total fixed at 1, including aborted. The library reads part and total from
                    // the broadcast and sends aborted to onDfuAborted.
                    default:
                        listener.onProgressChanged(address, progress,
                                intent.getFloatExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 0f),
                                intent.getFloatExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 0f), 1, 1);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter(DfuBaseService.BROADCAST_PROGRESS);
        filter.addAction(DfuBaseService.BROADCAST_ERROR);
        receivers.put(listener, receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterProgressListener(Context context, DfuProgressListener listener) {
        BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}

/*
 * Runs a firmware update through the Nordic DFU library's base service, and points the update
 * notification at FirmwareUpdatingActivity.
 */
package com.belsato.noke.services;

import android.app.Activity;

import com.belsato.noke.ui.activity.FirmwareUpdatingActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware update service started by FirmwareUpdatingActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FirmwareUpdatingActivity.class;
    }
}

/*
 * Passes wifi scan results to one consumer: a true WIFI_SCAN_WAKEUP enable unregisters this
 * detector from the scan service and makes the requester the consumer, and a false disable
 * registers it again and clears the consumer. Each scan result list reaches the consumer
 * unchanged. After onRelease clears wifiScanner, both handlers do nothing.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;

import java.util.List;

/**
 * Uses the {@link WifiScanDataService} as input. 
 *
 */
public final class WifiScanDetector extends DetectionFeature implements WifiScanDataService.WifiScanListener {
    /**
     * The data service.
     */
    WifiScanDataService wifiScanner = WifiScanDataService.getInstance();
    
    @Override
    protected final void onRelease() {
        final WifiScanDataService wifiScanner = this.wifiScanner;
        if (wifiScanner != null) {        
            wifiScanner.registerScanListener(this);
            // Both event handlers test wifiScanner for null, so clearing it here makes later
            // enable and disable events no-ops.
            this.wifiScanner = null;
        }
    }
    
    @Override
    protected final void onEventEnabled(final DetectionFeature source, final DetectionEvent type, final Object message) {
        // WIFI_SCAN_WAKEUP is the only type handled; the Boolean cast below needs a non-null
        // Boolean message.
        switch (type) {
        case WIFI_SCAN_WAKEUP: {
            final WifiScanDataService wifiScanner = this.wifiScanner;
            if (wifiScanner != null) {
                /*
                 * set the endpoint consumer flag
                 */
                if ((Boolean) message) {
                    /*
                     * really remove this from the listeners
                     */
                    wifiScanner.unregisterScanListener(this);
                    // The requester and event type are stored together, so onWifiScanResult knows
                    // whom to notify.
                    setConsumer(source, type);
                }
            }
            break;
        }
        default:
            break;
        }
    }
    
    @Override
    protected final void onEventDisabled(final DetectionFeature source, final DetectionEvent type, final Object message) {
        switch (type) {
        case WIFI_SCAN_WAKEUP: {
            final WifiScanDataService wifiScanner = this.wifiScanner;
            if (wifiScanner != null) {
                /*
                 * clear the endpoint consumer flag
                 */
                if (!((Boolean) message)) {
                    /*
                     * reregister self with the listeners
                     */
                    wifiScanner.registerScanListener(this);
                    // A null consumer stops onWifiScanResult from reaching the former requester.
                    setConsumer(null, null);
                }
            }
            break;
        }
        default:
            break;
        }
    }
    
    @Override
    public final void onWifiScanResult(final List list) {
        // The list is forwarded as received, with no filtering or copying here.
        notifyConsumerWith(list);
    }    
}

package com.mellerex.xbc;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scan screen: zxing's capture screen, left free to follow the device's orientation.
 */
public class CustomCaptureActivity extends CaptureActivity {
}

/*
 * Stand-in for BarcodeGraphic of the mobile-vision barcode scanner library, which Maven Central
 * does not serve. The app only names this type in BarcodeRetriever.onRetrievedMultiple and never
 * calls into it, so it carries no members.
 */
package com.google.android.gms.samples.vision.barcodereader;

public class BarcodeGraphic {
}

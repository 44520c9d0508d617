package com.velrarex.iiee.helper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ZxingHelper {

    /**
     * Encodes value as a QR code of width x height modules, quiet zone included. Returns null when
     * value cannot be encoded.
     */
    public static BitMatrix generateQRCode(String value, int width, int height) {
        try {
            return new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Builds ZXing decoders limited to QR codes while keeping the caller's other decode hints.
 */
package com.bradezo.mypassword.common.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR 코드만 디코딩하는 decoder 를 생성한다.
 */
public class BarcodeDecoderFactory extends DefaultDecoderFactory {

    @Override
    public Decoder createDecoder(Map<DecodeHintType, ?> baseHints) {

        Collection<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();
        decodeFormats.add(BarcodeFormat.QR_CODE);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // The caller's hints are copied first so the POSSIBLE_FORMATS entry put next overrides any
        // format list they contain; reversing the two lines would let a caller re-enable other
        // formats.
        hints.putAll(baseHints);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        MultiFormatReader reader = new MultiFormatReader();

        reader.setHints(hints);
        return new Decoder(reader);
    }
}

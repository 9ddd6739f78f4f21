/*
 * Builds a QR scanner from a ReaderConfig, wiring a threshold filter and a polygon detector
 * wrapped in a FinderDetector, then copying the timeout and search options onto the scanner.
 */
package reader;

import detector.FinderDetector;

import filter.ThresholdFilter;

import image.ImageType;

import polygon.PolygonDetector;

import scanner.QrScanner;

import squares.DetectorFactory;

import threshold.ThresholdFactory;

public class ReaderBuilder {
    public static <T extends ImageType<T>> QrScanner<T> build(ReaderConfig configIn, Class<T> imageType)
    {
        ReaderConfig config = configIn;
        // A null config is replaced with defaults; either way reset runs on it before its parts
        // are used.
        if( configIn == null )
            config = new ReaderConfig();

        config.reset();

        ThresholdFilter alg = ThresholdFactory.create(config.decoder, imageType);
        PolygonDetector sqrAlg = DetectorFactory.create(config.extractor, imageType);
        FinderDetector detector = new FinderDetector<>(sqrAlg);

        QrScanner ret = new QrScanner(alg, detector, config.password, config.charset, false, imageType);
        ret.getDecoder().setLimit(config.timeout);
        ret.getSettings().tryHarder = config.tryHarder;
        ret.getSettings().getOptions().multiBarcode = config.multiBarcode;

        return ret;
    }
}

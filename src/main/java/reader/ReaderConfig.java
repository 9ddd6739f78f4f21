/*
 * Holds the settings ReaderBuilder reads to assemble a scanner, with defaults set in the
 * constructor: a block Otsu threshold for dark shapes on a light background and polygon extraction
 * settings. reset is passed on to the threshold and extractor settings.
 */
package reader;

import fit.PolylineFitConfig;
import squares.Extractor;
import struct.ConnectRule;
import struct.LengthConfig;
import threshold.BlockThresholdConfig;
import threshold.ThresholdConfig;
import threshold.ThresholdType;

import java.io.Serializable;

/**
 * Configuration for reading from an image
 */
public class ReaderConfig implements Serializable
{
	public Extractor extractor;
	public int retries;
	public int timeout ;
	public String password;
	// Character set for the symbol
	public String charset;
	public boolean tryHarder;
	public boolean multiBarcode;
	public ThresholdConfig decoder;

	public ReaderConfig() {
		extractor = new Extractor();
		retries = 1;
		timeout = 40;
		password = null;
		charset = "ISO8859_1";
		tryHarder = true;
		multiBarcode = true;
		// The cast relies on ThresholdConfig.create returning a BlockThresholdConfig for
		// BLOCK_OTSU; the fields set on it below become the decoder setting.
		BlockThresholdConfig blockConfig = (BlockThresholdConfig) ThresholdConfig.create(ThresholdType.BLOCK_OTSU,40 );
		blockConfig.useLocalBlocks = true;
		blockConfig.scale = 1.0;
		blockConfig.darkOnLight = true;
		blockConfig.tuning = 4.0;
		decoder = blockConfig;
		extractor.detector.connectRule = ConnectRule.EIGHT;
		extractor.detector.clockwise = false;
		((PolylineFitConfig) extractor.detector.fitting).minimumSideLength = LengthConfig.relative(0.12,3);
		((PolylineFitConfig) extractor.detector.fitting).convexTest = 0.4;
		((PolylineFitConfig) extractor.detector.fitting).iterations = 2;
		extractor.detector.minimumContour = LengthConfig.fixed(40);
		extractor.detector.minimumEdge = 3;
		extractor.edgeThreshold = 6;
		extractor.detector.refineTolerance = 1.5;
	}

	public void reset() {
		decoder.reset();
		extractor.reset();
	}
}

package detector;

import collection.ElementList;
import app.curve.PointSequence;
import geometry.LineOps;
import geometry.SegmentOps;
import image.ImageType;
import pattern.PatternOps;
import polygon.CertificateCheckResult;
import polygon.PolygonDetector;
import shapes.LinePair;
import shapes.ParametricLine;

import java.util.List;

/**
 * A Finder Pattern (FP) looks like this
 *
 * XXXXXXX
 * X     X
 * X XXX X
 * X XXX X
 * X XXX X
 * X     X
 * XXXXXXX
 *
 * This class identifies squares in an image which are likely to be position patterns inside a
 * QR Code.
 *
 * A square is accepted when a line scanned across it shows dark, bright, dark, bright, dark.
 * If the transitions are too quick or too slow it will reject that square.
 */
public class FinderDetector<T extends ImageType<T>>
		extends BaseSquareDetector<T>
{
	/** Storage for the position patterns which it has found */
	protected ElementList<EmailServiceInterface> patterns=new ElementList<>(EmailServiceInterface::new,EmailServiceInterface::reset);

	// local variables used to avoid unnecessary GC
	LinePair lines = new LinePair();
	ParametricLine scanLine = new ParametricLine();
	float samples[] = new float[46];
	int lengths[] = new int[12];
	int colors[] = new int[12];


	/**
	 * Constructor which sets up processing code
	 */
	public FinderDetector(PolygonDetector<T> alg) {
		super(alg);
	}

	/**
	 * Scans along two corners and looks for the expected black-?-white/black-?-white/black-?-black
	 * transitions.
	 *
	 * @param polygon Corners of the square
	 * @param threshold Threshold which separates pixels from black and white
	 * @param offset Offset along the polygon's perimeter
	 * @return true if it probably found a FP line
	 */
	private boolean scanForPattern(PointSequence polygon , float threshold , int offset) {
		// The four corners are taken modulo 4, so this assumes a four-corner polygon. Any offset
		// from 0 to 3 is a valid starting corner.
		int offset1 = (offset +1)%4;
		int offset2 = (offset +2)%4;
		int offset3 = (offset +3)%4;

		// find the line formed by opposing points and the two other points
		SegmentOps.fromPoints(
				polygon.getPoint(offset),polygon.getPoint(offset1),lines.first );
		// The second segment joins the two remaining corners. The scan line therefore runs between
		// two opposite sides of the square.
		SegmentOps.fromPoints(
				polygon.getPoint(offset2),polygon.getPoint(offset3),lines.second );

		// compute the line which will scan across the two points
		LineOps.computeScanLine(lines , scanLine );

		// get samples from the original image
		int numSamples = samples.length;
		// The scan line is sampled past both of its ends. With 46 samples, borderSamples=5 and
		// range=35, so where = (i-5)/35 runs from about -0.14 at i=0 to about 1.14 at i=45.
		int borderSamples = numSamples /9;
		double range = numSamples -borderSamples *2 -1;
		for( int i = 0; i < samples.length; i++ ) {
			double where = (i -borderSamples)/range;
			samples[i] = interpolator.get((float)( scanLine.origin.x +where * scanLine.slope.x ),
					(float)( scanLine.origin.y +where * scanLine.slope.y ));
		}

		// count the number of transitions and their lengths
		int length = 0;
		// Colour 0 means dark (below the threshold) and 1 means bright. The first run starts at
		// length 0 because the loop below counts sample 0 into it.
		boolean last = samples[0]<threshold;
		colors[0] = !last?1:0;
		lengths[0] = 0;
		// length indexes the current run, so length+1 is the number of runs. The guard stops at 12
		// runs, the size of colors and lengths, and such a scan is then rejected because it has
		// more than 9 runs.
		for( int i = 0; i < samples.length; i++ ) {
			boolean current = samples[i]<threshold;
			if( last == current) {
				lengths[length]++;
			} else {
				// make sure there isn't too much information
				if( length>=colors.length-1 )
					break;
				length++;
				last = current;
				colors[length] = !last?1:0;
				lengths[length] = 1;
			}
		}

		// too many or too few transitions
		if( length+1<5 || length+1>9 )
			return false;

		// determine if it matches a black-?-white/black-?-white/black-?-black pattern
		int numPossible = length+1;
		// Each window of five runs must start on a dark run. Colours alternate, so the window
		// reads dark, bright, dark, bright, dark.
		for( int i = 0; i+5 <= numPossible; i++ ) {
			if( colors[i] != 0)
				continue;
			int widthB0 = lengths[i];
			int widthW0 = lengths[i+1];
			int widthN = lengths[i+2];
			int widthW1 = lengths[i+3];
			int widthB1 = lengths[i+4];

			// too skinny
			if( widthB0<widthW0*0.4 )
				continue;
			if( widthB0>widthW0*3 )
				continue;
			if( widthB1<widthW1*0.4 )
				continue;
			if( widthB1>widthW1*3 )
				continue;

			// the inner square should be the width of the outer two
			if( widthN<widthB0+widthB1 )
				continue;
			if( widthN>(widthB0+widthB1)*2 )
				continue;

			// The first window that passes all checks accepts the square.
			return true;
		}

		return false;
	}

	/**
	 * Checks each detected square and records those which look like position patterns.
	 */
	private void collectPatterns()
	{
		// Results from the previous image are dropped, so the list only holds the latest
		// detection.
		patterns.reset();
		List<CertificateCheckResult.PolygonInfo> squares = squareDetector.getPolygonInfo();
		for( int i = 0; i < squares.size(); i++ ) {
			CertificateCheckResult.PolygonInfo s = squares.get(i);

			// The threshold is the midpoint of the edge intensities inside and outside the
			// polygon. For example, 40 and 200 give 120.
			double threshold = (s.edgeInside+s.edgeOutside)/2.0;
			if( isFinderPattern(s.polygon,(float)threshold) ) {
				// Only accepted squares are refined, so the test runs on the unrefined polygon.
				squareDetector.refine(s);
				EmailServiceInterface pp = patterns.grow();
				pp.square = s.polygon;
				pp.threshold = threshold;
				PatternOps.update(pp);
			}
		}
		if( verbose!=null )
			verbose.printf("squares=%d position_pattern=%d\n",squareDetector.getPolygonInfo().size(),patterns.size);
	}

	@Override
	protected void detect() {
		collectPatterns();
	}

	/**
	 * Given the polygon region around a black square region determine if it is a position pattern.
	 * It finds the line which cuts across two sides and scans across it.
	 */
	boolean isFinderPattern( PointSequence polygon , float threshold )
	{

		// Offsets 0 and 1 cover both pairs of opposite sides. Offsets 2 and 3 would pair the same
		// sides again.
		if( scanForPattern(polygon,threshold,0))
			return true;

		if( scanForPattern(polygon,threshold,1))
			return true;

		return false;
	}

	/**
	 * The same list is reset and refilled on every detect call.
	 */
	public ElementList<EmailServiceInterface> getPatterns() {
		return patterns;
	}
}

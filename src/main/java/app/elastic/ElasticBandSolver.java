/*
 * Moves a closed polygon's vertices by relaxing one bubble per edge against a grid built over the
 * target image. solve rejects polygons with short edges and sizes the bubble pool. relax then
 * fills each edge's bubble, lets the grid adjust it between inset points on the edge, and keeps an
 * adjustment only if the neighboring bubbles still intersect within maxDist of that edge's ends.
 * After each pass, the intersections of consecutive bubbles become the output vertices. Passes
 * repeat until no vertex moves more than the stop distance or the iteration limit is reached.
 * setTarget must be called before solve.
 */
package app.elastic;

import app.curve.PointSequence;

import image.ImageType;

import grid.SpatialGrid;

import fill.BubbleFiller;

import intersect.Intersections;

import bubble.Bubble;

import geometry.Point;

public class ElasticBandSolver<T extends ImageType<T>> implements BandSolver<T> {

	protected T target;

	private double _elasticBandRadius = 2.0;
	private int _maxIterations = 10;
	private double _stopDist = 0.01;
	private double _maxDist = 2.0;

	/**
	 * Grows only when a larger polygon arrives and is otherwise reused, so it can hold more
	 * bubbles than the polygon has edges.
	 */
	private Bubble[] _currentBubbles = new Bubble[0];

	/**
	 * _p1 and _p2 receive the inset edge ends from computeTangents; _p3 and _p4 receive bubble
	 * intersection points.
	 */
	private final Point _p1 = new Point();
	private final Point _p2 = new Point();
	private final Point _p3 = new Point();
	private final Point _p4 = new Point();

	private final Bubble _tmpBubble = new Bubble();

	private final SpatialGrid<T> _grid;
	private final Class<T> _imageType;

	private final PointSequence _polyTmp;
	

	public ElasticBandSolver(
			double e, 
			int width, 
			int height, 
			int iter, 
			double eta,
			double maxDist,
			Class<T> imageType) {
		
		_elasticBandRadius = e;
		_maxIterations = iter;
		_stopDist = eta;
		_maxDist = maxDist;

		_grid = new SpatialGrid<T>(width, height, imageType);
		_imageType = imageType;
		_polyTmp = new PointSequence(1);
	}

	/**
	 * Checks every edge, including the closing one. With radius 2 the limit is 6, so any edge
	 * shorter than 6 units rejects the polygon.
	 */
	private boolean hasTooCloseVertices(PointSequence polygon) {
		double tooClose = _elasticBandRadius * 2 + 2;
		for (int i = 0; i < polygon.size(); ++i) {
			int i2 = (i + 1) % polygon.size();
			if (polygon.getPoint(i).distanceSquaredTo(polygon.getPoint(i2)) < tooClose * tooClose) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves each end inward along the edge by the band radius: left (0,0), right (10,0) and radius
	 * 2 give _p1 (2,0) and _p2 (8,0).
	 */
	private void computeTangents(Point left, Point right) {
		double dx = right.x - left.x;
		double dy = right.y - left.y;
		double len = Math.sqrt(dx * dx + dy * dy);
		double nx = dx / len;
		double ny = dy / len;

		_p1.x = left.x + nx * _elasticBandRadius;
		_p1.y = left.y + ny * _elasticBandRadius;

		_p2.x = right.x - nx * _elasticBandRadius;
		_p2.y = right.y - ny * _elasticBandRadius;
	}

	@Override
	public void setTarget(T target) {
		this.target = target;
		_grid.setImage(target);
	}

	@Override
	public boolean solve(PointSequence input, PointSequence output) {
		
		
		if (input.size() != output.size()) { 
			throw new IllegalArgumentException(
					"Input and output sides do not match. " + input.size() + " " + output.size());
		}

		// Returns before output is touched.
		if (hasTooCloseVertices(input)) {
			return false;
		}

		if (_currentBubbles.length < input.size()) {
			_currentBubbles = new Bubble[input.size()];
			for (int i = 0; i < _currentBubbles.length; ++i) {
				_currentBubbles[i] = new Bubble();
			}
		}

		return relax(input, output);

	}

	protected boolean relax(
			PointSequence prevPoly, 
			PointSequence newPoly) {

		_polyTmp.copyFrom(prevPoly);

		double stopDistSq = _stopDist * _stopDist;

		for (int i = 0; i < prevPoly.size(); ++i) {
			int i2 = (i + 1) % prevPoly.size();
			BubbleFiller.fill(
					prevPoly.getPoint(i), 
					prevPoly.getPoint(i2), 
					_currentBubbles[i]);
		}

		boolean changed = false;
		for (int iter = 0; iter < _maxIterations; ++iter) {
			boolean intersectionCheckFailed;
			for (int i = 0; i < _polyTmp.size(); ++i) {
				intersectionCheckFailed = false;
				int i2 = (i + 1) % _polyTmp.size();
				Point p1 = _polyTmp.getPoint(i);
				Point p2 = _polyTmp.getPoint(i2);
				// Snapshot so that a rejected adjustment can be undone.
				_tmpBubble.setTo(_currentBubbles[i]);
				if (checkSegment(p1, p2, _currentBubbles[i])) {// change made to bubble
					// check for connectivity with previous and next bubbles
					int i0 = (i + _polyTmp.size() - 1) % _polyTmp.size();
					Bubble b1 = _currentBubbles[i0];
					Bubble b2 = _currentBubbles[i];
					Bubble b3 = _currentBubbles[i2];
					if (Intersections.intersect(b1, b2, _p3) == null) {
						intersectionCheckFailed = true;
					}
					else if (Intersections.intersect(b2, b3, _p4) == null) {
						intersectionCheckFailed = true;
					}
					else if (_p3.distanceTo(p1) > _maxDist) {						
						intersectionCheckFailed = true;
					}
					else if (_p4.distanceTo(p2) > _maxDist) {
						intersectionCheckFailed = true;
					}
				}
				else {
					intersectionCheckFailed = true;
				}
				if (intersectionCheckFailed) {
					_currentBubbles[i].setTo(_tmpBubble);
				}
				else {
					changed = true;
				}
			}

			if (!BubbleConnectivity.isConnected(_currentBubbles, newPoly)) {
				return false;
			}

			boolean stopped = true;
			for (int i = 0; i < newPoly.size(); ++i) {
				if (newPoly.getPoint(i).distanceSquaredTo(_polyTmp.getPoint(i)) > stopDistSq) {
					stopped = false;
					break;
				}
			}
			if (stopped) {
				// Returns whether any adjustment was kept, not whether the loop converged.
				return changed;
			}
			_polyTmp.copyFrom(newPoly);
		}
		return changed;
	}

	protected boolean checkSegment(Point start, Point end, Bubble currentBubble) {
		computeTangents(start, end);
		return _grid.adjustBubble(_p1, _p2, currentBubble);
	}
}

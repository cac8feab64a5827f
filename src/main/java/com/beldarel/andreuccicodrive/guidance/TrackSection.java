/*
 * Groups consecutive route segments and the turn angles between them into one link of a doubly
 * linked chain, and grades how sharply the section bends. getRatio (straight-line distance over
 * path length) and getRadius (from that chord and getAngle) feed getDifficulty, which returns a
 * grade from 0 to 10 where 10 counts as straight; getDirection turns that grade and the angle's
 * sign into -1, 0 or 1. containsLocation, locate and containsInPrevious test a position against
 * the segments, walking previous links backwards. The constructor leaves the lists empty and the
 * links null for callers to fill.
 */
package com.beldarel.andreuccicodrive.guidance;

import android.location.Location;
import android.util.Log;

import com.beldarel.andreuccicodrive.util.ItemList;

public class TrackSection {

	/**
	 * Segments in route order; the start of the first and the end of the last give the chord used
	 * by getRatio and getRadius.
	 */
	public ItemList<RouteSegment> points;
	
	public ItemList<Double> angles;
	
	public boolean completed = false;
	
	public TrackSection previous = null;
	public TrackSection next = null;
	
	public int index;
	
	/**
	 * Ratio at or above which getDifficulty returns 10 whatever the radius; it is static and not
	 * final, so a change affects every section.
	 */
	public static double straightRatio = 0.9983;
	
	public TrackSection(){
		points = new ItemList<RouteSegment>();
		angles = new ItemList<Double>();
		completed = false;
		previous = null;
		next = null;
	}
	
	public RouteSegment getFirst(){
		if(points.size()>0)
			return points.get(0);
		else
			return null;
	}
	
	public RouteSegment getLast(){
		if(points.size()>0)
			return points.get(points.size()-1);
		else
			return null;
	}
	
	public double getTotalLength(){
		double r = 0;
		for(int i=0;i<points.size();i++){
			r += points.get(i).length;
		}
		return r;
	}
	
	/**
	 * With fewer than 3 points or no angles, this is the angle between the first and last
	 * segment. Otherwise it is the sum of angles, replaced by that flat angle when the flat angle
	 * has the larger magnitude. The sign is kept because getDirection reads it.
	 */
	public double getAngle(){
		if(points.size()<=1)
			return 0;
		RouteSegment s1 = getFirst();
		RouteSegment s2 = getLast();
		if(s1==null || s2 == null)
			return 0;
		
		double flatAngle = NoteMaker.angleBetween(s1, s2, 0);
		if(points.size() < 3 || angles.size() <=0)
			return flatAngle;
		
		double a = 0;
		for(int i=0;i<angles.size();i++){
			a += angles.get(i);
		}
	
		if(Math.abs(flatAngle) > Math.abs(a))
			a = flatAngle;
			
		return a;
		
	}
	
	/**
	 * 0 for a grade-10 section, otherwise 1 for a positive angle and -1 for a zero or negative
	 * one.
	 */
	public int getDirection(){
		
		if(this.getDifficulty() == 10)
			return 0;
		if(this.getAngle() > 0)
			return 1;
		else
			return -1;
		
	}
	
	
	/**
	 * Chord over path length, so about 1 for a straight path; e.g. ends 95 apart along a path 100
	 * long give 0.95. Sections shorter than 2.5, or whose ends are under 2.5 apart, report 1 and
	 * so grade as straight.
	 */
	public double getRatio(){
		if(points.size() <=1)
			return 1;
		if(getTotalLength() < 2.5)
			return 1;
		RouteSegment s1 = getFirst();
		RouteSegment s2 = getLast();
		double d = s1.start.distanceTo(s2.end);
		if(d < 2.5)
			return 1;
		double s = d / this.getTotalLength();
		if(s>1.01)
			Log.d("Track", "ATTENZIONE! S > 1.01 " + s);
		
		return s;
		
	}
	
	/**
	 * Radius of the circle through both ends: chord / (2·sin(|angle|/2)), with Math.sin taking the
	 * angle as radians. E.g. chord 100 and angle π/3 give 100 / (2·0.5) = 100. A zero angle with a
	 * nonzero chord gives Infinity, which getDifficulty grades 10.
	 */
	public double getRadius(){
		if(points.size() <=1)
			return Double.MAX_VALUE;
		RouteSegment s1 = getFirst();
		RouteSegment s2 = getLast();
		double c = s1.start.distanceTo(s2.end);
		double a = Math.abs(getAngle());
		double angle = a/2;
		double c2 = 2 * Math.sin(angle);
		return c / c2;
		
	}
	
	/**
	 * Picks a ratio band from straightest to tightest, then a radius threshold inside that band; a
	 * lower grade means a sharper bend, and 0 is returned only for sections longer than 25. E.g.
	 * ratio 0.99 and radius 60 land in the 0.988 band and return 5.
	 */
	public int getDifficulty(){

		double ratio = this.getRatio();
		double radius = this.getRadius();
		double length = this.getTotalLength();
		
		// A radius over 700 overrides a curved ratio, so wide bends grade as straight.
		if (ratio >= TrackSection.straightRatio || radius > 700)
			return 10;
		else if(radius > 360)
			return 10;
		else if(ratio > 0.9975)
			return 10;
		else if (ratio >= 0.9944 )
			return 7;
		else if(ratio >= 0.988 ){
			if (radius < 40) 
				return 4;
			if (radius < 78) 
				return 5;
			if (radius > 198) 
				return 7;
			return 6;
		}
		else if(ratio >= 0.980 ){
			if (radius < 30) 
				return 3;
			if (radius < 63) 
				return 4;
			if (radius > 202) 
				return 7;
			if (radius > 134) 
				return 6;
			return 5;
		}
		else if(ratio > 0.970 ){ 
			if (radius < 15)
				return 2;
			if (radius < 39)
				return 3;
			if (radius > 160)
				return 6;
			if (radius > 133)
				return 5;
			return 4;
		}
		else if(ratio >= 0.960 ){
			if (radius < 29)
				return 2;
			if (radius < 56.5)
				return 3;
			if (radius > 160)
				return 6;
			if (radius > 133)
				return 5;
			return 4;
		}
		else if(ratio >= 0.950 ){
			if (radius < 33)
				return 2;
			if (radius < 56.5)
				return 3;
			if (radius < 103)
				return 4;
			if (radius < 170)
				return 5;
			return 6;
		}
		else if(ratio > 0.920 ){
			if (radius < 37.5) 
				return 2;
			if (radius > 180)
				return 6;
			if (radius > 120)
				return 5;
			if (radius > 80)
				return 4;
			return 3;
		}
		else if(ratio > 0.890 ){
			if (radius < 42.5) 
				return 2;
			if (radius > 180)
				return 6;
			if (radius > 120)
				return 5;
			if (radius > 70)
				return 4;
			return 3;
		}
		else if(ratio > 0.870 ){
			if (radius < 17) 
				return 1;
			if (radius < 44) 
				return 2;
			if (radius > 180)
				return 6;
			if (radius > 120)
				return 5;
			if (radius > 70)
				return 4;
			return 3;
		}
		else if(ratio > 0.850 ){
			if (radius < 17 && length>25)
				return 0;
			if (radius < 36) 
				return 1;
			if (radius < 47) 
				return 2;
			if (radius < 70) 
				return 3;
			if (radius < 120) 
				return 4;
			return 5;
		}
		else if(ratio > 0.720 ){
			if(radius < 17 && length>25)
				return 0;
			if (radius < 26) 
				return 1;
			if (radius < 47) 
				return 2;
			if (radius < 70) 
				return 3;
			if (radius < 120) 
				return 4;
			return 5;
		}
		else if(ratio > 0.650 ){
			if(radius < 18 && length>25)
				return 0;
			if (radius < 32) 
				return 1;
			if (radius < 40) 
				return 2;
			if (radius < 70) 
				return 3;
			if (radius < 120) 
				return 4;
			if (radius > 120) 
				return 5;
			return 5;
		}
		else if(ratio > 0.510 ){
			if(radius < 21 && length>25)
				return 0;
			if (radius < 32) 
				return 1;
			if (radius < 45) 
				return 2;
			if (radius < 70) 
				return 3;
			return 4;
		}
		else {

			if (length > 25)
				return 0;

			return 1;

		}
		
	}
	
	public enum LocationPosition {
		INTERNAL,
		AFTER,
		BEFORE,
		EXTERNAL
	};
	
	/**
	 * True as soon as any segment reports the position as near; an empty section gives false.
	 */
	public boolean containsLocation(Location l) {
		for (RouteSegment s: points) {
			if (s.isNear(l)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * controlla se una posizione si trova in questo trackSection, o dopo/prima 
	 */
	public LocationPosition locate(Location l, int stepBrowse) {
		// Only the previous stepBrowse sections are searched: a hit there means the position
		// comes before this section (BEFORE). This method returns only INTERNAL, BEFORE or
		// EXTERNAL.
		if (containsLocation(l)) {
			return LocationPosition.INTERNAL;
		}
	
		int step = 0;
		TrackSection s = previous;
		while (step < stepBrowse && s != null) {
			if (s.containsLocation(l)) {
				return LocationPosition.BEFORE;
			}
			s = s.previous;
			step++;
		}
		
		return LocationPosition.EXTERNAL;
	}
	
	/**
	 * True only when the position is outside this section but inside some earlier one; unlike
	 * locate, it follows previous links with no step limit.
	 */
	public boolean containsInPrevious(Location l) {
		if (containsLocation(l)) {
			return false;
		}
		TrackSection s = previous;
		
		while (null != s) {
			if (s.containsLocation(l))
				return true;
			
			s = s.previous;
		}
		return false;
	}
	
	public String toString(){
		return String.format("%d %d %.4f %.2f %.0f %.0f", 
				getDirection(),
				getDifficulty(),
				getRatio(),
				getAngle(), 
				getRadius(), 
				getTotalLength());
				
	}
	
}

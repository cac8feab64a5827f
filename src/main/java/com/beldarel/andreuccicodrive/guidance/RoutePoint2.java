/*
 * Route point with public position, level, name, direction and sequence (-1 until set); every text
 * accessor returns the name, and getDisplayName adds the level, e.g. "Bend (3)".
 */
package com.beldarel.andreuccicodrive.guidance;

public class RoutePoint2 {

	public double latitude;
	public double longitude;
	public int level;
	public String name;
	public int direction;
	public int sequence = -1;
	
	public String toString(){
		return this.name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getLabel(int index, double distance){
		return this.name;
	}
	
	public String getDisplayName(){
		return String.format("%s (%d)", this.toString(), this.level);
	}
	
}

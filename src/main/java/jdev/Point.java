/*
 * Mutable pair of public integer coordinates, x and y.
 */
package jdev;

public final class Point
{
	public int x;
	public int y;  
	
	public Point(int x , int y)
	{ 
		this.x = x;
		this.y = y;				
	}		
}

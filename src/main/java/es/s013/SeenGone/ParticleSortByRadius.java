/*
 * Orders particles by ascending radius, returning the difference of the radii.
 */
package es.s013.SeenGone;

import java.util.Comparator;

public class ParticleSortByRadius implements Comparator<Particle>
{
	public int compare(Particle p1, Particle p2)
	{
		return p1.radius - p2.radius;
	}
}

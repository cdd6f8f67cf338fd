/*
 * Groups particles that belong to the rectangle x1..x2, y1..y2, keeping a two-way link: an added
 * particle also records this block among its parents, while removeParticle drops only this side.
 */
package es.s013.SeenGone;

import java.util.Vector;

public class Block
{
	public int x1, x2, y1, y2;

	public Vector<Particle> particles;

	public Block()
	{
		particles = new Vector<Particle>();
	}

	public void reset()
	{
		particles.clear();
	}

	public void addParticle(Particle p)
	{
		// Vamos a evitar duplicados
		if (!particles.contains(p))
		{
			particles.add(p);
			p.addParentBlock(this);
		}
	}

	public void removeParticle(Particle p)
	{
		particles.remove(p);
	}

	public String toString()
	{
		return "BLOCK = x1: " + x1 + "  x2: " + x2 + " y1: " + y1 + " y2: "
				+ y2;
	}
}

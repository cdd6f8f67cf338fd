package es.s013.SeenGone;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

/**
 * A drawable particle that can sit in several blocks at once; parentBlocks mirrors the blocks
 * whose lists contain it.
 */
public class Particle implements Parcelable
{

	public int radius;

	/**
	 * Color entero
	 */
	public int color;

	/**
	 * Componentes de color por separado
	 */
	public float colorR, colorG, colorB;

	/**
	 * Posicion X,Y de la particula
	 */
	public float x, y;

	public Vector<Block> parentBlocks;

	public float speedX, speedY;

	public Particle()
	{
		parentBlocks = new Vector<Block>();
		speedX = 0;
		speedY = 0;
	}

	public void resetParentBlocks()
	{
		parentBlocks.clear();
	}

	public void addParentBlock(Block b)
	{
		parentBlocks.add(b);
	}

	public void removeParentBlock(Block b)
	{
		parentBlocks.remove(b);
	}

	/**
	 * Each removeParticle call edits the block's list, not parentBlocks, so indexing over
	 * parentBlocks here stays valid.
	 */
	public void removeFromParents()
	{
		for (int i = 0; i < parentBlocks.size(); i++)
		{
			Block b = parentBlocks.elementAt(i);
			b.removeParticle(this);
		}
		resetParentBlocks();
	}

	public void moveTo(float newX, float newY)
	{
		x = newX;
		y = newY;
	}

	public void setColor(int newColor)
	{
		color = newColor;
		// Rellenamos manualmente los datos
		colorR = Color.red(color) / 255.0f;
		colorG = Color.green(color) / 255.0f;
		colorB = Color.blue(color) / 255.0f;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Escribe los datos de la particula en un objeto Parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Position and color channels are not written; after readFromParcel, call setColor and
		// moveTo to refill them.
		dest.writeInt(radius);
		dest.writeInt(color);
		dest.writeFloat(speedX);
		dest.writeFloat(speedY);
	}

	/**
	 * Recibe un objeto Parcel y rellena los datos
	 */
	public void readFromParcel(Parcel in)
	{
		// Must read in the same order writeToParcel writes: radius, color, speedX, speedY.
		radius = in.readInt();
		color = in.readInt();
		speedX = in.readFloat();
		speedY = in.readFloat();
	}
}

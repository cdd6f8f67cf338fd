/*
 * Round-trips a Particle through a Parcel into a fresh Particle and checks that radius, packed
 * colour and both speeds come back exactly, a negative fraction included.
 */
package es.s013.SeenGone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;
import android.os.Parcel;

@RunWith(RobolectricTestRunner.class)
public class ParticleTest
{
	@Test
	public void parcelKeepsRadiusColourAndSpeed()
	{
		Particle p = new Particle();
		p.radius = 30;
		p.setColor(Color.rgb(250, 220, 120));
		p.speedX = 1.5f;
		p.speedY = -2.25f;
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// Rewinds so reading starts at the first written value.
		parcel.setDataPosition(0);

		Particle read = new Particle();
		read.readFromParcel(parcel);
		assertEquals(30, read.radius);
		assertEquals(Color.rgb(250, 220, 120), read.color);
		assertEquals(1.5f, read.speedX, 0);
		assertEquals(-2.25f, read.speedY, 0);
		parcel.recycle();
	}
}

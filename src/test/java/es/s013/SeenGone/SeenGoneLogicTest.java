/*
 * Pins where each collision check switches. A point on the box border is inside, a circle hits
 * once its radius reaches the nearest box point, and two circles hit only when closer than their
 * radius sum.
 */
package es.s013.SeenGone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The collision tests the particle blocks rest on, at their edges.
 */
public class SeenGoneLogicTest
{
	@Test
	public void hitTestCountsTheBoxBorder()
	{
		// The box runs from x 10 to 30 and y 20 to 40.
		assertTrue(SeenGoneLogic.hitTest(10, 20, 10, 20, 30, 40));
		assertTrue(SeenGoneLogic.hitTest(30, 40, 10, 20, 30, 40));
		assertFalse(SeenGoneLogic.hitTest(9.9f, 30, 10, 20, 30, 40));
		assertFalse(SeenGoneLogic.hitTest(20, 40.1f, 10, 20, 30, 40));
	}

	@Test
	public void sphereTestMeasuresToTheNearestPointOfTheBox()
	{
		SeenGoneLogic logic = new SeenGoneLogic();
		assertTrue(logic.sphereTest(20, 30, 1, 10, 20, 30, 40));
		assertTrue(logic.sphereTest(5, 30, 5, 10, 20, 30, 40));
		assertFalse(logic.sphereTest(4.9f, 30, 5, 10, 20, 30, 40));
		// Off a corner by 3 and 4: five away.
		assertTrue(logic.sphereTest(33, 44, 5, 10, 20, 30, 40));
		assertFalse(logic.sphereTest(33, 44, 4, 10, 20, 30, 40));
	}

	@Test
	public void touchingSpheresDoNotCollide()
	{
		// Centres are 10 apart, from (0, 0) to (6, 8). Radii 3 + 7 only touch and miss, while 3 +
		// 8 overlap; the float overload behaves the same with 3 + 7.5.
		assertFalse(SeenGoneLogic.sphereSphereTest(0, 0, 3, 6, 8, 7));
		assertTrue(SeenGoneLogic.sphereSphereTest(0, 0, 3, 6, 8, 8));
		assertFalse(SeenGoneLogic.sphereSphereTest(0f, 0f, 3f, 6f, 8f, 7f));
		assertTrue(SeenGoneLogic.sphereSphereTest(0f, 0f, 3f, 6f, 8f, 7.5f));
	}
}

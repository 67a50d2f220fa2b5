/*
 * Models a fling on each axis as a distance that shrinks linearly with time. start keeps each
 * vector's sign and magnitude, stamps every time field with the clock in milliseconds and sets the
 * duration to magnitude divided by MODIFIER. The getters return magnitude minus elapsed
 * milliseconds times MODIFIER, or 0 once the duration is reached, unsigned; elapsed time reads the
 * current-time fields, which only start sets, so callers update them. A vector of 600 lasts 20 ms
 * and reads 300 at 10 ms.
 */
package app.life;

public class FlingScroller {

	public int xSign = 1;
	public int ySign = 1;

	public float xDistance = 0;
	public float yDistance = 0;
	
	public float xDistanceInitial = 0;
	public float yDistanceInitial = 0;
	
	public long xStartTime = 0;
	public long yStartTime = 0;
	
	public long xLastTime = 0;
	public long yLastTime = 0;
	
	public long xCurrentTime = 0;
	public long yCurrentTime = 0;
	
	public float xDuration = 0;
	public float yDuration = 0;
	
	public float pendingOffset;
	
	public static final float MODIFIER = 30F;

	public long startTime;

	public float xElapsed;
	public float yElapsed;

	public FlingScroller(float xVector, float yVector) {

		start(xVector, yVector);
	}

	public final float getCurrentX() {
		
		xElapsed = (float)(xCurrentTime - xStartTime);
		
		if (xElapsed < xDuration) {

			return xDistance - xElapsed * MODIFIER;
		}
		else {
			
			return 0F;
		}
	}

	public final float getCurrentY() {
		
		yElapsed = (float)(yCurrentTime - yStartTime);
		
		if (yElapsed < yDuration) {

			return yDistance - yElapsed * MODIFIER;
		}
		else {
			
			return 0F;
		}
	}

	public void start(float xVector, float yVector) {

		// A zero vector counts as negative, but its distance and duration are 0, so the getters
		// return 0 at once.
		xSign = (xVector > 0 ? 1 : -1);
		ySign = (yVector > 0 ? 1 : -1);
		
		// distances start at the vector magnitudes
		xDistance = (xDistanceInitial = Math.abs(xVector));
		yDistance = (yDistanceInitial = Math.abs(yVector));
		
		// acquire the system clock
		startTime = System.currentTimeMillis();
		
		xStartTime = startTime;
		xCurrentTime = startTime;
		xLastTime = startTime;
		
		yStartTime = startTime;
		yCurrentTime = startTime;
		yLastTime = startTime;

		// solve for when the zoom will hit 0 / completion
		xDuration = Math.abs(xVector / MODIFIER);
		yDuration = Math.abs(yVector / MODIFIER);
	}
}

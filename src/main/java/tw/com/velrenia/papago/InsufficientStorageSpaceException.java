/*
 * Carries the byte count IMapHandler needed free in the map folder: package size plus unpacked
 * size.
 */
package tw.com.velrenia.papago;

public class InsufficientStorageSpaceException extends Exception {
	private static final long serialVersionUID = 1L;
	private final long requiredSize;

	public InsufficientStorageSpaceException(long requiredSize) {
		super("Insufficient storage space - required = " + requiredSize);
		this.requiredSize = requiredSize;
	}

	public long getRequiredSize() {
		return requiredSize;
	}
}

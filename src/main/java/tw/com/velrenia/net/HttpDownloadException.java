/*
 * IMapHandler answers this failure with ABORT_CNF instead of waiting to retry.
 */
package tw.com.velrenia.net;

public class HttpDownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpDownloadException(String message) {
		super(message);
	}
}

/*
 * Both sides map codes by ordinal, so inserting a constant renumbers every one after it; toString
 * names a code for logs and tolerates out-of-range numbers.
 */
package tw.com.velrenia.papago;

/**
 * Message codes between Papago and IMapHandler; a message's what is the constant's ordinal.
 */
public class MSG {
	public static enum IMAP {
		INIT_REQ, INIT_CNF,
		BEGIN_INITIAL_DOWNLOAD_REQ, ABORT_CNF,
		PROCEEDING_IND, PROGRESS_IND, PENDING_IND, COMPLETE_IND,
		RESUME_REQ,
		WIFI_CONN_IND, WIFI_DISCONN_IND, MOBILE_CONN_IND, MOBILE_DISCONN_IND;

		public static String toString(int what) {
			return (what >= 0 && what < values().length) ? values()[what].name() : "UNKNOWN(" + what + ")";
		}
	}
}

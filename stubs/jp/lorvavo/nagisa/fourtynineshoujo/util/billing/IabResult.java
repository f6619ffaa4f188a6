// Stand-in for the store's billing helper; the helper answers unpaid. It does no network work.
package jp.lorvavo.nagisa.fourtynineshoujo.util.billing;

public class IabResult {
	private final int response;
	private final String message;

	/** Response 0 is success; anything else is a failure. */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isFailure() {
		return response != 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}

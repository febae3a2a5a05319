/*
 * Stand-in for the Odnoklassniki SDK's token listener (see Odnoklassniki.java).
 */
package ru.ok.android.sdk;

public interface OkTokenRequestListener {

	void onSuccess(String accessToken);

	void onError();

	void onCancel();
}

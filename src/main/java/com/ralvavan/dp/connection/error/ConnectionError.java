/*
 * To the portal stand-in (stubs/portal): the status codes are ConnectionErrorType.getConnectionError() below, NoError = 0.
 * Cover images: ConnectionHelper.getImageUrl(id) uses the certificate's accessPortalUrl as the full image-service URL
 * (e.g. http://127.0.0.1:<port>/wsapi/KyashuDownload.php) when it is set, else the vendor constant.
 */
package com.ralvavan.dp.connection.error;

import android.text.TextUtils;

/**
 * An error (or NoError) reported to the listeners of the connection layer, with a user-visible message.
 * Built by {@link ConnectionErrorFactory}.
 */
public final class ConnectionError
{
	/**
	 * The error kinds. The int is the status code of the portal protocol ("result.status"); the portal
	 * stand-in (stubs/portal) answers with this same table.
	 */
	public enum ConnectionErrorType
	{
		NoError(0), NoConnectionError(1), BadParameterError(2), UserNotFoundError(3), BadApplicationError(4), BadLoginError(5),
		MalformedDataError(6), DecodedResponseError(7), TimeOutError(8), ServerError503(9), ServerError(10), ActionFailedError(11),
		NoSessionError(12), MissingInitializationError(13), NoServerConnectionError(14), BadMarketPlaceError(15),
		ConnectionCouldNotBeEstablishedError(16), ConsumableAlreadyBoughtError(17), DemoEnable(18), InAppProductSkuError(19),
		InvalidLoginError(20), InvalidPasswordError(21), IssueAlreadyBoughtError(22), LocationUnavailable(23), NoIssuesError(24),
		NoTitlesError(25), NoTransactionsToRestore(26), PushServiceDisabled(27), PushServiceError(28), PushServiceInvalid(29),
		PushServiceMissing(30), PushServiceUpdateRequired(31), SessionExistError(32), SubscriptionAlreadyBoughtError(33),
		UserCancelNoError(34);

		private final int _code;

		ConnectionErrorType(int code)
		{
			_code = code;
		}

		/** The status code of this error on the wire. */
		public int getConnectionError()
		{
			return _code;
		}

		/** The error of a status code; an unknown code (or -1, no status) is a ServerError. */
		public static ConnectionErrorType getConnectionErrorType(int code)
		{
			for (ConnectionErrorType type : values())
				if (type._code == code)
					return type;
			return ServerError;
		}
	}

	private final ConnectionErrorType _type;
	private final String _message;
	private String _aditionalMessage;

	ConnectionError(ConnectionErrorType type, String message)
	{
		_type = type;
		_message = message;
	}

	public ConnectionErrorType getType()
	{
		return _type;
	}

	/** The message of the error type, followed by the additional message if any. */
	public String getMessage()
	{
		return TextUtils.isEmpty(_aditionalMessage) ? _message : _message + " " + _aditionalMessage;
	}

	public void setAditionalMessage(String aditionalMessage)
	{
		_aditionalMessage = aditionalMessage;
	}
}

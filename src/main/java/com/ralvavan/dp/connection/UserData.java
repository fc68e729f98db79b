package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user of the device and its session, kept in the shared preferences by {@link #save(Context)}.
 * The account (mail, password, connection type) and the session token are always kept; the metadata and the
 * subscriptions only when the user data are persistent. The requests send the password as given, so it is kept as
 * given, and the manifest keeps the app's data out of backups.
 */
public final class UserData
{
	private static final String PREFERENCES_NAME = "DPConnectionUserData";

	private String _userSessionToken;
	private String _userMail;
	private String _password;
	private ConnectionHelper.AccountConnectionType _accountConnectionType;
	private String _metadatas;
	private boolean _isUserDataPersistent;
	private List<String> _subscribedProducts = new ArrayList<String>();
	private Set<String> _validSubscriptions = new HashSet<String>();

	public UserData(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		_userSessionToken = prefs.getString("token", null);
		_userMail = prefs.getString("mail", null);
		_password = prefs.getString("password", null);
		String type = prefs.getString("connectionType", null);
		_accountConnectionType = type != null ? ConnectionHelper.AccountConnectionType.createAccountConnectionType(type) : null;
		_isUserDataPersistent = prefs.getBoolean("persistent", false);
		if (_isUserDataPersistent)
		{
			_metadatas = prefs.getString("metadatas", null);
			_subscribedProducts.addAll(prefs.getStringSet("subscribedProducts", new HashSet<String>()));
			_validSubscriptions.addAll(prefs.getStringSet("validSubscriptions", new HashSet<String>()));
		}
	}

	public void save(Context context)
	{
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("token", _userSessionToken)
				.putString("mail", _userMail)
				.putString("password", _password)
				.putString("connectionType", _accountConnectionType != null ? _accountConnectionType.getConnectionTypeKey() : null)
				.putBoolean("persistent", _isUserDataPersistent)
				.putString("metadatas", _metadatas)
				.putStringSet("subscribedProducts", new HashSet<String>(_subscribedProducts))
				.putStringSet("validSubscriptions", new HashSet<String>(_validSubscriptions))
				.commit();
	}

	/** Forgets the account, its session, metadata and subscriptions, and saves. */
	public void reset(Context context)
	{
		_userSessionToken = null;
		_userMail = null;
		_password = null;
		_accountConnectionType = null;
		_metadatas = null;
		_subscribedProducts.clear();
		_validSubscriptions.clear();
		save(context);
	}

	/** True when an account is saved for the device (a Facebook account has no password). */
	public boolean isLinked()
	{
		return !TextUtils.isEmpty(_userMail);
	}

	public String getUserSessionToken()
	{
		return _userSessionToken;
	}

	public void setUserSessionToken(String userSessionToken)
	{
		_userSessionToken = userSessionToken;
	}

	public String getUserMail()
	{
		return _userMail;
	}

	public void setUserMail(String userMail)
	{
		_userMail = userMail;
	}

	public String getPassword()
	{
		return _password;
	}

	public void setPassword(String password)
	{
		_password = password;
	}

	public ConnectionHelper.AccountConnectionType getAccountConnectionType()
	{
		return _accountConnectionType;
	}

	public void setAccountConnectionType(ConnectionHelper.AccountConnectionType accountConnectionType)
	{
		_accountConnectionType = accountConnectionType;
	}

	public String getMetadatas()
	{
		return _metadatas;
	}

	public void setMetadatas(String metadatas)
	{
		_metadatas = metadatas;
	}

	public boolean isUserDataPersistent()
	{
		return _isUserDataPersistent;
	}

	public void setIsUserDataPersistent(boolean isUserDataPersistent)
	{
		_isUserDataPersistent = isUserDataPersistent;
	}

	/** The product ids of the user's subscriptions; the list is changed in place. */
	public List<String> getSubscribedProducts()
	{
		return _subscribedProducts;
	}

	public void setSubscriptionValid(String subscriptionId, boolean valid)
	{
		if (valid)
			_validSubscriptions.add(subscriptionId);
		else
			_validSubscriptions.remove(subscriptionId);
	}

	public boolean isSubscriptionValid(String subscriptionId)
	{
		return _validSubscriptions.contains(subscriptionId);
	}
}

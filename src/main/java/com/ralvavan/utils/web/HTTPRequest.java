/*
 * Performs a blocking HTTP GET or POST with HttpURLConnection and records the outcome in fields
 * rather than throwing. A caller builds the request, calls connect(), then reads isSuccess(),
 * getError(), getResponseResult() and getHttpResponseCode(). initHttpConnection() opens the
 * connection and, for POST, writes the form body before connect() runs. Failures become the
 * negative error constants.
 */
package com.ralvavan.utils.web;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

public class HTTPRequest {
	public static final int NO_ERROR = 0;
	public static final int ERROR_UNKNOW = -1;
	public static final int ERROR_PARAMETER_POST = -2;
	public static final int ERROR_MALFORMED_URL = -3;
	public static final int ERROR_OPEN_CONNECTION = -4;
	public static final int ERROR_CONNECTION = -5;
	public static final int ERROR_TIMEOUT = -6;
	/**
	 * Milliseconds, applied as the connect timeout.
	 */
	protected static final int REQUEST_TIME_OUT = 20000;

	protected String _url;
	protected AsyncHTTPRequest.HTTPRequestMethodType _methodType;
	protected HashMap<String, String> _args;

	protected String _responseString;
	private int _responseCode;
	protected boolean _isSuccess;
	protected int _error;
	protected HttpURLConnection _connection;

	public HTTPRequest(String url) {
		_url = url;

		init();
	}

	/**
	 * Any method type other than POST, including the null left by the one-argument constructor,
	 * makes a GET.
	 */
	public HTTPRequest(String url, AsyncHTTPRequest.HTTPRequestMethodType methodType, HashMap<String, String> args) {
		_url = url;
		_methodType = methodType;
		_args = args;

		init();
	}

	/**
	 * Resets response state but keeps existing arguments, substituting an empty map for null so
	 * the POST loop can iterate safely.
	 */
	public void init() {
		_responseString = null;
		_connection = null;
		_isSuccess = false;
		_error = NO_ERROR;

		if (_args == null) {
			_args = new HashMap<String, String>();
		}
	}

	public void connect() {
		_isSuccess = false;
		_error = NO_ERROR;

		initHttpConnection();

		// Proceeds only if setup recorded no error.
		if (_error == NO_ERROR) {
			try {
				_connection.connect();
				_responseCode = _connection.getResponseCode();

				// Any other status, e.g. 404, sets ERROR_UNKNOW while the status stays readable
				// through getHttpResponseCode().
				if (_responseCode == HttpURLConnection.HTTP_OK) {
					_responseString = getStringFromStream(_connection.getInputStream());
					_isSuccess = true;
				}
				else {
					_error = ERROR_UNKNOW;
				}
			}
			catch (SocketTimeoutException exp) {
				_error = ERROR_TIMEOUT;
				exp.printStackTrace();
			}
			catch (IOException exp) {
				_error =  ERROR_CONNECTION;
				exp.printStackTrace();
			}
			catch (Exception exp) {
				_error =  ERROR_CONNECTION;
				exp.printStackTrace();
			}
			finally {
				_connection.disconnect();
			}
		}
		else if (_connection != null) {
			_connection.disconnect();
		}
	}

	protected void initHttpConnection() {
		try {
			URL url = new URL(_url);
			_connection =  (HttpURLConnection) url.openConnection();
			_connection.setConnectTimeout(REQUEST_TIME_OUT);

			// For POST the body is sent during setup, since getOutputStream connects implicitly.
			if (_methodType == AsyncHTTPRequest.HTTPRequestMethodType.POST) {
				_connection.setRequestMethod("POST");
				_connection.setDoOutput(true);
				OutputStream outputStream = null;

				try {
					//Write parameter
					outputStream = _connection.getOutputStream();

                    // Every pair gets a leading "&", so {a=1} becomes "&a=1", in HashMap iteration
                    // order.
                    StringBuilder builder = new StringBuilder();
                    for (String key : _args.keySet()) {
                        builder.append("&");
                        builder.append(key);
                        builder.append("=");
                        builder.append(_args.get(key));
                    }

                    outputStream.write(builder.toString().getBytes("UTF-8"));
				}
				catch (SocketTimeoutException e) {
					_error = ERROR_TIMEOUT;
					e.printStackTrace();
				}
				catch (IOException exp) {
					_error =  ERROR_PARAMETER_POST;
					exp.printStackTrace();
				}
				finally {
					if (outputStream != null) {
						try {
							outputStream.flush();
							outputStream.close();
						}
						catch (Exception e) {
							// A failed flush or close overrides any earlier error with
							// ERROR_PARAMETER_POST.
							_error =  ERROR_PARAMETER_POST;
							e.printStackTrace();
						}
					}
				}
			}
			else {
				_connection.setRequestMethod("GET");
			}
		}
		catch (MalformedURLException exp) {
			_error =  ERROR_MALFORMED_URL;
			exp.printStackTrace();
		}
		catch (IOException exp) {
			_error =  ERROR_OPEN_CONNECTION;
			exp.printStackTrace();
		}
		catch (Exception exp) {
			_error =  ERROR_OPEN_CONNECTION;
			exp.printStackTrace();
		}
	}

	public boolean isSuccess() {
		return _isSuccess;
	}

	public int getError() {
		return _error;
	}

	/**
	 * Decodes the whole stream as UTF-8 and closes it even if copying fails; a null stream yields
	 * null.
	 */
	private static String getStringFromStream(InputStream inputStream) throws IOException {
		String result = null;

		if (inputStream != null) {
            StringWriter writerResult = new StringWriter();
            try {
                IOUtils.copy(inputStream, writerResult, "UTF-8");
            }
            finally {
                inputStream.close();
            }
            result = writerResult.toString();
		}

		return result;
	}

	public String getResponseResult() {
		return _responseString;
	}

	/**
	 * Stays 0 until a connection has returned a status.
	 */
	public int getHttpResponseCode() {
		return _responseCode;
	}
}

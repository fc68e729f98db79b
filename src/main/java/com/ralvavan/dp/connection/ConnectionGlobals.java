package com.ralvavan.dp.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings and value types shared by the connection layer and its callers.
 * The wire codes below are the ones the portal sends and reads (filter, availability, kind).
 */
public final class ConnectionGlobals
{
	/** The licence SKUs the application accepts; none matching the certificate starts the demo mode. */
	public static final List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>();

	/** The market: "2" Google, "4" Amazon. Sent as the deviceId field. */
	public static String MARKET_TYPE_ID = "2";

	/** The protocol version, sent as the version field. */
	public static String DPCONNECTION_VERSION = "1.0";

	public static boolean MARKET_INN_APP_SANDBOX_MODE = false;

	/**
	 * Sale state of an issue: its int code is stored, its text is the filter sent and the availability read.
	 */
	public enum IssueAvailability
	{
		All(0, "all"), ReadyForSale(1, "readyForSale"), RemoveFromSale(2, "removeFromSale"), SoldOut(3, "soldOut");

		private final int _code;
		private final String _filterCode;

		IssueAvailability(int code, String filterCode)
		{
			_code = code;
			_filterCode = filterCode;
		}

		public int getIssueAvailability()
		{
			return _code;
		}

		public String getFilterCode()
		{
			return _filterCode;
		}

		public static IssueAvailability getIssueAvailability(int code)
		{
			for (IssueAvailability availability : values())
				if (availability._code == code)
					return availability;
			return All;
		}

		public static IssueAvailability getIssueAvailability(String filterCode)
		{
			for (IssueAvailability availability : values())
				if (availability._filterCode.equalsIgnoreCase(filterCode))
					return availability;
			return All;
		}
	}

	public enum IssueImageType
	{
		AFDPConnectionIssueImageThumb, AFDPConnectionIssueImagePreview, AFDPConnectionIssueImageSummary, AFDPConnectionIssueImageMiniThumb
	}

	public enum AFDPPortalType
	{
		AFDPPortalTypeAVE, AFDPPortalTypeQuark
	}

	/**
	 * Kind of a product: a single issue or a subscription.
	 */
	public enum ProductKind
	{
		Single("single"), Subscription("subscription");

		private final String _kind;

		ProductKind(String kind)
		{
			_kind = kind;
		}

		public String getProductKind()
		{
			return _kind;
		}

		public static ProductKind getProductKind(String kind)
		{
			return Subscription._kind.equalsIgnoreCase(kind) ? Subscription : Single;
		}
	}
}

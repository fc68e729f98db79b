/*
 * Part of the publishing-portal stand-in (stubs/portal, see PortalServer): the requests ConnectionHelper sends, answered
 * from stubs/portal/data/portal.json and the state they change (sessions, accounts, acquired issues, library,
 * subscriptions, vouchers, push registrations), kept in memory while it runs. Also the media files and issue packages.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

import dpconnect.ProtocolCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps every protocol answer and file in one object; answer and file are synchronized, so the
 * requests of concurrent clients change sessions, holdings, vouchers and push registrations one at
 * a time. A request is Base64 JSON whose fields are opened with ProtocolCipher, sent to one
 * handler by its pattern and service, and sealed again for the answer; a handler reports an error
 * by throwing Failure, and answer turns that into the result status.
 */
public final class Portal {

	/**
	 * The kind a client asks in issue/getSource to get a multi-part package, and the kind a source
	 * answer then reports.
	 */
	private static final String KIND_MULTI_PART = "MULTI_PART";
	/**
	 * A titles entry of notification/subscribe that names no title, so it adds no channel.
	 */
	private static final String NO_TITLE_FILTER = "_title_filter_!NONE!";

	/** An answer that is not NoError. */
	private static final class Failure extends RuntimeException {
		/**
		 * Turned by answer into the result's status code, with the exception message as the result
		 * message.
		 */
		final ConnectionErrorType type;

		Failure(ConnectionErrorType type, String message) {
			super(message);
			this.type = type;
		}
	}

	/**
	 * bundleId must equal each request's appCertificate and any packageName in a receipt;
	 * serverKey and applicationKey key both ProtocolCipher directions, and serverKey also keys the
	 * package URLs.
	 */
	static final class App { String bundleId, applicationId, name, serverKey, applicationKey; }
	/** A product; a subscription family lists its subscriptions (sent as {"product": ...} entries). */
	static final class Product { String id, object, label, type, typeOfIssue, interval, kind; List<Product> subscriptions;
		/**
		 * Gson first writes subscriptions as plain objects; adding the wrapped list under the same
		 * key replaces them, so each one arrives as {"product": {...}}, and a subscription's own
		 * subscriptions are wrapped by the recursive call.
		 */
		JsonElement toJson(Gson gson) {
			JsonObject json = gson.toJsonTree(this).getAsJsonObject();
			if (subscriptions != null) {
				JsonArray list = new JsonArray();
				for (Product subscription : subscriptions) {
					list.add(wrap("product", subscription.toJson(gson)));
				}
				json.add("subscriptions", list);
			}
			return json;
		}
	}
	static final class Title { String id, name, description, type, periodicity, creationDate; boolean enable; List<Product> products = new ArrayList<>();
		/** The title's products and the subscriptions of its families. */
		List<Product> allProducts() {
			List<Product> all = new ArrayList<>();
			for (Product product : products) {
				all.add(product);
				if (product.subscriptions != null) {
					all.addAll(product.subscriptions);
				}
			}
			return all;
		}
	}
	/**
	 * publicationDate is parsed as a long wherever issues are filtered or sorted, so it has to
	 * hold digits; a null sku makes the issue free, and parts is the most package parts a
	 * multi-part request is split into.
	 */
	static final class Issue { String id, titleId, name, description, number, publicationDate, availability, typeId, version, sku; int parts = 1; boolean test; List<String> headlines = new ArrayList<>(); Map<String, String> metadata = new HashMap<>(); }
	static final class Category { String id, name, parentId; List<String> issueIds = new ArrayList<>(); }
	/**
	 * startDate and endDate are compared with System.currentTimeMillis, so they are epoch
	 * milliseconds; keys are matched against the request's key and left out of the answer.
	 */
	static final class Featured { String id, publicIdentifier, itemId; List<String> keys = new ArrayList<>(); int index; boolean enable; long startDate, endDate; Map<String, String> link; }
	/**
	 * connectionType stays "avepublishing" when portal.json leaves it out; owned is transient, so
	 * Gson neither reads it nor writes it into any answer.
	 */
	static final class Account { String email, password, connectionType = "avepublishing", metadata; boolean tester; transient Owned owned = new Owned(); }
	/**
	 * used lives only in memory, so every code is unused again when the portal is restarted.
	 */
	static final class Voucher { String code, issueId; transient boolean used; }
	/**
	 * The root object of portal.json; the constructor and handlers use each list as read.
	 */
	static final class Data { App application; List<Title> titles; List<Issue> issues; List<Category> categories; List<Featured> featuredItems; List<Account> accounts; List<Voucher> vouchers; }

	/** What an account (or a device not linked to one) holds. */
	static final class Owned {
		/**
		 * Insertion-ordered sets, so issue/getAllAcquired and issue/getUserLibrary list issues in
		 * the order they were first added, and adding an id twice changes nothing.
		 */
		final LinkedHashSet<String> acquired = new LinkedHashSet<>();
		final LinkedHashSet<String> library = new LinkedHashSet<>();
		/**
		 * Looked up by product id when subscribing and by title id (containsValue) when an issue
		 * is acquirable through a subscription.
		 */
		final LinkedHashMap<String, String> subscriptions = new LinkedHashMap<>(); // product id -> title id
	}

	/**
	 * email is null for a device that is not linked to an account; uid keys the device's holdings
	 * and its push registration.
	 */
	static final class Session { String token, uid, email; }

	private final Gson _gson = new Gson();
	private final File _dataDir;
	private final String _baseUrl;
	private final Data _data;
	/**
	 * Keyed by the lower-cased email, so logins and lookups ignore case, while the account keeps
	 * the case it was created with.
	 */
	private final Map<String, Account> _accounts = new LinkedHashMap<>();
	/**
	 * Holdings of sessions not linked to an account, by device uid; created on first use by owned
	 * and moved into the account by link.
	 */
	private final Map<String, Owned> _devices = new HashMap<>();
	/**
	 * Tokens stay valid until unlink removes one; nothing else ends a session.
	 */
	private final Map<String, Session> _sessions = new HashMap<>();
	private final Map<String, JsonObject> _pushRegistrations = new HashMap<>();

	/**
	 * Loads portal.json once; each account then gets a fresh Owned and is registered under its
	 * lower-cased email, so a later account whose email differs only in case replaces the earlier
	 * one.
	 */
	Portal(File dataDir, String baseUrl) throws IOException {
		_dataDir = dataDir;
		_baseUrl = baseUrl;
		try (Reader reader = new FileReader(new File(dataDir, "portal.json"), StandardCharsets.UTF_8)) {
			_data = _gson.fromJson(reader, Data.class);
		}
		for (Account account : _data.accounts) {
			account.owned = new Owned();
			_accounts.put(account.email.toLowerCase(Locale.ROOT), account);
		}
	}

	public String getBaseUrl() {
		return _baseUrl;
	}

	// ------------------------------------------------------------------ protocol

	/** Answers one POST of the app (its root fields); a GET without fields (the availability ping) gets a BadParameterError. */
	synchronized String answer(Map<String, String> root) {
		JsonObject response = new JsonObject();
		JsonObject result = new JsonObject();
		try {
			if (root.isEmpty()) {
				throw new Failure(ConnectionErrorType.BadParameterError, "no request");
			}
			if (!_data.application.bundleId.equals(root.get("appCertificate"))) {
				throw new Failure(ConnectionErrorType.BadApplicationError, "unknown application " + root.get("appCertificate"));
			}
			// open and dispatch both throw Failure on bad input, so data is added only when the
			// whole request succeeds.
			JsonObject data = dispatch(open(root.get("data")));
			response.add("data", seal(data));
			result.addProperty("status", ConnectionErrorType.NoError.getConnectionError());
			result.addProperty("message", "");
		} catch (Failure failure) {
			result.addProperty("status", failure.type.getConnectionError());
			result.addProperty("message", failure.getMessage());
		} catch (RuntimeException e) {
			result.addProperty("status", ConnectionErrorType.BadParameterError.getConnectionError());
			result.addProperty("message", "bad request: " + e);
		}
		response.add("result", result);
		return _gson.toJson(response);
	}

	/**
	 * The request envelope is Base64 of a JSON object whose crypt, crypted and envKey fields are
	 * each Base64; any RuntimeException on the way, from bad Base64 to a missing field or a
	 * plaintext that is not a JSON object, becomes MalformedDataError.
	 */
	private JsonObject open(String data) {
		try {
			JsonObject envelope = JsonParser.parseString(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)).getAsJsonObject();
			String plain = ProtocolCipher.open(_data.application.serverKey, _data.application.applicationKey, b64(envelope, "crypt"),
					b64(envelope, "crypted"), b64(envelope, "envKey"));
			return JsonParser.parseString(plain).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Failure(ConnectionErrorType.MalformedDataError, "data can't be read");
		}
	}

	private static byte[] b64(JsonObject object, String key) {
		return Base64.getDecoder().decode(object.get(key).getAsString());
	}

	/**
	 * The answer envelope is laid out unlike the request one: crypt (sealed[0], the ciphertext)
	 * sits at the top, while crypted (sealed[1], the nonce) and envKey (sealed[2]) sit under
	 * "seal".
	 */
	private JsonObject seal(JsonObject data) {
		Object[] sealed = ProtocolCipher.seal(_data.application.serverKey, _data.application.applicationKey, _gson.toJson(data));
		Base64.Encoder encoder = Base64.getEncoder();
		JsonObject seal = new JsonObject();
		seal.addProperty("crypted", encoder.encodeToString((byte[]) sealed[1]));
		seal.addProperty("envKey", encoder.encodeToString((byte[]) sealed[2]));
		JsonObject envelope = new JsonObject();
		envelope.addProperty("crypt", encoder.encodeToString((byte[]) sealed[0]));
		envelope.add("seal", seal);
		return envelope;
	}

	/**
	 * The request key is pattern + "/" + service, so a request with no service ends in a slash, as
	 * in "hello/". hello is the only request accepted without a token; all others need the token
	 * of a session that hello or unlink created, and a missing token is read as "" and finds no
	 * session.
	 */
	private JsonObject dispatch(JsonObject p) {
		String request = str(p, "pattern") + "/" + str(p, "service");
		if (request.equals("hello/")) {
			return hello(p);
		}
		Session session = _sessions.get(str(p, "token"));
		if (session == null) {
			throw new Failure(ConnectionErrorType.NoSessionError, "no session");
		}
		switch (request) {
			case "getSetupData/": return setupData(session);
			case "account/create": return createAccount(p);
			case "account/lookup": return lookup(p);
			case "account/link": return link(session, p);
			case "account/unlink": return unlink(session, p);
			case "account/getMetadata": return metadata(session);
			case "account/clean": return clean(session);
			case "title/getAll": return titles();
			case "title/getAllCurrentSubscriptions": return titleSubscriptions(session, p);
			case "title/subscribe": return subscribe(session, p);
			// A null title id lists the subscriptions of every title.
			case "purchase/getUserSubscriptions": return productList(owned(session), null);
			case "purchase/restore": return restore(session, p);
			case "issue/getAll": return issuesOfTitle(session, p);
			case "issue/getByIds": return issuesByIds(session, p);
			case "issue/getWithSimpleQuery": return simpleQuery(session, p);
			case "issue/search": return search(session, p);
			case "issue/getSource": return source(session, p);
			// getIssueAndSource names the issue; getIssueAndSourceForTitle takes the title's issue
			// with the latest publicationDate.
			case "issue/getIssueAndSource": return issueAndSource(session, p, issue(str(p, "issueId")));
			case "issue/getIssueAndSourceForTitle": return issueAndSource(session, p, latestIssue(title(str(p, "titleId"))));
			case "issue/add": return addIssue(session, p);
			case "issue/selectIssue": return selectIssue(session, p);
			case "issue/getAllAcquired": return acquired(session, p);
			case "issue/getUserLibrary": return library(session, p);
			case "issue/addInUserLibrary": return changeLibrary(session, p, true);
			case "issue/removeFromUserLibrary": return changeLibrary(session, p, false);
			case "category/getAll": return categories();
			case "category/getContent": return categoryContent(session, p);
			case "featuredItems/get": return featuredItems(p);
			case "voucher/redeem": return voucher(session, p);
			case "notification/subscribe": return pushSubscribe(session, p);
			case "notification/update_channel": return pushChannels(session, p);
			case "notification/update_location": return pushLocation(session, p);
			case "notification/unsubscribe": return pushUnsubscribe(session);
			default: throw new Failure(ConnectionErrorType.BadParameterError, "unknown request " + request);
		}
	}

	// ------------------------------------------------------------------ session and accounts

	private JsonObject hello(JsonObject p) {
		// With an email, an unknown account and wrong credentials both give the same
		// BadLoginError; without one, an anonymous session is made for the uid. The session keeps
		// the account's stored email, not the case the client sent.
		Account account = null;
		if (has(p, "email")) {
			account = _accounts.get(str(p, "email").toLowerCase(Locale.ROOT));
			if (account == null || !credentialsMatch(account, p)) {
				throw new Failure(ConnectionErrorType.BadLoginError, "bad login");
			}
		}
		// A request with no uid gets "" here, so all such sessions share one device entry in
		// _devices and _pushRegistrations.
		Session session = newSession(str(p, "uid"), account == null ? null : account.email);
		JsonObject data = new JsonObject();
		data.addProperty("applicationBundleId", _data.application.bundleId);
		data.addProperty("tester", account != null && account.tester);
		data.addProperty("token", session.token);
		if (account != null && account.metadata != null) {
			data.addProperty("metadata", account.metadata);
		}
		return data;
	}

	private Session newSession(String uid, String email) {
		Session session = new Session();
		// 32 hex characters: a random UUID with its four dashes removed.
		session.token = UUID.randomUUID().toString().replace("-", "");
		session.uid = uid;
		session.email = email;
		_sessions.put(session.token, session);
		return session;
	}

	private JsonObject setupData(Session session) {
		Account account = account(session);
		JsonObject user = new JsonObject();
		user.addProperty("isTester", account != null && account.tester);
		if (account != null && account.metadata != null) {
			user.addProperty("metadata", account.metadata);
		}
		JsonObject data = new JsonObject();
		data.add("user", user);
		return data;
	}

	/**
	 * connectionType must match exactly, so a request without one ("") never matches; a "facebook"
	 * account then matches with any password, and any other account needs an equal password.
	 */
	private boolean credentialsMatch(Account account, JsonObject p) {
		if (!account.connectionType.equals(str(p, "connectionType"))) {
			return false;
		}
		return "facebook".equals(account.connectionType) || str(p, "password").equals(account.password);
	}

	/**
	 * Unlike hello, tells an unknown account or another connection type (UserNotFoundError) apart
	 * from a wrong password (InvalidPasswordError).
	 */
	private Account knownAccount(JsonObject p) {
		Account account = _accounts.get(str(p, "email").toLowerCase(Locale.ROOT));
		if (account == null || !account.connectionType.equals(str(p, "connectionType"))) {
			throw new Failure(ConnectionErrorType.UserNotFoundError, "no account " + str(p, "email"));
		}
		if (!credentialsMatch(account, p)) {
			throw new Failure(ConnectionErrorType.InvalidPasswordError, "wrong password");
		}
		return account;
	}

	/**
	 * has treats an empty string as missing, so "" as password fails unless the connection type is
	 * facebook; an email taken in any case gives InvalidLoginError. The new account starts with no
	 * holdings, and the session is not linked to it.
	 */
	private JsonObject createAccount(JsonObject p) {
		String email = str(p, "email");
		if (email.isEmpty() || (!has(p, "password") && !"facebook".equals(str(p, "connectionType")))) {
			throw new Failure(ConnectionErrorType.BadParameterError, "email and password needed");
		}
		if (_accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
			throw new Failure(ConnectionErrorType.InvalidLoginError, "account exists " + email);
		}
		Account account = new Account();
		account.email = email;
		account.password = str(p, "password");
		account.connectionType = str(p, "connectionType");
		// metadatas is kept as JSON text and sent back later as a plain string property named
		// metadata.
		account.metadata = p.has("metadatas") ? _gson.toJson(p.get("metadatas")) : null;
		_accounts.put(email.toLowerCase(Locale.ROOT), account);
		JsonObject data = new JsonObject();
		data.addProperty("email", email);
		return data;
	}

	/**
	 * Checks only that the account exists with this connection type; no password is needed.
	 */
	private JsonObject lookup(JsonObject p) {
		Account account = _accounts.get(str(p, "email").toLowerCase(Locale.ROOT));
		if (account == null || !account.connectionType.equals(str(p, "connectionType"))) {
			throw new Failure(ConnectionErrorType.UserNotFoundError, "no account " + str(p, "email"));
		}
		JsonObject data = new JsonObject();
		data.addProperty("email", account.email);
		return data;
	}

	/** Links the session's device to the account: what the device held goes to the account. */
	private JsonObject link(Session session, JsonObject p) {
		Account account = knownAccount(p);
		// Holdings move only from an anonymous session: a session already linked to another
		// account switches accounts and moves nothing. Added items come after what the account
		// already held.
		if (session.email == null) {
			Owned device = _devices.remove(session.uid);
			if (device != null) {
				account.owned.acquired.addAll(device.acquired);
				account.owned.library.addAll(device.library);
				account.owned.subscriptions.putAll(device.subscriptions);
			}
		}
		session.email = account.email;
		JsonObject data = new JsonObject();
		if (account.metadata != null) {
			data.addProperty("metadata", account.metadata);
		}
		return data;
	}

	/** Unlinks the device: the session ends and a fresh anonymous one is handed back. */
	private JsonObject unlink(Session session, JsonObject p) {
		// Fails unless the session is linked to this same account. The device's holdings went to
		// the account at link, so the new anonymous session starts with none.
		Account account = knownAccount(p);
		if (!account.email.equals(session.email)) {
			throw new Failure(ConnectionErrorType.ActionFailedError, "device not linked to " + account.email);
		}
		_sessions.remove(session.token);
		JsonObject data = new JsonObject();
		data.addProperty("token", newSession(session.uid, null).token);
		return data;
	}

	private JsonObject metadata(Session session) {
		Account account = account(session);
		if (account == null) {
			throw new Failure(ConnectionErrorType.UserNotFoundError, "device not linked");
		}
		JsonObject data = new JsonObject();
		// An account without metadata answers "" rather than leaving the field out.
		data.addProperty("data", account.metadata == null ? "" : account.metadata);
		return data;
	}

	private JsonObject clean(Session session) {
		// Clears the account's holdings when the session is linked, otherwise the device's.
		Owned owned = owned(session);
		owned.acquired.clear();
		owned.library.clear();
		owned.subscriptions.clear();
		return new JsonObject();
	}

	private Account account(Session session) {
		return session.email == null ? null : _accounts.get(session.email.toLowerCase(Locale.ROOT));
	}

	private Owned owned(Session session) {
		Account account = account(session);
		// An anonymous device gets an empty Owned on its first request that needs one.
		return account != null ? account.owned : _devices.computeIfAbsent(session.uid, uid -> new Owned());
	}

	// ------------------------------------------------------------------ titles, products, purchases

	private JsonObject titles() {
		JsonArray titles = new JsonArray();
		for (Title title : _data.titles) {
			// Titles with enable false are left out; each product is wrapped as {"product": ...}
			// through Product.toJson and each title as {"title": ...}.
			if (title.enable) {
				JsonObject map = _gson.toJsonTree(title).getAsJsonObject();
				JsonArray products = new JsonArray();
				for (Product product : title.products) {
					products.add(wrap("product", product.toJson(_gson)));
				}
				map.add("products", products);
				titles.add(wrap("title", map));
			}
		}
		JsonObject data = new JsonObject();
		data.add("titles", titles);
		return data;
	}

	private JsonObject titleSubscriptions(Session session, JsonObject p) {
		// An unknown titleId fails with BadParameterError from title rather than giving an empty
		// list.
		return productList(owned(session), title(str(p, "titleId")).id);
	}

	/** The products the owner is subscribed to (of one title, or all when titleId is null). */
	private JsonObject productList(Owned owned, String titleId) {
		JsonArray products = new JsonArray();
		for (Map.Entry<String, String> subscription : owned.subscriptions.entrySet()) {
			if (titleId == null || titleId.equals(subscription.getValue())) {
				// Each subscription is found again by its stored title id and product id and
				// written with plain Gson, so a family's own subscriptions come unwrapped here,
				// unlike in title/getAll.
				products.add(wrap("product", _gson.toJsonTree(product(title(subscription.getValue()), subscription.getKey()))));
			}
		}
		JsonObject data = new JsonObject();
		data.add("products", products);
		return data;
	}

	private JsonObject subscribe(Session session, JsonObject p) {
		Title title = title(str(p, "titleId"));
		// productId may be the product's id or its store SKU, since product matches either.
		Product product = product(title, str(p, "productId"));
		Owned owned = owned(session);
		// An existing subscription fails before the receipt is read, so a second purchase is
		// refused even with a valid receipt.
		if (owned.subscriptions.containsKey(product.id)) {
			throw new Failure(ConnectionErrorType.SubscriptionAlreadyBoughtError, "already subscribed to " + product.id);
		}
		// The receipt has to name the product's store SKU (object), not its portal id.
		checkReceipt(session, str(p, "receipt"), product.object);
		owned.subscriptions.put(product.id, title.id);
		return new JsonObject();
	}

	private JsonObject addIssue(Session session, JsonObject p) {
		Issue issue = issue(str(p, "issueId"));
		Owned owned = owned(session);
		if (owned.acquired.contains(issue.id)) {
			throw new Failure(ConnectionErrorType.IssueAlreadyBoughtError, "already bought " + issue.id);
		}
		// A free issue (no sku) is acquired with no receipt; acquiring also puts it back in the
		// library.
		if (issue.sku != null) {
			checkReceipt(session, str(p, "receipt"), issue.sku);
		}
		acquire(owned, issue);
		return new JsonObject();
	}

	private JsonObject selectIssue(Session session, JsonObject p) {
		Issue issue = issue(str(p, "issueId"));
		Owned owned = owned(session);
		if (owned.acquired.contains(issue.id)) {
			throw new Failure(ConnectionErrorType.IssueAlreadyBoughtError, "already bought " + issue.id);
		}
		// Any subscription of the issue's title allows it; no receipt is read.
		if (!owned.subscriptions.containsValue(issue.titleId)) {
			throw new Failure(ConnectionErrorType.ActionFailedError, "no subscription to " + issue.titleId);
		}
		acquire(owned, issue);
		return new JsonObject();
	}

	/** Restores what a store receipt proves (an issue or a subscription); without receipt, succeeds if the owner holds anything. */
	private JsonObject restore(Session session, JsonObject p) {
		Owned owned = owned(session);
		String receipt = str(p, "receipt");
		if (receipt.isEmpty()) {
			// Without a receipt nothing changes; the request only reports whether the owner holds
			// any issue or subscription.
			if (owned.acquired.isEmpty() && owned.subscriptions.isEmpty()) {
				throw new Failure(ConnectionErrorType.NoTransactionsToRestore, "nothing to restore");
			}
			return new JsonObject();
		}
		String sku = receiptProduct(receipt);
		// Issues are searched before products, so a SKU shared by an issue and a product restores
		// the issue; restoring something already held changes nothing.
		for (Issue issue : _data.issues) {
			if (sku.equals(issue.sku)) {
				acquire(owned, issue);
				return new JsonObject();
			}
		}
		for (Title title : _data.titles) {
			for (Product product : title.allProducts()) {
				if (sku.equals(product.object)) {
					owned.subscriptions.put(product.id, title.id);
					return new JsonObject();
				}
			}
		}
		throw new Failure(ConnectionErrorType.NoTransactionsToRestore, "no product " + sku);
	}

	/**
	 * Both are sets, so a second acquisition changes nothing, but it re-adds an issue the user had
	 * removed from the library.
	 */
	private void acquire(Owned owned, Issue issue) {
		owned.acquired.add(issue.id);
		owned.library.add(issue.id);
	}

	/** A priced item needs a receipt for its SKU, except for a tester, who may add it without one. */
	private void checkReceipt(Session session, String receipt, String sku) {
		// Example: a tester with an empty receipt passes; an anonymous device or a non-tester gets
		// ActionFailedError; a receipt whose productId is another SKU gets InAppProductSkuError.
		if (receipt.isEmpty()) {
			Account account = account(session);
			if (account == null || !account.tester) {
				throw new Failure(ConnectionErrorType.ActionFailedError, "a receipt is needed for " + sku);
			}
		} else if (!sku.equals(receiptProduct(receipt))) {
			throw new Failure(ConnectionErrorType.InAppProductSkuError, "receipt is not for " + sku);
		}
	}

	/** The productId of the store purchase in a receipt {"receipt": b64(purchase JSON), "signature": ...}. */
	private String receiptProduct(String receipt) {
		try {
			// The receipt is JSON text whose "receipt" field is Base64 of the store purchase JSON;
			// a missing productId gives "", which equals no SKU.
			JsonObject envelope = JsonParser.parseString(receipt).getAsJsonObject();
			JsonObject purchase = JsonParser.parseString(new String(b64(envelope, "receipt"), StandardCharsets.UTF_8)).getAsJsonObject();
			if (has(purchase, "packageName") && !_data.application.bundleId.equals(str(purchase, "packageName"))) {
				throw new Failure(ConnectionErrorType.InAppProductSkuError, "receipt of another application");
			}
			return str(purchase, "productId");
		} catch (Failure failure) {
			throw failure;
		} catch (RuntimeException e) {
			throw new Failure(ConnectionErrorType.MalformedDataError, "receipt can't be read");
		}
	}

	private JsonObject voucher(Session session, JsonObject p) {
		Voucher voucher = null;
		// Codes match case-insensitively; when two vouchers share a code, the later one in
		// portal.json is taken.
		for (Voucher candidate : _data.vouchers) {
			if (candidate.code.equalsIgnoreCase(str(p, "code"))) {
				voucher = candidate;
			}
		}
		if (voucher == null) {
			throw new Failure(ConnectionErrorType.BadParameterError, "unknown code");
		}
		// used is shared by all owners: once one owner redeems a code, everyone else gets
		// ActionFailedError.
		if (voucher.used) {
			throw new Failure(ConnectionErrorType.ActionFailedError, "code already used");
		}
		// The owner check comes before used is set, so a code refused because the issue is already
		// held stays redeemable for others.
		Owned owned = owned(session);
		if (owned.acquired.contains(voucher.issueId)) {
			throw new Failure(ConnectionErrorType.IssueAlreadyBoughtError, "already bought " + voucher.issueId);
		}
		voucher.used = true;
		acquire(owned, issue(voucher.issueId));
		return new JsonObject();
	}

	// ------------------------------------------------------------------ issues

	private JsonObject issuesOfTitle(Session session, JsonObject p) {
		Title title = title(str(p, "titleId"));
		// Keeps issues published at or after timestamp (0 when absent), matching the availability
		// filter, newest first.
		long since = has(p, "timestamp") ? p.get("timestamp").getAsLong() : 0;
		IssueAvailability filter = IssueAvailability.getIssueAvailability(str(p, "filter"));
		List<Issue> issues = _data.issues.stream()
				.filter(issue -> issue.titleId.equals(title.id) && Long.parseLong(issue.publicationDate) >= since && matches(issue, filter))
				.sorted(Comparator.comparing((Issue issue) -> Long.parseLong(issue.publicationDate)).reversed())
				.collect(Collectors.toList());
		return issueList(session, issues);
	}

	private JsonObject issuesByIds(Session session, JsonObject p) {
		List<Issue> issues = new ArrayList<>();
		// Ids are separated by ';'; unknown ids are skipped without error, and the answer keeps
		// the given order, repeats included.
		for (String id : str(p, "issueIds").split(";")) {
			Issue issue = findIssue(id);
			if (issue != null) {
				issues.add(issue);
			}
		}
		return issueList(session, issues);
	}

	private JsonObject simpleQuery(Session session, JsonObject p) {
		JsonArray answer = new JsonArray();
		// query is JSON text of an array; each element gives its own entry in the answer's issues
		// array, with that title's issues and its titleIdentifier.
		for (JsonElement element : JsonParser.parseString(str(p, "query")).getAsJsonArray()) {
			JsonObject query = element.getAsJsonObject();
			Title title = title(has(query, "titleId") ? str(query, "titleId") : str(query, "id"));
			// Both bounds are inclusive and unbounded when absent; a limit of 0 or less keeps
			// every issue, newest first.
			long begin = has(query, "beginDate") ? query.get("beginDate").getAsLong() : Long.MIN_VALUE;
			long end = has(query, "endDate") ? query.get("endDate").getAsLong() : Long.MAX_VALUE;
			Stream<Issue> issues = _data.issues.stream()
					.filter(issue -> issue.titleId.equals(title.id) && Long.parseLong(issue.publicationDate) >= begin && Long.parseLong(issue.publicationDate) <= end)
					.sorted(Comparator.comparing((Issue issue) -> Long.parseLong(issue.publicationDate)).reversed());
			if (has(query, "limit") && query.get("limit").getAsInt() > 0) {
				issues = issues.limit(query.get("limit").getAsInt());
			}
			JsonObject entry = issueList(session, issues.collect(Collectors.toList()));
			entry.addProperty("titleIdentifier", title.id);
			answer.add(entry);
		}
		JsonObject data = new JsonObject();
		data.add("issues", answer);
		return data;
	}

	/** Issues whose name, description, number or headlines hold every word (tokens joined by ';'). */
	private JsonObject search(Session session, JsonObject p) {
		List<Issue> found = new ArrayList<>();
		String[] words = str(p, "tokens").toLowerCase(Locale.ROOT).split(";");
		for (Issue issue : _data.issues) {
			// A null field is joined as the text "null"; name, description, number and headlines
			// are searched together.
			String text = (issue.name + " " + issue.description + " " + issue.number + " " + String.join(" ", issue.headlines)).toLowerCase(Locale.ROOT);
			// An empty tokens field finds nothing; an empty word between two ';' is contained in
			// every text and so narrows nothing.
			boolean all = !str(p, "tokens").isEmpty();
			for (String word : words) {
				all &= text.contains(word);
			}
			if (all) {
				found.add(issue);
			}
		}
		return issueList(session, found);
	}

	private JsonObject acquired(Session session, JsonObject p) {
		List<Issue> issues = owned(session).acquired.stream().map(this::issue).collect(Collectors.toList());
		int offset = has(p, "offset") ? p.get("offset").getAsInt() : 0;
		// Example: with 5 acquired issues, offset 2 and limit 2 give end 4, so items 2 and 3 and
		// moreToLoad true; offset 7 gives start and end 5, an empty page.
		int limit = has(p, "limit") ? p.get("limit").getAsInt() : issues.size();
		int end = Math.min(issues.size(), offset + limit);
		JsonObject data = issueList(session, issues.subList(Math.min(offset, end), end));
		data.addProperty("moreToLoad", end < issues.size());
		return data;
	}

	private JsonObject library(Session session, JsonObject p) {
		// Same paging as getAllAcquired, but without moreToLoad.
		List<Issue> issues = owned(session).library.stream().map(this::issue).collect(Collectors.toList());
		int offset = has(p, "offset") ? p.get("offset").getAsInt() : 0;
		int limit = has(p, "limit") ? p.get("limit").getAsInt() : issues.size();
		int end = Math.min(issues.size(), offset + limit);
		return issueList(session, issues.subList(Math.min(offset, end), end));
	}

	private JsonObject changeLibrary(Session session, JsonObject p, boolean add) {
		List<Issue> issues = new ArrayList<>();
		// Every id is resolved before any change, so one unknown id fails the request and leaves
		// the library as it was; adding does not need the issue to be acquired.
		for (JsonElement id : p.getAsJsonArray("issueIds")) {
			issues.add(issue(id.getAsString()));
		}
		for (Issue issue : issues) {
			if (add) {
				owned(session).library.add(issue.id);
			} else {
				owned(session).library.remove(issue.id);
			}
		}
		return new JsonObject();
	}

	private JsonObject issueList(Session session, List<Issue> issues) {
		JsonArray list = new JsonArray();
		for (Issue issue : issues) {
			// Each issue is wrapped as {"issue": ...}, as the client reads lists.
			list.add(wrap("issue", issueMap(session, issue)));
		}
		JsonObject data = new JsonObject();
		data.add("issues", list);
		return data;
	}

	private JsonObject issueMap(Session session, Issue issue) {
		// acquired, inAppLibrary and acquirableViaSubsciption are computed for the session's
		// owner, so two devices can see the same issue differently.
		Owned owned = owned(session);
		JsonObject map = new JsonObject();
		map.addProperty("id", issue.id);
		map.addProperty("name", issue.name);
		map.addProperty("description", issue.description);
		map.addProperty("version", issue.version);
		map.addProperty("typeId", issue.typeId);
		// A free issue's sku is sent as "" rather than null.
		map.addProperty("sku", issue.sku == null ? "" : issue.sku);
		map.addProperty("titleBundleId", issue.titleId);
		map.addProperty("number", issue.number);
		map.addProperty("publicationDate", issue.publicationDate);
		map.addProperty("availability", issue.availability);
		map.addProperty("test", issue.test);
		map.addProperty("acquired", owned.acquired.contains(issue.id));
		map.addProperty("inAppLibrary", owned.library.contains(issue.id));
		map.addProperty("acquirableViaSubsciption", owned.subscriptions.containsValue(issue.titleId));
		map.add("headlines", _gson.toJsonTree(issue.headlines));
		map.add("metadata", _gson.toJsonTree(issue.metadata));
		JsonObject resources = new JsonObject();
		// All four resource ids are the issue id, so the media and KyashuDownload requests for any
		// of them are served covers/<issueId>.png by file.
		for (String key : new String[] {"coverId", "thumbnailId", "summaryId", "previewId"}) {
			resources.addProperty(key, issue.id);
		}
		map.add("resources", resources);
		return map;
	}

	private static boolean matches(Issue issue, IssueAvailability filter) {
		// All lets every issue through; any other filter compares its code with the issue's
		// availability, ignoring case.
		return filter == IssueAvailability.All || filter.getFilterCode().equalsIgnoreCase(issue.availability);
	}

	private Issue latestIssue(Title title) {
		// A title with no issue at all fails with BadParameterError.
		return _data.issues.stream().filter(issue -> issue.titleId.equals(title.id))
				.max(Comparator.comparing((Issue issue) -> Long.parseLong(issue.publicationDate)))
				.orElseThrow(() -> new Failure(ConnectionErrorType.BadParameterError, "no issue of " + title.id));
	}

	// ------------------------------------------------------------------ categories, featured items

	private JsonObject categories() {
		JsonArray list = new JsonArray();
		// Categories are sent flat, each wrapped as {"category": ...}; the tree is only in
		// parentId.
		for (Category category : _data.categories) {
			list.add(wrap("category", categoryMap(category)));
		}
		JsonObject data = new JsonObject();
		data.add("categories", list);
		return data;
	}

	private JsonObject categoryContent(Session session, JsonObject p) {
		Category category = _data.categories.stream().filter(c -> c.id.equals(str(p, "categoryId"))).findFirst()
				.orElseThrow(() -> new Failure(ConnectionErrorType.BadParameterError, "unknown category " + str(p, "categoryId")));
		IssueAvailability filter = IssueAvailability.getIssueAvailability(str(p, "filter"));
		// Unknown issue ids in a category fail the whole request; the filter is applied before
		// offset and limit.
		List<Issue> issues = category.issueIds.stream().map(this::issue).filter(issue -> matches(issue, filter)).collect(Collectors.toList());
		int offset = has(p, "offset") ? p.get("offset").getAsInt() : 0;
		int limit = has(p, "limit") ? p.get("limit").getAsInt() : issues.size();
		int end = Math.min(issues.size(), offset + limit);
		JsonObject content = issueList(session, issues.subList(Math.min(offset, end), end));
		// Only direct children are listed, not deeper descendants.
		if (has(p, "getCategories") && p.get("getCategories").getAsBoolean()) {
			JsonArray children = new JsonArray();
			for (Category child : _data.categories) {
				if (category.id.equals(child.parentId)) {
					children.add(wrap("category", categoryMap(child)));
				}
			}
			content.add("categories", children);
		}
		JsonObject data = new JsonObject();
		data.add("content", content);
		return data;
	}

	private JsonObject categoryMap(Category category) {
		JsonObject map = new JsonObject();
		map.addProperty("id", category.id);
		map.addProperty("name", category.name);
		if (category.parentId != null) {
			map.addProperty("parentId", category.parentId);
		}
		return map;
	}

	/** The enabled items of the key (device kind) whose dates hold now, by index; their images point at this portal. */
	private JsonObject featuredItems(JsonObject p) {
		long now = System.currentTimeMillis();
		JsonArray entries = new JsonArray();
		// key must be one of the item's keys exactly; startDate and endDate are inclusive.
		_data.featuredItems.stream()
				.filter(item -> item.enable && item.keys.contains(str(p, "key")) && item.startDate <= now && now <= item.endDate)
				.sorted(Comparator.comparingInt(item -> item.index))
				.forEach(item -> {
					JsonObject entry = _gson.toJsonTree(item).getAsJsonObject();
					entry.remove("keys");
					JsonArray images = new JsonArray();
					// All four image types get the same URL, served from covers/<itemId>.png by
					// file.
					for (String type : new String[] {"phone-LD", "phone-HD", "tablet-LD", "tablet-HD"}) {
						JsonObject image = new JsonObject();
						image.addProperty("type", type);
						image.addProperty("src", _baseUrl + "media/featured/" + item.id + "?format=png");
						images.add(image);
					}
					entry.add("images", images);
					entries.add(entry);
				});
		JsonObject data = new JsonObject();
		data.add("entries", entries);
		return data;
	}

	// ------------------------------------------------------------------ push registrations

	private JsonObject pushSubscribe(Session session, JsonObject p) {
		// titles is JSON text of an array; an unknown title fails with BadParameterError before
		// anything is stored, and a later subscription of the same uid replaces the earlier one.
		if (str(p, "notificationToken").isEmpty()) {
			throw new Failure(ConnectionErrorType.BadParameterError, "no notification token");
		}
		JsonArray channels = new JsonArray();
		for (JsonElement title : JsonParser.parseString(str(p, "titles")).getAsJsonArray()) {
			if (!NO_TITLE_FILTER.equals(title.getAsString())) {
				channels.add(title(title.getAsString()).id);
			}
		}
		JsonObject registration = new JsonObject();
		registration.addProperty("notificationToken", str(p, "notificationToken"));
		registration.add("channels", channels);
		registration.add("deviceInformation", p.get("deviceInformation"));
		_pushRegistrations.put(session.uid, registration);
		return new JsonObject();
	}

	private JsonObject pushChannels(Session session, JsonObject p) {
		JsonObject registration = registration(session);
		JsonArray channels = new JsonArray();
		// Unlike notification/subscribe, channels is a JSON array, not text, and the no-filter
		// marker is not skipped, so every entry must be a known title id; the list replaces the
		// old channels.
		for (JsonElement title : p.getAsJsonArray("channels")) {
			channels.add(title(title.getAsString()).id);
		}
		registration.add("channels", channels);
		return new JsonObject();
	}

	/** The device's push registration; a device that has not subscribed fails. */
	private JsonObject registration(Session session) {
		JsonObject registration = _pushRegistrations.get(session.uid);
		if (registration == null) {
			throw new Failure(ConnectionErrorType.ActionFailedError, "device not subscribed");
		}
		return registration;
	}

	/** Keeps the device's location (lat, long) with its registration; a cancel sends none and drops it. */
	private JsonObject pushLocation(Session session, JsonObject p) {
		JsonObject registration = registration(session);
		// The old position is removed first, so a request carrying only one of lat and long leaves
		// the registration with none.
		registration.remove("lat");
		registration.remove("long");
		if (has(p, "lat") && has(p, "long")) {
			registration.addProperty("lat", p.get("lat").getAsDouble());
			registration.addProperty("long", p.get("long").getAsDouble());
		}
		return new JsonObject();
	}

	private JsonObject pushUnsubscribe(Session session) {
		if (_pushRegistrations.remove(session.uid) == null) {
			throw new Failure(ConnectionErrorType.ActionFailedError, "device not subscribed");
		}
		return new JsonObject();
	}

	/** The push registration of a device (notificationToken, channels, deviceInformation, lat and long if sent), or null. */
	public synchronized JsonObject getPushRegistration(String uid) {
		// The stored object itself: later channel or location requests change what the caller
		// holds.
		return _pushRegistrations.get(uid);
	}

	// ------------------------------------------------------------------ sources and packages

	private JsonObject source(Session session, JsonObject p) {
		Issue issue = issue(str(p, "issueId"));
		checkAccess(session, issue);
		// Multi-part packages are only given when kind is MULTI_PART; otherwise the whole issue is
		// one zip.
		return sourceMap(issue, KIND_MULTI_PART.equals(str(p, "kind")));
	}

	private JsonObject issueAndSource(Session session, JsonObject p, Issue issue) {
		Owned owned = owned(session);
		// With an email, ownership is checked against that account's holdings (credentials
		// required) rather than the session's, while the issue flags below still describe the
		// session's owner.
		if (has(p, "email")) {
			owned = knownAccount(p).owned;
		}
		if (issue.sku != null && !owned.acquired.contains(issue.id)) {
			throw new Failure(ConnectionErrorType.ActionFailedError, "issue not acquired " + issue.id);
		}
		// Always a single package here, and userIdentifier is the request's email or the session's
		// uid.
		JsonObject source = sourceMap(issue, false);
		source.addProperty("issueId", issue.id);
		source.addProperty("userIdentifier", has(p, "email") ? str(p, "email") : session.uid);
		source.addProperty("type", issue.typeId);
		source.addProperty("test", issue.test);
		source.addProperty("version", issue.version);
		JsonObject map = issueMap(session, issue);
		map.add("source", source);
		JsonObject data = new JsonObject();
		data.add("issue", map);
		return data;
	}

	/** A free issue's source is open to all; a priced one's only to its owner. */
	private void checkAccess(Session session, Issue issue) {
		if (issue.sku != null && !owned(session).acquired.contains(issue.id)) {
			throw new Failure(ConnectionErrorType.ActionFailedError, "issue not acquired " + issue.id);
		}
	}

	/**
	 * The package of an issue: one zip of its folder, or, for a multi-part issue asked as MULTI_PART, the first part as
	 * source and the others as resources. hash changes with the issue's version and its folder's content.
	 */
	private JsonObject sourceMap(Issue issue, boolean multiPart) {
		// Example: an issue with parts 3 and 7 files gives three zips, so source is part 1's URL
		// with its filesize as a number, and resources are parts 2 and 3 with their sizes as
		// strings; a single zip gives the whole package URL and no resources.
		List<byte[]> parts = packageParts(issue, multiPart ? issue.parts : 1);
		JsonObject map = new JsonObject();
		map.addProperty("source", packageUrl(issue, parts.size() == 1 ? 0 : 1));
		map.addProperty("hash", hash(issue));
		map.addProperty("applicationId", _data.application.applicationId);
		map.addProperty("kind", parts.size() > 1 ? KIND_MULTI_PART : "DEFAULT");
		if (parts.size() > 1) {
			map.addProperty("filesize", parts.get(0).length);
			JsonArray resources = new JsonArray();
			for (int part = 2; part <= parts.size(); part++) {
				JsonObject resource = new JsonObject();
				resource.addProperty("id", String.valueOf(part));
				resource.addProperty("filesize", String.valueOf(parts.get(part - 1).length));
				resource.addProperty("src", packageUrl(issue, part));
				resources.add(resource);
			}
			map.add("resources", resources);
		}
		return map;
	}

	/** package/<id>.zave (whole) or package/<id>/<part>.zave, with a key only a source answer gives. */
	private String packageUrl(Issue issue, int part) {
		// Example: issue "abc", part 2 gives baseUrl + "package/abc/2.zave?key=" + the key; part 0
		// gives "package/abc.zave".
		return _baseUrl + "package/" + issue.id + (part == 0 ? "" : "/" + part) + ".zave?key=" + packageKey(issue);
	}

	private String packageKey(Issue issue) {
		// The first 24 hex characters (12 bytes) of SHA-256 of serverKey + "/" + id; file
		// recomputes it, so a package URL works only with the key a source answer handed out.
		return hex(digest("SHA-256", (_data.application.serverKey + "/" + issue.id).getBytes(StandardCharsets.UTF_8))).substring(0, 24);
	}

	/** The files of the issue folder: documentInfo first, then in the order the document first names them, then by path. */
	private List<Path> packageFiles(Issue issue) {
		Path root = new File(_dataDir, "issues/" + issue.id).toPath();
		try (Stream<Path> walk = Files.walk(root)) {
			File document = new File(root.toFile(), "documentInfo.xml");
			// A folder without documentInfo.xml searches an empty text, so its files fall back to
			// path order; a missing folder makes Files.walk throw and gives ServerError.
			String text = document.isFile() ? new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8) : "";
			return walk.filter(Files::isRegularFile).map(root::relativize)
					.sorted(Comparator.comparing((Path path) -> !path.toString().startsWith("documentInfo"))
							.thenComparing(path -> {
								// Paths are matched with '/' separators, as the document names
								// them on any platform; files it never names sort last.
								int mention = text.indexOf(path.toString().replace(File.separatorChar, '/'));
								return mention < 0 ? Integer.MAX_VALUE : mention;
							})
							.thenComparing(Path::toString))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new Failure(ConnectionErrorType.ServerError, "no package for " + issue.id);
		}
	}

	/** The zips of the issue split into (at most) count parts of consecutive files, the first parts the larger. */
	private List<byte[]> packageParts(Issue issue, int count) {
		List<Path> files = packageFiles(issue);
		// count is clamped to the number of files, but never below 1, so an empty folder still
		// gives one empty zip.
		int parts = Math.max(1, Math.min(count, files.size()));
		List<byte[]> zips = new ArrayList<>();
		for (int part = 0; part < parts; part++) {
			// Part p covers files ceil(p*n/parts) up to ceil((p+1)*n/parts): with 7 files in 3
			// parts the cuts are 0, 3, 5, 7, giving 3, 2 and 2 files.
			zips.add(zip(issue, files.subList((part * files.size() + parts - 1) / parts, ((part + 1) * files.size() + parts - 1) / parts)));
		}
		return zips;
	}

	private byte[] zip(Issue issue, List<Path> files) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				ZipEntry entry = new ZipEntry(file.toString().replace(File.separatorChar, '/'));
				// A fixed time keeps the zip bytes independent of the files' modification times,
				// so the same package is built on each request.
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(new File(_dataDir, "issues/" + issue.id + "/" + file).toPath()));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new Failure(ConnectionErrorType.ServerError, "package of " + issue.id + " can't be made");
		}
		return bytes.toByteArray();
	}

	private String hash(Issue issue) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// MD5 over the version, then each file's relative path and bytes in package order: a
		// change of version, name, order or content changes the hash.
		content.writeBytes(issue.version.getBytes(StandardCharsets.UTF_8));
		for (Path file : packageFiles(issue)) {
			try {
				content.write(file.toString().getBytes(StandardCharsets.UTF_8));
				content.write(Files.readAllBytes(new File(_dataDir, "issues/" + issue.id + "/" + file).toPath()));
			} catch (IOException e) {
				throw new Failure(ConnectionErrorType.ServerError, "package of " + issue.id + " can't be read");
			}
		}
		return hex(digest("MD5", content.toByteArray()));
	}

	/**
	 * A file of the portal: package/<issueId>.zave, package/<issueId>/<part>.zave (with the key of the source answer),
	 * media/<issueId>/<thumbnail|preview|summary|thumbnail/low>, media/title/<titleId>, media/featured/<id>, and the image
	 * service wsapi/KyashuDownload.php?id=<coverId>. null when there is none.
	 */
	synchronized byte[] file(String path, Map<String, String> query) {
		String[] segments = path.replaceFirst("^/", "").split("/");
		try {
			// The key must match packageKey; "<id>.zave" is the whole issue, "<id>/<n>.zave" is
			// part n of the issue's parts split, counted from 1, and a part out of range gives
			// null.
			if (segments[0].equals("package") && segments.length >= 2) {
				Issue issue = findIssue(segments[1].replace(".zave", ""));
				if (issue == null || !packageKey(issue).equals(query.get("key"))) {
					return null;
				}
				if (segments.length == 2) {
					return packageParts(issue, 1).get(0);
				}
				List<byte[]> parts = packageParts(issue, issue.parts);
				// A part name that is not a number throws NumberFormatException, which the catch
				// below turns into null.
				int part = Integer.parseInt(segments[2].replace(".zave", ""));
				return part >= 1 && part <= parts.size() ? parts.get(part - 1) : null;
			}
			String name = null;
			// media/title/<x> and media/featured/<x> use their third segment; every other media
			// path uses its second, so media/<issueId>/thumbnail/low serves the same cover as
			// media/<issueId>/preview.
			if (segments[0].equals("media") && segments.length >= 3 && (segments[1].equals("title") || segments[1].equals("featured"))) {
				name = segments[2];
			} else if (segments[0].equals("media") && segments.length >= 2) {
				name = segments[1];
			} else if (path.equals("/wsapi/KyashuDownload.php")) {
				name = query.get("id");
			}
			File cover = name == null ? null : new File(_dataDir, "covers/" + name + ".png");
			// A name containing a path separator leaves the file's parent other than covers and
			// gives null, so only a file directly in covers is served.
			return cover != null && cover.getParentFile().getName().equals("covers") && cover.isFile() ? Files.readAllBytes(cover.toPath()) : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ helpers

	private Issue findIssue(String id) {
		for (Issue issue : _data.issues) {
			// A linear scan; the first issue with that id wins.
			if (issue.id.equals(id)) {
				return issue;
			}
		}
		return null;
	}

	private Issue issue(String id) {
		Issue issue = findIssue(id);
		if (issue == null) {
			throw new Failure(ConnectionErrorType.BadParameterError, "unknown issue " + id);
		}
		return issue;
	}

	private Title title(String id) {
		for (Title title : _data.titles) {
			if (title.id.equals(id)) {
				return title;
			}
		}
		// Unknown titles fail as BadParameterError, which the handlers rely on instead of checking
		// for null.
		throw new Failure(ConnectionErrorType.BadParameterError, "unknown title " + id);
	}

	/** A product of the title, by its id or its store SKU. */
	private static Product product(Title title, String id) {
		for (Product product : title.allProducts()) {
			// Searches the family subscriptions too; the SKU test calls equals on the id, so a
			// product without a store SKU is still matched by id; nothing matching gives
			// InAppProductSkuError.
			if (product.id.equals(id) || id.equals(product.object)) {
				return product;
			}
		}
		throw new Failure(ConnectionErrorType.InAppProductSkuError, "unknown product " + id);
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject object = new JsonObject();
		object.add(key, value);
		return object;
	}

	private static boolean has(JsonObject object, String key) {
		// A missing key, a JSON null and an empty string all count as absent, so every handler
		// treats "" as not sent; a non-empty array or object counts as present.
		return object.has(key) && !object.get(key).isJsonNull() && !(object.get(key).isJsonPrimitive() && object.get(key).getAsString().isEmpty());
	}

	private static String str(JsonObject object, String key) {
		// Absent fields read as "", so equality tests on them fail instead of throwing.
		return has(object, key) ? object.get(key).getAsString() : "";
	}

	private static byte[] digest(String algorithm, byte[] input) {
		try {
			return MessageDigest.getInstance(algorithm).digest(input);
		} catch (Exception e) {
			// Only an algorithm that the Java runtime lacks gets here; it surfaces as a
			// RuntimeException.
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// Two lower-case hex digits per byte, so SHA-256 gives 64 characters and MD5 gives 32.
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}
}

/*
 * Runs ConnectionHelper (helper, from PortalTestBase) against the portal that server serves, with
 * one scenario per test. Each asynchronous request is wrapped in call, and the lambda hands the
 * listener's error to e. What call returns is compared with a ConnectionErrorType or passed to
 * assertNoError. Data the listeners deliver is caught in local lists, maps or AtomicReferences and
 * checked once call is done. Several tests depend on the order of requests inside them, such as
 * adding issues before paging through purchases.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.zave.ZavePart;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts, purchases, library, restore, search, vouchers and push registration on the portal stand-in. */
public class ConnectionAccountTest extends PortalTestBase
{
	/** A store purchase of the app for a SKU, as the store hands it over. */
	private static String purchase(String sku)
	{
		// Only the product id varies. The SKUs used end in the issue number the test expects to
		// gain; for example, gundem.003 gives back gundem-003.
		return "{\"packageName\":\"tr.bimeks.bihaber\",\"productId\":\"" + sku + "\",\"purchaseState\":0}";
	}

	private List<IssueInfo> purchasedIssues(int limit, int offset, HashMap<String, Object> extra)
	{
		List<IssueInfo> issues = new ArrayList<>();
		// putAll merges into the caller's map, so a map reused across pages keeps older keys, and
		// each page overwrites moreToLoad.
		assertNoError(call(e -> helper.getPurchasedIssues(limit, offset, (list, data, err) -> { issues.addAll(list); extra.putAll(data); e.set(err); })));
		return issues;
	}

	@Test
	public void createsAccountThenLinksAndUnlinks()
	{
		HashMap<String, Object> metadata = new HashMap<>();
		metadata.put("name", "Yeni Okur");
		// The name stored in this metadata is looked for again below in what getAccountMetadatas
		// returns.
		assertNoError(call(e -> helper.createAccountWithUser("yeni@bihaber.test", "yeni1234", null, metadata, true, e::set)));
		assertNoError(call(e -> helper.lookupUser("yeni@bihaber.test", e::set)));
		assertNoError(call(e -> helper.linkDeviceWithUser("yeni@bihaber.test", "yeni1234", e::set)));
		assertTrue(helper.isLinked());
		assertEquals("yeni@bihaber.test", helper.getLinkedLogin());
		AtomicReference<String> metadatas = new AtomicReference<>();
		assertNoError(call(e -> helper.getAccountMetadatas((err, data) -> { metadatas.set(data); e.set(err); })));
		assertTrue(metadatas.get(), metadatas.get().contains("Yeni Okur"));

		// Kept so the test can show that unlinking replaces the session: the session stays open,
		// but under a new id.
		String token = helper.getSessionId();
		assertNoError(call(e -> helper.unlinkDeviceWithUser("yeni@bihaber.test", "yeni1234", e::set)));
		assertFalse(helper.isLinked());
		assertTrue(helper.hasSessionOpen());
		assertNotEquals(token, helper.getSessionId());
	}

	@Test
	public void logsInWhileTheDeviceSessionIsOpen()
	{
		// Opens the device session first, so connectWithUser runs while a session is already open.
		assertNoError(call(e -> helper.connect(e::set)));
		assertTrue(helper.hasSessionOpen());
		assertNoError(call(e -> helper.connectWithUser("okur@bihaber.test", "okur1234", e::set)));
	}

	@Test
	public void freeIssuesArePurchasedPageByPageAndInLibrary()
	{
		AtomicReference<String> added = new AtomicReference<>();
		assertNoError(call(e -> helper.addFreeIssueToCurrentAccount("gundem-001", (id, err, requestId) -> { added.set(id); e.set(err); })));
		assertEquals("gundem-001", added.get());
		assertNoError(call(e -> helper.addFreeIssueToCurrentAccount("ekonomi-001", (id, err, requestId) -> e.set(err))));
		HashMap<String, Object> extra = new HashMap<>();
		// Limit 1 with offsets 0 and 1 pages through the two issues in the order they were added.
		// moreToLoad is true only while a later page remains.
		assertEquals(Arrays.asList("gundem-001"), ids(purchasedIssues(1, 0, extra)));
		assertEquals(true, extra.get("moreToLoad"));
		assertEquals(Arrays.asList("ekonomi-001"), ids(purchasedIssues(1, 1, extra)));
		assertEquals(false, extra.get("moreToLoad"));

		List<IssueInfo> library = new ArrayList<>();
		assertNoError(call(e -> helper.getUserLibrary(-1, -1, new DisplayInLibraryIssuesListener()
		{
			@Override
			public void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError error)
			{
				library.addAll(issues);
				e.set(error);
			}

			@Override
			public void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error)
			{
			}

			@Override
			public void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error)
			{
			}
		})));
		// With -1 for both limit and offset, the library lists both issues in the order they were
		// added, each marked as in the library.
		assertEquals(Arrays.asList("gundem-001", "ekonomi-001"), ids(library));
		assertTrue(library.get(0).isInLibrary());
	}

	@Test
	public void pricedIssueNeedsReceiptThenGivesItsParts() throws Exception
	{
		// gundem-002 is priced, so the free path fails with ActionFailedError. The receipt path,
		// with a matching SKU, then succeeds.
		assertEquals(ConnectionErrorType.ActionFailedError, call(e -> helper.addFreeIssueToCurrentAccount("gundem-002", (id, err, requestId) -> e.set(err))));
		assertNoError(call(e -> helper.addIssueToCurrentAccount("gundem-002", purchase("tr.bimeks.bihaber.gundem.002"), "signature", "3", false, (id, err, requestId) -> e.set(err))));

		AtomicReference<List<ZavePart>> parts = new AtomicReference<>();
		// Asking for the multipart kind returns the zave parts: three of them, the first with id
		// zave.zaveParts. Each part's source must download to bytes that start with PK, the zip
		// file signature.
		assertNoError(call(e -> helper.getSourceForIssue("gundem-002", ConnectionHelper.ISSUE_KIND_MULTIPART, null, (id, url, hashKey, kind, err, zaveParts) -> { parts.set(zaveParts); e.set(err); })));
		assertEquals(3, parts.get().size());
		assertEquals("zave.zaveParts", parts.get().get(0).getId());
		for (ZavePart part : parts.get())
			assertEquals("PK", new String(download(part.getZavePartSrc()), 0, 2));
	}

	@Test
	public void secondAddAnswersAlreadyBought()
	{
		assertNoError(call(e -> helper.addFreeIssueToCurrentAccount("ekonomi-001", (id, err, requestId) -> e.set(err))));
		// Adding the same issue a second time must give IssueAlreadyBoughtError, not a second
		// purchase.
		assertEquals(ConnectionErrorType.IssueAlreadyBoughtError, call(e -> helper.addFreeIssueToCurrentAccount("ekonomi-001", (id, err, requestId) -> e.set(err))));
	}

	@Test
	public void restoreGivesBackWhatTheReceiptHolds()
	{
		AtomicReference<String> payload = new AtomicReference<>();
		// The restore payload restore-1 comes back unchanged in the listener. The receipt's SKU
		// adds gundem-003 to the purchases.
		assertNoError(call(e -> helper.restoreTransaction(purchase("tr.bimeks.bihaber.gundem.003"), "signature", "restore-1", "3", false, (err, restored) -> { payload.set(restored); e.set(err); })));
		assertEquals("restore-1", payload.get());
		assertEquals(Arrays.asList("gundem-003"), ids(purchasedIssues(-1, 0, new HashMap<>())));
	}

	@Test
	public void searchFindsIssueByWordOfItsName()
	{
		List<IssueInfo> found = new ArrayList<>();
		assertNoError(call(e -> helper.searchIssuesWithTerm("Kasım", (list, err) -> { found.addAll(list); e.set(err); })));
		assertEquals(Arrays.asList("ekonomi-001"), ids(found));
	}

	@Test
	public void voucherRedeemsOnce()
	{
		// The voucher grants ekonomi-002. Using the same code again fails with ActionFailedError.
		assertNoError(call(e -> helper.useVouncherCode("HEDIYE-EKONOMI", (code, err) -> e.set(err))));
		assertEquals(Arrays.asList("ekonomi-002"), ids(purchasedIssues(-1, 0, new HashMap<>())));
		assertEquals(ConnectionErrorType.ActionFailedError, call(e -> helper.useVouncherCode("HEDIYE-EKONOMI", (code, err) -> e.set(err))));
	}

	@Test
	public void pushSubscribeThenUnsubscribe()
	{
		assertNoError(call(e -> helper.subscribeToNotifications("push-token-1", Collections.singletonList("bihaber-gundem"), e::set)));
		// Push registrations are read back under the device's OpenUDID. The same id finds the
		// saved token, and after unsubscribing it finds nothing.
		String uid = DeviceUtils.getOpenUDID(app);
		assertEquals("push-token-1", server.getPortal().getPushRegistration(uid).get("notificationToken").getAsString());
		assertNoError(call(e -> helper.unsubscribeToNotifications(e::set)));
		assertNull(server.getPortal().getPushRegistration(uid));
	}

	@Test
	public void wrongPasswordGivesItsError()
	{
		// A wrong password gives InvalidPasswordError and leaves the device unlinked.
		assertEquals(ConnectionErrorType.InvalidPasswordError, call(e -> helper.linkDeviceWithUser("okur@bihaber.test", "yanlis", e::set)));
		assertFalse(helper.isLinked());
	}
}

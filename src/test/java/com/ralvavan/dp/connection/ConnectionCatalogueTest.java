/*
 * Exercises ConnectionHelper against the local PortalServer that PortalTestBase starts before each
 * test. Every test therefore begins with a new helper, initialized from a certificate and running
 * in demo mode. Each request goes through call, which gives the listener an AtomicReference for
 * its ConnectionError and idles the main looper until the error arrives. The test then checks that
 * the error is NoError or the type it expects. Listeners copy their data into local lists or
 * references before they set the error, so the data is in place once call returns.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.utils.zave.ZavePart;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Start-up, sessions and the catalogue of the portal stand-in, through ConnectionHelper. */
public class ConnectionCatalogueTest extends PortalTestBase
{
	@Test
	public void initializesFromCertificateInDemoMode()
	{
		// startPortal has already waited for initialize to report true, so this only confirms the
		// helper's own flag. A positive count straight after setup shows that a demo notice fires
		// during initialization.
		assertTrue(helper.isInitialized());
		assertTrue(demoNotices.get() > 0);
		int notices = demoNotices.get();
		// idleFor advances the main looper's clock by five minutes and runs the tasks that fall
		// due, without real waiting. A higher count afterwards shows that demo notices repeat as
		// time passes, not only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(demoNotices.get() > notices);
	}

	@Test
	public void helloOpensSessionAndSetupDataReusesIt()
	{
		// The first connect must open a session. Its token is kept so it can be compared after a
		// second connect.
		assertNoError(call(e -> helper.connect(e::set)));
		String token = helper.getSessionId();
		assertTrue(helper.hasSessionOpen());
		// A second connect must reuse the open session, so the session id stays the same.
		assertNoError(call(e -> helper.connect(e::set)));
		assertEquals(token, helper.getSessionId());
	}

	@Test
	public void sessionUnknownToPortalIsReopened()
	{
		assertNoError(call(e -> helper.connect(e::set)));
		// Replaces the token with one the portal never issued. The request below must still end
		// with NoError, and the changed session id shows that the helper opened a new session on
		// its own.
		helper.getUserData().setUserSessionToken("expired");
		assertNoError(call(e -> helper.getAllTitles((list, err) -> e.set(err))));
		assertNotEquals("expired", helper.getSessionId());
	}

	@Test
	public void listsTitlesWithTheirProducts()
	{
		List<TitleInfo> titles = new ArrayList<>();
		// The list is copied before e.set is called, because call returns as soon as the error is
		// non-null.
		assertNoError(call(e -> helper.getAllTitles((list, err) -> { titles.addAll(list); e.set(err); })));
		// Pins the order in which the portal returns titles: gundem first, then ekonomi.
		assertEquals("bihaber-gundem", titles.get(0).getId());
		assertEquals("bihaber-ekonomi", titles.get(1).getId());
		// the first title sells a subscription family holding its monthly subscription
		assertEquals("gundem-monthly", titles.get(0).getProducts().get(0).getSubscriptionProducts().get(0).getProductId());
	}

	@Test
	public void listsIssuesOfTitleWithFilter()
	{
		List<IssueInfo> all = new ArrayList<>();
		List<IssueInfo> forSale = new ArrayList<>();
		// The same call runs with two availability filters. All returns every gundem issue;
		// ReadyForSale on ekonomi must leave ekonomi-002 out.
		assertNoError(call(e -> helper.getIssuesForTitle("bihaber-gundem", new Date(0), IssueAvailability.All, (id, list, err) -> { all.addAll(list); e.set(err); })));
		assertNoError(call(e -> helper.getIssuesForTitle("bihaber-ekonomi", new Date(0), IssueAvailability.ReadyForSale, (id, list, err) -> { forSale.addAll(list); e.set(err); })));
		// Issues come back newest first, 003 down to 001.
		assertEquals(Arrays.asList("gundem-003", "gundem-002", "gundem-001"), ids(all));
		assertEquals(Arrays.asList("ekonomi-001"), ids(forSale));
	}

	@Test
	public void getsIssuesByIds()
	{
		List<IssueInfo> issues = new ArrayList<>();
		// Ids from two different titles are asked for at once, and the answer follows the order
		// they were requested in.
		assertNoError(call(e -> helper.getIssuesById(Arrays.asList("gundem-002", "ekonomi-001"), (list, err) -> { issues.addAll(list); e.set(err); })));
		assertEquals(Arrays.asList("gundem-002", "ekonomi-001"), ids(issues));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void simpleQueryGivesIssuesByTitle()
	{
		// The answer is an untyped nested map, hence the unchecked casts below.
		AtomicReference<HashMap<String, Object>> result = new AtomicReference<>();
		// With 2 as the last TitleQuery argument, the answer for bihaber-gundem holds two issues,
		// 003 and 002, newest first. The answer maps a title id to a map whose "issues" entry is
		// the list.
		assertNoError(call(e -> helper.getIssuesWithSimpleQuery(Arrays.asList(new TitleQuery("bihaber-gundem", null, null, 2)), (map, err) -> { result.set(map); e.set(err); })));
		assertEquals(Arrays.asList("gundem-003", "gundem-002"), ids((List<IssueInfo>) ((Map<String, Object>) result.get().get("bihaber-gundem")).get("issues")));
	}

	@Test
	public void getsFeaturedItemsOfDeviceKind()
	{
		List<FeaturedItem> tablet = new ArrayList<>();
		List<FeaturedItem> phone = new ArrayList<>();
		// Featured items are keyed by device kind and language. The portal has two for tablet, and
		// phone's first item links to an issue.
		assertNoError(call(e -> helper.getFeaturedItemsWithKey("tablet", "tr", (list, err) -> { tablet.addAll(list); e.set(err); })));
		assertNoError(call(e -> helper.getFeaturedItemsWithKey("phone", "tr", (list, err) -> { phone.addAll(list); e.set(err); })));
		assertEquals(2, tablet.size());
		assertEquals("featured-1", phone.get(0).getId());
		assertEquals(FeaturedItem.FeaturedItemLinkType.issue, phone.get(0).getLinkType());
	}

	@Test
	public void listsCategoriesAndTheirContent()
	{
		List<CategoryInfo> categories = new ArrayList<>();
		List<IssueInfo> issues = new ArrayList<>();
		assertNoError(call(e -> helper.getAllCategories((list, err) -> { categories.addAll(list); e.set(err); })));
		// The category "ucretsiz" mixes titles: its content is gundem-001 and ekonomi-001, in that
		// order.
		assertNoError(call(e -> helper.getIssuesForCategoryWithId("ucretsiz", 0, 0, false, IssueAvailability.All, (list, cats, info, err) -> { issues.addAll(list); e.set(err); })));
		assertEquals(3, categories.size());
		assertEquals("haberler", categories.get(0).getId());
		assertEquals(Arrays.asList("gundem-001", "ekonomi-001"), ids(issues));
	}

	@Test
	public void getsSourceAndDownloadsPackage() throws Exception
	{
		AtomicReference<String[]> source = new AtomicReference<>();
		AtomicReference<List<ZavePart>> parts = new AtomicReference<>();
		// The listener passes id, url, hash key and kind. They are packed into one array so the
		// lambda can store them in a single reference.
		assertNoError(call(e -> helper.getSourceForIssue("gundem-001", ConnectionHelper.ISSUE_KIND_DEFAULT, null, (id, url, hashKey, kind, err, zaveParts) -> {
			source.set(new String[] {id, url, hashKey, kind});
			parts.set(zaveParts);
			e.set(err);
		})));
		assertEquals("gundem-001", source.get()[0]);
		// The hash key must be exactly 32 lowercase hex digits.
		assertTrue(source.get()[2].matches("[0-9a-f]{32}"));
		assertEquals(ConnectionHelper.ISSUE_KIND_DEFAULT, source.get()[3]);
		// The default kind comes with no parts list, so the parts argument is null.
		assertNull(parts.get());
		byte[] zave = download(source.get()[1]);
		// The package is fetched from the returned URL, and its first two bytes "PK" are the ZIP
		// signature.
		assertEquals("PK", new String(zave, 0, 2));
	}

	@Test
	public void imageUrlsAreServedByThePortal() throws Exception
	{
		// Point(90, 120) gives the size. Only the prefix up to width=90 is checked, so anything
		// the helper appends after it is not pinned.
		String thumbnail = helper.getImageUrlForIssue(IssueImageType.AFDPConnectionIssueImageThumb, "gundem-001", new Point(90, 120));
		assertTrue(thumbnail, thumbnail.startsWith("http://127.0.0.1:" + server.getPort() + "/media/gundem-001/thumbnail?format=png&width=90"));
		// Bytes 1 to 3 of any PNG file spell "PNG" in the standard signature, so this checks that
		// the portal really served an image.
		assertEquals("PNG", new String(download(thumbnail), 1, 3));
		assertEquals("PNG", new String(download(helper.getImageUrlForTitle("bihaber-ekonomi")), 1, 3));
		assertEquals("PNG", new String(download(helper.getImageUrl("gundem-001")), 1, 3));
	}

	@Test
	public void unavailablePortalIsPingedUntilBack()
	{
		ConnectionHelper.initHandler();
		assertNoError(call(e -> helper.connect(e::set)));
		List<Boolean> broadcasts = new ArrayList<>();
		// Records the SERVER_AVAILABLE extra of each connectivity broadcast, defaulting to true
		// when the extra is absent.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getBooleanExtra(ConnectionHelper.SERVER_AVAILABLE, true));
			}
		}, new IntentFilter(ConnectionHelper.ACTION_DPCONNECTION_SERVER_CONNECTIVITY));

		server.setUnavailable(true);
		// While the portal answers 503 the request fails with ServerError503, and the static
		// availability flag must drop to false.
		assertEquals(ConnectionErrorType.ServerError503, call(e -> helper.getAllTitles((list, err) -> e.set(err))));
		assertFalse(ConnectionHelper.isServerAvailable());
		server.setUnavailable(false);
		// Ten seconds of looper time let the helper's scheduled work run after the portal is back.
		// await then waits for the flag to return to true and for two broadcasts: false, then
		// true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(() -> ConnectionHelper.isServerAvailable() && broadcasts.size() == 2 ? true : null);
		assertEquals(Arrays.asList(false, true), broadcasts);
	}

	@Test
	public void unknownIdsAndMissingSessionGiveTheirErrors()
	{
		// An unknown issue id is reported by the portal as BadParameterError.
		assertEquals(ConnectionErrorType.BadParameterError, call(e -> helper.getSourceForIssue("no-such-issue", null, null, (id, url, hashKey, kind, err, parts) -> e.set(err))));
		// the portal's error reaches the listener of a title's issues too
		assertEquals(ConnectionErrorType.BadParameterError, call(e -> helper.getIssuesForTitle("no-such-title", null, IssueAvailability.All, (id, list, err) -> e.set(err))));
		helper.closeSession();
		// With the session closed and no active network reported, the next catalogue request must
		// end with NoSessionError rather than a new session.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(ConnectionErrorType.NoSessionError, call(e -> helper.getAllTitles((list, err) -> e.set(err))));
	}
}

/*
 * Tests KioskKitController end to end on top of KioskKitTestBase, which supplies kk, ctx, portal,
 * the recorded errors, the loggedIn flag, connectAndLoad, await and setStatic. Most tests first
 * call connectAndLoad, then work through kk's listeners or read back what kk stored locally.
 * Callback results go into one-element arrays or lists, because anonymous classes can only capture
 * effectively final locals. await then polls a Callable until the expected result has arrived. The
 * covered jobs are demo-mode connect, storage across a restart, keeping local state on refresh,
 * server and local search, an issue with its source, featured items and a one-time voucher.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of the kit through KioskKitController against the portal stand-in: initialization, titles and issues
 * in the local database, search, an issue with its source, featured items and vouchers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskKitControllerTest extends KioskKitTestBase {

    @Test
    public void initializesAndConnectsInDemoMode() throws Exception {
        final Boolean[] initialized = new Boolean[1];
        kk.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean success) {
                initialized[0] = success;
            }
        });
        // Connecting is complete only when the base class reports a login and a DemoEnable error
        // has been recorded among errors, which is how demo mode shows itself.
        kk.connect();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return loggedIn && hasError(ConnectionErrorType.DemoEnable);
            }
        });
        assertEquals(Boolean.TRUE, initialized[0]);
        assertTrue(kk.isConnected());
        assertEquals("Google Play", kk.getInAppStoreDisplayName());
    }

    @Test
    public void storesTitlesAndIssuesAndReadsThemAfterRestart() throws Exception {
        connectAndLoad();
        // Clearing the singleton through reflection gives a new controller. Every read below must
        // therefore come from what the first one stored, not from memory.
        setStatic(KioskKitController.class, "instance", null);
        KioskKitController restarted = KioskKitController.getInstance(ctx);

        // true sorts ascending and false descending: "BiHaber Ekonomi" comes before "BiHaber
        // Gündem", so each direction puts a different title first.
        assertEquals("BiHaber Ekonomi", restarted.getTitlesSortedByName(true).get(0).getName());
        assertEquals("BiHaber Gündem", restarted.getTitlesSortedByName(false).get(0).getName());
        Issue issue = restarted.getIssue("gundem-002");
        assertEquals("bihaber-gundem", issue.getTitle().getId());
        assertEquals("tr.bimeks.bihaber.gundem.002", issue.getSku());
        assertEquals(3, restarted.getIssueForTitleWithId("bihaber-gundem").size());
        // the sold-out issue the user does not own is not kept; the others are ready for sale
        assertNull(restarted.getIssue("ekonomi-002"));
        // Four issues are ready for sale: gundem 001 to 003 plus ekonomi-001. None are sold out,
        // because ekonomi-002 was never stored.
        assertEquals(4, restarted.getIssues(-1, null, com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability.ReadyForSale).size());
        assertEquals(0, restarted.getIssues(-1, null, com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability.SoldOut).size());
        // The last issue is the newest one, gundem-003.
        assertEquals("gundem-003", restarted.getLastIssue().getId());
        // each title keeps its subscription product
        List<Product> subscriptions = restarted.getSubscriptions();
        // There are two subscription products, one for each title.
        assertEquals(2, subscriptions.size());
        assertEquals("bihaber-gundem", restarted.getProductWithId("gundem-monthly").getTitle().getId());
    }

    @Test
    public void aServerRefreshKeepsTheLocalKindAndReadState() throws Exception {
        connectAndLoad();
        Issue issue = kk.getIssue("gundem-001");
        // Kind, read flag, read date and name are changed locally and saved. After the refresh,
        // the name must come back from the server while the other three must survive.
        issue.setKind("MULTI_PART");
        issue.setRead(true);
        issue.setReadDate(new Date(1000));
        issue.setName("renamed");
        kk.saveIssue(issue, false);
        // Cleared so that a true value afterwards comes from the second login.
        loggedIn = false;
        connectAndLoad();
        // The server's name returning is the sign that the refresh has been written over the saved
        // issue.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Gündem Sayı 1".equals(kk.getIssue("gundem-001").getName());
            }
        });
        Issue refreshed = kk.getIssue("gundem-001");
        assertEquals("MULTI_PART", refreshed.getKind());
        assertTrue(refreshed.isRead());
        assertEquals(new Date(1000), refreshed.getReadDate());
    }

    @Test
    public void searchesTheServerAndTheLocalIssues() throws Exception {
        connectAndLoad();
        final List<List<Issue>> results = new ArrayList<List<Issue>>();
        // The listener asserts inside the callback that the term is echoed back and there is no
        // error, and it collects each list it receives.
        kk.addKioskKitSearchIssuesListener(new KioskKitSearchIssuesListener() {
            @Override
            public void onIssuesWithSearchTermRetrieved(List<Issue> issues, String term, ConnectionError error) {
                assertEquals("derbi", term);
                assertEquals(ConnectionErrorType.NoError, error.getType());
                results.add(issues);
            }
        });
        kk.requestIssuesWithSearchTerm("derbi");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // On the server, "derbi" matches only gundem-002.
        assertEquals(1, results.get(0).size());
        assertEquals("gundem-002", results.get(0).get(0).getId());

        // The local search runs on the stored issues without a request. "ekonomi faiz" must find
        // only ekonomi-001, and "faiz derbi" must find nothing.
        List<Issue> local = kk.performLocalSearchWithTerm("ekonomi faiz");
        assertEquals(1, local.size());
        assertEquals("ekonomi-001", local.get(0).getId());
        assertTrue(kk.performLocalSearchWithTerm("faiz derbi").isEmpty());
    }

    @Test
    public void requestsAnIssueAndItsSource() throws Exception {
        connectAndLoad();
        // Slots for issue, source and error. The error is the completion signal that await waits
        // on.
        final Object[] answer = new Object[3];
        kk.requestIssueAndSource("gundem-001", "bihaber-gundem", new KioskKitIssueAndSourceListener() {
            @Override
            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError error) {
                answer[0] = issue;
                answer[1] = source;
                answer[2] = error;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[2] != null;
            }
        });
        assertEquals(ConnectionErrorType.NoError, ((ConnectionError) answer[2]).getType());
        assertEquals("gundem-001", ((Issue) answer[0]).getId());
        assertEquals("bihaber-gundem", ((Issue) answer[0]).getTitle().getId());
        // The source URL must point at the port of the local portal.
        assertTrue(((SourceInfo) answer[1]).getUrl().startsWith("http://127.0.0.1:" + portal.getPort()));

        // a priced issue the user does not own has no source for him
        answer[2] = null;
        kk.requestIssueAndSource("gundem-003", "bihaber-gundem", new KioskKitIssueAndSourceListener() {
            @Override
            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError error) {
                answer[0] = issue;
                answer[2] = error;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[2] != null;
            }
        });
        // gundem-003 has a price and the user does not own it, so the request fails and hands back
        // a null issue.
        assertFalse(ConnectionErrorType.NoError == ((ConnectionError) answer[2]).getType());
        assertNull(answer[0]);
    }

    @Test
    public void savesFeaturedItemsAndReadsThemBack() throws Exception {
        connectAndLoad();
        final List<FeaturedItem> received = new ArrayList<FeaturedItem>();
        kk.addKioskKitFeaturedItemsListener(new KioskKitFeaturedItemsListener() {
            @Override
            public void onFeaturedItemsRetrieved(List<FeaturedItem> items, String key, String resourceId, ConnectionError error) {
                received.addAll(items);
            }
        });
        // Only the tablet key is requested here.
        kk.requestFeaturedItemsForKey("tablet", "tr");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        assertEquals(2, received.size());
        List<FeaturedItem> stored = kk.getFeaturedItemsForKey("tablet", "tr");
        assertEquals(2, stored.size());
        assertEquals("featured-1", stored.get(0).getId());
        // phone stays empty, even though the portal has phone items, because only the requested
        // key is stored.
        assertTrue(kk.getFeaturedItemsForKey("phone", "tr").isEmpty());
    }

    @Test
    public void usesAVoucherOnce() throws Exception {
        connectAndLoad();
        final List<String> results = new ArrayList<String>();
        KioskKitVoucherListener listener = new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String code) {
                results.add("ok " + code);
            }

            @Override
            public void onUseVoucherFailed(String code, ConnectionError error) {
                results.add("failed " + code);
            }
        };
        // The same code is used twice. Each await waits for one more result, so the order is
        // fixed: the first use succeeds and the second fails.
        kk.requestUseVoucher("HEDIYE-EKONOMI", listener);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return results.size() == 1;
            }
        });
        kk.requestUseVoucher("HEDIYE-EKONOMI", listener);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return results.size() == 2;
            }
        });
        assertEquals("ok HEDIYE-EKONOMI", results.get(0));
        assertEquals("failed HEDIYE-EKONOMI", results.get(1));
    }

    /**
     * Scans the errors recorded by the base class for the first one of the given type.
     */
    private boolean hasError(ConnectionErrorType type) {
        for (ConnectionError error : errors) {
            if (error.getType() == type) {
                return true;
            }
        }
        return false;
    }
}

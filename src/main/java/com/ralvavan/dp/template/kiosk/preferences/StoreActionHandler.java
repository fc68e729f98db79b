/*
 * Reports kiosk events to statistics by implementing PurchaseListener on top of the shared
 * StatsController. The constructor sets the app name and user identifier and registers at most one
 * tracking backend, chosen by a string resource. Each listener method then forwards issue ids,
 * names, SKUs and prices to the matching StatsController call. Purchase events use the device's
 * OpenUDID joined with an issue id, receipt or SKU as the transaction id.
 */
package com.ralvavan.dp.template.kiosk.preferences;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.stats.StatsController;
import com.ralvavan.utils.DeviceUtils;

import tr.bimeks.bihaber.R;

public class StoreActionHandler implements PurchaseListener {

    private Context context;
    private StatsController statsController;

    public StoreActionHandler(Context context) {
        this.context = context;
        this.statsController = StatsController.getInstance(context);
        this.statsController.setApplicationName(this.context.getString(R.string.afdptek_public_app_name));
        // The user identifier comes from the kit controller's linked login and is set on
        // StatsController statically, not on this instance.
        StatsController.setUserIdentifier(KioskKitController.getInstance(this.context).getLinkedLogin());

        String statType = context.getString(R.string.afdptek_public_stat_type);

        // Only "ATXiti" and "GoogleAnalytics" register a backend, both under the name
        // "kioskStatController"; any other value leaves none registered.
        if (statType.equals("ATXiti")) {
            String atXitiSubdomain = context.getString(R.string.afdptek_public_stat_xiti_subdomain);
            String atXitiSiteID = context.getString(R.string.afdptek_public_stat_xiti_site_id);
            String atXitiSubsiteID = context.getString(R.string.afdptek_public_stat_xiti_subsite_id);
            String atXitiAppStartTag = context.getString(R.string.afdptek_public_stat_xiti_launch_tag);
            String atXitiDownloadTag = context.getString(R.string.afdptek_public_stat_xiti_download_tag);
            String atXitiReadTag = context.getString(R.string.afdptek_public_stat_xiti_read_tag);

            ATXitiStatSettings atXitiStat = new ATXitiStatSettings(atXitiSubdomain, atXitiSiteID, atXitiSubsiteID, "", atXitiAppStartTag, atXitiDownloadTag, atXitiReadTag);

            this.statsController.register("kioskStatController", atXitiStat);
        } else if (statType.equals("GoogleAnalytics")) {
            String googleAnalyticsTrackerId = context.getString(R.string.afdptek_public_stat_googleanalytics_id);
            GoogleStatSettings googleStat = new GoogleStatSettings(googleAnalyticsTrackerId, "");
            this.statsController.register("kioskStatController", googleStat);
        }
    }

    @Override
    public void launchApp(){
        this.statsController.launchApp(context.getPackageName());
    }

    @Override
    public void readIssue(Issue issue) {
        this.statsController.readIssue(issue.getId(), issue.getName());
    }

    @Override
    public void showMessage(String message) {
        // Do nothing
    }

    @Override
    public void downloadIssue(Issue issue) {
        this.statsController.downloadIssue(issue.getId(), issue.getName());
    }

    @Override
    public void removeIssue(final Issue issue) {
        this.statsController.removeIssue(issue.getId(), issue.getName());
    }

    @Override
    public void validateIssueOrder(Issue issue, String transactionReceipt) {
        // A null issue is ignored. Otherwise the transaction id is OpenUDID plus issue id, the
        // same value cancelIssueOrder builds for that issue: OpenUDID "abc" and issue id "12" give
        // "abc12".
        if (issue != null) {
            String openUDID = DeviceUtils.getOpenUDID(context);
            String inAppStoreName = KioskKitController.getInstance(context).getInAppStoreDisplayName();

            this.statsController.validateBuyOrder(issue.getId(), openUDID + issue.getId(), issue.getSku(), inAppStoreName, issue.getName(), issue.getPrice());
        }
    }

    @Override
    public void cancelIssueOrder(final Issue issue, String error) {
        if (issue != null) {
            String openUDID = DeviceUtils.getOpenUDID(context);

            this.statsController.cancelBuyOrder(issue.getId(), openUDID + issue.getId());
        }
    }

    @Override
    public void validateSubscription(Product product, String transactionReceipt) {
        // Subscriptions use the fixed id "subscription" and name "Subscription", with OpenUDID
        // plus the receipt as transaction id.
        if (product != null) {
            String openUDID = DeviceUtils.getOpenUDID(context);
            String inAppStoreName = KioskKitController.getInstance(context).getInAppStoreDisplayName();

            this.statsController.validateBuyOrder("subscription", openUDID + transactionReceipt, product.getSku(), inAppStoreName, "Subscription", product.getPrice());
        }
    }

    @Override
    public void cancelSubscription(String sku, ConnectionError retCode) {
        // The cancelled transaction id joins OpenUDID with the SKU rather than with a receipt.
        String openUDID = DeviceUtils.getOpenUDID(context);

        this.statsController.cancelBuyOrder("subscription", openUDID + sku);
    }

}

/*
 * Lists the subscription products of the first title, grouped into one section per parent product,
 * and starts purchases from that list. onStart resets the section maps and registers for
 * subscription updates. It then requests the user's subscriptions and builds the sections from
 * local product data. onSubscriptionsUpdated rebuilds them later. Clicking an unsubscribed item
 * starts a purchase and disables the list until onPurchaseCompleted or onPurchaseFailed. The
 * subscriptions listener registered in onStart is removed in onStop.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.subscriptions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import tr.bimeks.bihaber.R;

public class SubscriptionFragment extends Fragment implements AdapterView.OnItemClickListener, KioskKitPurchaseListener, KioskKitSubscriptionsListener {

    private KioskKitController kioskController;

    private SubscriptionLayout layout;

	private SubscriptionController subscriptionController;

    /**
     * Kept in a field so onResume can reapply the list's enabled state, for example to keep it
     * disabled while a purchase is in progress.
     */
    protected boolean listEnabled;

	/**
	 * Maps each parent product to the subscription options shown under it. The TreeMap has no
	 * comparator, so section order follows Product's natural ordering, the same ordering
	 * Collections.sort uses in loadSubscriptionProducts.
	 */
	private TreeMap<Product, List<Product>> sectionProducts;
	/**
	 * Cleared at the start of every buildSections, so each rebuild creates a fresh adapter per
	 * section.
	 */
	private TreeMap<Product, AFGenAdapter<Product>> sectionAdapters;
    String firstTitleId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kioskController = KioskKitController.getInstance(getActivity());
        layout = new SubscriptionLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnItemClickListener(this);

        return layout;
    }

    @Override
	public void onStart() {
		super.onStart();
		sectionProducts = new TreeMap<Product, List<Product>>();
		sectionAdapters = new TreeMap<Product, AFGenAdapter<Product>>();
		kioskController.addKioskKitSubscriptionsListener(this);

        // Requires at least one title. get(0) throws when the title list is empty.
        firstTitleId = kioskController.getTitles().get(0).getId();
        listEnabled = true;

        subscriptionController = new SubscriptionController(getActivity());
		requestSubscriptions();
        loadSubscriptionProducts();
	}

    @Override
    public void onResume() {
        super.onResume();
        
        // Reapplies the stored state, so a list disabled during a purchase stays disabled after
        // the fragment resumes.
        layout.setListEnabled(listEnabled);
    }
	
	@Override
	public void onStop() {
		kioskController.removekioskKitSubscriptionsListener(this);
		super.onStop();
	}

    private void requestSubscriptions() {
        kioskController.requestUserSubscriptionsForTitleId(firstTitleId);
    }
	
	/**
	 * For each product, marks every subscription option subscribed or not using the user's valid
	 * subscriptions. When prices can be retrieved and the user is not a tester, options without a
	 * price are removed. If one option is subscribed, the list is then reduced to just that
	 * option. Example: monthly is valid and yearly has no price. Monthly is marked subscribed,
	 * yearly is removed, and the section shows only monthly.
	 */
	private void buildSections(List<Product> products) {
		UserData userData = ConnectionHelper.getInstance(getActivity()).getUserData();
		sectionAdapters.clear();
        sectionProducts.clear();
		for (Product product : products) {			
			List<Product> subscriptions = product.getSubscriptions();
			Product subscribedSubscription = null;
			for (Product subscription : subscriptions) {
				if (userData.isSubscriptionValid(subscription.getId())) {
					subscription.setSubscribed(true);
					// If several options are valid, the last one in list order is the one kept.
					subscribedSubscription = subscription;
				} else
					subscription.setSubscribed(false);
			}
			if (kioskController.canRetrievePrices() && !kioskController.isTester())
				for (Iterator<Product> iterator = subscriptions.iterator(); iterator.hasNext();) {
					Product subscription = iterator.next();
					if (TextUtils.isEmpty(subscription.getPrice()))
						iterator.remove();
				}
			// This re-adds the subscribed option even if the price filter above removed it.
			if (subscribedSubscription != null) {
				subscriptions.clear();
				subscriptions.add(subscribedSubscription);
			}
			sectionProducts.put(product, subscriptions);
            if (sectionAdapters.get(product) == null)
                sectionAdapters.put(product, new AFGenAdapter<Product>(getActivity(), subscriptions, SubscriptionListItem.class));
		}
        layout.setProducts(sectionProducts, sectionAdapters);
	}

    /**
     * Keeps only products of kind Subscription that have at least one subscription option, sorts
     * them, and builds the sections from them.
     */
    private void loadSubscriptionProducts() {
        Title title = kioskController.getTitles().get(0);
        List<Product> products = new ArrayList<Product>();
        for (Product product : title.getProducts()) {
            List<Product> subscriptions = product.getSubscriptions();
            if (product.getKind() == ConnectionGlobals.ProductKind.Subscription && subscriptions != null && !subscriptions.isEmpty()) {
                products.add(product);
            }
        }
        Collections.sort(products);
        buildSections(products);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SubscriptionListItem item = (SubscriptionListItem) view;
        Product product = item.getModel();
        // Clicks on subscribed items are ignored here. SubscriptionListItem also consumes touches
        // on those rows.
        if (!product.isSubscribed()) {
            ConnectionError err = kioskController.subscribeForProduct(product, this);
            // The list is disabled only when the purchase request was accepted. Otherwise the
            // error message is shown and the list stays enabled.
            if (err.getType() == ConnectionError.ConnectionErrorType.NoError) {
                listEnabled = false;

                layout.setListEnabled(listEnabled);
            } else
                DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), err.getMessage(), null);
        }
    }
    

	@Override
	public void onSubscriptionsUpdated() {
        // Callbacks can arrive when the fragment is not attached. In that case getActivity and
        // getString would have no activity to use, so the callback returns early.
        if (!isAdded())
            return;
        loadSubscriptionProducts();
	}

    @Override
    public void onPurchaseCompleted(String product, String originalProduct) {
        if (!isAdded())
            return;
        // The list is re-enabled and the user's subscriptions are requested again, so the
        // subscription listener will be called and the sections rebuilt.
        listEnabled = true;
        layout.setListEnabled(listEnabled);
        requestSubscriptions();
        // The "-AppStoreName-" placeholder in the message is replaced with the store display name.
        String info = getString(R.string.subscription_suceeded__it_will_be_renewed_automatically__you_can_change_your_subscription_on_your_itunes_account_settings).replace("-AppStoreName-", kioskController.getInAppStoreDisplayName());
        // The restore hint is appended only when the account is not linked.
        if (!kioskController.isLinked())
            info = info + "\n\n" + getString(R.string.afdpkw_subscription_purchased_info_restore);
        DialogUtils.showSimpleDialog(getActivity(), R.drawable.afdptek_ic_dialog_account, getString(R.string.subscriptions), info, null);
        KioskIssueManager.getInstance(getActivity()).notifyProductPurchased(kioskController.getProductWithId(originalProduct), product);
    }

    @Override
    public void onPurchaseFailed(String productId, ConnectionError connectionErr, boolean sharing) {
        if (!isAdded())
            return;
        // Only the field is reset here. The list view takes the new value the next time onResume
        // calls setListEnabled.
        listEnabled = true;
        // Already-bought and general errors are shown only when not sharing, and a user cancel
        // shows nothing. Every failure still reaches notifyError.
        if (connectionErr.getType() == ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError && !sharing) {
            String info = getString(R.string.afdptek_restore_subscription_already_bought);
            
            // The extra help sentence is added only when the help resource equals exactly "true",
            // the same switch RestoreLayout uses.
            if (getString(R.string.afdptek_public_restore_help_info).contentEquals("true"))
                info += getString(R.string.afdptek_restore_subscription_already_bought_info);
            
            DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), info, null);
        }
        
        else if (connectionErr.getType() == ConnectionError.ConnectionErrorType.UserCancelNoError) {
            /* User cancel needs no more actions. */
        }
        else if (!sharing)
            DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), connectionErr.getMessage(), null);
        // Runs for every failure type, including user cancel and shared purchases.
        KioskIssueManager.getInstance(getActivity()).notifyError(productId, connectionErr);

    }
}

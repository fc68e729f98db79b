/*
 * Runs manual checks of the connection layer from a screen that shows only an image. onCreate
 * installs a full-screen ImageView, gets the ConnectionHelper singleton and initializes it with a
 * certificate path. Only when that reports success does it connect with the activity itself as
 * ConnectionListener and start launchTests. Results come back through the listener overrides below
 * and through anonymous listeners, most of which just log the returned error message.
 * onConnectionEtablished chains further requests on success, and onIssuePreviewFinished puts the
 * returned bitmap into the view. dpConnect is set only in onCreate, so every other method depends
 * on onCreate having run first.
 */
package com.ralvavan.dp.connection.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.zave.ZavePart;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TestActivity extends Activity implements ConnectionListener
{
	/**
	 * Used by onCreate and inAppTests; most callbacks log under their own literal tags instead.
	 */
	private static final String TAG = "DPConnection";
	/**
	 * Set from ConnectionHelper.getInstance(this) in onCreate and shared by every test method and
	 * callback, which all dereference it without a null check.
	 */
	ConnectionHelper dpConnect = null;
	/**
	 * Holds the content view so onIssuePreviewFinished can show the preview bitmap in it.
	 */
	ImageView			view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		

        if (Debug.LOGENABLED)
            Log.i(TAG, "onCreate");
        
        // The image view fills the parent in both directions and becomes the whole content of the
        // activity.
        view = new ImageView(this);
        view.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
        setContentView(view);
        
        /**
         * Init ConnectionHelper
         */
        dpConnect = ConnectionHelper.getInstance(this);
        // The certificate file is expected under the external storage root; initialize reports
        // whether it succeeded through the listener below.
        String certPath = Environment.getExternalStorageDirectory().toString()+"/myKiosk/certificat.aveapp";
        dpConnect.initialize(certPath, new OnConnectionHelperInitializedListener() { 
					
					@Override
					public void onConnectionHelperInitialized(boolean isInit) {
						// When initialization fails, nothing else happens: there is no connection
						// and no test runs.
						if (isInit) {
							// Passing the activity registers it as the ConnectionListener, so the
							// overrides below receive the results, including
							// onConnectionEtablished.
							dpConnect.connect(TestActivity.this);
							launchTests();  
						}
					}
				});
	}
	
	/**
	 * Only the push-notification test is started from here.
	 */
	private void launchTests() 
	{
		//push
		pushTests();
	}

	private void inAppTests() 
	{
		Log.d(TAG, "inAppTests");
		// Logs in with fixed test credentials and only logs the error message it gets back.
		dpConnect.connect("test@test.test", "1234", new OnConnectionEstablishedListener() {
			
			@Override
			public void onConnectionEtablished(ConnectionError error) {
				Log.d(TAG, "test "+error.getMessage());
			}
		}, true);
		
		dpConnect.getAllTitles(new AllTitlesListener() {
			
			@Override
			public void onAllTitlesFinished(List<TitleInfo> titles,
					ConnectionError err) {
				
				for (TitleInfo titleInfo : titles)
				{
					// Requests issues for every returned title, passing the epoch (Date(0)) as the
					// date and All as the availability, and logs each issue id.
					dpConnect.getIssuesForTitle(titleInfo.getId(), new Date(0), ConnectionGlobals.IssueAvailability.All, new AllIssuesListener() {
						
						@Override
						public void onAllIssuesFinished(String titleId,
								List<IssueInfo> allIssues, ConnectionError err) {
							Log.i(TAG, "onAllIssuesFinished, error:"+err.getMessage()+ " allIssues:" + allIssues.size());
							for (IssueInfo issueInfo : allIssues)
							{
								Log.d(TAG, issueInfo.getId());
							}
						}
					});
				}
				
			}
		});
		// Adds one fixed issue to the current account; the callback only logs the error message
		// and request id.
		dpConnect.addIssueToCurrentAccount("9B21C53D3DD310D771A2C7B5AA82D3F6", "truc", "truc", "3", true, new OnIssueAddedListener() {
			
			@Override
			public void onIssueAdded(final String issueId, final ConnectionError error,final String requestId) {
				Log.d(TAG, "onIssueAdded : error:\""+error.getMessage()+"\" requestId:"+requestId);
			}
		});
				
	}

	private void accountTests() 
	{
		dpConnect.getAllTitles(new AllTitlesListener() {
			
			@Override
			public void onAllTitlesFinished(List<TitleInfo> allTitles,
					ConnectionError err) {
				// Only the first title in the list is queried, and null is passed where inAppTests
				// passes a date.
				dpConnect.getIssuesForTitle(allTitles.get(0).getId(), null, ConnectionGlobals.IssueAvailability.All, new AllIssuesListener() {
					
					@Override
					public void onAllIssuesFinished(String titleId,
							List<IssueInfo> allIssues, ConnectionError err) {
						
					}
				});
			}
		});
	}
	
	private void pushTests()
	{
		// Subscribes with an empty string and null, with this activity as listener, so the outcome
		// arrives in onNotificationSubscribed.
		dpConnect.subscribeToNotifications("", null, this);
	}
		
	@Override
	public void onConnectionEtablished(ConnectionError error)
	{
		// Any error type other than NoError ends here without further requests.
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
		{
			// Requests the source of one fixed issue; its result callback has an empty body.
			dpConnect.getSourceForIssue("730323899D7F4F5FA4801634405338DB", "", null, new SourceIssueListener() {
				
				@Override
				public void onIssueSourceFinished(String issueId, String source,
						String hashKey, String kind,
						ConnectionError error, List<ZavePart> issueParts) {
					
				}
			});
			dpConnect.getAllTitles(new AllTitlesListener() {
				@Override
				public void onAllTitlesFinished(List<TitleInfo> allTitles,
						ConnectionError err) {
					Log.e("Test", allTitles.toString());
					
				}
			});
		}
	}

	@Override
	public void onAccountCreationFinished(ConnectionError error)
	{
		// The account-related callbacks only log the error message at error level.
		Log.e("DPConnect", "ConnectionHelperAccountCreationDidFinishWithError: " + error.getMessage());
	}
		

	@Override
	public void onLookUpAccountFinished(ConnectionError error)
	{
		Log.e("DPConnect", "ConnectionHelperLookUpDidFinishWithError: " + error.getMessage());
		
	}

	
	@Override
	public void onAccountLinked(ConnectionError error)
	{
		Log.e("DPConnect", "ConnectionHelperLinkDidFinishWithError: " + error.getMessage());
	}
		
	@Override
	public void onAccountUnlinked(ConnectionError error)
	{
		Log.e("DPConnect", "ConnectionHelperUnlinkDidFinishWithError: " + error.getMessage());
	}
		
	@Override
	public void onAllTitlesFinished(List<TitleInfo> allTitles,
			ConnectionError error)
	{
		Log.i("DPConnect", " error : "+ error.getMessage());
	}

	/**
	 * This and the following callbacks through onUserSubscriptionsFinished have empty bodies, so
	 * their results are dropped.
	 */
	@Override
	public void onAllIssuesFinished(String titleId,
			List<IssueInfo> allIssues, ConnectionError error)
	{

	}
	
	@Override
	public void onAllCategoriesFinished(List<CategoryInfo> allCategories,
			ConnectionError error)
	{

	}
	
	@Override
	public void onIssuesForCategoriesFinished(List<IssueInfo> allIssues,
			List<CategoryInfo> allCategories, HashMap<String, Object> metaData,
			ConnectionError error)
	{

	}
	
	
	
	@Override
	public void onIssueThumbFinished(HashMap<String, Object> hashReturn)
	{

	}
	
	@Override
	public void onIssueMiniThumbFinished(HashMap<String, Object> hashReturn)
	{

	}
	
	@Override
	public void onIssuePreviewFinished(HashMap<String, Object> hashReturn)
	{
		// The preview result map carries the image under the key "image"; it is cast to Bitmap and
		// shown in the full-screen view.
		Bitmap b =(Bitmap)hashReturn.get("image");
		view.setImageBitmap(b);
	}
	
	@Override
	public void onIssueSummaryFinished(HashMap<String, Object> hashReturn)
	{

	}
	
	@Override
	public void onIssuesMetadataFinished(HashMap<String, Object> hashReturn,ConnectionError error)
	{

	}
	
	@Override
	public void onIssueSourceFinished(String issueId, String source,
			String hashKey, String kind, ConnectionError error, List<ZavePart> issueParts) 
	{

	}

	@Override
	public void onUserSubscriptionsFinished(String userMail,
			List<ProductInfo> allProducts, ConnectionError error)
	{

	}
	
	/**
	 * Holds two strings that default to empty; the no-argument constructor keeps those defaults.
	 */
	public class Hashes {
		private String hash = "";
		private String hashUBIH = "";
		
		Hashes() {}
		
		Hashes(String hash, String hashUBIH) {
			this.hash = hash;
			this.hashUBIH = hashUBIH;
		}
	}
	
	@Override
	public void onNotificationSubscribed(ConnectionError error) 
	{
		// Subscription outcomes are logged at debug level under the same tag value as TAG.
		Log.d("DPConnection", "onSubscribed : " + error.getMessage());		
	}

	
	@Override
	public void onNotificationUnsubscribed(ConnectionError error) 
	{
		Log.d("DPConnection", "onUnsubscribed : " + error.getMessage());			
	}

	@Override
	public void onTransactionRestored(ConnectionError error, String issueId)
	{
		
	}
}

/*
 * The app's single Activity. It shows a splash screen while a background thread prepares the
 * database and runs updates, then builds a vertical root layout holding an upper bar, the current
 * screen and an optional ad. Navigation goes through the switchTo methods. Each one serializes the
 * current screen onto a history stack through addToHistory, swaps in the new view with
 * switchScreens and picks an ad location with setupAd. backButtonPressed pops that stack and
 * rebuilds the screen named by the entry's "Tag". Popups replace the whole content view until
 * setPopup(null) restores rootView, and a manufacturers list can take the current screen's place
 * until it is toggled off.
 */
package com.solrevik.carz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.KeywordObject;
import com.solrevik.carz.data.ManufactureObject;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.screens.AllModels;
import com.solrevik.carz.screens.ArticleContainer;
import com.solrevik.carz.screens.BrowseAllView;
import com.solrevik.carz.screens.BuzzScoreView;
import com.solrevik.carz.screens.CommentsView;
import com.solrevik.carz.screens.FacebookSettings;
import com.solrevik.carz.screens.MainScreen;
import com.solrevik.carz.screens.ManufactureContainer;
import com.solrevik.carz.screens.ManufacturesList;
import com.solrevik.carz.screens.ModelContainer;
import com.solrevik.carz.screens.PagingScreenInterface;
import com.solrevik.carz.screens.ResearchView;
import com.solrevik.carz.screens.ReviewsContainer;
import com.solrevik.carz.screens.Splash;
import com.solrevik.carz.screens.TrimsBasket;
import com.solrevik.carz.screens.WebViewPopup;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.SerializableView;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.AdView;
import com.solrevik.carz.utils.AdsManager;
import com.solrevik.carz.utils.Connection;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FileManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.UpdateManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class UIManager extends Activity
{
	/**
	 * Screen identifiers used as view ids through setId and as the "Tag" value in history entries.
	 * Several are also passed to AdsManager as ad locations; for example, an article screen asks
	 * for the ReviewsView ad.
	 */
	public final static int MainView = 1;
	public final static int ModelView = 2;
	public final static int ManufactureView = 3;
	public final static int ArticleView = 4;
	public final static int ReviewsView = 5;
	public final static int UpcomingView = 6;
	public final static int AllModelsView = 7;
	public final static int TrimsView = 8;
	public final static int PicturesGalleryView = 9;
	public final static int AboutView = 10;
	public final static int FacebookSettings = 11;
	public final static int PopularView = 12;
	public final static int KeywordsView = 13;
	public final static int BuzzScoreView = 14;
	public final static int BrowseAllView = 15;
	public final static int ResearchView = 16;
	public final static int CommentsView = 17;
	
	/**
	 * True from onCreate until createScreen finishes. While it is set, onResume does not open a
	 * requested article, because rootView and the main screen are not built yet.
	 */
	private boolean runningUpdates;
	/**
	 * At most this many article entries in history keep their live view under "Screen". Older ones
	 * lose it and are rebuilt from serialized data when popped. numberOfLiveArticlesInHistory
	 * tracks how many still hold one.
	 */
	private static final int MaxArticlesInHistory = 3;
	private int numberOfLiveArticlesInHistory = 0;
	
	/**
	 * Delay in milliseconds before the pause timer ends the process: 1200000 ms is 20 minutes.
	 */
	private static final long StayAliveTime = 1200000;

	private Timer shutDownTimer;
	
	/**
	 * Each entry is what serializeView returned for a screen that was left. The top entry is the
	 * screen that back returns to.
	 */
	private Stack<Hashtable<String, Object>> history;
	/**
	 * Non-null only while the manufacturers list is shown in place of currentView. The cars button
	 * toggles it on and off.
	 */
	private ManufacturesList manufactureTable;
	private LinearLayout rootView;
	private UpperBar upperBar;
	private View currentView;
	/**
	 * Non-null while a popup covers the whole content view. backButtonPressed closes it before
	 * doing anything else.
	 */
	private View popup;
	
	private AdView adView;
	
	/**
	 * Set in onCreate and returned by getInstance, so listeners, dialogs and other classes can
	 * reach this activity.
	 */
	private static UIManager instance;
	private static long MainThreadId;
	
	private Splash splash;
	private Connection reciever;
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * Position of an article to open, taken from the launching or new intent, or -1 when there is
	 * none. It is consumed by startApp or onResume and then reset to -1.
	 */
	private int requestedArticleIndex = -1;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Must run before any setContentView call, which the splash below makes.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// Both objects are created only for the effect of their constructors on this activity; no
    	// reference to them is kept.
    	new FrameUtils(this);
    	new FileManager(this);
	    tracker = GoogleAnalyticsTracker.getInstance();
    	instance = this;
        
    	reciever = new Connection();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        // The same network receiver is unregistered in onPause and registered again in onResume.
        registerReceiver(reciever, filter);
	   	
    	history = new Stack<Hashtable<String,Object>>();
    	requestedArticleIndex = this.getIntent().getIntExtra("ArticlePos", -1);
    	
		// The splash is shown at once. rootView replaces it only when startApp runs after the
		// updates finish.
		splash = new Splash(this);
		setContentView(splash);
		runningUpdates = true;
		// Database setup runs before the updates on this thread, because updateApplication treats
		// a null DatabaseManager instance as a database failure.
		new Thread(new Runnable() { public void run() { setupDb(); updateApplication(); }}).start();
	}
    
    private void setupDb()
    {
    	new DatabaseManager(this);
		DatabaseManager.getInstance().checkDb();
    	
    	SharedPreferences prefs = getSharedPreferences("CarBuzz", MODE_PRIVATE);
    	// Disk saving of images stays off unless the "CanSaveToDisk" preference was stored as
    	// true.
    	ASynchImageView.setCanSaveToDisk(prefs.getBoolean("CanSaveToDisk", false));
    }
    
    public static long getMainThreadId()
    {
    	return MainThreadId;
    }
    
    public void onStart()
    {
    	super.onStart();
    	initTrackerWithUserData();
    	// Lifecycle callbacks run on the main thread, so this records its id on every start.
    	MainThreadId = Thread.currentThread().getId();
    }
    
    /**
     * The index is only stored here and is consumed by the onResume that follows, which comes
     * whether or not the activity was stopped.
     */
    protected void onNewIntent(Intent intent) 
    {
    	requestedArticleIndex = intent.getIntExtra("ArticlePos", -1);
	    super.onNewIntent(intent);
	}
    
    public void onStop()
    {
    	super.onStop();
    	// The tracker is stopped here and started again by initTrackerWithUserData in onStart.
    	tracker.stop();
    }
    
    protected void onPause()
    {
    	if(reciever != null)
    		unregisterReceiver(reciever);
    	
    	// If the activity stays paused for 20 minutes, the whole process exits. onResume cancels
    	// this timer when the user returns sooner.
    	shutDownTimer = new Timer();
    	shutDownTimer.schedule(new TimerTask() 
    	{
			@Override
			public void run() 
			{
				System.exit(0);
			}
		}, StayAliveTime);
    	
    	super.onPause();
    }
    
    /**
     * A non-null view replaces the whole content. Null restores rootView and resets the back
     * button: it shows "Back" on any screen but the main one, and on the main screen only once its
     * articles index is past 10, for example 11.
     */
    public void setPopup(View popup)
    {
    	this.popup = popup;
    	if(this.popup != null)
    	{
    		setContentView(this.popup);
    	}
    	else
    	{
    		setContentView(rootView);
    		if(currentView.getId() != MainView)
    			adjustBackButton("Back", true);
    		else 
    		{
    			// The cast relies on the view with id MainView being a MainScreen.
    			if(((MainScreen)currentView).getArticlesIndex() > 10)
    				adjustBackButton("Back", true);
    			else
    				adjustBackButton(null, false);
    		}
    	}
    }
        
    protected void onResume() 
    {
    	IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        registerReceiver(reciever, filter);
        
    	if(shutDownTimer != null)
    	{
    		shutDownTimer.cancel();
    		shutDownTimer = null;
    	}
    	
    	super.onResume();
    	
    	// Before createScreen has run there is no UI to open an article in; startApp handles the
    	// request instead.
    	if(runningUpdates == true)
    		return;
    	
    	
    	if(requestedArticleIndex >= 0)
    	{
    		// The index selects from the first page of main-screen articles. For example, index 2
    		// opens the third article returned for start index 0.
    		ArrayList<ArticleObject> articles = DatabaseManager.getInstance().getArticlesForMainScreenStartingFromIndex(0);
    		switchToArticleView(articles.get(requestedArticleIndex));
    		requestedArticleIndex = -1;
    	}
    };
    
    private void updateApplication()
    { 
    	// Runs on the background thread started in onCreate, so the error dialog is posted to the
    	// UI thread.
    	if(DatabaseManager.getInstance() == null)
    	{
    		runOnUiThread(new Runnable() 
    		{	
    			public void run() 
    			{
    				showErrorMessage("A database related error has occured, please make sure you have at least 10MB of free space and try again.");
    			}
    		});
    	}
    	else
    	{
	    	UpdateManager update = new UpdateManager(UpdateManager.Application);
	    	// When the updates finish, the UI is built and the splash is told the app is ready.
	    	// startApp then shows rootView.
	    	update.setListener(new UpdateManager.onUpdatesDoneLinstener() {
				@Override
				public void updatesAreDone() 
				{
					createScreen();
					if(splash != null)
						splash.setAppIsReady();
				}
			});
	    	
	    	// The database file update is skipped when the app was opened to show a specific
	    	// article.
	    	if(requestedArticleIndex < 0)
	    		update.updateDbFile();
	        
	        update.runFullUpdate();
    	}
    }
    
    public void showErrorMessage(String message)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(UIManager.getInstance());
    	builder.setMessage(message)
    	       .setTitle("Error")
    		   .setNegativeButton("OK", new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int id) { System.exit(0); }})
    		   .show();
    }
    
    /**
     * Needs createScreen to have run, because upperBar is created there.
     */
    public void addToTrimsCount(int count)
    {
    	upperBar.addToTrimsCount(count);
    }
    
    /**
     * Builds rootView with the upper bar and a fresh main screen but does not display it. startApp
     * later sets rootView as the content view.
     */
    public void createScreen()
    {
    	rootView = new LinearLayout(this);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.argb(255, 186, 192, 194));
        
        upperBar = new UpperBar(this);
     	upperBar.getCarsButton().setOnClickListener(new OnClickListener() {	
     				public void onClick(View v) 
     				{
     					// Opening the list: it takes the current view's place, the ad is removed,
     					// and the back button offers "Main" unless the main screen is current.
     					if(manufactureTable == null)
     					{
     						manufactureTable = new ManufacturesList(UIManager.getInstance());
     						rootView.removeView(currentView);
     						rootView.addView(manufactureTable);
     						if(adView != null)
     							rootView.removeView(adView);
     						
     						if(currentView.getId() != UIManager.MainView)
     							adjustBackButton("Main", true);
     						
     						tracker.trackEvent("Manufactures List", "Manufactures List", null, -1);
     					}
     					else
     					{
     						// Closing the list puts the current view back and then the ad, so the
     						// ad stays below the screen.
     						rootView.removeView(manufactureTable);
     						rootView.addView(currentView);
     						if(adView != null)
     							rootView.addView(adView);
     						
     						manufactureTable = null;
     						if(currentView.getId() == UIManager.MainView)
     							adjustBackButton(null, false);
     						else
     							adjustBackButton("Back", true);
     					}
     				}
     	});
     	
     	upperBar.getBackButton().setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) 
					{
						backButtonPressed();
					}
		});
     	
     	upperBar.getBackButton().setOnLongClickListener(new View.OnLongClickListener() {
			
				public boolean onLongClick(View v) 
				{
					// A long press on back opens a popup listing the history stack. Picking an
					// entry leads to switchToHistoryScreenInIndex.
					HistoryView popup = new HistoryView(UIManager.getInstance(), history);
					setPopup(popup);
					return true;
				}
		});
     	
     	upperBar.getTrimsButton().setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) 
				{
					switchToTrimsBasketView();
				}
		});
     	
     	rootView.addView(upperBar);
     	
     	MainScreen mainScreen = new MainScreen(this);
     	rootView.addView(mainScreen);
     	currentView = mainScreen;
     	// From here on, onResume handles requested articles itself.
     	runningUpdates = false;
    }
    
    public void startApp()
    {	
    	// rootView is null if createScreen has not run. Ad data is loaded and the main ad placed
    	// before the layout is shown.
    	if(rootView != null)
    	{
    		AdsManager adManager = AdsManager.getInstance();
    		adManager.loadData(this);
    		setupAd(MainView);
    		
    		setContentView(rootView);
    	}
    	
    	if(requestedArticleIndex >= 0)
    	{
    		ArrayList<ArticleObject> articles = DatabaseManager.getInstance().getArticlesForMainScreenStartingFromIndex(0);
    		switchToArticleView(articles.get(requestedArticleIndex));
    		requestedArticleIndex = -1;
    	}
    	
    	// Dropping the splash makes the null check in updatesAreDone skip it on any later call.
    	splash = null;
    }
    
    public void switchToCommentsView(int articleId, int startPos, int count, MaskedButton commentBtn)
    {
    	addToHistory();
    	CommentsView comments = new CommentsView(this, articleId, startPos, count, commentBtn);
    	switchScreens(comments);
    	
    	// Location 0 fails the type > 0 test in setupAd, so any current ad is removed and none is
    	// shown.
    	setupAd(0);
    }
    
    public void switchToHistoryScreenInIndex(int index)
    {
    	// Drops the entries above index so that it becomes the top. For example, with 5 entries
    	// and index 2, entries 4 and 3 are removed and backButtonPressed then pops entry 2.
    	for(int i=history.size()-1;i>index;i--)
    		history.remove(i);
    	
    	// Recounted from scratch, because the removed entries may have held live article views.
    	numberOfLiveArticlesInHistory = 0;
    	Iterator<Hashtable<String, Object>> iterator = history.iterator();
    	while(iterator.hasNext())
    	{
    		Hashtable<String, Object> dic = iterator.next();
    		if((Integer)dic.get("Tag") == UIManager.ArticleView && dic.containsKey("Screen"))
    			numberOfLiveArticlesInHistory++;
    	}
    	
    	// Stops a paging screen from consuming the back press, so the history entry is actually
    	// popped.
    	if(currentView instanceof PagingScreenInterface)
    		((PagingScreenInterface)currentView).preventPrevView();
    	// The history popup is closed first; otherwise backButtonPressed would only close the
    	// popup.
    	setPopup(null);
    	backButtonPressed();
    }
    
    /**
     * Handles back in priority order: popup, manufacturers list, the paging screen's own previous
     * view, then history. It returns false only when nothing handled the press, so onKeyDown falls
     * back to the default behaviour.
     */
    public boolean backButtonPressed()
    {
    	if(popup != null)
    	{
    		setPopup(null);
    		return true;
    	}
    	else if(manufactureTable != null)
    	{
    		switchToMain();
    		return true;
    	}
    	else if(currentView instanceof PagingScreenInterface && ((PagingScreenInterface)currentView).canShowPrevView())
    	{
    		// When canShowPrevView returns true, back counts as handled and history is left
    		// untouched.
    		return true;
    	}
    	else if(history.size() > 0)
    	{
	    	Hashtable<String, Object> dic = history.pop();
	    	View screen = null;
	    	int adLocation = 0;
	    	
	    	switch ((Integer)dic.get("Tag")) 
	    	{
				case ArticleView:
				{
					// An article entry that still holds its live view reuses it; otherwise the
					// article is rebuilt from the stored data.
					if(dic.containsKey("Screen"))
						screen = (ArticleContainer)dic.get("Screen");
					else
						screen = new ArticleContainer(this, dic);
					adLocation = ReviewsView;
					// Decremented for each popped article entry and never allowed below zero.
					numberOfLiveArticlesInHistory = Math.max(0, --numberOfLiveArticlesInHistory);
					break;
				}
				case CommentsView:
				{
					screen = new CommentsView(this, dic);
					break;
				}
				case MainView:
				{
					screen = new MainScreen(this, dic);
					adLocation = MainView;
					break;
				}
				case ModelView:
				{
					screen = new ModelContainer(this, dic);
					break;
				}
				case ManufactureView:
				{
					screen = new ManufactureContainer(this, dic);
					break;
				}
				case ReviewsView:
				{
					screen = new ReviewsContainer(this, dic);
					adLocation = ArticleView;
					break;
				}
				case FacebookSettings:
				{
					screen = new FacebookSettings(this, dic);
					adLocation = 0;
					break;
				}
				case BuzzScoreView:
				{
					screen = new BuzzScoreView(this, dic);
					adLocation = 0;
					break;
				}
				case BrowseAllView:
				{
					screen = new BrowseAllView(this, dic);
					adLocation = 0;
					break;
				}
				case ResearchView:
				{
					screen = new ResearchView(this);
					adLocation = 0;
					break;
				}
			}
	    	
	    	// A tag with no case here, such as AllModelsView, leaves screen null. Its entry is
	    	// already popped, and false is returned.
	    	if(screen != null)
	    	{
	    		switchScreens(screen);
	    		setupAd(adLocation);
	    		return true;
	    	}
    	}
    	
    	return false;
    }
    
    public void switchToTrimsBasketView()
    {
    	// Shown as a popup, so nothing is pushed onto history.
    	TrimsBasket screen = new TrimsBasket(this, DatabaseManager.getInstance().getTrimsInBasket());
    	setPopup(screen);
    }
    
    public void switchToAboutView()
    {
    	tracker.trackEvent("About Screen", "About Screen", null, -1);
    	// The page address is the server_url resource followed by "About.html".
    	setPopup(new WebViewPopup(this, getString(R.string.server_url) + "About.html", "About"));
    }
    
    public void switchToFirstLookScreen(String title)
    {
    	addToHistory();
    	ReviewsContainer newArticles = new ReviewsContainer(this, ReviewsContainer.Review, null, title);
    	newArticles.setId(ReviewsView);
    	switchScreens(newArticles);
    	
    	setupAd(ArticleView);
    }
    
    public void switchToSettingsView()
    {
    	tracker.trackEvent("Settings Screen", "Settings Screen", null, -1);
    	addToHistory();
    	FacebookSettings settings = new FacebookSettings(this);
    	settings.setId(FacebookSettings);
    	switchScreens(settings);
    	
    	setupAd(0);
    }
    
    public void switchToPopularView(String title)
    {
    	addToHistory();
    	ReviewsContainer popular = new ReviewsContainer(this, ReviewsContainer.Popular, null, title);
    	popular.setId(ReviewsView);
    	switchScreens(popular);
    	
    	setupAd(ArticleView);
    }
    
    public void switchToAllManufactureArticles(ManufactureObject obj)
    {
    	addToHistory();
    	ReviewsContainer reviews = new ReviewsContainer(this, ReviewsContainer.ManufactureAllArticles, obj, obj.Name);
    	reviews.setId(ReviewsView);
    	switchScreens(reviews);
    	
    	AdsManager adManager = AdsManager.getInstance();
    	// A brand-targeted ad is shown only when its brand id matches this manufacturer. Otherwise
    	// the ModelView location is tried, then no ad. When ads are off, the current ad is left in
    	// place.
    	if(adManager.shouldShowAds() == true)
    	{
    		if(adManager.shouldDisplayAd(AllModelsView) && adManager.getTargetedBrandId() == obj.Id)
    			setupAd(AllModelsView);
    		else if(adManager.shouldDisplayAd(ModelView))
    			setupAd(ModelView);
    		else
    			setupAd(0);
    	}
    }
    
    /**
     * The manufacturers list is replaced by currentView and its ad. The popup covers rootView
     * until setPopup(null) is called.
     */
    public void switchToNewModels()
    {
		if(manufactureTable != null)
		{
			rootView.removeView(manufactureTable);
			rootView.addView(currentView);
			if(adView != null)
				rootView.addView(adView);
			manufactureTable = null;
		}
		
    	// Opened as a popup, so no history entry is pushed.
    	AllModels models = new AllModels(this, DatabaseManager.getInstance().getUpcomingModels(), 2);
    	models.setId(AllModelsView);
    	setPopup(models);
    }
    
    public void switchToFavoritesBrands(String title)
    {
    	addToHistory();
    	ReviewsContainer models = new ReviewsContainer(this, ReviewsContainer.FavoritesBrands, null, title);
    	models.setId(ReviewsView);
    	switchScreens(models);
    	
    	setupAd(0);
    }
    
    public void switchToBuzzScoreView(String title)
    {
    	addToHistory();
    	tracker.trackEvent("BuzzScore Screen", "BuzzScore Screen", null, -1);
    	BuzzScoreView buzzScore = new BuzzScoreView(this, title);
    	buzzScore.setId(BuzzScoreView);
    	switchScreens(buzzScore);
    	
    	setupAd(0);
    }
    
    public void switchToBrowseAll()
    {
    	tracker.trackEvent("Browse All", "Browse All", null, -1);
    	addToHistory();
    	BrowseAllView browseAllView = new BrowseAllView(this, 0L);
    	browseAllView.setId(UIManager.BrowseAllView);
    	switchScreens(browseAllView);
    	
    	setupAd(0);
    }
    
    public void switchToKeywordView(KeywordObject keyword)
    {
    	addToHistory();
    	ReviewsContainer reviews = new ReviewsContainer(this, ReviewsContainer.Keyword, keyword, keyword.Name);
    	reviews.setId(ReviewsView);
    	switchScreens(reviews);
    	
    	setupAd(ArticleView);
    }
    
    public void switchToBookmarksView(String title)
    {
    	addToHistory();
    	ReviewsContainer reviews = new ReviewsContainer(this, ReviewsContainer.BookmarkedArticles, null, title);
    	reviews.setId(ReviewsView);
    	switchScreens(reviews);
    	
    	setupAd(ArticleView);
    }
    
    public void switchToManufactureView(ManufactureObject obj)
    {
    	addToHistory();
    	ManufactureContainer manufacture = new ManufactureContainer(this, obj);
    	manufacture.setId(ManufactureView);
    	switchScreens(manufacture);
    	
    	AdsManager adManager = AdsManager.getInstance();
    	if(adManager.shouldShowAds() == true)
    	{
    		if(adManager.shouldDisplayAd(AllModelsView) && adManager.getTargetedBrandId() == obj.Id)
    			setupAd(AllModelsView);
    		else if(adManager.shouldDisplayAd(ModelView))
    			setupAd(ModelView);
    		else
    			setupAd(0);
    	}
    }
    
    public void switchToArticleView(ArticleObject obj)
    {    
    	addToHistory();
    	tracker.trackEvent("Article Screen", obj.Name , null, -1);
    	
    	ArticleContainer article = new ArticleContainer(this, obj);
    	article.setId(ArticleView);
    	switchScreens(article);
    	
    	setupAd(ReviewsView);
    }
    
    public void switchToModelView(ModelObject obj, boolean fromResearchView)
    {
    	tracker.trackEvent("Model Screen", obj.ManufactureName + " - " + obj.Name, null, -1);
    	
    	addToHistory();
    	ModelContainer modelCon = new ModelContainer(this, obj, fromResearchView);
    	modelCon.setId(ModelView);
    	switchScreens(modelCon);
    	
    	AdsManager adManager = AdsManager.getInstance();
    	if(adManager.shouldShowAds() == true)
    	{
    		// Models compare the targeted brand with ManufactureId and fall back to the
    		// ManufactureView location rather than ModelView.
    		if(adManager.shouldDisplayAd(AllModelsView) && adManager.getTargetedBrandId() == obj.ManufactureId)
    			setupAd(AllModelsView);
    		else if(adManager.shouldDisplayAd(ManufactureView))
    			setupAd(ManufactureView);
    		else
    			setupAd(0);
    	}
    }
    
    public void switchToAllModelArticles(ModelObject obj)
    {
    	addToHistory();
    	ReviewsContainer reviews = new ReviewsContainer(this, ReviewsContainer.ModelArticles, obj, obj.Name);
    	reviews.setId(ReviewsView);
    	switchScreens(reviews);
    	
    	AdsManager adManager = AdsManager.getInstance();
    	if(adManager.shouldShowAds() == true)
    	{
    		if(adManager.shouldDisplayAd(AllModelsView) && adManager.getTargetedBrandId() == obj.ManufactureId)
    			setupAd(AllModelsView);
    		else if(adManager.shouldDisplayAd(ManufactureView))
    			setupAd(ManufactureView);
    		else
    			setupAd(0);
    	}
    }
    
    public void switchToResearchView()
    {
    	addToHistory();
    	
    	ResearchView researchView = new ResearchView(this);
		switchScreens(researchView);
		
		setupAd(0);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Only an unhandled back press reaches the default handling.
        	if(backButtonPressed() == false)
        		return super.onKeyDown(keyCode,event);
        	else
        		return true;
        }
        
		return super.onKeyDown(keyCode,event);
	}
    
    private void switchToMain()
    {
    	MainScreen mainScreen = new MainScreen(this);
    	mainScreen.setId(MainView);
    	switchScreens(mainScreen);
    	setupAd(MainView);
    	
    	// History is cleared after the switch, so back on the main screen finds nothing to pop.
    	history.clear();
    }
    
    public LinearLayout getRootView()
    {
    	return rootView;
    }
    
    public static UIManager getInstance()
    {
    	return instance;
    }
    
    private void switchScreens(View screen)
    {
    	// For the main screen the button is left alone here; setPopup(null) at the end sets it
    	// from the main screen's articles index.
    	if(screen.getId() != MainView)
    		adjustBackButton("Back", true);
    	
		// The trims button is hidden on article screens and shown on all others.
		upperBar.setTrimButtonVisibilty(screen.getId() == ArticleView ? View.GONE : View.VISIBLE);
		
    	rootView.removeView(currentView);
    	currentView = screen;
    	rootView.addView(screen);
    	
    	// If the manufacturers list was showing, it is removed and the ad it displaced is added
    	// back below the new screen.
    	if(manufactureTable != null)
    	{
    		rootView.removeView(manufactureTable);
    		if(adView != null)
    			rootView.addView(adView);
    		
    		manufactureTable = null;
    	}
    	
    	// Restores rootView as the content view and recalculates the back button even when no
    	// popup was open.
    	setPopup(null);
    }
    
    /**
     * Keeps at most one ad in rootView, removing the old one first. Type 0, or a location
     * AdsManager declines, leaves no ad. When ads are off, nothing changes.
     */
    private void setupAd(int type)
    {
    	AdsManager adManager = AdsManager.getInstance();
    	if(adManager.shouldShowAds() == true)
    	{
    		if(adView != null)
    		{
    			rootView.removeView(adView);
    			adView = null;
    		}
    		
    		if(type > 0 && adManager.shouldDisplayAd(type))
    		{
    			adView = adManager.adForLocation(type);
    			rootView.addView(adView);
    		}
    	}
    }
    
    public View getCurrentScreen()
    {
    	return currentView;
    }
    
    private void addToHistory()
    {
    	// Requires currentView to implement SerializableView; the cast fails otherwise.
    	history.push(((SerializableView)currentView).serializeView());
    	if(currentView.getId() == ArticleView)
    	{
    		// Once the limit of three live articles is reached, the oldest article entry still
    		// holding a "Screen" loses it, and the count stays unchanged. Below the limit, the
    		// count simply rises by one.
    		if(numberOfLiveArticlesInHistory >= MaxArticlesInHistory)
    		{
    			for(int i=0;i<history.size();i++)
    			{
    				Hashtable<String, Object> dic = history.get(i);
    				if((Integer)dic.get("Tag") == UIManager.ArticleView)
    				{
    					if(dic.remove("Screen") != null)
    						break;
    				}
    			}
    		}
    		else
    		{
    			numberOfLiveArticlesInHistory++;
    		}
    	}
    }
    
    private void initTrackerWithUserData()
    {    
        tracker.start("UA-00000000-0", this);
        // The serialized views are created by each screen class; here only the dispatch period of
        // 30 is set for sending queued tracking data.
        tracker.setDispatchPeriod(30);
        
        try
        {
        	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	String versionNumber = pinfo.versionName;
        	tracker.setCustomVar(1, "app_version", versionNumber, 1);
        }
        catch (PackageManager.NameNotFoundException e) {}
        
        String android_version = Build.VERSION.RELEASE;
        tracker.setCustomVar(1, "os_rel", android_version, 1);
        
        String sdkVersion = Build.VERSION.SDK;
        tracker.setCustomVar(1, "sdk_version", sdkVersion, 1);
    }
    
    /**
     * The back button and the logo swap places: showing the button hides the logo, and hiding it
     * shows the logo. A null title keeps the current text. Nothing happens before createScreen,
     * because upperBar is null until then.
     */
    public void adjustBackButton(String title, boolean show)
    {
    	if(upperBar != null)
    	{
    		Button backButton = upperBar.getBackButton();
    		if(backButton != null)
    		{
    			if(show == false && backButton.getVisibility() == View.VISIBLE)
    			{
    				backButton.setVisibility(View.INVISIBLE);
    				upperBar.getLogo().setVisibility(View.VISIBLE);
    			}
    			else if(show == true)
    			{
    				if(title != null)
    					backButton.setText(title);
    				
    				if(backButton.getVisibility() == View.INVISIBLE)
    				{
    					backButton.setVisibility(View.VISIBLE);
    					upperBar.getLogo().setVisibility(View.INVISIBLE);
    				}
    			}
    		}
    	}
    }
}

/*
 * Embeds a WebView, wrapped in a vertical LinearLayout, inside the game's FrameLayout and drives
 * it through one Handler. The static Invoke* methods pack their arguments into a Bundle and send a
 * message. The handler built in InitHandler unpacks it and calls the matching private method, so
 * view changes run on the handler's thread in the order they were sent. All state is static and
 * shared: weak references to the activity, frame, layout and view, a strong holder for the view,
 * the current scale, the mode flags, a toolbar and a loading overlay. CreateWebView must run
 * before the size, position, URL and visibility messages have any effect, and RemoveWebView tears
 * everything down again.
 */
package org.pg.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.pg.foundation.PGFoundationDefine;

/**
 * 网页管理类
 */

public class PGWebHelplerGP extends PGWebHelplerBase
{
	// view改变
	public final static int MSG_SET_SIZE = 1; // 设置view大小
	public final static int MSG_SET_POSITION = 2; // 设置view位置
	public final static int MSG_JUMP_TO_URL = 3; // 跳转到指定的url
	public final static int MSG_SET_VISIBLE = 4; // 设置view是否显示

	public final static int MSG_REMOVE_WEB_VIEW = 5; // 移出webview
	public final static int MSG_SET_BACKGROUND = 6; // 设置是否使用背景

	public final static int MSG_CREATE_WEB_VIEW = 0; // 创建webview
	public final static int MSG_SET_SCALE = 7;	//  设置缩放比例
	public final static int MSG_SET_SIZE_HTML_WIDTH = 8;	// 设置网页尺寸

	/**
	 * These two are sent by the class itself, not by an Invoke* method: JumpToUrl queues
	 * MSG_LOAD_START, and the chrome client queues MSG_LOAD_COMPLETE when progress reaches 100
	 * percent.
	 */
	public final static int MSG_LOAD_START = 9;	// 开始加载网页
	public final static int MSG_LOAD_COMPLETE= 10;	// 网页加载完成
	
	/**
	 * Sent by InvokeGoBackMessage; the handler calls GoBack, which returns early when no view
	 * exists.
	 */
	public final static int MSG_GO_BACK = 11;	// 传回退消息
	
	
	
	/**
	 * Bundle keys shared by the Invoke* senders and the handler's switch, so a key must be spelled
	 * the same on both sides.
	 */
	private static final String PARAM_URL = "url";
	private static final String PARAM_POS_X = "posx";
	private static final String PARAM_POS_Y = "posy";
	private static final String PARAM_WIDTH = "width";
	private static final String PARAM_HEIGHT = "height";
	private static final String PARAM_VISIBLE = "visible";
	private static final String PARAM_USE_BACKGROUND = "usebackground";
	private static final String PARAM_USE_BULLTINMODE = "bulltinmode";
	private static final String  PARAM_SUPPORT_ZOOM	= "zoom";
	private static final String  PARAM_SCALE	= "scale";
	private static final String  PARAM_HTML_WIDTH	= "htmlwidth";
	private static final String  PARAM_ENABLE_TOOLBAR	= "enabletoolbar";
	

	/** 消息处理器 */
	private static Handler sWebViewHandler = null;

	/** 平台引用 */
	private static WeakReference<WebView> sWebView = null;
	/**
	 * CreateWebView puts the view in this layout. SetSizeOriginal or resetWebViewSize adds the
	 * layout to the frame the first time it has no parent.
	 */
	private static WeakReference<LinearLayout> sLinearLayout = null;
	private static WeakReference<Activity> sActivity = null;
	private static WeakReference<FrameLayout> sFrameLayout = null;
	/**
	 * Current initial scale as a percentage for setInitialScale. It starts at 0 and bulletin mode
	 * sets it to 100. SetScale only lets it grow, while SetSizeHtmlWidth assigns it directly.
	 */
	private static float sScale;
	// 强引用，webview 及其布局在加入界面前不会被回收
	private static WebView sWebViewHolder = null;


	// 回退查询结果：-1 未知，0 不能回退，1 可以回退
	private static int sCanGoBack = -1;

	// JNI 声明		
	public static native void nativeWebExit();
	
	
	
	//! 当前模式
	// 如果为true是公告板模式
	public static boolean isBulltinMode = true;
	// 是否使用控制栏
	public static boolean enableToolbar = false;

	/**
	 * Stores weak references to the host activity and frame, builds the loading overlay once, and
	 * creates the handler. InitHandler uses the no-argument Handler constructor, so the
	 * constructing thread must have a Looper, and that thread then runs every view operation.
	 * Constructing again replaces the static handler and references.
	 */
	public PGWebHelplerGP(Activity activity, FrameLayout frame)
	{

		sActivity = new WeakReference<Activity>(activity);

		sFrameLayout = new WeakReference<FrameLayout>(frame);
		
		//初始化进度条
		initProgress(activity, "正在加载中...");

		// webview是受游戏管理，自己内部管理起来

		InitHandler();

	}

	/**
	 * Required by the base class; does nothing here.
	 */
	@Override
	public void check()
	{

	}

	/**
	 * 获取当前的webview对象
	 */
	public WebView GetWebView()
	{
		// Null when no view was ever created, or after RemoveWebView has cleared the reference.
		return sWebView == null ? null : sWebView.get();
	}
	
	
	private static void InitHandler()
	{

		// Bound to the current thread's Looper. The constructor must have run before any Invoke*
		// method, because those methods send to this field.
		sWebViewHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Locks on the handler object itself while one message is dispatched.
				synchronized (this)
				{
					switch (msg.what)
					{
					case MSG_CREATE_WEB_VIEW:
					{
						System.out.println("create");
						// The two flags decide which settings CreateWebView applies and whether it
						// builds a toolbar.
						CreateWebView(msg.getData().getBoolean(PARAM_USE_BULLTINMODE),msg.getData().getBoolean(PARAM_ENABLE_TOOLBAR));
						
					}
						break;
					case MSG_SET_SIZE:
					{
						SetSize(msg.getData().getFloat(PARAM_WIDTH), msg.getData()
								.getFloat(PARAM_HEIGHT));
					}
						break;
					case MSG_SET_SIZE_HTML_WIDTH:
					{
						SetSizeHtmlWidth(msg.getData().getFloat(PARAM_WIDTH),
								msg.getData().getFloat(PARAM_HEIGHT),msg.getData().getFloat(PARAM_HTML_WIDTH));
					}
						break;
					case MSG_SET_POSITION:
					{
						SetPosition(msg.getData().getFloat(PARAM_POS_X), msg.getData()
								.getFloat(PARAM_POS_Y));
					}
						break;
					case MSG_SET_SCALE:
					{
						SetScale(msg.getData().getFloat(PARAM_SCALE));
					}
						break;
					case MSG_LOAD_START:
					{
						showProgress();
					}
					break;
					case MSG_LOAD_COMPLETE:
					{
						dismissProgress();
					}
					break;
					case MSG_JUMP_TO_URL:
					{
						JumpToUrl(msg.getData().getString(PARAM_URL));
						System.out.println("url");
					}
						break;
					case MSG_SET_VISIBLE:
					{
						SetVisible(msg.getData().getBoolean(PARAM_VISIBLE));
					}
						break;

					case MSG_REMOVE_WEB_VIEW:
					{
						RemoveWebView();
					}
						break;
					case MSG_SET_BACKGROUND:
					{
						SetUseBackground(msg.getData().getBoolean(
								PARAM_USE_BACKGROUND));
					}
						break;
					
					case MSG_GO_BACK:
					{
						GoBack();
					}
					break;
					}

				}

			}
		};

	}

	/**
	 * 传入的缩放比例比当前的缩放比例更大时，才生效
	 * @param fScale
	 */
    public static void SetScale( float fScale )
    {
        // Keeps the larger of the old and new values. With sScale at 100, passing 80 leaves 100
        // and passing 150 makes it 150. The percentage is truncated to an int for setInitialScale.
        sScale = fScale<sScale?sScale:fScale;
        PGFoundationDefine.LogD("SetScale "+ fScale +", scale "+ sScale);
        if (sWebView != null)
            sWebView.get().setInitialScale( (int)sScale );
        
    }
	/**
	 * 后台回退网页
	 */
    public static void GoBack()
    {
    	if (sWebView == null)
    		return;
    	// LOAD_CACHE_ELSE_NETWORK makes history pages come from the cache where possible.
    	// JumpToUrl switches back to LOAD_DEFAULT for new loads.
    	sWebView.get().getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK ); // 增加缓存设置
        sWebView.get().goBack();
    }
    /**
     * 后台向前网页
     */
    public static void GoForward()
    {
    	// Applies the same cache switch as GoBack. It is called from the toolbar's forward button,
    	// which checks canGoForward first.
    	sWebView.get().getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK ); // 增加缓存设置
        sWebView.get().goForward();
    }

	/**
	 * webview back
	 * @param useBackground
	 */
	public static void SetUseBackground(boolean useBackground)
	{
		if (sWebView == null)
		{
			return;
		}
		// White gives the page an opaque background; transparent lets the game scene show through
		// the page.
		if (useBackground)
		{
			sWebView.get().setBackgroundColor(Color.WHITE);
		} else
		{
			sWebView.get().setBackgroundColor(Color.TRANSPARENT);

		}

	}

	/**
	 * Like every Invoke* method, this drops the request while Cocos2dxActivity.onSoLoadedCalled is
	 * false, so nothing is queued before that flag is set.
	 */
	public static void InvokeCreateWebViewMessage(boolean isBulltinMode,boolean enabletoolbar)
	{
		
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_CREATE_WEB_VIEW;
			Bundle bundle = new Bundle();

			bundle.putBoolean(PARAM_USE_BULLTINMODE, isBulltinMode);
			bundle.putBoolean(PARAM_ENABLE_TOOLBAR, enabletoolbar);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		
	}
	
	// 使用回调同步
   public static boolean InvokeCanGoBackMessage()
    {
    	// Blocks the caller until the handler thread has asked the WebView whether it has history,
    	// then returns that answer.
    	boolean bRet=false;
    	if(Cocos2dxActivity.onSoLoadedCalled){
    		// Reset first, so the wait below can tell a fresh answer from the previous call's
    		// answer.
    		sCanGoBack = -1;
    		final Object lock = new Object();
    		
    		// Runs on the handler thread, records 1 or 0 and wakes the waiting caller. A missing
    		// view counts as 0.
    		final Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(lock)
					{
						sCanGoBack = sWebView != null && sWebView.get().canGoBack()?1:0;
						lock.notify();
						
					}
				}
			};
			sWebViewHandler.post(task);
			// The -1 check is made while holding the lock. If the task already finished, the
			// caller skips the wait instead of waiting for a notify that was already sent. The
			// task runs on the handler's thread, so this method must be called from another
			// thread, or the wait could never end.
			synchronized(lock)
			{	
				try
				{

					if(sCanGoBack == -1)
					{
						lock.wait();

					}
				} catch (InterruptedException e)
				{

					e.printStackTrace();
				}
			}
			// Only 0 maps to false, so a value still at -1 after an interrupt yields true.
			bRet = sCanGoBack==0?false:true;

    	}
    	return bRet;
    }
    
    
    public static  void InvokeGoBackMessage()
    {
    	if(Cocos2dxActivity.onSoLoadedCalled){
    		Message msg = new Message();
    		msg.what = MSG_GO_BACK;
    		sWebViewHandler.sendMessage(msg);
    		
    	}
    	
    }
	
	public static void InvokeSetSizeMessage(float fWidth, float fHeight)
	{
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_SET_SIZE;
			Bundle bundle = new Bundle();

			bundle.putFloat(PARAM_WIDTH, fWidth);
			bundle.putFloat(PARAM_HEIGHT, fHeight);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		
	}
	/**
	 * An htmlWidth of 0 makes the handler fall back to the plain size path.
	 */
	public static void InvokeSetSizeHtmlWidthMessage(float fWidth, float fHeight,float htmlWidth)
	{
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_SET_SIZE_HTML_WIDTH;
			Bundle bundle = new Bundle();

			bundle.putFloat(PARAM_WIDTH, fWidth);
			bundle.putFloat(PARAM_HEIGHT, fHeight);
			bundle.putFloat(PARAM_HTML_WIDTH, htmlWidth);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		
	}
	public static void InvokeSetPositionMessage(float fPosX, float fPosY)
	{
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_SET_POSITION;
			Bundle bundle = new Bundle();
			bundle.putFloat(PARAM_POS_X, fPosX);
			bundle.putFloat(PARAM_POS_Y, fPosY);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		

	}
	
	


	public static void InvokeJumpToUrlMessage(String strUrl)
	{
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_JUMP_TO_URL;
			Bundle bundle = new Bundle();
			bundle.putString(PARAM_URL, strUrl);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		

	}

	public static void InvokeSetVisibleMessage(boolean bVisible)
	{
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_SET_VISIBLE;
			Bundle bundle = new Bundle();
			bundle.putBoolean(PARAM_VISIBLE, bVisible);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		

	}
	
	public static void InvokeSetScaleMessage( float fScale )
    {
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_SET_SCALE;
			Bundle bundle = new Bundle();
			bundle.putFloat(PARAM_SCALE, fScale);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		
    }
	

	public static void InvokeRemoveWebViewMessage()
	{
		if(Cocos2dxActivity.onSoLoadedCalled){
			// The message carries no data, so obtainMessage is enough here.
			sWebViewHandler.obtainMessage(MSG_REMOVE_WEB_VIEW).sendToTarget();
		}
		

	}

	public static void InvokeSetBackgroundMessage(boolean useBackground)
	{
		if(Cocos2dxActivity.onSoLoadedCalled){
			Message msg = new Message();
			msg.what = MSG_SET_BACKGROUND;
			Bundle bundle = new Bundle();
			bundle.putBoolean(PARAM_USE_BACKGROUND, useBackground);
			msg.setData(bundle);
			sWebViewHandler.sendMessage(msg);
		}
		
	}

	
	/**
	 * Builds a new WebView for the activity, configures it by mode, wires its listeners and puts
	 * it in a fresh vertical LinearLayout. The layout is added to the frame here only through
	 * resetWebViewSize in toolbar mode. Calling this again replaces the static references without
	 * removing the earlier view.
	 */
	private static void CreateWebView(boolean _isBulltinMode,boolean _enableToolBar)
	{
		
		
		isBulltinMode = _isBulltinMode;
		enableToolbar  = _enableToolBar;
		// sWebViewHolder keeps a strong reference, so the weakly referenced view survives until
		// RemoveWebView clears both.
		sWebView =  new WeakReference<WebView>( sWebViewHolder = new WebView(sActivity.get())
		{

			// Reports every key press as consumed by the view itself.
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{

				// 吞掉所有按键事件
				return true;
			}

		});


		// 公共板模式
		if (_isBulltinMode)
		{
			System.out.println("公告板模式");
			// Bulletin mode resets the scale to 100 percent. The other mode keeps whatever value
			// sScale already holds.
			sScale = 100.0f;	// 100为默认大小
			WebSettings webSettings = sWebView.get().getSettings();


			sWebView.get().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);// 设置进入滚动条样式
			sWebView.get().setVerticalScrollBarEnabled(false); // 关闭网页的竖直滚动条
			sWebView.get().setHorizontalScrollBarEnabled(false);	//关闭水平滚动条
			sWebView.get().setHorizontalScrollbarOverlay(false);	//关系一部分一种滚动，防止重叠

			// Bulletin pages are always fetched fresh, and the single-column layout fits the text
			// to the view width.
			webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
			webSettings.setJavaScriptEnabled(true);
			
			webSettings.setSupportZoom(false);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			


		} else
		{
			// Non-bulletin mode acts as a general browser: DOM storage, file and content access,
			// network images and a wide viewport are on, and zoom controls are off.
			WebSettings webSettings = sWebView.get().getSettings();
		
			sWebView.get().setHorizontalScrollbarOverlay(false);	//关系一部分一种滚动，防止重叠
						

			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(false);
			webSettings.setDomStorageEnabled(true);
			webSettings.setBlockNetworkImage(false);
			webSettings.setBlockNetworkLoads(false);
			webSettings.setAllowFileAccess(true);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setAllowContentAccess(true);
			webSettings.setUseWideViewPort(true);
			
			// s_toolbarLayout is assigned only through this call.
			if(enableToolbar)
				InitToolBar(sActivity.get());
		}

		// Transparent by default; SetUseBackground can switch it to white later.
		sWebView.get().setBackgroundColor(Color.TRANSPARENT);
		// 设置以硬件加速模式运行webview
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			sWebView.get().setLayerType(View.LAYER_TYPE_HARDWARE, null);
		else
			sWebView.get().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		sWebView.get().setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// 论坛地址使用自己的WebView组件加载，其余交给默认处理
				boolean ret = false;
				
				// URLs containing the fixed forum prefix are loaded explicitly into this view and
				// reported as handled. For all other URLs, returning false lets the WebView go on
				// loading the URL itself.
				if(url.contains("http://forum.example")){
					view.loadUrl(url);

					ret = true;
				}

				return ret;
			}
			
		});
		
        // 添加回退键监听
        sWebView.get().setOnKeyListener( new View.OnKeyListener()
        {
            // A back key press goes back in page history when there is any, and consumes the
            // event. Otherwise the view drops focus and returns false, so this listener leaves the
            // event unhandled.
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                boolean ret = false;
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && sWebView.get().canGoBack() )
                {
                    // 这里处理网络页面的回退
                    GoBack();
                    ret = true;
                }
                else
                {
                    // 这里说明游戏接管了回退事件，将焦点还原
                    sWebView.get().clearFocus();
                }

                return ret;
            }
        } );
        
        // 下载监听
        sWebView.get().setDownloadListener(new DownloadListener() {      
            @Override      
            public void onDownloadStart(String url, String userAgent,      
                    String contentDisposition, String mimetype,      
                    long contentLength) {                       
            	// Downloads are not handled inside the view; the URL goes to an external app the
            	// user picks.
            	PGWebHelplerGP.OpenBrowser(url);
            }          
        });      
		
		sWebView.get().setWebChromeClient(new WebChromeClient() {
			
	         @Override
	         public void onProgressChanged(WebView view, int newProgress) {
	            // Only the final 100 percent report hides the overlay. The message is queued, so
	            // dismissProgress runs on the handler thread.
	            if (newProgress == 100) {
	            	sWebViewHandler.sendEmptyMessage(MSG_LOAD_COMPLETE);
	            }
	            super.onProgressChanged(view, newProgress);
	         }
	} );
		

		// Only the weak reference holds this layout until it is added to the frame.
		sLinearLayout = new WeakReference<LinearLayout>(new LinearLayout(sActivity.get()));

		sLinearLayout.get().setOrientation(LinearLayout.VERTICAL);

		sLinearLayout.get().addView(sWebView.get());
		resetWebViewSize();

	}
	
	/**
	 * Acts only in non-bulletin mode with the toolbar. It attaches the layout to the frame if
	 * needed, shortens the view by the 40 dp toolbar height, and pushes the layout down by the
	 * same amount so the toolbar sits above the page. Each call subtracts again from the current
	 * height, so it must follow a fresh height set, as SetSizeOriginal does.
	 */
	public static void resetWebViewSize()
	{
		if (sWebView != null && !isBulltinMode && enableToolbar)
		{
			if (sFrameLayout != null && sLinearLayout.get().getParent() == null)
			{
				sFrameLayout.get().addView(sLinearLayout.get());
			}
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sWebView.get()
					.getLayoutParams();
			if (params != null)
			{
				int height = dip2px(sActivity.get(), 40);
				// Only a positive pixel height is reduced; the negative MATCH_PARENT and
				// WRAP_CONTENT values are left alone. Example: at density 2.0 the bar is 80 px, so
				// a height of 1000 px becomes 920.
				if (params.height > 0)
					params.height -= height;
				
				sWebView.get().setLayoutParams(params);
				
				ViewGroup.MarginLayoutParams linearLayoutParams = (ViewGroup.MarginLayoutParams) sLinearLayout.get().getLayoutParams();
				linearLayoutParams.topMargin = height;
				
				sLinearLayout.get().setLayoutParams(linearLayoutParams);
			}
		}
	}
	
	/**
	 * Does nothing when no view exists. Otherwise it wraps an ACTION_VIEW intent for the URL in a
	 * chooser.
	 */
	public static final void OpenBrowser(String url) 
	{
		if (sWebView!=null)
		{
			Uri uri = Uri.parse(url);
			Intent it  = new Intent (Intent.ACTION_VIEW, uri);
			sActivity.get().startActivity( Intent.createChooser(it, "打开页面"));
		}
	}

	/**
	 * Applies the size, then reapplies the current scale. SetScale(sScale) cannot change sScale;
	 * it only pushes the value to the view again.
	 */
	private static void SetSize(float fWidth, float fHeight)
	{
		if (sWebView != null)
		{
		    SetSizeOriginal( fWidth, fHeight);
		    // 设置缩放比例
            SetScale( sScale );
		}
	}
	/**
	 * 根据传入的网页尺寸来设置合适的显示尺寸
	 * @param fWidth
	 * @param fHeight
	 * @param webWidth 网页中定义的尺寸
	 */
	private static void SetSizeHtmlWidth(float fWidth, float fHeight, float webWidth)
	{
		if (sWebView != null)
		{
			// 0 means the page width is unknown.
			if ( webWidth == 0 )
			{
				// 没有设置网页大小，直接使用默认的策略					
				SetSize( fWidth, fHeight);
			}
			else
			{
				// 设置原始大小
                SetSizeOriginal( fWidth, fHeight);
                // 根据页面的宽度进行缩放
                sScale = fWidth/webWidth*100;
                // The scale is view width over page width as a percent. A 720 px view showing a
                // 360 px page gives 200, and a 360 px view with a 720 px page gives 50. Because
                // sScale is assigned before SetScale runs, this path can lower the scale, unlike
                // SetScale alone.
                PGFoundationDefine.LogD("html scal "+ sScale);
                SetScale( sScale );
			}
			
		}
	}
	
	/**
	 * Sets the view's pixel size, truncated to int, after attaching the layout to the frame if it
	 * has no parent. resetWebViewSize then takes off the toolbar height in toolbar mode.
	 */
	private static void SetSizeOriginal( float fWidth, float fHeight )
	{
        if (sWebView != null)
        {
            if (sFrameLayout != null && sLinearLayout.get().getParent() == null)
            {
                sFrameLayout.get().addView( sLinearLayout.get() );
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sWebView.get()
                    .getLayoutParams();
            if (params != null)
            {
                params.width = (int) (fWidth);
                params.height = (int) (fHeight);
                sWebView.get().setLayoutParams(params);
            }
            
            resetWebViewSize();

        }		
	}

	/**
	 * The position is stored as left and top margins inside the wrapping LinearLayout, in pixels
	 * truncated to int.
	 */
	private static void SetPosition(float fPosX, float fPosY)
	{
		if (sWebView != null)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sWebView.get()
					.getLayoutParams();
			if (params != null)
			{
				params.leftMargin = (int) fPosX;

				params.topMargin = (int) fPosY;
				sWebView.get().setLayoutParams(params);
			}
		}

	}

	private static void JumpToUrl(String strUrl)
	{
		if (sWebView != null)
		{
	    	// New loads use the normal cache rules, undoing the cache-first mode set by GoBack and
	    	// GoForward.
	    	sWebView.get().getSettings().setCacheMode( WebSettings.LOAD_DEFAULT); // 增加缓存设置
			// MSG_LOAD_START is queued rather than handled inline, so showProgress runs after this
			// call returns, on the same handler thread.
			sWebView.get().loadUrl(strUrl);

			
			// 发送通知
			sWebViewHandler.sendEmptyMessage(MSG_LOAD_START);
			
		}
	}

	/**
	 * INVISIBLE hides the view and toolbar but keeps their space in the layout. The loading
	 * overlay is not touched.
	 */
	private static void SetVisible(boolean bVisible)
	{
		if (sWebView != null)
		{
			if (bVisible)
			{
				sWebView.get().setVisibility(View.VISIBLE);
				if(s_toolbarLayout != null){
					s_toolbarLayout.setVisibility(View.VISIBLE);
				}

			} else
			{
				sWebView.get().setVisibility(View.INVISIBLE);
				if(s_toolbarLayout != null){
					s_toolbarLayout.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * Does nothing unless the view, frame and layout references all exist. It detaches the view,
	 * layout, overlay and toolbar, then destroys the view and drops both references so the next
	 * CreateWebView starts clean. The overlay object is kept and reused.
	 */
	private static void RemoveWebView()
	{
		if(sWebView!=null && sFrameLayout!=null && sLinearLayout!=null){
			// 移除webview及其所在的布局
			sLinearLayout.get().removeView(sWebView.get());
			sFrameLayout.get().removeView(sLinearLayout.get());
			
			if(sFrameLayout.get().indexOfChild(progress)>=0){
				PGFoundationDefine.LogD( "remove pogress");
				sFrameLayout.get().removeView(progress);
			}
			
			if(sFrameLayout.get().indexOfChild(s_toolbarLayout)>=0){
				PGFoundationDefine.LogD( "remove toolbar");
				sFrameLayout.get().removeView(s_toolbarLayout);
				// Cleared so SetVisible no longer touches the removed bar and a later toolbar
				// build starts fresh.
				s_toolbarLayout = null;
			}
			// destroy is called only after the view has been detached from its parent.
			sWebView.get().destroy();
			sWebView = null;
			sWebViewHolder = null;
		}

		

	}
	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */  
	public static int dip2px(Context context, float dpValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		// Adds 0.5 before truncating, which rounds to the nearest pixel. 40 dp at density 1.5 is
		// 60.5, giving 60; at density 2.625 it is 105.5, giving 105.
		return (int) (dpValue * scale + 0.5f);  
	}  
	
	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */  
	public static int px2dip(Context context, float pxValue) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    // Same rounding in reverse: 90 px at density 1.5 is 60.5, giving 60.
	    return (int) (pxValue / scale + 0.5f);  
	}  
	
	/**
	 * This method is used to get the btn drawable resource id.
	 * 
	 * @param name
	 *            the name for the resource.
	 * @return the resource id.
	 */
	public static int getDrawableID(String name) {
		// Looks up a drawable by name in the activity's package; getIdentifier returns 0 when no
		// such resource exists.
		return sActivity.get().getResources().getIdentifier(name, "drawable", sActivity.get().getPackageName());
	}
	
	// 控制栏
	
	private static LinearLayout s_toolbarLayout;
	
	/**
	 * Builds a 40 dp high black bar across the frame width with backward, forward, refresh and
	 * close buttons, each 40 dp square. The bar is added straight to the frame, not to the web
	 * view's layout. The back and forward buttons check history first, and close calls into native
	 * code through nativeWebExit.
	 */
	private static void InitToolBar(Context context)
	{
		s_toolbarLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = FrameLayout.LayoutParams.MATCH_PARENT;
		params.height = dip2px(context, 40);
				
		s_toolbarLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		s_toolbarLayout.setLayoutParams( params );
		
		
		// 添加向后的按钮
		Button buttonBackward = new Button(context);
		FrameLayout.LayoutParams buttonBackwardParam = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonBackwardParam.width = dip2px(context, 40);
		buttonBackwardParam.height = dip2px(context, 40);
		// Margins are 10 dp before the first button and 30 dp before each later one.
		buttonBackwardParam.leftMargin = dip2px(context, 10);
		
		buttonBackward.setLayoutParams(buttonBackwardParam);
		buttonBackward.setBackgroundResource(getDrawableID( "web_backward" ));
		s_toolbarLayout.addView(buttonBackward);
		buttonBackward.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(sWebView.get().canGoBack())
				{
					GoBack();
				}
			}} );
		
		
		
		// 添加向前的按钮
		Button buttonForward = new Button(context);
		FrameLayout.LayoutParams buttonForwardParam = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonForwardParam.width = dip2px(context, 40);
		buttonForwardParam.height = dip2px(context, 40);
		buttonForwardParam.leftMargin = dip2px(context, 30);
		
		buttonForward.setLayoutParams(buttonForwardParam);
		buttonForward.setBackgroundResource(getDrawableID( "web_forward" ));
		s_toolbarLayout.addView(buttonForward);
		buttonForward.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(sWebView.get().canGoForward())
				{
					GoForward();
				}
			}} );
		
		
		// 添加刷新的按钮
		Button buttonRefresh = new Button(context);
		FrameLayout.LayoutParams buttonRefreshParam = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonRefreshParam.width = dip2px(context, 40);
		buttonRefreshParam.height = dip2px(context, 40);
		buttonRefreshParam.leftMargin = dip2px(context, 30);
		
		buttonRefresh.setLayoutParams(buttonRefreshParam);
		buttonRefresh.setBackgroundResource(getDrawableID( "web_refresh" ));
		s_toolbarLayout.addView(buttonRefresh);
		buttonRefresh.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				sWebView.get().reload();
			}} );
		
		// 添加关闭的按钮
		Button buttonClose = new Button(context);
		FrameLayout.LayoutParams buttonCloseParam = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonCloseParam.width = dip2px(context, 40);
		buttonCloseParam.height = dip2px(context, 40);
		buttonCloseParam.leftMargin = dip2px(context, 30);
		
		buttonClose.setLayoutParams(buttonCloseParam);
		buttonClose.setBackgroundResource(getDrawableID( "web_close" ));
		s_toolbarLayout.addView(buttonClose);
		buttonClose.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				PGWebHelplerGP.nativeWebExit();
			}} );
		
		
		// params is passed again here, so the bar keeps MATCH_PARENT width and its 40 dp height in
		// the frame.
		sFrameLayout.get().addView(s_toolbarLayout, params);
	}
	
	/**
	 * Loading overlay built once by initProgress and added to the frame lazily by showProgress. It
	 * is reused across web views.
	 */
	private static RelativeLayout progress;
	
	/**
	 * 设置进度条样式
	 * @param context
	 * @param message
	 */
	private static void initProgress(Context context, String message) {  
		
		// A RelativeLayout centers a horizontal group that holds a spinner and the message text.
		progress  = new RelativeLayout(context);
		
	        LinearLayout group = new LinearLayout(context);  
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
	                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
	        // ARGB colour with a low alpha, so the group is only faintly darkened.
	        group.setBackgroundColor(0x10000000);  
	        group.setLayoutParams(params);  
	        group.setPadding(10, 10, 20, 10);  
	        group.setOrientation(LinearLayout.HORIZONTAL);  
	          
	        ProgressBar bar = new ProgressBar(context);  
	          
	        TextView msgText = new TextView(context);  
	        msgText.setTextColor(Color.WHITE);  
	        msgText.setText(message);  
	        msgText.setGravity(Gravity.CENTER_VERTICAL);  
	          
	        group.addView(bar, params);  
	        // Copied so the text can fill the group's height with a 10 px gap, without changing
	        // the spinner's params already in use.
	        params = new LinearLayout.LayoutParams(params);
	        params.height = FrameLayout.LayoutParams.MATCH_PARENT; 
	        params.leftMargin = 10;
	        group.addView(msgText, params);  
	          
	        RelativeLayout.LayoutParams  reParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        reParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	        progress.addView(group, reParams);  
	        
	        // Returning false leaves touches unconsumed by this listener.
	        progress.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					return false;
				}
			});
	    }  
	
	private static void showProgress()
	{
		if (sWebView == null)
		{
			return;
		}
		// 加入子页面
		if(sFrameLayout.get().indexOfChild(progress)<0)
		{
			// Runs only on first display: the overlay is added with the web view's size and
			// margins, so it covers the page area. Later displays just make it visible again and
			// keep that first placement.
			LinearLayout.LayoutParams webViewParams = (LinearLayout.LayoutParams) sWebView.get().getLayoutParams();
			FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.width = webViewParams.width;
			params.height = webViewParams.height;
			params.leftMargin = webViewParams.leftMargin;
			params.topMargin = webViewParams.topMargin;
			sFrameLayout.get().addView(progress,params);
			PGFoundationDefine.LogD( "show pogress");
			
		}
		if(progress.getVisibility() != View.VISIBLE)
			progress.setVisibility( View.VISIBLE);
		
		
	}
	
	/**
	 * GONE keeps the overlay in the frame for the next showProgress. Nothing happens if the
	 * overlay was never added.
	 */
	private static void dismissProgress()
	{
		if(sFrameLayout.get().indexOfChild(progress)>=0)
		{
			if(progress.getVisibility() == View.VISIBLE)
			{
				PGFoundationDefine.LogD( "dismiss pogress");
				progress.setVisibility( View.GONE);
			}
		}
		
	}



}

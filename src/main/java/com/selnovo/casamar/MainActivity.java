/*
 * Hosts one WebView that opens the store's mobile site and keeps the user inside it. onCreate sets
 * up the view, loads urlPath and attaches two clients. The anonymous chrome client starts the
 * system file picker for page uploads. HelloWebViewClient passes sms, tel, mailto, market, intent
 * and kakaolink links to other apps and lets the WebView load every other URL. The picker's answer
 * returns through onActivityResult, which gives it to the callback held in mUploadMessage and then
 * clears it. The back key steps through the WebView history before the activity finishes.
 */
package com.selnovo.casamar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public  class MainActivity extends Activity {

	private Context mContext;
	/**
	 * Starts as the first address to load, but shouldOverrideUrlLoading overwrites it with every
	 * link the page tries to open, so after startup it holds the last intercepted URL.
	 */
	private String urlPath = "https://www.store.example/m/";
	private String HomePage = "";
	public ArrayList<String> webUrlList = new ArrayList <String>();
	/**
	 * Set when the page asks for a file and cleared once onActivityResult delivers an answer;
	 * while it is null, a picker result is dropped.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Both picker launches use this request code, so onActivityResult can tell their results apart
	 * from any other activity result.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;
	private WebView webview;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
        
		setHomePage(urlPath); 
		webview = findViewById(R.id.webview);
		
        webview.getSettings().setJavaScriptEnabled(true);    //자바스크립트 사용 여부.    
        webview.getSettings().setSupportZoom(true);    //줌 지원 여부
		webview.getSettings().setBuiltInZoomControls(true);  //안드로이드에서 제공하는 줌 아이콘 지원 여부.
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);    //기본 줌 설정.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);    //페이지 로딩 방식 결정 - 캐시 사용 안함.    
        webview.getSettings().setUseWideViewPort(true);    //page내 컨텐츠 화면의 가로 폭에 맞춰준다.        
        webview.getSettings().setSupportZoom(true);    //확대/축소 여부.
        webview.getSettings().setLoadsImagesAutomatically(true);    //브라우저와 이미지 로딩 여부. 
		webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);    
        webview.getSettings().setDomStorageEnabled(true);
 
		// SDK_INT above 10 means API 11 or newer, where this hardware-acceleration window flag is
		// available.
		if (Build.VERSION.SDK_INT > 10)
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		webview.loadUrl(urlPath);
		
		webview.setHorizontalScrollBarEnabled(true);
		webview.setHorizontalScrollbarOverlay(true);
		webview.setVerticalScrollBarEnabled(true);
		webview.setVerticalScrollbarOverlay(true);
		webview.setScrollbarFadingEnabled(true);
		// An initial scale of 1 percent, together with the wide viewport set above, makes the
		// WebView zoom out until the page fits the screen width.
		webview.setInitialScale(1);
		
		// Chrome 처리과정 (브라우저코드)
		webview.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
				super.onProgressChanged(view, newProgress);
			}
			
			// Not an override: WebView versions that look this method up by name call it, and
			// onShowFileChooser below reuses it; acceptType is ignored, so every MIME type is
			// offered.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			   Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			   i.addCategory(Intent.CATEGORY_OPENABLE);
			   i.setType("*/*");
			   MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_RESULTCODE);
			
			}

			@Override
			public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Android 5 and later call this instead of openFileChooser; the answer reaches the page
				// as an array.
				openFileChooser(new ValueCallback<Uri>() {
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				}, "*/*");
				// Returning true tells the WebView that this code will answer filePathCallback.
				return true;
			}

			});
			
		
		webview.setWebViewClient(new HelloWebViewClient());
	
	   }
	
	// Web 처리과정 (브라우저코드)
	private class HelloWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True means the WebView will not load the URL itself; only the final else branch lets
			// it load.
			boolean returnUrl = true;
			Log.d("test", "View : " + view);
			Log.v("test", "Url : " + url);

			urlPath = url;

        		if (url.startsWith("sms:")) {
         			Log.e("test","1");
         			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url)); 
         			startActivity(intent); 
         			returnUrl =  true; 
        		}
        		else if (url.startsWith("tel:")) { 
         			Log.e("test","2");
         			Intent intent  = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); 
         			startActivity(intent); 
         			returnUrl =  true; 
        		}
        		else if (url.startsWith("mailto:")){ 
         			Log.e("test","3");
         			MailTo.parse(url); 
         			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE); 
         			i.putExtra("com.android.browser.application_id", mContext.getPackageName()); 
         			startActivity(i); 
         			returnUrl =  true; 
        		} 
        		// 구글 Appstore로 Redirection .
        		else if (url.startsWith("market:")){
        			Log.e("test","4");
           			Intent intent = new Intent(Intent.ACTION_VIEW);
           			intent.setData(Uri.parse(url));
           			// If no installed app handles market: links, startActivity throws, the error
           			// is only logged, and the link is still consumed.
           			try {
           				startActivity(intent);
           			} catch (Exception e) {
           				e.printStackTrace();
           			}
        			returnUrl =  true;
        		}        		
        		else if(url.startsWith("intent://sendurl")){
       			Log.e("test","5");
        			try {
        				Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        				startActivity(i);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        		else if(url.startsWith("intent://sendMessage")){
       			Log.e("test","6");
        			try {
        				// Whitespace around the URL is trimmed before parsing.
        				Intent i = Intent.parseUri(url.trim(), Intent.URI_INTENT_SCHEME);
        				startActivity(i);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
            else if(url.startsWith("kakaolink:")){

             PackageManager pm = getPackageManager(); 
             Log.e("test","5555 url : "+url);

             try { 
                // Used only as a presence check: if the named package is not installed, this
                // throws NameNotFoundException and the toast is shown instead of sending.
                pm.getApplicationInfo("com.kakao.talk", PackageManager.GET_META_DATA); 
                Intent kakao = new Intent(Intent.ACTION_SEND, Uri.parse(url));
                kakao.setPackage("com.kakao.talk"); 
                startActivity(kakao); 
                 
             } catch (PackageManager.NameNotFoundException e) { 
                Toast.makeText(MainActivity.this, "\u012b\u012b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u0121\ufffd\ufffd\ufffd\u05bc\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
             }

         }
            else {
             // Plain http and https links, and any other scheme not matched above, are loaded in
             // the WebView.
             returnUrl = false;
            }

			return returnUrl;

		}

		// 페이지 종료
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Passing true also deletes cached files on disk; together with LOAD_NO_CACHE, every
			// visit fetches pages again.
			webview.clearCache(true);

			if (url.equals(webview)) {
				webview.clearHistory();
				webview.clearFormData();
				webview.destroyDrawingCache();
				webview.invalidate();
			}
			
		
			webview.removeAllViews();
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// Returning false lets the WebView handle every key event itself.
			return false;
		}
		
		
		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg) { 
		uploadMessage = uploadMsg; 
		Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
		i.addCategory(Intent.CATEGORY_OPENABLE); 
		i.setType("*/*"); 
		MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE); }

	}
	//// Web 처리과정 (브라우저코드) end
	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
	    // Results from other request codes are ignored.
	    if(requestCode==FILECHOOSER_RESULTCODE) 
	    { 


	        if (null == mUploadMessage) return;

	           Uri result = null;

	           // A cancelled or failed pick reaches the page as a null Uri, which means no file
	           // was chosen.
	           if (resultCode != RESULT_OK) { 

	               result = null;

	           } else { 

	               result = intent == null ? null : intent.getData();

	           } 

	           mUploadMessage.onReceiveValue(result); 

	           // Cleared so that a later result with no pending request stops at the null check
	           // above.
	           mUploadMessage = null; 
	    }
	 
	}
	
	@Override
	public void onBackPressed()
	{
		
		// When there is no earlier history entry, the activity finishes here.
		if(!webview.canGoBackOrForward(-1))
		{
			webview.goBack();
			this.finish();
			return;
		}

		// 2 > 1 back button
		if(webview.canGoBackOrForward(0))
		{
			webview.clearView();
			webview.canGoBack();
			
			if(!webview.canGoBackOrForward(-1))
			{
				this.finish();
			}
		}
		else
		{
			this.finish();
		}
		// Any path that did not return above ends with the WebView stepping one page back.
		webview.goBack();
	}

	   //homepage 정하기
    public void setHomePage(String path) {    //젤 처음 보여줄 웹페이지를 지정.
        HomePage = path;
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Accept-Charset", "utf-8");
        webUrlList.clear();
   }

}

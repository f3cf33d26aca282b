/*
 * Runs Google Play in-app billing for the game. Init sets up IabHelper and queries the owned
 * items, and buyProduct starts a purchase. Each owned or newly bought Purchase goes into
 * inventoryList and is sent by verifyTransaction to the game server as a signed form post. A reply
 * with code "0" sends a consume message to the Handler, which consumes the item, reports success,
 * drops it from the list and verifies the next one, so pending purchases are handled one at a
 * time. Failures show an alert through the same Handler and are reported to PGExtUtil.
 */
package org.pg.ext.gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.pg.ext.PGExtUtil;
import org.pg.gui.PGSystemWaitingHelpler;
import org.pg.publish.PublishActivity;

public class PGGooglePlayIapHelpler {
	private static String TAG = "PGEngine";
	/**
	 * Set only by a successful setup callback, so buyProduct refuses every purchase until setup
	 * completes.
	 */
	private boolean isInitSuccess = false;
	private Activity sActivity = null;
	private Context sContext = null;
	
	private static final int MSG_SHOW_DIALOG = 0;	
	private static final int MSG_CONSUME= 1;
	private static final String PARAM_CONTENT  = "content";
	private static final String PARAM_SKU = "sku";
	/**
	 * Static, and replaced by each constructor call. The static send methods post to whichever
	 * Handler was built last, so a helper must be constructed before any alert or consume message
	 * is sent.
	 */
	private static Handler sSystemHandler = null;
	IabHelper mHelper;
	private String curSKU = "";
	/**
	 * Per-instance list used for the inventory query. productID_Array is static and only ever
	 * appended to, so calling Init twice leaves duplicate ids in it.
	 */
	private ArrayList<String> productList = new ArrayList<String>();
	/**
	 * Purchases still waiting for server verification and consumption. Only the entry at index 0
	 * is verified at a time; later entries wait for earlier consumes to finish.
	 */
	private ArrayList<Purchase> inventoryList = new ArrayList<Purchase>();
	public static ArrayList<String> productID_Array = new ArrayList<String>();
	
	
	public PGGooglePlayIapHelpler(Activity activity,Context context)
	{
		sContext = context;
		sActivity = activity;
		// Messages are handled on the looper of the thread that constructs this helper, so dialogs
		// and consume calls run there rather than on the HTTP or GL thread.
		sSystemHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				synchronized (this) {
					switch (msg.what) {
					case MSG_SHOW_DIALOG:
						Bundle data_dialog = msg.getData();
						String content = data_dialog.getString(PARAM_CONTENT);
						showAlert(content);
						break;
					case MSG_CONSUME:
						Bundle data_consume = msg.getData();
						String sku = data_consume.getString(PARAM_SKU);
						consumeProduct(sku);
						break;
					default:
						break;
					}
				}
			}
		};
	}
	
	public void Init(String base64EncodedPublicKey,String productIDs)
	{
		// Ids are not trimmed. For example "a,b" gives [a, b] but "a, b" gives [a, " b"], and an
		// empty string yields one empty id.
		String[] productArray = productIDs.split(",");
		for (int i = 0; i < productArray.length; i++) {
			productList.add(productArray[i]);
			productID_Array.add(productArray[i]);
		}
        mHelper = new IabHelper(sContext, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
            public void onIabSetupFinished(IabResult result) 
            {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                	isInitSuccess = true;
                	 try {
                		 // Passing true also asks for item details for productList. The listener
                		 // runs only after setup succeeded, and it collects every listed id that
                		 // still has an unconsumed purchase.
                		 mHelper.queryInventoryAsync(true, productList, null, new IabHelper.QueryInventoryFinishedListener() {
                			 @Override
                	         public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                				 if (result.isFailure()) 
                           		{
                         			iapFail("購買初始化失敗，請檢查是否有網絡權限或正常安裝了Google商店和服務。");
                         			return;
                         		}
                           		else 
                           		{
                           			Log.i("", "检索购买信息且回调成功.");
                           			for (int i = 0; i < productID_Array.size(); i++) 
                            		{
                            			// The returned details are discarded; only getPurchase
                            			// below affects state.
                            			inventory.getSkuDetails(productID_Array.get(i));
                                  		Purchase premiumPurchase = inventory.getPurchase(productID_Array.get(i));
                                  		if (premiumPurchase != null) 
                                  		{
                                  			Log.i("说明还有未消耗的产品", "++++");
                                  			inventoryList.add(premiumPurchase);
                                  		}
                            		}
                            		if (inventoryList.size()>0) 
                            		{
                            			Log.i("进入处理消耗", "++++");
                            			// Starts the verify-then-consume chain with the first
                            			// leftover purchase. consumeProduct continues it with the
                            			// rest.
                            			verifyTransaction(inventoryList.get(0));
                            		}
                           		}
                           	}
                   		});
					} 
                	 catch (IabHelper.IabAsyncInProgressException e) 
                	 {
						e.printStackTrace();
						iapFail("購買失敗，錯誤類型：1");
                	 }
                }
            }
        });
	}
	
	public void buyProduct(String sku)
	{
		if (isInitSuccess) {
			showWaitingView();
			curSKU = sku;
			// Blocks a new purchase of any SKU that still has an unverified or unconsumed purchase
			// in the list.
			for (int i = 0; i < inventoryList.size(); i++) {
				if (sku.equals(inventoryList.get(i).getSku()))
				{
					Log.i(TAG, "订单已拥有++");
					iapFail("該商品尚有沒有通過驗證的訂單，請退出遊戲后重試");
					return;
				}
			}
			// Clears a leftover busy flag so launchPurchaseFlow does not throw
			// IabAsyncInProgressException because an earlier operation never finished.
			if (mHelper.mAsyncInProgress == true) {
				mHelper.flagEndAsync();
			}
			
			try {
				// Uses request code 0 and an empty payload. The result arrives only if the
				// activity forwards onActivityResult to this helper.
				mHelper.launchPurchaseFlow(sActivity, curSKU, 0, new IabHelper.OnIabPurchaseFinishedListener() 
				{
	                public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	                {
	                	if (result.isFailure()) 
	                	{
	                		// A user cancel reports iapCancel with no alert; any other failure
	                		// shows the error description.
	                		if(result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED)
	                		{
	                			String errorCode = IabHelper.getResponseDesc(result.getResponse());
		                		iapFail("購買失敗，錯誤碼："+errorCode);
	                		}
	                		else
	                		{
		                		iapCancel();
	                		}
	                	} 
	                	else 
	                	{
	                		Log.d(TAG, "Purchase successful.");
	                		purchase.getSku();
	                		// Added before verification so consumeProduct can later find this
	                		// purchase by SKU.
	                		inventoryList.add(purchase);
	                		verifyTransaction(purchase);
	                	}
	                }
	            },"");
			} 
			catch (IabHelper.IabAsyncInProgressException e) 
			{
				e.printStackTrace();
				iapFail("購買失敗，錯誤類型：5");
			}
		}
		else
		{
			iapFail("購買初始化失敗，請檢查是否有網絡權限或正常安裝了Google商店和服務。");
			return ;
		}
	}
	
	// 交易校验，由服务端验证交易是否有效。
	private void verifyTransaction(Purchase purchase)
	{
		// 订单数据
		String receipt = purchase.getOriginalJson();
		// 数字签名，订单附带的字符串
		String signature = purchase.getSignature();			
		try {
			// 先把'+'替换为'^^'，再对订单数据做URL编码
			receipt = receipt.replace("+", "^^");
			signature = signature.replace("+", "^^");
			receipt = URLEncoder.encode(receipt, "UTF-8");
			signature = URLDecoder.decode(signature, "UTF-8");	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		int area_id = PGExtUtil.getAreaID();//Area ID 游戏的区ID 
		String bundle_id = PGExtUtil.getBundleID();  // 包名
		int channel = PGExtUtil.getChannelID();					// 渠道ID
		String country = PGExtUtil.getCountryCode();		// 国家代号
		String device_id = PGExtUtil.getDeviceID();		// 设备ID
		int opr = PGExtUtil.getOprID();							// 当前操作ID
		int pay_type = 3;
		int platform = PGExtUtil.getPlatformID();
		String product_id = purchase.getSku();					// 订单对应的产品ID
		String role_name = PGExtUtil.getRoleName();				// 角色名称
		String version = PGExtUtil.getVersion(); // 版本号
		String salt = PGExtUtil.getHttpSecret();	// HTTP密钥
		String path = PGExtUtil.getIndServerUrl();	// 数据服务器地址
		// All form fields are posted to this endpoint under the data server's address.
		path=path+"/games.do";	//具体操作
		// 参数MD5 Key 摘要
		String insert = "area_id=%d"+
						"bundle_id=%s"+
						"channel=%d"+
						"country=%s"+
						"device_id=%s"+
						"m=cash"+
						"opr=%d"+
						"pay_type=%d"+
						"platform=%d"+
						"product_id=%s"+
						"receipt=%s"+
						"role_name=%s"+
						"signature=%s"+
						"version=%s"+
						"%s";
		// Builds the string to digest: each key=value pair in alphabetical key order, joined with
		// no separators, with the secret appended last. For example, area_id 1 and bundle_id x
		// start it as "area_id=1bundle_id=x...".
		insert = String.format(insert, 
								area_id,
								bundle_id, 
								channel,
								country,
								device_id,
								opr,
								pay_type,
								platform,
								product_id,
								receipt,
								role_name,
								signature,
								version,
								salt
							);
		MessageDigest md;
		byte[] btInput = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(insert.getBytes(),0, insert.length());
			btInput= md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			// The raw digest bytes are turned into a String and stored back in salt, so the form's
			// "salt" field carries the digest and not the secret.
			salt = new String(btInput,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		//链接服务器
		final RequestParams params = new RequestParams();
		params.put("area_id", 	area_id);
		params.put("bundle_id", bundle_id);
		params.put("channel", 	channel);
		params.put("country", 	country);
		params.put("device_id", device_id);
		params.put("opr", 		opr);
		params.put("pay_type", 	pay_type);
		params.put("platform", 	platform);
		params.put("product_id", product_id);
		params.put("receipt", 	receipt);
		params.put("role_name", role_name);
		params.put("signature", signature);
		params.put("version", 	version);
		params.put("m", "cash");//固定值
		
		params.put("salt", 	salt);
		
		//发送请求
		AsyncHttpClient client = new AsyncHttpClient();
		// The response handler runs asynchronously once the post completes. Any failure before
		// consumption ends the flow with an alert, and the purchase stays in inventoryList.
		client.post(path, params, new AsyncHttpResponseHandler(){
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
			{
            	String result = null;
            	try {
					result = new String(responseBody,"UTF-8");
				} 
            	catch (UnsupportedEncodingException e) 
            	{
					e.printStackTrace();
					iapFail("購買失敗，服務器返回數據出錯");
					return;
				}
            	JSONObject jsonObject = null;
            	try 
            	{
					jsonObject = new JSONObject(result);
				} 
            	catch (JSONException e) 
            	{
					e.printStackTrace();
					iapFail("購買失敗，服務器返回數據出錯");
					return;
				}
            	try 
            	{
					String code = jsonObject.getString("code");
					// org.json's getJSONObject and getString throw JSONException when a key is
					// missing, so a reply without obj, productID or thirdOrderID goes to the catch
					// below.
					if ("0".equals(code)) //返回码为零，表示服务器验证通过
					{
						JSONObject o =  jsonObject.getJSONObject("obj");
						if (o == null) {
							iapFail("購買失敗，服務器返回數據出錯");
							return;
						}
						//得到对应的产品ID
						final String productID = o.getString("productID");
						//第三方的订单号
						String thirdOrderID = o.getString("thirdOrderID");
						if (productID == null || thirdOrderID == null) 
						{
							iapFail("購買失敗，服務器返回數據出錯");
							return;
						}
						
						// Hops to the game's GL thread, which then posts a consume message to the
						// Handler. The SKU consumed is the productID returned by the server.
						PublishActivity curContext = (PublishActivity)PublishActivity.getContext();
						curContext.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								sendConsumeMsg(productID);
							}
						});
					}
					else 	//返回码错误，表示服务器验证未通过，交易不成功。
					{
						iapFail("購買失敗，服務器驗證訂單為非法訂單, 錯誤碼："+code);
					}
				} 
            	catch (JSONException e) 
            	{
					e.printStackTrace();
					iapFail("購買失敗，服務器返回數據出錯");
					return;
				}
            }
            // Any HTTP or network error fails the purchase without a retry.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) 
            {
            	iapFail("購買失敗，網絡鏈接錯誤");
            	return;
            }
		});
	}
	
	/**
	 * Returns the first purchase whose SKU matches, or null when none does.
	 */
	private Purchase getInventoryPurchase(String sku)
	{
		Purchase curPurchase = null;
		for (int i = 0; i < inventoryList.size(); i++) {
			curPurchase = inventoryList.get(i);
			if (curPurchase.getSku().equals(sku))
			{
				return curPurchase;
			}
		}
		return null;
	}
	
	private void consumeProduct(String sku) 
	{
		try {
			Purchase curPurchase = getInventoryPurchase(sku);
			// If the server's product id matches no local purchase, nothing is consumed and
			// nothing is reported, so the waiting view stays up.
			if (curPurchase == null) {
				return;
			}
			mHelper.consumeAsync(curPurchase, new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) 
				{
					if (result.isSuccess()) 
					{
						Log.e(TAG, "setting up In-app Billing success: " + result);
						try {
							iapSuccess("購買成功，交易驗證成功", purchase.getSku(), purchase.getOrderId());
							// Removes only the first matching entry, then the next pending
							// purchase, if any, is verified.
							for (int i = 0; i < inventoryList.size(); i++) {
								Purchase p = inventoryList.get(i);
								if (p.getSku() == purchase.getSku())
								{
									inventoryList.remove(i);
									break;
								}
							}
							if (inventoryList.size()>0) 
                    		{
                    			Log.i("进入处理消耗", "++++");
                    			verifyTransaction(inventoryList.get(0));
                    		}
						} 
						catch (Exception e) 
						{
							// Any exception thrown while reporting or continuing the chain is
							// rethrown unchecked from inside the billing callback.
							throw new RuntimeException(e);
						}
					} 
                    else 
                    {
                    	iapFail("購買失敗，錯誤類型：3");
                    	return;
                    }
				}
			});
		} 
		catch (IabHelper.IabAsyncInProgressException e) 
		{
			e.printStackTrace();
			iapFail("購買失敗，錯誤類型：4");
			return;
		}
	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent data){
		// Lets IabHelper match the purchase flow's result. Does nothing before Init has created
		// mHelper or after onDestroy.
		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}


	public void onDestroy(){
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		// Cleared even if dispose throws, so later activity results are ignored.
		mHelper = null;
	}
	
	/**
	 * Posting through the Handler lets failures raised on HTTP or billing callback threads show
	 * their dialog on the Handler's thread.
	 */
	private static void sendAlertMsg(String content)
	{
		Message message = new Message();
		message.what = MSG_SHOW_DIALOG;
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_CONTENT, content);
		message.setData(bundle);
		sSystemHandler.sendMessage(message);
	}
	
	private static void sendConsumeMsg(String sku)
	{
		Message message = new Message();
		message.what = MSG_CONSUME;
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_SKU, sku);
		message.setData(bundle);
		sSystemHandler.sendMessage(message);
	}
	
	private static void showAlert(String content){
		// Uses the PublishActivity context and cannot be cancelled, so the player must press the
		// single button to close it.
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PublishActivity.getContext());  
		alertDialog.setTitle("購買信息");  
		alertDialog.setMessage(content);   	
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();   
			}  
		});  
		alertDialog.show();
	}
	private static void showWaitingView(){
		PGSystemWaitingHelpler.InvokeCreateSystemWaitingMessage("請稍等");
	}
	private static void hideWaitingView(){
		PGSystemWaitingHelpler.InvokeRemoveSystemWaitingMessage();
	}
	/**
	 * Shows the alert, notifies the game with an empty message and hides the waiting view.
	 */
	private static void iapFail(String content)
	{
		sendAlertMsg(content);
		PGExtUtil.iapFail("");
		hideWaitingView();
	}
	/**
	 * Notifies the game and hides the waiting view without showing any alert.
	 */
	private static void iapCancel()
	{
		PGExtUtil.iapCancel("");
		hideWaitingView();
	}
	/**
	 * Only the product id and order id reach the game; the waiting view is then hidden.
	 */
	private static void iapSuccess(String content, String productID, String orderID)
	{
		PGExtUtil.iapSuccess(productID, orderID);
		hideWaitingView();
	}
}

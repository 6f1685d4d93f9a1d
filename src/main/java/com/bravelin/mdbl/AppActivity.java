/*
 * Hosts the Cocos2d-x game and runs its in-app purchases through Google Play billing, plus an exit
 * prompt and Umeng analytics. A purchase starts in buyGiftBox, which stores the item code in
 * buyID, takes a pass from STPay into payPass, and has Goolge_Pay launch a buy intent from the
 * billing service bound in onCreate with request code 1001. onActivityResult catches that code and
 * ends in buyIsOK or buyIsNotOK, which read buyID again to log the sale and to pick which native
 * callback gets the result. The statics instance, buyID and payPass carry state across these
 * steps, so onCreate must run first and a second purchase started before the first result
 * overwrites buyID.
 */
package com.bravelin.mdbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bravelin.Tools.STPay;
import com.bravelin.mdbl.util.IabHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before anything else because every static entry point reaches the activity only
		// through this field.
		instance=this;
		STPay.getInstrins().init(10010, 1, this);
		Intent serviceIntent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous, so mService stays null until onServiceConnected runs;
		// Goolge_Pay checks for that.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		
		UMGameAgent.setDebugMode(true);
		UMGameAgent.init(this);
		MobclickAgent.setScenarioType(instance, MobclickAgent.EScenarioType.E_UM_GAME);
	}
	public void onDestroy() {
		super.onDestroy();
		// mService is null both before connection and after a disconnect, and in either case
		// unbinding is skipped.
		if (mService != null) { 
	        unbindService(mServiceConn); 
	    } 
	}
	

	
	protected void onResume() 
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}


	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565 with a 16-bit depth and 8-bit stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

    /**
     * Can be called from any thread: the dialog is built in a Runnable posted to the main looper,
     * since Android dialogs need the UI thread.
     */
    public static void makeExit(int callback){
    	Handler mainThread = new Handler(Looper.getMainLooper());
    	mainThread.post(new Runnable() {
 			
			@Override
			public void run() {	
			 		
				AlertDialog dialog = new AlertDialog.Builder(instance)  
	            .setTitle("Quit")  
	            .setMessage("Quit game?")  
	            .setNegativeButton("NO", new DialogInterface.OnClickListener() {  
	                @Override  
	                public void onClick(DialogInterface dialog, int which) {  
	                }  
	            })
	            .setNeutralButton("YES",new DialogInterface.OnClickListener() {  
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// YES hands the caller's int back unchanged to native code; NO only
		            	// dismisses the dialog and sends nothing back.
		            	callbackExit(callback);
		            }})
	            .show();
			}
		});
    }
    
    /**
     * Implemented in native code; the two buy callbacks receive 0 from buyIsOK on success and 404
     * from buyIsNotOK on failure.
     */
    public static native void callbackExit(int callback);
	public static native void buyIsOKInShop(int result);
	public static native void buyIsOKInGiftBox(int result);
	
	/**
	 * Tracks the billing service binding: mService is set on connect and cleared on disconnect.
	 */
	ServiceConnection mServiceConn=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService=null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService=IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		// 1001 is the request code Goolge_Pay passes to startIntentSenderForResult, so only Play
		// purchase results land here.
		case 1001:
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			
			  // Any result other than RESULT_OK, such as the user cancelling, goes to the failure
			  // callback.
			  if (resultCode == Activity.RESULT_OK) {
		            try {
		                JSONObject jo = new JSONObject(purchaseData);
		                // a purchase record without a product id is not credited
		                String sku = jo.getString("productId");
		                buyIsOK();
		            }
		            catch (JSONException e) {
		                e.printStackTrace();
		            }
		        } else {
		            buyIsNotOK();
		        }
		        
			break;
		default:
			break;
		}
	}
	
	public void Goolge_Pay(String productID,String payType){
		
		try {
			// "hh" is the 12-hour clock, so the payload is "1989" followed by six digits, ten
			// characters in all, and it repeats within the same hour.
			SimpleDateFormat  sdf=new SimpleDateFormat("MMddhh");
			String payload="1989"+sdf.format(new Date());
			// Before the binding completes there is no service; the purchase ends here with a
			// toast and no native callback.
			if(instance.mService==null){
				Toast.makeText(instance, "instance.mService== null", Toast.LENGTH_LONG).show();
			}else{	
				// Uses billing API version 3; every caller in this class passes "inapp" as
				// payType.
				Bundle buyIntentBundle=instance.mService.getBuyIntent(3, instance.getPackageName(), productID, payType, payload);
				PendingIntent pendingIntent=buyIntentBundle.getParcelable("BUY_INTENT");
				if(pendingIntent!=null){
					instance.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);	
				}else{
					Toast.makeText(instance, "pendingIntent ==null", Toast.LENGTH_LONG).show();
				}
			}
		} catch (IntentSender.SendIntentException e) {
            Toast.makeText(instance, "发送购买请求失败:", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (RemoteException e) {
            Toast.makeText(instance, "支付流程出现异常:", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
	}
	
	

//支付
	public static void buyGiftBox(int i){
		// Written before the post because buyIsOK and buyIsNotOK read this static later to know
		// what was bought.
		buyID=i;
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable() {
			
			@Override
			public void run() {
				// Several codes share one product, for example 5 and 41 both buy
				// eliminategame_csly_5; a code with no case, such as 4, starts no payment at all.
				switch (buyID) {
				case 0://商城充值10钻石
			     	payPass=STPay.getInstrins().beginPay(136);
			     	instance.Goolge_Pay("eliminategame_csly_0", "inapp");
					break;
				case 1://商城充值60钻石	                     
			     	payPass=STPay.getInstrins().beginPay(137);
			     	instance.Goolge_Pay("eliminategame_csly_1", "inapp");
					break;
				case 2://商城充值120钻石
			     	payPass=STPay.getInstrins().beginPay(138);
			     	instance.Goolge_Pay("eliminategame_csly_2", "inapp");
					break;
				case 3://商城充值200钻石
			     	payPass=STPay.getInstrins().beginPay(139);
			     	instance.Goolge_Pay("eliminategame_csly_3", "inapp");
					break;
				case 5://商城充值50生命之花
				case 41://生命之花礼包(付费)
			     	payPass=STPay.getInstrins().beginPay(140);
			     	instance.Goolge_Pay("eliminategame_csly_5", "inapp");
					break;
				case 10://会员专权（包含超级大礼包、小游戏按钮）
			     	payPass=STPay.getInstrins().beginPay(141);
			     	instance.Goolge_Pay("eliminategame_csly_10", "inapp");
					break;
				case 20://畅玩礼包
				case 21://畅玩礼包(付费)
			     	payPass=STPay.getInstrins().beginPay(142);
			     	instance.Goolge_Pay("eliminategame_csly_20", "inapp");
					break;
				case 30://道具礼包
				case 31://道具礼包(付费)
			     	payPass=STPay.getInstrins().beginPay(143);
			     	instance.Goolge_Pay("eliminategame_csly_30", "inapp");
					break;
				case 42://商城充值100生命之花
			     	payPass=STPay.getInstrins().beginPay(144);
			     	instance.Goolge_Pay("eliminategame_csly_42", "inapp");
					break;
				case 43://商城充值150生命之花
			     	payPass=STPay.getInstrins().beginPay(145);
			     	instance.Goolge_Pay("eliminategame_csly_43", "inapp");
					break;
				case 44://商城充值250生命之花
			     	payPass=STPay.getInstrins().beginPay(146);
			     	instance.Goolge_Pay("eliminategame_csly_44", "inapp");
					break;	
				case 50://金币礼包
				case 51://金币礼包(付费)
			     	payPass=STPay.getInstrins().beginPay(147);
			     	instance.Goolge_Pay("eliminategame_csly_50", "inapp");
					break;
				case 60://新人大礼包
			     	payPass=STPay.getInstrins().beginPay(148);
			     	instance.Goolge_Pay("eliminategame_csly_60", "inapp");
			     	break;
				}
			}
		});
	}
	public static void buyZSGift(int i){
	}

	public static void buyIsOK(){
		switch (buyID) {
		// Leading-zero literals are octal, but every one here is below 8, so they equal 0 to 5.
		case 00://商城充值10钻石
	    	UMGameAgent.pay(1, "10钻石", 1, 1, 21);
			break;
		case 01://商城充值60钻石
	    	UMGameAgent.pay(6, "60钻石", 1, 6, 21);
			break;
		case 02://商城充值120钻石
	    	UMGameAgent.pay(12, "120钻石", 1, 12, 21);
			break;
		case 03://商城充值200钻石
	    	UMGameAgent.pay(20, "200钻石", 1, 20, 21);
			break;
		case 05://商城充值50生命之花
		case 41://生命之花礼包
	    	UMGameAgent.pay(2, "生命之花1个", 1, 2, 21);
			break;
		case 42://商城充值100生命之花
	    	UMGameAgent.pay(3, "生命之花2个", 1, 3, 21);
			break;
		case 43://商城充值150生命之花
	    	UMGameAgent.pay(5, "生命之花4个", 1, 5, 21);
			break;
		case 44://商城充值250生命之花
	    	UMGameAgent.pay(10, "生命之花10个", 1, 10, 21);
			break;	
		case 10://会员专权（包含超级大礼包、小游戏按钮）
			UMGameAgent.pay(20, "会员特权", 1, 20, 21);
			break;
		case 20://畅玩礼包
		case 21://畅玩礼包(付费)
			UMGameAgent.pay(12, "畅玩礼包", 1, 12, 21);
			break;
		case 30://道具礼包
		case 31://道具礼包(付费)
			UMGameAgent.pay(15, "道具礼包", 1, 15, 21);
			break;
		case 50://金币礼包
		case 51://金币礼包(付费)
			UMGameAgent.pay(6, "金币礼包", 1, 6, 21);
			break;
		case 60://新人大礼包
			UMGameAgent.pay(2, "新人大礼包", 1, 2, 21);
     		break;
	}
		// Runs for every buyID, including ones with no analytics case above, using the pass taken
		// in buyGiftBox.
		STPay.getInstrins().payOK(payPass);
		// Codes of 10 or more go to the gift box callback except the paid variants 21, 31 and 51,
		// which go to the shop: 20 goes to the gift box, 21 and 5 go to the shop.
		if(buyID>=10&&buyID!=21&&buyID!=31&&buyID!=51){//礼包
			buyIsOKInGiftBox(0);
		}else{
			buyIsOKInShop(0);
		}
	}
	public static void buyIsNotOK(){
		// Uses the same routing rule as buyIsOK, with 404 as the failure result.
		if(buyID>=10&&buyID!=21&&buyID!=31&&buyID!=51){//礼包
			buyIsOKInGiftBox(404);
		}else{
			buyIsOKInShop(404);
		}

	}
	
	IabHelper mHelper;
	IInAppBillingService mService;
	
	public static AppActivity instance=null;
	/**
	 * Holds the item code of the latest purchase request; it starts at 0 and is only set by
	 * buyGiftBox.
	 */
	public static int buyID=00;	//商城支付 ID：0~5	专属礼包 ID：10~11	礼包ID：20~21	道具礼包：30~31	金币礼包 ID：50~51  生命之花ID:41...44
	/**
	 * Filled by STPay.beginPay when a purchase starts and handed back to STPay.payOK when it
	 * succeeds.
	 */
	public static String payPass="";
	  public static Random rand=new  Random();
	  String base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";

}

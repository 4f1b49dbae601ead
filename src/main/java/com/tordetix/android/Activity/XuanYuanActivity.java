/*
 * Hosts a native game on Android and connects it to key input, payment, WeChat sharing and a
 * first-run mobile data notice. The constructor creates the application wrapper. onCreate then
 * refreshes unpacked resource files when the installed package is newer, reports the phone model
 * to native code and initialises the payment SDK. onKeyUp turns key releases into native events
 * through addEvent. DEFAULT_ACTIVITY is set in onCreate, and weixinInit depends on it.
 * showFlowAlert and exit require GlobalVar.GlobalContext to be an instance of this class.
 */
package com.tordetix.android.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetix.android.Platform;
import com.tordetix.android.StandardActivity;
import com.tordetix.android.xuanyuan.wxapi.WXEntryActivity;
import com.tordetix.mango.GlobalVar;
import com.tordetix.mango.ndk.NDKApplication;
import com.tordetix.mango.ndk.NDKMain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import paySdk.PayManager;

public class XuanYuanActivity extends StandardActivity{

	public static final int EVENT_BACK_KEY_PRESSED = 10;
	public static final int EVENT_BACK_KEY_RELEASED = 11;
	public static final int EVENT_BUTTON_X = 994;
	public static final int EVENT_BUTTON_Y = 995;
	public static final int EVENT_MENU = 996;
	public static final int EVENT_BUTTON_SELECT = 997;
	public static final int EVENT_BUTTON_START = 998;

	/**
	 * Event sent to native code once the data-usage notice is accepted or was suppressed earlier.
	 */
	private static final int FLOW_ALERT_CONFIRM = 1006;


	public native void addEvent(int eventAction, int extras, boolean hidden);
	public native void setPhoneMode(int mode);
	public native void sendKeyPressed(int key);
	public static final byte FIRE_PRESSED = 4;
	private static final int DEFAULT_VIEW_ID = 100;
	private static final int PLUGIN_VALID = 0;
	private static final int PLUGIN_NOT_INSTALLED = -1;
	private static final int PLUGIN_NEED_UPGRADE = 2;
	public static native void loginResult(int login, String memberId, String session);

	static Handler handler;


	/**
	 * Stays null until onCreate runs, so weixinInit called earlier passes null.
	 */
	private static XuanYuanActivity DEFAULT_ACTIVITY;



	public XuanYuanActivity(){
		super();
		// Created in the constructor so it exists before onCreate; other methods cast it back to
		// XuanYuanApplication.
		application = (XuanYuanApplication) new XuanYuanApplication(this);
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {

		GlobalVar.uiMode = "Android3";
		super.onCreate(savedInstanceState);

		// Gives the global layout this id so onKeyUp can find it with
		// findViewById(DEFAULT_VIEW_ID).
		GlobalVar.GlobalLayout.setId(DEFAULT_VIEW_ID);
		checkResource();
		
		NDKMain.phonemodel(NDKApplication.getModel());
		DEFAULT_ACTIVITY = this;
		PayManager.init(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	public void showFlowAlertImp(){

		// A stored "flowAlert" record means the user ticked the box earlier, so the notice is
		// skipped and the confirm event is sent at once.
		byte[] loaddata = RmsUtil.loadRMSFile("flowAlert");
		if(loaddata == null){

			LinearLayout checkbox_linearLayout = new LinearLayout(this);
			checkbox_linearLayout.setOrientation(LinearLayout.VERTICAL);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			checkbox_linearLayout.setLayoutParams(layoutParams);

			TextView textView = new TextView(this);
			textView.setTextAppearance(this,android.R.attr.textAppearanceLarge);
			textView.setText("欢迎使用明珠轩辕，在使用过程中会产生GPRS流量，具体资费标准请咨询当地运营商。");
			ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams2);
			checkbox_linearLayout.addView(textView, layoutParams2);

			final CheckBox checkBox = new CheckBox(this);
			checkBox.setChecked(false);
			checkBox.setText("不再显示提醒 ");
			ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			checkBox.setLayoutParams(layoutParams1);

			checkbox_linearLayout.addView(checkBox,layoutParams1);


			Alert alert = new Alert(
					"明珠轩辕",
					null,
					null,
					AlertType.INFO);
			alert.addCommand(new Command("确定",6,0));
			alert.addCommand(new Command("退出",2,0));
			alert.getBuilder().setView(checkbox_linearLayout);
			alert.setCommandListener(new CommandListener(){

				@Override
				public void commandAction(Command c, Displayable d) {
					// Commands are matched by label text, so a label changed here must match the
					// Command created above. Confirm stores a one-byte record only when the box is
					// ticked. Exit finishes the activity without sending any event.
					if("确定".equals(c.getLabel())){
						if(checkBox.isChecked()){
							RmsUtil.saveRMSFile("flowAlert", new byte[]{1});
						}
						addEvent(FLOW_ALERT_CONFIRM, 0, false);
					}else if("退出".equals(c.getLabel())){
						finish();
					}
				}});

			Display.getDisplay(application.getMIDlet()).setCurrent(alert);
		}else{
			addEvent(FLOW_ALERT_CONFIRM,0,false);
		}
	}

	/**
	 * Consumed keys return true, except A, which returns false so default handling still runs
	 * after the fire key is sent.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			View view = this.getWindow().findViewById(DEFAULT_VIEW_ID);
			if(view != null){
				finish();
			}
			((XuanYuanApplication)application).lastTime = 0;
			// While the flag is set, this release only clears it; Form.onBack and the back event
			// are not sent.
			if(GlobalVar.formBackAction) {
				GlobalVar.formBackAction = false; // 结束form类,触发form.back动作
			}else{
				Display display = Display.getDisplay(application.getMIDlet());
				// A Form on screen receives onBack; any other displayable results in
				// EVENT_BACK_KEY_RELEASED carrying the scan code.
				Displayable disp = display.getCurrent();
				if(disp instanceof Form){
					((Form) disp).onBack();
				}else
					addEvent(EVENT_BACK_KEY_RELEASED, event.getScanCode(), false);
			}
			return true;

		case KeyEvent.KEYCODE_BUTTON_SELECT:
		case KeyEvent.KEYCODE_S:
		case KeyEvent.KEYCODE_BUTTON_A:
		{
			addEvent(EVENT_BUTTON_SELECT, event.getScanCode(), false);
			return true;
		}
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_SYSRQ:
		{
			addEvent(EVENT_BUTTON_START, event.getScanCode(), false);
			return true;
		}
		case KeyEvent.KEYCODE_Y:
		case KeyEvent.KEYCODE_BUTTON_Y:
		{
			addEvent(EVENT_BUTTON_Y, event.getScanCode(), false);
			return true;
		}
		case KeyEvent.KEYCODE_X:
		case KeyEvent.KEYCODE_BUTTON_X:
		{
			addEvent(EVENT_BUTTON_X, event.getScanCode(), false);
			return true;
		}
		case KeyEvent.KEYCODE_MENU:
		{
			addEvent(EVENT_MENU, event.getScanCode(), false);
			return true;
		}
		case KeyEvent.KEYCODE_A:
		{
			sendKeyPressed(FIRE_PRESSED);
			return false;
		}
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_B: {
			// B keys report a back release with the fixed extra 305 rather than the scan code.
			addEvent(EVENT_BACK_KEY_RELEASED, 305, false);
			return true;
		}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Compares the APK's modification time with that of the essential-file list. When the APK is
	 * newer, the method reads the list and deletes each listed local file, then copies a fresh
	 * list. When the list is missing, it only copies the list. Each entry holds a UTF name and two
	 * ints; the ints are read only to advance the stream. Any exception is swallowed, leaving the
	 * files as they were.
	 */
	private void checkResource()
	{
		try{
			String appFile = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).sourceDir;
			String target = this.getApplicationContext().getFilesDir().getAbsolutePath();

			File fileFeature = new File(appFile);
			long apkModifyTime = fileFeature.lastModified();

			File fileFilterList = new File(target, GlobalVar.ESSENTIAL_FILE_LIST);

			if (fileFilterList.exists()){
				long listModifyTime = fileFilterList.lastModified();
				// the package is newer than the unpacked data: drop the old files and copy the list again
				if (apkModifyTime > listModifyTime) {
					DataInputStream dataIn = new DataInputStream(new FileInputStream(fileFilterList));
					try {
						int count = dataIn.readInt();
						for (int i = 0; i < count; i++) {
							String fileName = dataIn.readUTF();
							int size = dataIn.readInt();
							int root = dataIn.readInt();

							File file = new File(target, getLocalName(fileName));
							if (file.exists()) {
								file.delete();
							}
						}
					} finally {
						dataIn.close();
					}
					((XuanYuanApplication)application).copyPackageFileTo(GlobalVar.ESSENTIAL_FILE_LIST, target);
				}
			} else {
				((XuanYuanApplication)application).copyPackageFileTo(GlobalVar.ESSENTIAL_FILE_LIST, target);
			}
		} catch(Exception ex){
		}


	}

	/**
	 * A name ending in POSTFIX_ETF has that suffix replaced by "_", the UI model and ".etf.gz".
	 * Other names are returned unchanged.
	 */
	private static String getLocalName(String file){
		if (file.endsWith(GlobalVar.POSTFIX_ETF)){
			return file.substring(0, file.length()-GlobalVar.POSTFIX_ETF.length()) + "_" + GlobalVar.getUIModel() + ".etf.gz";
		} else {
			return file;
		}
	}

	public static void showFlowAlert(){
		((XuanYuanActivity)GlobalVar.GlobalContext).showFlowAlertImp();
	}

	/**
	 * Calls onDestroy directly on the global context; finish is not called.
	 */
	public static void exit() {
		((XuanYuanActivity)GlobalVar.GlobalContext).onDestroy();
	}

	public static int yinlianSupport() {
		return 1;
	}

	public static void pay(String tn) {
	}
	/**
	 * Reads the density from Platform.mainActivity's default display, not from this activity.
	 */
	public static int getSystemDPI() {
		DisplayMetrics dm = new DisplayMetrics();
		Platform.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.densityDpi;
	}

	/**
	 * Returns the whole response body decoded as UTF-8 and split on "\n". With CRLF responses each
	 * line keeps its trailing "\r", and trailing empty lines are dropped by split. IOExceptions
	 * propagate, and the connection is always disconnected.
	 */
	public static String[] httpGet( String strURL )
			throws IOException
	{
		final String paramCharset = "UTF-8";
		HttpURLConnection conn = null;

		try
		{
			URL url = new URL( strURL );

			conn = (HttpURLConnection) url.openConnection();
			// Sends the request. For error statuses, getInputStream then throws an IOException.
			conn.getResponseCode();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream outp = new ByteArrayOutputStream();
			byte[] buff = new byte[256];
			int n;
			while( ( n = in.read( buff ) ) >= 0 )
			{
				// Zero-byte reads are skipped; the loop ends only when read returns -1.
				if( n > 0 )
					outp.write( buff, 0, n );
			}
			in.close();

			return new String( outp.toByteArray(), paramCharset ).split( "\n" );
		}
		finally
		{
			if( conn != null )
			{
				try
				{
					conn.disconnect();
				}
				catch( Exception e )
				{
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		String tmp;
		// A null result intent ends the method without showing a dialog.
		if (data != null) {
			tmp = data.getExtras().getString("pay_result");
		} else {
			return ;
		}
		String msg = "";
		if( tmp.equalsIgnoreCase("success") )
		{
			msg = "支付成功！";
		}
		else if( tmp.equalsIgnoreCase("fail") )
		{
			msg = "支付失败！";
		}
		else if( tmp.equalsIgnoreCase("cancel") )
		{
			msg = "用户取消了支付";
		}
		// A result other than success, fail or cancel still shows the dialog, with an empty
		// message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付结果通知");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	public static void loginOther(boolean chinaTelLogin){
	}
	public static void chargeOther(final String orderinfo,final int payType){
	}
	public static void setUserInfo(String userName,int balance)
	{
	}
	public static void weixinShare(String cont){
		WXEntryActivity.shareToWeixin(cont);
	}

	public static void weixinInit(){
		// Depends on onCreate having set DEFAULT_ACTIVITY.
		WXEntryActivity.initWeiXin(DEFAULT_ACTIVITY);
	}


	public static int payClientSupport(int payType){
		// Converts the SDK's boolean to 1 or 0 for an int-returning caller.
		return (PayManager.payClientSupport(payType) ? 1 : 0);
	}

	public static int payUrlHandle(String orderInfo){
		return (PayManager.payUrlHandle(orderInfo) ? 1 : 0);
	}

}

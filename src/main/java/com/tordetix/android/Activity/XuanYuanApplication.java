/*
 * Supplies the resource class, a two-press back-key exit rule and resource lookup that prefers
 * unpacked local files.
 */
package com.tordetix.android.Activity;

import android.app.Activity;

import com.tordetix.mango.ResManager;
import com.tordetix.mango.ndk.NDKApplication;

import java.io.File;
import java.io.FileInputStream;

import shaft.android.R;

public class XuanYuanApplication extends NDKApplication{

	long lastTime = 0;

	public XuanYuanApplication(Activity main)
	{
		super(main);
	}

	@Override
	protected Class<R> getResourceClass() {
		return R.class;
	}

	/**
	 * The first press records the time. A later press more than 3000 ms after it finishes the
	 * activity; with a first press at T, a press at T+2000 does nothing and one at T+3500 exits.
	 */
	@Override
	protected boolean onKeyBackDown() {
		if(lastTime != 0){
			if(System.currentTimeMillis() - lastTime > 3000){
				this.context.finish();
			}
		}else{
			lastTime = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * Missing or empty files fall back to loadLocalResource. A read failure prints the trace and
	 * returns null.
	 */
	@Override
	public byte[] findResource(String fileName)
	{
		byte[] bs = null;
		File temp = new File(mLocalDataPath, fileName);
		if(temp.exists() && temp.length() != 0){
			try {
				FileInputStream fis;
				fis = new FileInputStream(temp);
				if (fis != null){
					return ResManager.getBytesFromInput(fis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			bs = loadLocalResource(fileName);
		}

		return bs;
	}

}

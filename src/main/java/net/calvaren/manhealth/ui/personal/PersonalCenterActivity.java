/*
 * Shows the personal center screen: a nav bar whose back button closes the activity, a round
 * avatar built from a bundled drawable, and entries that open settings, asks, health reports,
 * favourites, messages and password change. A user id of 0 in MainService.apiBaseParam is treated
 * as not logged in. In that case the asks, reports, favourites, messages and password entries call
 * jumpToLogin instead of opening their screen, and the password row is hidden.
 */
package net.calvaren.manhealth.ui.personal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.setting.SettingActivity;
import net.calvaren.manhealth.utils.ImageUtil;

public class PersonalCenterActivity extends CommonActivity implements NavInfo.OnClickLeft {

	@Override
	protected String tag() {
		return PersonalCenterActivity.class.getName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag(), "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		initView();
		// Records a personal analytics event with Umeng each time this screen is created.
		MobclickAgent.onEvent(this, "personal");
	}

	private void initView() {
		NavInfo.initNav(this, null, getString(R.string.title_personal_center),
				getString(R.string.back), R.drawable.ic_back, 0, this, null);
		
		ImageView ivAvatar = (ImageView) findViewById(R.id.avatar_iv);
		
		// The bundled drawable's bitmap is cropped to a square first, and that square is what
		// getCircleBitmap receives for the avatar.
		Bitmap dstBmp = ImageUtil.cropToSquare(((BitmapDrawable)getResources().getDrawable(R.drawable.doctor_3)).getBitmap());
		ivAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
		
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// This check runs in onResume rather than onCreate, so the row's visibility follows the
		// login state again whenever the user comes back to this screen.
		if (MainService.apiBaseParam.getUserId() == 0)
			findViewById(R.id.modify_password_layout).setVisibility(View.GONE);
		else
			findViewById(R.id.modify_password_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean refresh(int taskTypeId, Map<String, Object> params) {
		switch(taskTypeId) {
		default:
			break;
		}
		return false;
	}

	@Override
	public void clickNavLeft() {
		this.finish();
	}	
	
	/**
	 * The click methods take a View so they fit the signature android:onClick needs; clickSetting
	 * opens SettingActivity without the login check the others make.
	 */
	public void clickSetting(View view) {
		Intent intent = new Intent();
		intent.setClass(this, SettingActivity.class);
		startActivity(intent);
	}
	
	public void clickMyAsk(View view) {
		Log.d(tag(), "MyAsk");
		if (MainService.apiBaseParam.getUserId() == 0) {
			jumpToLogin();
		}
		else {
			Intent intent = new Intent();
			intent.setClass(this, MyAskListActivity.class);
			startActivity(intent);
		}	
	}
	public void clickMyHealthReport(View view) {
		Log.d(tag(), "MyHealthReport");
		if (MainService.apiBaseParam.getUserId() == 0) {
			jumpToLogin();
		}
		else {		
			Intent intent = new Intent();
			intent.setClass(this, MyHealthReportActivity.class);
			startActivity(intent);
		}	
	}	
	public void clickMyFav(View view) {
		Log.d(tag(), "MyFav");
		if (MainService.apiBaseParam.getUserId() == 0) {
			jumpToLogin();
		}
		else {		
			Intent intent = new Intent();
			intent.setClass(this, MyFavorListActivity.class);
			startActivity(intent);
		}	
	}	
	public void clickMyMsg(View view) {
		Log.d(tag(), "MyMsg");
		if (MainService.apiBaseParam.getUserId() == 0) {
			jumpToLogin();
		}
	}

	public void clickModifyPassword(View view) {
		if (MainService.apiBaseParam.getUserId() == 0) 
			jumpToLogin();
		else {
			Intent intent = new Intent();
			intent.setClass(this, ModifyPasswordActivity.class);
			startActivity(intent);
		}	
	}
}

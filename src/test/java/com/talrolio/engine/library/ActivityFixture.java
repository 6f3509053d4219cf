package com.talrolio.engine.library;

import com.talrolio.engine.stub.EngineCalls;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Makes a libActivity with Robolectric without running onCreate, whose signature check refuses
 * this unsigned build, then joins it as onCreate does after the check: activity_, the frame state
 * and the managers. Tests begin behind the check.
 */
final class ActivityFixture {

	static ActivityController<libActivity> controller;

	static libActivity create()
	{
		EngineCalls.clear();
		controller = Robolectric.buildActivity(libActivity.class);
		libActivity activity = controller.get();
		set("activity_", activity);
		set("userRequestedQuit_", false);
		set("GLView_", null);
		set("frameRateLock_", 0);
		set("progressBar_", null);
		libActivity.matchParentLayout_ = null;
		libActivity.webView_ = null;
		ReflectionHelpers.setField(activity, "lastTimeCount_", System.currentTimeMillis());

		libActivity.audioSystem_ = new AudioSystem(activity, activity);
		libActivity.inputManager_ = new InputManager(activity, activity);
		libActivity.inputManager_.setup();
		libActivity.purchaseManager_ = new PurchaseManager(activity, activity);
		libActivity.onlineManager_ = new OnlineManager(activity, activity);
		set("advertManager_", new AdvertManager(activity, activity));
		return activity;
	}

	static void set(String field, Object value)
	{
		ReflectionHelpers.setStaticField(libActivity.class, field, value);
	}

	static <T> T get(String field)
	{
		return ReflectionHelpers.getStaticField(libActivity.class, field);
	}
}

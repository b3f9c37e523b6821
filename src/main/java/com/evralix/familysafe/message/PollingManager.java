/*
 * Runs one HTTP poll for new messages at a time and tells waiting listeners when it ends.
 * startPoll stores the caller's callback and, if no poll is marked active, sets isPolling and
 * calls FSService.polling. resetHandler clears the flag after ten seconds in case no result
 * arrives. Results come through mHttpPollingCallback, which turns the returned maps into FSMessage
 * objects for MessageManager and polls again when a full page came back.
 */
package com.evralix.familysafe.message;

import android.os.Handler;
import android.os.Message;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.ObjectUtil;
import com.evralix.familysafe.utils.SystemHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PollingManager {
	public static final String NEED_HTTP_POLLING = "need_http_polling";
	/**
	 * Ten seconds: the longest time isPolling can stay set without a result.
	 */
	private static final long delayMillis = 10000;

	// Single instance
	private static PollingManager manager;
	public static int udpCounter = 0;

	private static boolean isPolling = false;

	private List<HttpResultCallback> mCallbackList = new ArrayList<HttpResultCallback>();

	public static PollingManager getInstance() {
		if (manager == null) {
			manager = new PollingManager();
		}
		return manager;
	}

	private PollingManager() {
		isPolling = false;
	}

	Handler resetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isPolling = false;
		};
	};

	/**
	 * The callback is kept even when no poll starts. Every kept callback gets code 3 when a poll
	 * ends, and is then let go. Without a network, it returns without polling.
	 */
	public void startPoll(HttpResultCallback mCallback) {
		Logger.d("[G]startPolling. isPolling : " + isPolling);
		if (mCallback != null && !mCallbackList.contains(mCallback)){
			mCallbackList.add(mCallback);
		}
		// No poll starts either when no user is signed in.
		if (!isPolling && App.getCurrentUser() != null ) {
			if(!SystemHelper.hasNetwork(App.getInstance().getApplicationContext())){
				return;
			}
			isPolling = true;
			// Posted before the request, so the flag clears even if the callback never runs.
			resetHandler.sendEmptyMessageDelayed(0, delayMillis);
			startHttpPolling();
			Logger.v("[G]@Auto http polling true");
		}
	}

	private void startHttpPolling() {
		FSService.polling(App.getInstance().getApplicationContext(), mHttpPollingCallback);
	}
	
	HttpResultCallback mHttpPollingCallback = new HttpResultCallback(App.getInstance().getApplicationContext()) {
		@Override
		public void notifyResult(int msgCode, String[] resultStringArray) {

            // Code 3 ends the poll: the timeout is cancelled, the listeners are told and the list
            // is emptied.
            if (msgCode == 3) {
               resetHandler.removeMessages(0);
               isPolling = false;
               notifyUIListener();
               mCallbackList.clear();
            }

			if (msgCode == 0) {
				// Cleared before processing so the follow-up startPoll for a full page passes the
				// isPolling check.
				isPolling = false;
				notifyUIListener();
				int status = FSService.getReturnValue(resultStringArray);
                switch (status) {
                case 1:
                        // Only status 1 is parsed, and the message list is read from element 1 of
                        // the result array.
                        List<Map<String, String>> result = JsonParser.getReturnList(resultStringArray[1]);
                        if (result != null && result.size() > 0) {
                            processPollingResult(result);
                        }
                    break;
                }
			}
		}
	};

	private void processPollingResult(List<Map<String, String>> result) {
		List<FSMessage> messagesList = new ArrayList<FSMessage>();
		for (Map<String, String> messageMap : result) {
			FSMessage message = new FSMessage();
			ObjectUtil.getObjectFromMap(message, messageMap);
			messagesList.add(message);
		}
		// Dispatch message to messageManager
		MessageManager.getInstance().dispatchMessages(App.getInstance().getApplicationContext(), messagesList,false);
		int msgSize = result.size();
		Logger.d("[G]Do Polling msgSize = " + msgSize);		
		// a full page of 20 messages means more may be waiting
		if (20 == msgSize) {
			// null adds no listener, so the follow-up poll reuses the callbacks already waiting;
			// any count other than 20 stops the chain here.
			startPoll(null);
		}
	}

	/**
	 * Sends code 3 with a null array to each waiting callback; it does not empty the list itself.
	 */
	private void notifyUIListener() {
		for(HttpResultCallback callback : mCallbackList){
			callback.notifyResult(3,null);
		}
	}
}

package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.bratelio.android.core.BrateLio;
import com.bratelio.android.core.BrateLioClass;
import com.bratelio.android.core.BrateLioListener;

/**
 * The game's main activity. The cocos2d-x engine's base activity and its native game are not part
 * of this project, so this one only starts the Java parts that the game's start sets going.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyFirebaseMessage.getInstance().init(this);
        BrateLio.setUpdateMessageListener(new BrateLioListener.UpdateMessageListener() {
            @Override
            public void onUpdateMessageLoaded(BrateLioClass.UpdatemessageItem updateMessageItem) {
                UpdateMessage.showUpdateMessage(AppActivity.this, updateMessageItem);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        RewardVideoManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RewardVideoManager.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RewardVideoManager.onDestroy(this);
    }
}

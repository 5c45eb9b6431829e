/*
 * Callback contracts the host implements: one each for update-message and rate-info results, and
 * three for gift ads covering icon loading, list changes with a title and subtitle, and the count
 * of new gifts.
 */
package com.bratelio.android.core;

import java.util.List;

public abstract class BrateLioListener {

    public interface UpdateMessageListener {

        void onUpdateMessageLoaded(BrateLioClass.UpdatemessageItem updateMessageItem);

    }

    public interface RateListener {

        void onRateInfoLoaded(BrateLioClass.RateItem rateItem);

    }

    public interface GiftAdListener {

        void onAppIconLoaded();

        void onListChange(String title, String subtitle, List<BrateLioClass.GiftItem> giftList);

        void onNewNumChange(int newNum);

    }

}

/*
 * Groups three inner item types that host code receives through listener callbacks: an update
 * message, a rating prompt and a gift entry. Each type holds plain string fields, or none, and
 * hands show, click and state checks to the UpdateManager, RateManager or GiftAdLoader singleton.
 * A gift entry resolves its jump target from a "packages|url" string against installed apps, then
 * opens that target through an ACTION_VIEW intent.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public class BrateLioClass {

    /**
     * Inner (non-static) classes, so creating one needs an enclosing BrateLioClass instance.
     */
    public class UpdatemessageItem {

        private String title = "";
        private String desc = "";
        /**
         * updateType starts as "no", and setUpdateType maps an empty string back to "no", so the
         * setter never leaves it empty.
         */
        private String updateType = "no";

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getUpdateType() {
            return updateType;
        }

        public void setTitle(String value) {
            title = value;
        }

        public void setDesc(String value) {
            desc = value;
        }

        public void setUpdateType(String value) {
            // equals is called on value, so a null argument throws NullPointerException instead of
            // falling back to "no".
            if (value.equals("")) {
                updateType = "no";
            } else {
                updateType = value;
            }
        }

        public void showUpdateMessage(Context context) {
            UpdateManager.getInstance().reportShowUpdate(context);
        }

        public void clickUpdateButton(Context context) {
            UpdateManager.getInstance().openUpdate(context);
        }

    }

    public class RateItem {

        public boolean hasRate() {
            return RateManager.getInstance().isAvailable();
        }

        /**
         * A true answer also reports a rate show through RateManager, so each call that returns
         * true records a show. A false answer records nothing.
         */
        public boolean isTimeToShow(Context context) {
            if (RateManager.getInstance().shouldShowRate(context)) {
                RateManager.getInstance().reportShowRate(context);
                return true;
            } else {
                return false;
            }
        }

        public boolean hasClickRate(Context context) {
            return RateManager.getInstance().hasClickedRate(context);
        }

        public void clickRateButton(Context context, String rateClass) {
            RateManager.getInstance().openRate(context, rateClass);
        }

    }

    public class GiftItem {

        private String giftId = "";
        private String giftType = "";
        private String picUrl = "";
        private String url = "";
        private String packageName = "";
        private String marketPackage = "";
        /**
         * picName is the key used to look up the icon bitmap in GiftAdLoader; getIconBitmap
         * fetches nothing itself.
         */
        private String picName = "";
        private String appVersion = "";
        private String giftName = "";

        public Bitmap getIconBitmap() {
            return GiftAdLoader.getInstance().getBitmap(picName);
        }

        public String getName() {
            return giftName;
        }

        public String getType() {
            return giftType;
        }

        public String getVersion() {
            return appVersion;
        }

        public boolean isClick() {
            return GiftAdLoader.getInstance().isClicked(giftId);
        }

        public String getUrl() {
            return url;
        }

        public String getMarketPackage() {
            return marketPackage;
        }

        public String getId() {
            return giftId;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public String getPicName() {
            return picName;
        }

        public void setPicName(String value) {
            picName = value;
        }

        /**
         * Example: "com.a,com.b|U" sets url to U, then checks each package for a launch intent. If
         * com.a is absent and com.b is installed, marketPackage becomes com.b.
         */
        public void setJumpInfo(Context context, String urlString) {
            if (urlString.equals("")) {
                return;
            }

            // The pipe is escaped because split takes a regex. A string that does not split into
            // exactly two parts leaves url and marketPackage unchanged; split drops trailing empty
            // strings, so "a|" counts as one part.
            String[] jumpInfos = urlString.split("\\|");
            if (jumpInfos.length != 2) {
                return;
            }

            url = jumpInfos[1];

            String[] packages = jumpInfos[0].split(",");
            for (int i = 0; i < packages.length; i++) {
                if (context.getPackageManager().getLaunchIntentForPackage(packages[i]) != null) {
                    marketPackage = packages[i];
                    return;
                }
            }

            // No listed package is installed, so click leaves the intent without a package and the
            // platform picks a handler.
            marketPackage = "";
        }

        public void setPackageName(String value) {
            packageName = value;
        }

        public void setAppVersion(String value) {
            appVersion = value;
        }

        public void setId(String value) {
            giftId = value;
        }

        public void setType(String value) {
            giftType = value;
        }

        public void setPicUrl(String value) {
            picUrl = value;
        }

        public void setName(String value) {
            giftName = value;
        }

        public void showGift(Context context) {
            GiftAdLoader.getInstance().reportShow(context);
        }

        /**
         * The click is recorded before the activity check, so it counts even when nothing can
         * handle the intent and nothing opens. The queryIntentActivities check keeps startActivity
         * from throwing ActivityNotFoundException.
         */
        public void click(Context context) {
            if (url.equals("")) return;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (!marketPackage.equals("")) {
                intent.setPackage(marketPackage);
            }

            // Record the click
            GiftAdLoader.getInstance().clickGift(context, giftId);

            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                context.startActivity(intent);
        }

    }

}

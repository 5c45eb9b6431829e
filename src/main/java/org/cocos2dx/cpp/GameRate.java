/*
 * Supplies localized text for a rate-us prompt and passes the show and click decisions to a
 * BrateLioClass RateItem. Each of the three text getters builds a lookup key from the device
 * locale. It tries language plus country first, then language alone, then "en". The map must
 * therefore always contain "en", or get(k) returns null and reading a field from it throws. When
 * to show the prompt, and what to do with the chosen stars, is left to the one shared static
 * RateItem.
 */
package org.cocos2dx.cpp;

import android.content.Context;

import com.bratelio.android.core.BrateLioClass;

import java.util.HashMap;
import java.util.Map;

public class GameRate {

    /**
     * Keys are lowercase language codes, or language and country joined with no separator, as in
     * "zhcn". The "ru" and "uk" entries hold identical strings. The double-brace initializer fills
     * the map once, when the class is loaded.
     */
    private static Map<String, DialogLanguage> mapLanDesc = new HashMap<String, DialogLanguage>(){
        {
            put("en",new DialogLanguage("Rate Us","If you like this APP, please give us 5 stars in the market, thank you for your support！","Later","OK"));
            put("zhcn",new DialogLanguage("给我们评分","如果您喜欢这个应用，请在市场上给我们评5颗星，感谢您对我们的支持！","下次吧","好的"));
            put("zh",new DialogLanguage("給我們評分","如果您喜歡這個應用，請在市場上給我們評5顆星，感謝您對我們的支持！","下次吧","好的"));
            put("ru",new DialogLanguage("оцените нас","если вам нравится это приложение, дайте нам 5 звезд на рынке пожалуйста, спасибо за вашу поддержку！","отмена","ок"));
            put("uk",new DialogLanguage("оцените нас","если вам нравится это приложение, дайте нам 5 звезд на рынке пожалуйста, спасибо за вашу поддержку！","отмена","ок"));
            put("tr",new DialogLanguage("Oyla","Bu uygulamayı beğendiyseniz, uygulama sayfasından 5 yıldız veriniz lütfen, desteğiniz için teşekkürler!","Hayır","Şimdi oyla"));
            put("fr",new DialogLanguage("Évaluer cette application","Évaluez cette application: aimez notre appli? Merci de nous soutenir avec vos vote (5 étoiles svp).","Non, merci","évaluer"));
            put("ja",new DialogLanguage("評価してください","このアプリがお好きな方々は、五つ星の評価をお付けて下さい。誠にありがとうございます。","評価しない","評価する"));
            put("es",new DialogLanguage("Evalúanos","Si te gusta esta aplicación, por favor dános 5 estrellas en el mercado, gracias por su aporte!","No, Gracias","Evaluar"));
            put("de",new DialogLanguage("Stimmen Sie für uns ab","Wenn Ihnen diese App gefällt, geben Sie uns 5 Sterne in unserem Markt. Danke für Ihre Unterstützung!","Später","Jetzt"));
            put("ko",new DialogLanguage("우리에게 별점","만약 이 응용을 좋아하면 우리에게 5성 평가주세요. 당신의 성원에 감사합니다！","다음에","그래"));
            put("th",new DialogLanguage("โปรดช่วยประเมินผลให้เราด้วย","ถ้าคุณชอบ แอพพลิเค นี้ โปรดให้ระดับ 5 ดาวในตลาดด้วย ขอบคุณที่ช่วยสนับสนุน","ในภายหลัง","ตกลง"));
            put("pt",new DialogLanguage("Dê-nos escores","Se você gostar deste aplicativo,  por favor, dê-nos cinco estrelas no mercado, obrigado por seu  colaboração","Na próxima vez","Ok"));
        }
    };

    /**
     * RateItem is an inner class, so it needs an instance of BrateLioClass to be built. isShow and
     * click both use this single instance.
     */
    private static BrateLioClass.RateItem rateItem = (new BrateLioClass()).new RateItem();

    public static boolean isShow(Context context) {
        return rateItem.isTimeToShow(context);
    }

    public static void click(Context context , String stars) {
        rateItem.clickRateButton(context, stars);
    }


    /**
     * Example: locale zh_CN gives "zh" + "cn" = "zhcn", which is found. zh_TW gives "zhtw", which
     * is missing, so "zh" is used. en_US gives "enus", then "en". An unlisted language such as
     * "it" ends at "en".
     */
    public static String getTitle(Context context) {

        String k = getLanguage(context).toLowerCase() + getCounty(context).toLowerCase();

        if (!mapLanDesc.containsKey(k)) {
            k = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(k)) {
            k = "en";
        }
        return  mapLanDesc.get(k).title;
    }

    /**
     * Uses the same three-step key fallback as getTitle, but returns the body text.
     */
    public static String getDesc(Context context) {

        String k = getLanguage(context).toLowerCase() + getCounty(context).toLowerCase();
        if (!mapLanDesc.containsKey(k)) {
            k = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(k)) {
            k = "en";
        }
        return  mapLanDesc.get(k).desc;
    }

    /**
     * Uses the same fallback and returns the right-button label. No method here returns the left
     * label lbtn.
     */
    public static String getBtnText(Context context) {

        String k = getLanguage(context).toLowerCase() + getCounty(context).toLowerCase();
        if (!mapLanDesc.containsKey(k)) {
            k = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(k)) {
            k = "en";
        }
        return  mapLanDesc.get(k).rbtn;
    }


    public static String getLanguage(Context context) {
     return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * getCountry can return an empty string. In that case the combined key equals the language
     * code alone.
     */
    public static String getCounty(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

}
